/*
 * Builds a TGS-REQ as a KDCReq with message type 12.
 */
package com.ibm.security.krb5.internal;

/** TGS-REQ (RFC 4120 5.4.1). */
public class TGSReq extends KDCReq {
    public TGSReq(PAData[] pAData, KDCReqBody reqBody) {
        super(12, pAData, reqBody);
    }
}
