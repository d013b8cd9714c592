package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** AS-REQ (RFC 4120 5.4.1). */
public class ASReq extends KDCReq {
    public ASReq(PAData[] pAData, KDCReqBody reqBody) {
        super(10, pAData, reqBody);
    }

    public ASReq(DerValue v) throws KrbException, IOException {
        super(v, 10);
    }
}
