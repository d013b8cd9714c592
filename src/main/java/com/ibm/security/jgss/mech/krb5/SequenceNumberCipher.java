/*
 * Encrypts and decrypts the 8-byte sequence field of RC4 tokens. The key for both directions is
 * derived afresh from the base key and the first eight checksum bytes, so a token's checksum must
 * be computed before its sequence can be encrypted.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import org.ietf.jgss.GSSException;

/**
 * SND_SEQ of the RFC 4757 tokens: the sequence number (big-endian) and four
 * direction bytes (00 from the initiator, FF from the acceptor), RC4-encrypted
 * under HMAC-MD5(HMAC-MD5(K, 0), first 8 bytes of the checksum).
 */
class SequenceNumberCipher {

    private final boolean initiator;
    private final byte[] checksum;
    private final EncryptionKey key;

    SequenceNumberCipher(boolean initiator, byte[] cksum8, EncryptionKey key) {
        this.initiator = initiator;
        // Only the first 8 bytes of the checksum are kept; a shorter array makes the copy throw.
        this.checksum = new byte[8];
        System.arraycopy(cksum8, 0, this.checksum, 0, 8);
        this.key = key;
    }

    byte[] encrypt(int seqNumber) throws GSSException {
        byte[] plain = new byte[8];
        Krb5TokenBase.writeIntBe(seqNumber, plain);
        // Bytes 4 to 7 carry the sender's direction, so the receiver can refuse a token that comes
        // back to its own side.
        for (int i = 4; i < 8; i++) {
            plain[i] = initiator ? Krb5TokenBase.zeroByte : Krb5TokenBase.ffByte;
        }
        return crypt(plain, true);
    }

    int decrypt(byte[] encrypted) throws GSSException {
        // Decryption runs first; a direction mismatch then throws BAD_MIC directly, outside
        // crypt's catch.
        byte[] plain = crypt(encrypted, false);
        // the peer sent it, so its direction bytes are the opposite of ours
        byte peer = initiator ? Krb5TokenBase.ffByte : Krb5TokenBase.zeroByte;
        for (int i = 4; i < 8; i++) {
            if (plain[i] != peer) {
                throw new GSSException(GSSException.BAD_MIC, 0,
                                       "wrong direction in SND_SEQ");
            }
        }
        return Krb5TokenBase.readIntBe(plain);
    }

    private byte[] crypt(byte[] data, boolean enc) throws GSSException {
        try {
            // Usage 0 with the checksum as salt; both directions derive the same key, so only the
            // enc flag tells them apart.
            byte[] kseq = new KeyDeriver(key, checksum, 0).derive();
            return CryptoUtil.crypt(kseq, data, 0, 8, enc);
        } catch (Exception e) {
            GSSException ge = new GSSException(GSSException.FAILURE, 0, e.toString());
            ge.initCause(e);
            throw ge;
        }
    }
}
