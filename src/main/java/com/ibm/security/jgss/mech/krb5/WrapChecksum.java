/*
 * Computes the SGN_CKSUM that these GSS tokens carry, picking the algorithm from bytes 2 and 3 of
 * the token header and always hashing that header followed by the message data. Sending and
 * receiving share one computation: encrypt returns the fresh value for an outgoing token, while
 * decrypt stores it so that a later verify can compare it with the checksum read from a received
 * token. verify therefore answers false until encrypt or decrypt has run. Failures from the JCA
 * classes reach the caller as GSSException.FAILURE, with the original exception as cause.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;

/**
 * SGN_CKSUM of the RFC 1964 / RFC 4757 tokens over hdr8 || data, by the
 * SGN_ALG in the header: 00 00 DES-MAC-MD5 (8 bytes), 04 00 HMAC-SHA1 with
 * the DES3 derived key (20 bytes), 11 00 the RFC 4757 MIC checksum (8 bytes).
 */
class WrapChecksum {

    private final byte[] header;
    private final byte[] data;
    private final EncryptionKey key;
    private byte[] checksum;

    WrapChecksum(byte[] hdr8, byte[] data, EncryptionKey key, int seq,
                 boolean initiator) {
        this.header = hdr8;
        this.data = data;
        this.key = key;
    }

    /** Computes the checksum to send. */
    byte[] encrypt() throws GSSException {
        checksum = compute();
        return checksum;
    }

    /** Recomputes the checksum of a received token, for verify. */
    WrapChecksum decrypt() throws GSSException {
        checksum = compute();
        return this;
    }

    /**
     * MessageDigest.isEqual compares the whole arrays; a missing computed value or a null received
     * value yields false rather than an exception.
     */
    boolean verify(byte[] received) {
        return checksum != null && received != null
            && MessageDigest.isEqual(checksum, received);
    }

    private byte[] compute() throws GSSException {
        // The header must hold at least four bytes, because SGN_ALG is read from offsets 2 and 3.
        byte[] sgnAlg = {header[2], header[3]};
        try {
            switch (WrapAlgorithm.decodeType(sgnAlg)) {
            case 2: {
                // RFC 1964 1.2.1.1: MD5, then DES-CBC (zero IV), last block
                SecretKey desKey = Krb5TokenBase.toDesKey(key.getBytes());
                Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
                des.init(Cipher.ENCRYPT_MODE, desKey,
                         new IvParameterSpec(new byte[8]));
                // The MD5 digest is 16 bytes, two DES blocks, so NoPadding accepts it; CBC output
                // is also 16 bytes, and offset 16 - 8 = 8 selects the last cipher block as the
                // checksum.
                byte[] out = des.doFinal(md5(null));
                return copy(out, out.length - 8, 8);
            }
            case 5: {
                // The five-byte derivation constant is three zero bytes, then the MIC usage byte,
                // then the checksum-kind byte; Des3EType.deriveKey turns the session key into the
                // HMAC key with it.
                byte[] constant = {0, 0, 0, (byte) Des3EType.KD_GSS_DES_MIC,
                                   Des3EType.KD_CHECKSUM};
                byte[] kc = Des3EType.deriveKey(key.getBytes(), constant);
                Mac hmac = Mac.getInstance("HmacSHA1");
                hmac.init(new SecretKeySpec(kc, "HmacSHA1"));
                hmac.update(header);
                // The header goes in before the data, the same order md5 uses, and the whole
                // 20-byte HMAC-SHA1 result is returned without truncation.
                return hmac.doFinal(data);
            }
            case 4: {
                // RFC 4757 7.2, message type 15
                Mac hmac = Mac.getInstance("HmacMD5");
                // There are two keyed steps with the one HmacMD5 instance: first a signing key
                // from the session key and SIGNING_CONSTANT, then a MAC under that key over
                // MD5(message type 15 || header || data). Only the first 8 bytes are kept.
                byte[] ksign = CryptoUtil.mac(hmac, key.getBytes(),
                                              CryptoUtil.SIGNING_CONSTANT);
                byte[] full = CryptoUtil.mac(hmac, ksign,
                                             md5(CryptoUtil.toBytes(15)));
                return copy(full, 0, 8);
            }
            default:
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                       "unknown SGN_ALG");
            }
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            GSSException ge = new GSSException(GSSException.FAILURE, 0, e.toString());
            ge.initCause(e);
            throw ge;
        }
    }

    /**
     * With a null prefix the digest covers header || data only; a prefix goes in front of the
     * header.
     */
    private byte[] md5(byte[] prefix) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        if (prefix != null) {
            md.update(prefix);
        }
        md.update(header);
        return md.digest(data);
    }

    private static byte[] copy(byte[] b, int off, int len) {
        byte[] out = new byte[len];
        System.arraycopy(b, off, out, 0, len);
        return out;
    }
}
