/*
 * Wraps a Kerberos ciphertext together with its etype and optional key version. It can build one
 * by encrypting under an EncryptionKey, hold one as given, or decode one from DER. decrypt looks
 * up the cipher by the stored etype, and reset then trims the plaintext to its DER length. The
 * static helpers classify etype numbers.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.crypto.EncTypeConfig;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** EncryptedData (RFC 4120 5.2.9): etype, optional kvno, and the RFC 3961 ciphertext. */
public class EncryptedData {
    private final int eType;
    private final Integer kvno;
    private final byte[] cipher;

    public EncryptedData(int eType, Integer kvno, byte[] cipher) {
        this.eType = eType;
        // The array is kept as given, with no copy, and getBytes returns that same array.
        this.kvno = kvno;
        this.cipher = cipher;
    }

    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
        this(key, plain, null, usage);
    }

    /** Encrypts plain under key with the key usage (iv null: the etype's own). */
    public EncryptedData(EncryptionKey key, byte[] plain, byte[] iv, int usage) throws KrbException {
        EncTypeConfig c = EncTypeConfig.getInstance(key.getEType());
        this.eType = key.getEType();
        // The kvno comes from the key, so the encoding carries it only when the key knows one.
        this.kvno = key.getKeyVersionNumber();
        this.cipher = iv == null ? c.encrypt(plain, key.getBytes(), usage) : c.encrypt(plain, key.getBytes(), iv, usage);
    }

    public EncryptedData(DerValue v) throws Asn1Exception, IOException {
        DerValue[] f = Krb5.fields(v, -1);
        this.eType = Krb5.need(f, 0).getInteger();
        // Field 1 (kvno) is optional and becomes null when absent; fields 0 and 2 are required.
        this.kvno = f[1] == null ? null : f[1].getInteger();
        this.cipher = Krb5.need(f, 2).getOctetString();
    }

    /** The plaintext (confounder removed; any padding stays, see reset). */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException, IOException {
        // The cipher is chosen by the stored etype, not the key's, so the key passed in must be of
        // the same etype.
        EncTypeConfig c = EncTypeConfig.getInstance(eType);
        c.decrypt(cipher, key.getBytes(), usage);
        return c.decryptedData(cipher);
    }

    /** With encoded, the data cut to the length of the DER value it starts with (drops padding). */
    public byte[] reset(byte[] data, boolean encoded) throws KrbException, IOException {
        if (!encoded) {
            return data;
        }
        // Reads one DER value from the front; available() then counts the trailing bytes. Example:
        // a 40-byte plaintext whose DER value is 34 bytes leaves 6 available, so 34 bytes are
        // copied.
        DerInputStream in = new DerInputStream(data);
        in.getDerValue();
        byte[] out = new byte[data.length - in.available()];
        System.arraycopy(data, 0, out, 0, out.length);
        return out;
    }

    public byte[] getBytes() {
        return cipher;
    }

    public int getEType() {
        return eType;
    }

    public byte[] asn1Encode() throws IOException {
        return Krb5.seq(-1, Krb5.integer(eType), kvno == null ? null : Krb5.integer(kvno), Krb5.octets(cipher));
    }

    public static boolean isDesEncType(int eType) {
        // Etypes 1 to 3, the DES etypes of RFC 3961.
        return eType >= 1 && eType <= 3;
    }

    public static boolean isRc4HMacEncType(int eType) {
        // Etypes 23 and 24, the RC4-HMAC etypes of RFC 4757.
        return eType == 23 || eType == 24;
    }
}
