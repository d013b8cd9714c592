/*
 * Maps Kerberos etype numbers to subclasses and reads the preferred etype list from the
 * libdefaults configuration. getInstance builds a new object on every call, and any other number
 * fails with KrbException code 14. The base class makes most encrypt, decrypt and checksum forms
 * throw the exception from unsupported(), so each subclass overrides only the forms it implements;
 * the forms that take a usage, and the size getters, are abstract.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.Arrays;

/**
 * An encryption type (RFC 3961). getInstance(etype) picks it: 17/18 AesEType, 16 Des3EType.
 * EncryptionKey.acquireSecretKey calls stringToKey(char[], String, byte[]); the Checksum class calls
 * calculateKeyedChecksum(byte[], byte[], int).
 */
public abstract class EncTypeConfig {
    /**
     * Used when there is no config entry or the entry names no known etype; callers always get a
     * clone, so this array is never changed.
     */
    private static final int[] DEFAULT_ETYPES = {18, 17};

    public static EncTypeConfig getInstance(int etype) throws KrbException {
        switch (etype) {
            case 17:
            case 18:
                return new AesEType(etype);
            case 16:
                return new Des3EType();
            default:
                throw new KrbException(14);
        }
    }

    // The etypes of the libdefaults entry name ("" matches nothing), else the built-in list.
    public static int[] getDefaultEtypes(String name) throws KrbException {
        // A null or empty name skips the configuration lookup altogether.
        String value = (name == null || name.isEmpty()) ? null
                : Config.getInstance().get("libdefaults", name);
        if (value == null) {
            return DEFAULT_ETYPES.clone();
        }
        int[] etypes = new int[0];
        // Trimming first keeps a leading separator from producing an empty first item; items split
        // on any run of spaces or commas, so "aes256-cts, 17 foo" gives {18, 17}.
        for (String item : value.trim().split("[\\s,]+")) {
            int etype = etypeOf(item);
            // Unknown names map to 0 and are dropped; duplicates are kept, so "18 18" yields {18,
            // 18}.
            if (etype != 0) {
                etypes = Arrays.copyOf(etypes, etypes.length + 1);
                etypes[etypes.length - 1] = etype;
            }
        }
        // An entry that names nothing known falls back to {18, 17} rather than returning an empty
        // list.
        return etypes.length == 0 ? DEFAULT_ETYPES.clone() : etypes;
    }

    // The etypes of getDefaultEtypes(name) that one of the keys has, in that order.
    public static int[] getDefaultEtypes(String name, EncryptionKey[] keys) throws KrbException {
        // The one-argument form always returns a fresh array, so it can be compacted in place
        // here.
        int[] etypes = getDefaultEtypes(name);
        int count = 0;
        for (int etype : etypes) {
            for (EncryptionKey key : keys) {
                if (key.getEType() == etype) {
                    // count never passes the outer index, so writes only overwrite slots already
                    // read; with the defaults {18, 17} and only a 17 key, the result is {17}.
                    etypes[count++] = etype;
                    break;
                }
            }
        }
        return Arrays.copyOf(etypes, count);
    }

    private static int etypeOf(String name) {
        // Matching ignores case and accepts both the number and the names.
        switch (name.toLowerCase()) {
            case "18":
            case "aes256-cts":
            case "aes256-cts-hmac-sha1-96":
                return 18;
            case "17":
            case "aes128-cts":
            case "aes128-cts-hmac-sha1-96":
                return 17;
            case "16":
            case "des3-cbc-sha1":
            case "des3-cbc-sha1-kd":
                return 16;
            default:
                return 0;
        }
    }

    /**
     * Returned rather than thrown, so callers write "throw unsupported()"; it passes true as the
     * literal argument.
     */
    static KrbCryptoException unsupported() {
        return new KrbCryptoException("unsupported operation", true);
    }

    public abstract int eType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract int blockSize();

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int checksumSize();

    public abstract int checksumType();

    // The plaintext of the last decrypt, without confounder.
    public abstract byte[] decryptedData(byte[] eData);

    public byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException {
        throw unsupported();
    }

    public byte[] calculateKeyedChecksum(byte[] data, byte[] key, int usage)
            throws KrbCryptoException {
        throw unsupported();
    }

    // Des3EType's string-to-key (RFC 3961 6.3.1); AesEType overrides it.
    public byte[] stringToKey(char[] password, String salt, byte[] s2kparams)
            throws KrbCryptoException {
        // s2kparams is ignored here, and the password chars are turned into a String before the
        // Des3EType routine runs.
        return Des3EType.stringToKey(new String(password), salt);
    }

    public byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        throw unsupported();
    }

    public byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException {
        throw unsupported();
    }

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage)
            throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbCryptoException;

    public void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException {
        throw unsupported();
    }

    public void decrypt(byte[] data, byte[] key, byte[] iv)
            throws KrbApErrException, KrbCryptoException {
        throw unsupported();
    }

    public abstract void decrypt(byte[] data, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException;
}
