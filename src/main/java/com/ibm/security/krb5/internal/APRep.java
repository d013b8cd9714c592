/*
 * Decodes an AP-REP, checking protocol version and message type 15 before keeping the
 * still-encrypted part, and rebuilds the same structure on encode.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** AP-REP (RFC 4120 5.5.2): [APPLICATION 15] with the encrypted EncAPRepPart. */
public class APRep {
    public final EncryptedData encPart;

    public APRep(byte[] encoding) throws KrbException, IOException {
        DerValue[] f = Krb5.fields(new DerValue(encoding), 15);
        // Only enc-part is kept; pvno and msg-type are checked here and regenerated by asn1Encode.
        Krb5.expect(f, 0, Krb5.PVNO);
        Krb5.expect(f, 1, 15);
        encPart = new EncryptedData(Krb5.need(f, 2));
    }

    public byte[] asn1Encode() throws IOException {
        return Krb5.seq(15, Krb5.integer(Krb5.PVNO), Krb5.integer(15), encPart.asn1Encode());
    }
}
