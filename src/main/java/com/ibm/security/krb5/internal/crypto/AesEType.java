/*
 * Implements the RFC 3962 AES encryption types on the JCA: encryption with a confounder, CTS and a
 * truncated HMAC-SHA1, keyed checksums, and password-to-key. Every operation derives its working
 * keys from the base key and the key usage through derive and dk, which run AES-ECB over an
 * n-folded constant. The key size is state: encrypt, decrypt and calculateKeyedChecksum set
 * keyBytes from the key they receive, so eType, keySize and checksumType report the last key seen.
 * decrypt stores its plaintext in a field that decryptedData returns, so the two must be called in
 * that order on the same instance.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES128-CTS-HMAC-SHA1-96 (17) and AES256-CTS-HMAC-SHA1-96 (18), RFC 3962. The no-arg form takes its
 * size from the key it is given.
 */
public final class AesEType extends EncTypeConfig {
    private static final int BLOCK_SIZE = 16;
    private static final int HMAC_SIZE = 12;
    private static final byte[] ZERO_IV = new byte[BLOCK_SIZE];

    private int keyBytes;
    private byte[] decrypted;

    public AesEType() {
    }

    public AesEType(int etype) {
        // Any etype other than 17 gives a 32-byte key.
        this.keyBytes = etype == 17 ? 16 : 32;
    }

    @Override
    public int eType() {
        // keyBytes is 0 on a no-arg instance before any key is given, so such an instance reports
        // 18 and a 32-byte key size.
        return keyBytes == 16 ? 17 : 18;
    }

    @Override
    public int keyType() {
        return eType();
    }

    @Override
    public int keySize() {
        return keyBytes == 16 ? 16 : 32;
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public int confounderSize() {
        return BLOCK_SIZE;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int checksumSize() {
        return HMAC_SIZE;
    }

    @Override
    public int checksumType() {
        // 15 and 16 are the HMAC-SHA1-96 checksum types paired with AES128 and AES256.
        return keyBytes == 16 ? 15 : 16;
    }

    @Override
    public byte[] decryptedData(byte[] eData) {
        // The argument is ignored; this returns the plaintext of the last successful decrypt, or
        // null if there was none.
        return decrypted;
    }

    @Override
    public byte[] calculateKeyedChecksum(byte[] data, byte[] key, int usage)
            throws KrbCryptoException {
        keyBytes = key.length;
        try {
            // Kc is derived with constant 0x99, and the HMAC is cut to 12 bytes.
            return hmac(derive(key, usage, 0x99), data);
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    // RFC 3962 4: PBKDF2-HMAC-SHA1 (iterations from s2kparams, else 4096), then DK(tkey, "kerberos").
    @Override
    public byte[] stringToKey(char[] password, String salt, byte[] s2kparams)
            throws KrbCryptoException {
        try {
            // s2kparams are read as a big-endian 4-byte iteration count, e.g. 00 00 10 00 gives
            // 4096; a shorter array throws a BufferUnderflowException, which the RuntimeException
            // catch below turns into a KrbCryptoException.
            int iterations = s2kparams == null ? 4096 : ByteBuffer.wrap(s2kparams).getInt();
            // A null salt becomes an empty one.
            byte[] saltBytes = salt == null ? new byte[0] : salt.getBytes(StandardCharsets.UTF_8);
            // The requested length in bits follows keySize, so a no-arg instance produces a
            // 32-byte key.
            PBEKeySpec spec = new PBEKeySpec(password, saltBytes, iterations, keySize() * 8);
            byte[] tkey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).getEncoded();
            // Clears the spec's copy of the password; the caller's array is left as it is.
            spec.clearPassword();
            return dk(tkey, "kerberos".getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        return encrypt(data, key, null, usage);
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbCryptoException {
        keyBytes = key.length;
        try {
            // The first block is a random confounder, and the HMAC below covers the confounder
            // plus the data, not the ciphertext.
            byte[] plain = new byte[BLOCK_SIZE + data.length];
            System.arraycopy(Confounder.bytes(BLOCK_SIZE), 0, plain, 0, BLOCK_SIZE);
            System.arraycopy(data, 0, plain, BLOCK_SIZE, data.length);
            byte[] cipher = cts(derive(key, usage, 0xAA), iv, plain, Cipher.ENCRYPT_MODE);
            byte[] mac = hmac(derive(key, usage, 0x55), plain);
            // The output is the ciphertext followed by 12 HMAC bytes; e.g. 20 data bytes give 36 +
            // 12 = 48 bytes.
            byte[] out = Arrays.copyOf(cipher, cipher.length + HMAC_SIZE);
            System.arraycopy(mac, 0, out, cipher.length, HMAC_SIZE);
            return out;
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    @Override
    public void decrypt(byte[] data, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException {
        decrypt(data, key, null, usage);
    }

    @Override
    public void decrypt(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException {
        keyBytes = key.length;
        // len is the ciphertext length; anything shorter than the 16-byte confounder fails with
        // code 31.
        int len = data.length - HMAC_SIZE;
        if (len < BLOCK_SIZE) {
            throw new KrbApErrException(31);
        }
        try {
            byte[] plain = cts(derive(key, usage, 0xAA), iv, Arrays.copyOf(data, len),
                    Cipher.DECRYPT_MODE);
            byte[] mac = hmac(derive(key, usage, 0x55), plain);
            // Constant-time comparison against the trailing 12 bytes; a mismatch gives code 31 and
            // leaves decrypted unchanged.
            if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(data, len, data.length))) {
                throw new KrbApErrException(31);
            }
            // The confounder is dropped from the stored plaintext.
            decrypted = Arrays.copyOfRange(plain, BLOCK_SIZE, plain.length);
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    // CBC with ciphertext stealing, last two blocks swapped (RFC 3962 5); one block is plain AES.
    static byte[] cts(byte[] key, byte[] iv, byte[] data, int mode)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTS/NoPadding");
        // A null iv means an all-zero block.
        cipher.init(mode, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(iv == null ? ZERO_IV : iv));
        return cipher.doFinal(data);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        // Only the first 12 of the 20 HMAC-SHA1 bytes are kept.
        return Arrays.copyOf(mac.doFinal(data), HMAC_SIZE);
    }

    // Ke (0xAA), Ki (0x55), Kc (0x99) for a key usage: DK(key, usage | constant), RFC 3961 5.3.
    private static byte[] derive(byte[] key, int usage, int constant)
            throws GeneralSecurityException {
        // The constant is the usage as 4 big-endian bytes followed by one byte; e.g. usage 1 with
        // 0xAA gives 00 00 00 01 AA, which dk folds to 16 bytes.
        return dk(key, ByteBuffer.allocate(5).putInt(usage).put((byte) constant).array());
    }

    // DK(key, constant) = DR(key, constant), RFC 3961 5.1; random-to-key is the identity for AES.
    private static byte[] dk(byte[] key, byte[] constant) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // A 16-byte constant is used as it is; others, such as the 5-byte usage constant or
        // "kerberos", are n-folded to one block.
        byte[] block = constant.length == BLOCK_SIZE ? constant : new NFold(constant).fold(BLOCK_SIZE);
        byte[] out = new byte[key.length];
        // Each step encrypts the previous output, so a 32-byte key takes E(c) and then E(E(c));
        // the last copy is cut to the bytes that remain.
        for (int i = 0; i < out.length; i += BLOCK_SIZE) {
            block = cipher.doFinal(block);
            System.arraycopy(block, 0, out, i, Math.min(BLOCK_SIZE, out.length - i));
        }
        return out;
    }
}
