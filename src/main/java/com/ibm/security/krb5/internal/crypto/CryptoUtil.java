/*
 * Static helpers that each run one JCA primitive: RC4 over a slice of an array, a keyed MAC
 * through a caller-supplied Mac instance, and little-endian encoding of an int.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers for the RC4-HMAC GSS tokens of RFC 4757.
 */
public final class CryptoUtil {

    /** The "signaturekey" constant of RFC 4757 7.2, with its zero octet. */
    public static final byte[] SIGNING_CONSTANT = {
        's', 'i', 'g', 'n', 'a', 't', 'u', 'r', 'e', 'k', 'e', 'y', 0
    };

    private CryptoUtil() {
    }

    /** RC4 over data[off, off+len); encryption and decryption are one. */
    public static byte[] crypt(byte[] key, byte[] data, int off, int len,
                               boolean enc) throws GeneralSecurityException {
        // A new Cipher is made on every call, so no RC4 keystream state carries over from one call
        // to the next.
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                 new SecretKeySpec(key, "ARCFOUR"));
        return rc4.doFinal(data, off, len);
    }

    /** The MAC of data under key, with the algorithm of mac. */
    public static byte[] mac(Mac mac, byte[] key, byte[] data)
            throws GeneralSecurityException {
        // Re-initializing replaces whatever key the caller's Mac held before, so one Mac can be
        // reused with different keys, one call at a time.
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(data);
    }

    /** The int as 4 bytes, little-endian (RFC 4757's int32). */
    public static byte[] toBytes(int value) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Byte i holds bits 8i to 8i+7, so 0x01020304 becomes 04 03 02 01.
            b[i] = (byte) (value >>> (8 * i));
        }
        return b;
    }
}
