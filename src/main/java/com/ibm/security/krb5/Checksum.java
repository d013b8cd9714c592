/*
 * Holds a checksum type and value, built from raw bytes, computed as a keyed AES checksum, or
 * decoded from DER, and encodes it back as a two-field SEQUENCE.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.crypto.EncTypeConfig;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** Checksum (RFC 4120 5.2.9): a type and its bytes, either given (GSS 0x8003) or computed with a key. */
public class Checksum {
    private final int type;
    private final byte[] bytes;

    /** Holds data as the checksum value, e.g. the RFC 4121 4.1.1 authenticator checksum. */
    public Checksum(byte[] data, int type) {
        this.type = type;
        // Both the array kept here and the one getBytes returns are copies, so no caller can alter
        // the stored value.
        this.bytes = data.clone();
    }

    /** The keyed checksum of data: types 15/16 (hmac-sha1-96-aes128/256, RFC 3962) with Kc of the usage. */
    public Checksum(int type, byte[] data, EncryptionKey key, int usage) throws KrbException {
        // Only types 15 and 16 can be computed here; any other type throws KrbException(15) before
        // any crypto runs.
        if (type != 15 && type != 16) {
            throw new KrbException(15);
        }
        this.type = type;
        // The etype is the checksum type plus 2: type 15 selects etype 17 and type 16 selects
        // etype 18, the matching AES etypes of RFC 3962.
        this.bytes = EncTypeConfig.getInstance(type + 2).calculateKeyedChecksum(data, key.getBytes(), usage);
    }

    public Checksum(DerValue v) throws Asn1Exception, IOException {
        // Both fields are required; Krb5.need fails when either is absent.
        DerValue[] f = Krb5.fields(v, -1);
        this.type = Krb5.need(f, 0).getInteger();
        this.bytes = Krb5.need(f, 1).getOctetString();
    }

    public int getType() {
        return type;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public byte[] asn1Encode() throws IOException {
        return Krb5.seq(-1, Krb5.integer(type), Krb5.octets(bytes));
    }
}
