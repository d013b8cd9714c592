package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** TGS-REQ (RFC 4120 5.4.1). */
public class TGSReq extends KDCReq {
    public TGSReq(PAData[] pAData, KDCReqBody reqBody) {
        super(12, pAData, reqBody);
    }

    public TGSReq(DerValue v) throws KrbException, IOException {
        super(v, 12);
    }
}
