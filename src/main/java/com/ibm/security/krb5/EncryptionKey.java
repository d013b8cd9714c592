/*
 * Holds key material with its etype and optional version number, and derives keys from passwords.
 * acquireSecretKey picks the salt and s2kparams and hands them to the etype's string-to-key.
 * findKey selects a key of a given etype from a set, as KrbAsRep does with keytab keys. The key
 * bytes are copied on the way in and on the way out, so destroy zeroes the only array this
 * instance owns.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.EncTypeConfig;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/** EncryptionKey (RFC 4120 5.2.9): key type, key bytes, and the key version number if known. */
public class EncryptionKey implements Cloneable {
    private final int keyType;
    private final byte[] keyValue;
    private final Integer kvno;

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        // The array is copied, so the caller may wipe its own array without affecting this key.
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    public EncryptionKey(DerValue v) throws Asn1Exception, IOException {
        DerValue[] f = Krb5.fields(v, -1);
        this.keyType = Krb5.need(f, 0).getInteger();
        this.keyValue = Krb5.need(f, 1).getOctetString();
        // The DER EncryptionKey has no version field, so decoded keys never know their kvno.
        this.kvno = null;
    }

    /** The key from a password: salt and s2kparams from ETYPE-INFO(2) if given, else the principal's default salt. */
    public static EncryptionKey acquireSecretKey(PrincipalName principal, char[] password, int etype,
            PAData.SaltAndParams snp) throws KrbException, IOException {
        // A salt from ETYPE-INFO(2) wins; otherwise the realm-plus-components default from
        // PrincipalName.getSalt is used. s2kparams are passed only when snp exists.
        String salt = snp != null && snp.salt != null ? snp.salt : principal.getSalt();
        return acquireSecretKey(password, salt, etype, snp == null ? null : snp.params);
    }

    /** RFC 3961 string-to-key of the etype. */
    public static EncryptionKey acquireSecretKey(char[] password, String salt, int etype, byte[] s2kparams)
            throws KrbException, IOException {
        return new EncryptionKey(EncTypeConfig.getInstance(etype).stringToKey(password, salt, s2kparams), etype, null);
    }

    /** The first key of the etype, or null. */
    public static EncryptionKey findKey(int etype, EncryptionKey[] keys) {
        // Linear scan that returns the first key of the etype in array order; the array and its
        // elements must be non-null.
        for (EncryptionKey k : keys) {
            if (k.keyType == etype) {
                return k;
            }
        }
        return null;
    }

    public byte[] getBytes() {
        return keyValue.clone();
    }

    public int getEType() {
        return keyType;
    }

    public int getKeyType() {
        return keyType;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    public byte[] asn1Encode() throws IOException {
        // Only type and value are encoded; the kvno never appears.
        return Krb5.seq(-1, Krb5.integer(keyType), Krb5.octets(keyValue));
    }

    /** Zeroes the key bytes. */
    public void destroy() {
        // Arrays that getBytes handed out earlier are copies and stay untouched.
        Arrays.fill(keyValue, (byte) 0);
    }

    @Override
    public Object clone() {
        // The constructor copies keyValue, so the clone owns its own array; a clone taken after
        // destroy holds zeros.
        return new EncryptionKey(keyValue, keyType, kvno);
    }
}
