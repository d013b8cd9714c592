/*
 * Holds an outgoing KDC request as message type, optional pre-authentication data and body, and
 * encodes it on demand.
 */
package com.ibm.security.krb5.internal;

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

    public KDCReqBody getReqBody() {
        return reqBody;
    }

    public byte[] asn1Encode() throws IOException {
        // KDC-REQ numbers its fields from [1] in RFC 4120, so the null before pvno fills the
        // unused [0] position.
        return Krb5.seq(msgType, null, Krb5.integer(Krb5.PVNO), Krb5.integer(msgType), PAData.encode(pAData),
                reqBody.asn1Encode());
    }
}
