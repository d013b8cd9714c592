/*
 * Builds an AS-REQ as a KDC-REQ with message type 10.
 */
package com.ibm.security.krb5.internal;

/** AS-REQ (RFC 4120 5.4.1). */
public class ASReq extends KDCReq {
    public ASReq(PAData[] pAData, KDCReqBody reqBody) {
        super(10, pAData, reqBody);
    }
}
