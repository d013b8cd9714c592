package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** KDC-REQ (RFC 4120 5.4.1): AS-REQ [APPLICATION 10] or TGS-REQ [APPLICATION 12]. */
public class KDCReq {
    public final int msgType;
    public final PAData[] pAData;
    public final KDCReqBody reqBody;

    public KDCReq(int msgType, PAData[] pAData, KDCReqBody reqBody) {
        this.msgType = msgType;
        this.pAData = pAData;
        this.reqBody = reqBody;
    }

    public KDCReq(DerValue v, int msgType) throws KrbException, IOException {
        DerValue[] f = Krb5.fields(v, msgType);
        Krb5.expect(f, 1, Krb5.PVNO);
        Krb5.expect(f, 2, msgType);
        this.msgType = msgType;
        pAData = f[3] == null ? null : PAData.list(f[3]);
        reqBody = new KDCReqBody(Krb5.need(f, 4));
    }

    public KDCReqBody getReqBody() {
        return reqBody;
    }

    public byte[] asn1Encode() throws IOException {
        return Krb5.seq(msgType, null, Krb5.integer(Krb5.PVNO), Krb5.integer(msgType), PAData.encode(pAData),
                reqBody.asn1Encode());
    }
}
