/*
 * Implements a triple-DES Kerberos encryption type: encrypt and decrypt each derive two per-usage
 * keys from a 24-byte base key, one for CBC-style ciphering and one for HMAC-SHA1 integrity, by
 * passing the big-endian usage number plus a marker byte to deriveKey. encrypt prepends an 8-byte
 * random confounder, zero-pads to the block size, ciphers with des3encrypt and appends a 20-byte
 * HMAC of the unciphered buffer. decrypt splits off that HMAC, recomputes it over the deciphered
 * bytes and, on a match, keeps the plaintext minus the confounder in an instance field that
 * decryptedData returns, so decrypt must run first. deriveKey repeatedly ciphers a folded constant
 * to gather 21 bytes, which makeKey spreads over three 8-byte DES keys; stringToKey sends a folded
 * password through the same pair. Log and error texts come from a table filled once in the static
 * initializer.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.PlatformCheck;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Only the overloads that take a usage number do work; the four encrypt and decrypt overloads
 * without one throw an unsupported-operation exception.
 */
public final class Des3EType extends EncTypeConfig {
    // Key usage numbers.
    public static final int KD_AS_REQ_PA_ENC_TS = 1;

    public static final int KD_KDC_REP_TICKET = 2;

    public static final int KD_AS_REP_ENCPART = 3;

    public static final int KD_TGS_REQ_AD_SESSKEY = 4;

    public static final int KD_TGS_REQ_AD_SUBKEY = 5;

    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;

    public static final int KD_TGS_REQ_AUTH = 7;

    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;

    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;

    public static final int KD_AP_REQ_AUTH_CKSUM = 10;

    public static final int KD_AP_REQ_AUTH = 11;

    public static final int KD_AP_REP_ENCPART = 12;

    public static final int KD_KRB_PRIV_ENCPART = 13;

    public static final int KD_KRB_CRED_ENCPART = 14;

    public static final int KD_KRB_SAFE_CKSUM = 15;

    public static final int KD_APP_DATA_ENCRYPT = 16;

    public static final int KD_APP_DATA_CKSUM = 17;

    public static final int KD_KRB_ERROR_CKSUM = 18;

    public static final int KD_AD_KDCISSUED_CKSUM = 19;

    public static final int KD_AD_MTE = 20;

    public static final int KD_AD_ITE = 21;

    public static final int KD_GSS_DES_WRAP = 22;

    public static final int KD_GSS_DES_MIC = 23;

    public static final int KD_GSS_DES_SEQ = 24;

    // Derived-key constants, placed after the four usage bytes.
    public static final byte KD_CHECKSUM = (byte) 0x99;

    /**
     * Written into byte 4 of the five-byte derivation constant to select the ciphering key (0xAA)
     * or the integrity key (0x55) for the same usage.
     */
    public static final byte KD_ENCRYPTION = (byte) 0xAA;
    public static final byte KD_INTEGRITY = (byte) 0x55;

    /**
     * 24 bytes is three 8-byte DES keys, built by makeKey from 21 raw bytes (NFOLD_SIZE = 3 × 7),
     * one 7-byte group per key.
     */
    public static final int KEY_SIZE = 24;
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;

    public static final int SHA1_DIGEST_SIZE = 20;


    /**
     * Set only after the HMAC check and length check in decrypt pass, so a failed decrypt leaves
     * the result of the previous successful call in place.
     */
    private byte[] decrypted = null;
    /**
     * Constant handed to deriveKey by stringToKey after the folded password has been turned into a
     * 24-byte key.
     */
    private static final byte[] KERBEROS = new byte[]{};
    /**
     * Eight-byte IV substituted whenever a caller passes a null iv, here and in des3encrypt.
     */
    private static final byte[] ZERO_IV = new byte[]{(byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00};

    @Override
    public int eType() {
        return 16;
    }

    @Override
    public final byte[] decryptedData(byte[] eData) {
        // Returns the stored plaintext from the last successful decrypt, not anything computed
        // from eData; it stays null until such a call.
        return decrypted;
    }

    @Override
    public int confounderSize() {
        // Matches the Confounder.bytes(BLOCK_SIZE) call in encrypt and the BLOCK_SIZE bytes
        // decrypt strips from the front of the plaintext.
        return BLOCK_SIZE;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(byte[] dataToSum, int usage)
            throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    @Override
    public int keyType() {
        return 16;
    }

    @Override
    public int keySize() {
        return KEY_SIZE;
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv)
            throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(lookupStrings[47]);
        return null;
    }

    @Override
    public final void decrypt(byte[] data, byte[] key, byte[] iv)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(lookupStrings[0]);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key)
            throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(lookupStrings[48]);
        return null;
    }

    @Override
    public final void decrypt(byte[] data, byte[] key)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(lookupStrings[46]);
    }

    @Override
    public final void decrypt(byte[] ciphertextBytes, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException {
        // The null iv becomes ZERO_IV inside the four-argument overload, after checkInputs has
        // accepted it.
        decrypt(ciphertextBytes, key, null, usage);
    }

    @Override
    public final void decrypt(byte[] ciphertextBytes, byte[] key, byte[] iv,
                              int usage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug tmpDebug = new Krb5Debug(lookupStrings[22] +
                    Thread.currentThread().getName() + lookupStrings[16]);
            tmpDebug.out(Krb5Debug.CRYPTO, DES3
                    + lookupStrings[20] + usage);
        }

        checkInputs(ciphertextBytes, key, iv, usage);

        // Below 20 bytes there is no room for the trailing HMAC; exactly 20 bytes leaves an empty
        // ciphered part, which the later plaintext-length check rejects.
        if (ciphertextBytes.length < SHA1_DIGEST_SIZE) {
            I18NException.throwIllegalArgumentException(lookupStrings[17]);
        }

        if (iv == null) {
            iv = ZERO_IV;
        }

        byte[] tKey = null;
        byte[] iKey = null;
        try {
            try {
                byte[] constant = new byte[5];
                // Bytes 0–3 hold the usage big-endian and byte 4 is set per key, e.g. usage 2 with
                // 0xAA gives 00 00 00 02 AA; being 5 bytes, deriveKey folds it to 8.
                intToBytesMSBF(usage, constant);

                // For a 44-byte input, the first 24 bytes are ciphertext and the last 20 are the
                // HMAC.
                int edLength = ciphertextBytes.length - SHA1_DIGEST_SIZE;
                byte[] encryptedData = new byte[edLength];
                System.arraycopy(ciphertextBytes, 0, encryptedData, 0,
                        encryptedData.length);
                constant[4] = KD_ENCRYPTION;

                tKey = deriveKey(key, constant);

                byte[] plainText = des3encrypt(encryptedData, iv, tKey,
                        Cipher.DECRYPT_MODE);

                byte[] digest = new byte[Des3EType.SHA1_DIGEST_SIZE];
                System.arraycopy(ciphertextBytes, edLength, digest, 0,
                        Des3EType.SHA1_DIGEST_SIZE);

                constant[4] = KD_INTEGRITY;
                iKey = deriveKey(key, constant);

                // The HMAC covers the whole deciphered buffer, confounder and padding included,
                // because encrypt computes it over that same buffer before ciphering.
                byte[] dig = hmacSha1(plainText, iKey);

                // A mismatch means wrong key, wrong usage or altered bytes; nothing is stored in
                // decrypted in that case.
                if (!MessageDigest.isEqual(dig, digest)) {
                    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                        Krb5Debug tmpDebug = new Krb5Debug(lookupStrings[24] +
                                Thread.currentThread().getName() + lookupStrings[26]);
                        tmpDebug.out(Krb5Debug.CRYPTO, DES3
                                + lookupStrings[27]);
                        tmpDebug.out(Krb5Debug.CRYPTO, DES3
                                + lookupStrings[25]
                                + new HexDumpEncoder().encodeBuffer(digest));
                    }

                    throw new KrbApErrException(31);
                }
                // A plaintext shorter than one block cannot hold the 8-byte confounder that is
                // stripped next.
                if (plainText.length < BLOCK_SIZE) {
                    throw new KrbApErrException(31,
                            lookupStrings[18], null);
                }
                // Only the confounder is removed; any zero padding added by encrypt stays at the
                // end of the stored plaintext.
                byte[] output = new byte[plainText.length - BLOCK_SIZE];
                System.arraycopy(plainText, BLOCK_SIZE, output, 0,
                        output.length);
                this.decrypted = output;
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug tmpDebug = new Krb5Debug(lookupStrings[21] +
                            Thread.currentThread().getName() + lookupStrings[23]);
                    tmpDebug.out(Krb5Debug.CRYPTO, DES3
                            + lookupStrings[19]);
                }
            } catch (KrbCryptoException cryptoExc) {
                // KrbCryptoException passes through unchanged, while any other exception is
                // wrapped in a KrbCryptoException carrying its text.
                throw cryptoExc;
            } catch (Exception e) {
                throw new KrbCryptoException(e.toString(), true);
            }
        } finally {
            // Runs on every exit path, including the failed-HMAC throw, so derived keys do not
            // outlive the call.
            if (tKey != null) {
                java.util.Arrays.fill(tKey, (byte) 0x00);
            }
            if (iKey != null) {
                java.util.Arrays.fill(iKey, (byte) 0x00);
            }
        }
        return;
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] key, int usage)
            throws KrbCryptoException {
        return encrypt(plaintext, key, null, usage);
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] iv,
                                int usage) throws KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug tmpDebug = new Krb5Debug(lookupStrings[1] +
                    Thread.currentThread().getName() + lookupStrings[3]);
            tmpDebug.out(Krb5Debug.CRYPTO, DES3
                    + lookupStrings[6] + usage);
        }

        // parameters checking
        checkInputs(plaintext, key, iv, usage);
        if (iv == null) {
            iv = ZERO_IV;
        }
        byte[] tKey = null;
        byte[] iKey = null;
        try {
            try {
                byte[] constant = new byte[5];

                // The usage bytes and the 0xAA/0x55 markers must match those in decrypt exactly,
                // or the receiver derives different keys and its HMAC check fails.
                intToBytesMSBF(usage, constant);
                constant[4] = KD_ENCRYPTION;
                tKey = deriveKey(key, constant);

                constant[4] = KD_INTEGRITY;
                iKey = deriveKey(key, constant);

                // padding and confounder length
                int padLen = 0;

                // For a 13-byte plaintext, remainder is 5 and padLen is 3, so the buffer is 8 + 13
                // + 3 = 24 bytes; a length already a multiple of 8 gets no padding.
                int remainder = plaintext.length % BLOCK_SIZE;
                if (remainder != 0) {
                    padLen = BLOCK_SIZE - remainder;
                }
                // Fresh random bytes per call make equal plaintexts produce different ciphertexts
                // under the same key and usage.
                byte[] conf = Confounder.bytes(BLOCK_SIZE);

                byte[] output = new byte[conf.length + plaintext.length
                        + padLen];
                System.arraycopy(conf, 0, output, 0, conf.length);
                System.arraycopy(plaintext, 0, output, conf.length,
                        plaintext.length);
                if (padLen != 0) {
                    java.util.Arrays.fill(output, conf.length
                            + plaintext.length, output.length, (byte) 0);
                }
                byte[] ciphertextBytes;
                ciphertextBytes = des3encrypt(output, iv, tKey,
                        Cipher.ENCRYPT_MODE);

                // The HMAC is taken over the unciphered buffer, so decrypt has to decipher before
                // it can verify.
                byte[] digest = hmacSha1(output, iKey);

                // concatenate ciphertext and digest
                byte[] combined = new byte[ciphertextBytes.length
                        + digest.length];
                // The result is ciphertext followed by the 20-byte HMAC, the layout decrypt splits
                // at length minus SHA1_DIGEST_SIZE; 24 ciphered bytes give 44 in total.
                System.arraycopy(ciphertextBytes, 0, combined, 0,
                        ciphertextBytes.length);
                System.arraycopy(digest, 0, combined, ciphertextBytes.length,
                        digest.length);

                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug tmpDebug = new Krb5Debug(lookupStrings[4] +
                            Thread.currentThread().getName() + lookupStrings[2]);
                    tmpDebug.out(Krb5Debug.CRYPTO, DES3
                            + lookupStrings[5]);
                    tmpDebug.out(Krb5Debug.CRYPTO, combined);
                }
                return combined;
            } catch (KrbCryptoException cryptoExc) {
                throw cryptoExc;
            } catch (Exception e) {
                throw new KrbCryptoException(e.toString(), true);
            }
        } finally {
            if (tKey != null) {
                java.util.Arrays.fill(tKey, (byte) 0x00);
            }
            if (iKey != null) {
                java.util.Arrays.fill(iKey, (byte) 0x00);
            }
        }
    }

    /**
     * Rejects null data or key, a key that is not 24 bytes, and a non-null iv that is not 8 bytes;
     * a null iv is accepted and replaced by the callers.
     */
    private void checkInputs(byte[] data, byte[] key, byte[] iv, int usage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(lookupStrings[37]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(lookupStrings[36]);
        }
        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(lookupStrings[39],
                    new Integer[]{new Integer(KEY_SIZE),
                            new Integer(key.length)});
        }
        if ((iv != null) && (iv.length != BLOCK_SIZE)) {
            I18NException.throwIllegalArgumentException(lookupStrings[38],
                    new Integer[]{new Integer(BLOCK_SIZE),
                            new Integer(iv.length)});
        }
    }

    /**
     * Builds a new Cipher and key spec on every call, so no cipher state is shared between calls;
     * mode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE as passed.
     */
    public static final byte[] des3encrypt(byte[] inBytes, byte[] iv,
                                           byte[] key, int encryptionMode) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(lookupStrings[29]);
            SecretKeySpec keySpec = new SecretKeySpec(key, lookupStrings[28]);
            if (iv == null) {
                iv = ZERO_IV;
            }
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // Every failure here, from getInstance through doFinal, surfaces as a
            // KrbCryptoException holding the original exception text.
            cipher.init(encryptionMode, keySpec, ivSpec, new SecureRandom());
            byte[] outBytes = cipher.doFinal(inBytes);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug tmpDebug = new Krb5Debug(lookupStrings[32] +
                        Thread.currentThread().getName() +
                        lookupStrings[31]);
                tmpDebug.out(Krb5Debug.CRYPTO, DES3
                        + lookupStrings[30]);
            }
            return outBytes;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Creates a new Mac per call and checks that the tag is 20 bytes, the size decrypt expects
     * when splitting its input.
     */
    static final byte[] hmacSha1(byte[] data, byte[] key)
            throws KrbCryptoException {
        byte[] hmac = null;
        try {
            Mac mac = Mac.getInstance(lookupStrings[8]);
            mac.init(new SecretKeySpec(key, lookupStrings[7]));
            mac.update(data);
            hmac = mac.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        if (hmac.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException(lookupStrings[9],
                    new Integer[]{new Integer(hmac.length),
                            new Integer(SHA1_DIGEST_SIZE)});
        }
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug tmpDebug = new Krb5Debug(lookupStrings[11] +
                    Thread.currentThread().getName() + lookupStrings[10]);
            tmpDebug.out(Krb5Debug.CRYPTO, DES3
                    + lookupStrings[12]);
            tmpDebug.out(Krb5Debug.CRYPTO, hmac);
        }

        return hmac;
    }

    /**
     * Writes only buf[0..3], leaving later bytes for the caller; for example 10 becomes 00 00 00
     * 0A, and the unsigned shift keeps negative values as their two's-complement bytes.
     */
    static final void intToBytesMSBF(int val, byte[] buf) {
        buf[0] = (byte) (val >>> 24);
        buf[1] = (byte) (val >>> 16);
        buf[2] = (byte) (val >>> 8);
        buf[3] = (byte) val;
    }

    /**
     * Allocating variant used by deriveKey(byte[], int), which thus derives from a 4-byte constant
     * that gets folded to 8 bytes.
     */
    private static final byte[] intToBytesMSBF(int val) {
        byte[] intBytes = new byte[4];
        intBytes[0] = (byte) (val >>> 24);
        intBytes[1] = (byte) (val >>> 16);
        intBytes[2] = (byte) (val >>> 8);
        intBytes[3] = (byte) val;
        return intBytes;
    }

    /**
     * The password is folded to 21 bytes, spread to a 24-byte key by makeKey, then passed through
     * deriveKey so the returned key is itself a derived key.
     */
    public static final byte[] stringToKey(String password)
            throws KrbCryptoException {
        if (password == null) {
            I18NException.throwIllegalArgumentException(lookupStrings[15]);
        }
        return deriveKey(makeKey(new NFold(password).fold(Des3EType.NFOLD_SIZE)),
                KERBEROS);
    }

    /**
     * The salt is appended directly to the password; a null salt falls through to the
     * single-argument form.
     */
    public static final byte[] stringToKey(String password, String salt)
            throws KrbCryptoException {
        try {
            if (salt != null) {
                return stringToKey(password + salt);
            }
        } catch (KrbCryptoException ke) {
            throw ke;
        }
        return stringToKey(password);
    }

    public static final byte[] deriveKey(byte[] baseKey, String wellKnownConstant)
            throws KrbCryptoException {
        try {
            if (wellKnownConstant == null) {
                I18NException.throwIllegalArgumentException(lookupStrings[34]);
            }
        } catch (Exception e) {
            throw e;

        }
        // The charset name depends on PlatformCheck.usesAlternateCharset; if getBytes with that
        // name throws, the platform default charset is used instead.
        byte[] constantBytes = null;
        try {
            if (PlatformCheck.usesAlternateCharset())
                constantBytes = wellKnownConstant.getBytes(lookupStrings[35]);
            else
                constantBytes = wellKnownConstant.getBytes(lookupStrings[33]);
        } catch (Exception we) {
            constantBytes = wellKnownConstant.getBytes();
        }

        return deriveKey(baseKey, constantBytes);
    }

    /**
     * Derives with the 4-byte big-endian form of the integer, which is not 8 bytes and so is
     * folded by the byte-array overload.
     */
    public static final byte[] deriveKey(byte[] baseKey, int wellKnownConstant)
            throws KrbCryptoException {
        return deriveKey(baseKey, intToBytesMSBF(wellKnownConstant));
    }

    /**
     * Takes a 24-byte base key and a constant of any length, and returns a new 24-byte key built
     * by makeKey from 21 bytes of cipher output.
     */
    public static final byte[] deriveKey(byte[] key,
                                         byte[] wellKnownConstant) throws KrbCryptoException {
        if (key == null) {
            I18NException.throwIllegalArgumentException(lookupStrings[45]);
        }

        if (wellKnownConstant == null) {
            I18NException.throwIllegalArgumentException(lookupStrings[44]);
        }

        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(lookupStrings[41],
                    new Integer[]{new Integer(KEY_SIZE),
                            new Integer(key.length)});
        }

        byte[] plainText = null;

        byte[] outBytes = null;
        byte[] rawkey = new byte[NFOLD_SIZE];

        // Constants of exactly 8 bytes are copied as they are; every other length, shorter or
        // longer, is folded to one 8-byte block.
        if (wellKnownConstant.length != BLOCK_SIZE) {
            plainText = new NFold(wellKnownConstant).fold(BLOCK_SIZE);
        } else {
            plainText = new byte[BLOCK_SIZE];
            System.arraycopy(wellKnownConstant, 0, plainText, 0, BLOCK_SIZE);
        }
        // Each pass ciphers the previous block and takes its output: 8 bytes at i=0, 8 at i=8,
        // then only 5 at i=16 before the break, so three des3encrypt calls fill all 21 bytes.
        int i = 0;
        while (i < rawkey.length) {
            outBytes = des3encrypt(plainText, null, key, Cipher.ENCRYPT_MODE);
            if ((rawkey.length - i) <= BLOCK_SIZE) {
                System.arraycopy(outBytes, 0, rawkey, i, rawkey.length - i);
                break;
            }
            System.arraycopy(outBytes, 0, rawkey, i, BLOCK_SIZE);
            System.arraycopy(outBytes, 0, plainText, 0, BLOCK_SIZE);
            i += BLOCK_SIZE;
        }
        // Intermediate blocks are cleared; rawkey itself is not cleared after makeKey copies it.
        java.util.Arrays.fill(plainText, (byte) 0x00);
        java.util.Arrays.fill(outBytes, (byte) 0x00);

        byte[] out = makeKey(rawkey);
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug tmpDebug = new Krb5Debug(lookupStrings[42] +
                    Thread.currentThread().getName() + lookupStrings[43]);
            tmpDebug.out(Krb5Debug.CRYPTO, DES3
                    + lookupStrings[40]);
        }
        return out;
    }

    /**
     * Turns 21 bytes into 24 by giving each 7-byte group an eighth byte built from the lowest bits
     * of the seven bytes.
     */
    private static final byte[] makeKey(byte[] rawKey) {
        if (rawKey == null) {
            I18NException.throwIllegalArgumentException(lookupStrings[14]);
        }

        if (rawKey.length != NFOLD_SIZE) {
            I18NException.throwIllegalArgumentException(lookupStrings[13],
                    new Integer[]{new Integer(rawKey.length),
                            new Integer(NFOLD_SIZE)});
        }

        byte[] keyBytes = new byte[KEY_SIZE];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(rawKey, i * 7, keyBytes, i * 8, 7);

            // The low bit of byte j (0–6) goes to bit j+1 of byte 7; if only the first and third
            // bytes are odd, byte 7 is 0b00001010 = 0x0A before the parity step.
            keyBytes[i * 8 + 7] = (byte) (
                    ((((keyBytes[i * 8] & 0xff) & 0x01) << 1)
                            | (((keyBytes[i * 8 + 1] & 0xff) & 0x01) << 2)
                            | (((keyBytes[i * 8 + 2] & 0xff) & 0x01) << 3)
                            | (((keyBytes[i * 8 + 3] & 0xff) & 0x01) << 4)
                            | (((keyBytes[i * 8 + 4] & 0xff) & 0x01) << 5)
                            | (((keyBytes[i * 8 + 5] & 0xff) & 0x01) << 6)
                            | (((keyBytes[i * 8 + 6] & 0xff) & 0x01) << 7)));

            // Gets the offset of the 8-byte block just filled, so DesKeyParity.setParity runs on
            // it after its eighth byte is set.
            DesKeyParity.setParity(keyBytes, (i * 8));
        }
        return keyBytes;
    }

    /**
     * Indexed by position throughout the class for debug and exception texts; it must have at
     * least 49 entries, the highest index used being 48.
     */
    private static final String[] lookupStrings;

    static {
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""};
        // Each entry goes through decode, and the array is published only after all entries are
        // ready.
        String[] temp = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            temp[i] = decode(encoded[i]);
        }
        lookupStrings = temp;
        // DES3 is the prefix placed before every debug message this class writes.
        DES3 = decode("");
    }

    // Reverses the XOR obfuscation of string literals, using a repeating five-value key.
    private static String decode(String encoded) {
        // Each char is XORed with one of five masks chosen by its index modulo 5, so applying
        // decode twice returns the input; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 30;
                    break;
                case 2:
                    mask = 14;
                    break;
                case 3:
                    mask = 20;
                    break;
                default:
                    mask = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Assigned once in the static initializer above, before any method can log.
     */
    private static String DES3;
}
