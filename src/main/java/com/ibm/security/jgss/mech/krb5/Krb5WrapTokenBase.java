/*
 * Builds and reads the older DES and DES3 wrap tokens. Its mode is the inherited tokenType. In
 * mode 1, wrap pads and confounds the held message, checksums it, encrypts the sequence number
 * under that checksum, and optionally encrypts the body. In mode 2, unwrap strips the outer
 * framing and parseWrapToken reverses each step: it decrypts the sequence, decrypts the body,
 * verifies the checksum and drops the confounder and padding. It returns a new mode 3 token whose
 * getData gives the message. Header building, framing and raw parsing come from the parent class.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 1964 1.2.2 wrap token (TOK_ID 02 01) for DES (SGN_ALG 00 00,
 * SEAL_ALG 00 00) and DES3 (04 00, 02 00) keys.
 */
class Krb5WrapTokenBase extends Krb5MessageToken {

    private byte[] data;

    protected Krb5WrapTokenBase(int tokenType, byte[] buffer, int offset,
                                int length, MessageProp messageProp,
                                int seqNumber, boolean initiator,
                                EncryptionKey key, WrapAlgorithm algorithm)
        throws GSSException {
        super(tokenType, messageProp, seqNumber, initiator, key, algorithm);
        // Also refuses a slice that would run past the end of buffer; the message bytes are copied
        // so later changes to buffer do not reach the token.
        if (buffer == null || offset < 0 || length < 0
            || buffer.length - offset < length) {
            throw new GSSException(GSSException.FAILURE, 0, "bad buffer");
        }
        data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
    }

    protected Krb5WrapTokenBase(int tokenType, MessageProp messageProp,
                                int seqNumber, boolean initiator,
                                EncryptionKey key, WrapAlgorithm algorithm)
        throws GSSException {
        super(tokenType, messageProp, seqNumber, initiator, key, algorithm);
    }

    @Override
    byte[] getData() throws GSSException {
        // Only a parsed token holds the plain message; in the other modes data is the message to
        // send or the received token.
        checkMode(3);
        return data;
    }

    @Override
    byte[] wrap() throws GSSException {
        checkMode(1);
        checkAlgorithm(algorithm.getAlgType());
        byte[] header = buildHeader();
        // Confounder || message || 1-8 bytes of padding holding the pad length
        int pad = 8 - data.length % 8;
        byte[] plain = new byte[8 + data.length + pad];
        System.arraycopy(Confounder.bytes(8), 0, plain, 0, 8);
        System.arraycopy(data, 0, plain, 8, data.length);
        for (int i = 8 + data.length; i < plain.length; i++) {
            plain[i] = (byte) pad;
        }
        // The checksum covers the header and the plain text, including the confounder and padding,
        // before any encryption.
        byte[] cks = new WrapChecksum(header, plain, sessionKey,
                                      sequenceNumber, initiator).encrypt();
        // The sequence number is encrypted using the checksum, so the checksum has to be computed
        // first.
        byte[] seq = new Krb5SequenceCrypto().encryptSequence(sequenceNumber,
            initiator, cks, sessionKey);
        // Header byte 4 is the first SEAL_ALG byte; FF means the body is sent unencrypted.
        boolean seal = header[4] != ffByte;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.writeBytes(header);
        bos.writeBytes(seq);
        bos.writeBytes(cks);
        // SEAL_ALG 02 selects DES3 and any other sealing value selects DES; the output is header,
        // encrypted sequence, checksum and body, in that order, then the outer framing.
        bos.writeBytes(seal ? crypt(plain, Cipher.ENCRYPT_MODE, header[4] == 2)
                       : plain);
        return wrapWithHeader(bos.toByteArray());
    }

    @Override
    Krb5TokenBase unwrap() throws GSSException {
        checkMode(2);
        // A received token keeps its outer framing in data, which is stripped before parsing.
        return parseWrapToken(unwrapToken(data, 0, data.length));
    }

    /** Checks the token (without RFC 2743 framing) and builds mode 3. */
    Krb5TokenBase parseWrapToken(byte[] inner) throws GSSException {
        ParsedWrapToken parsed;
        try {
            parsed = parseToken(inner);
        } catch (GSSException e) {
            // GSSExceptions from parsing pass through unchanged; any other failure, such as a
            // short array, becomes DEFECTIVE_TOKEN.
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                   e.toString());
        }
        // Only the DES and DES3 signing types are accepted, before any key work is done.
        checkAlgorithm(parsed.getSignAlgorithm());
        int seqNumber = new Krb5SequenceCrypto().decryptSequence(
            parsed.getEncryptedSequenceNumber(), initiator,
            parsed.getChecksum(), sessionKey);
        int sealAlg = parsed.getSealAlgorithm();
        // Type 9 means no sealing, so the body is already plain text and the token counts as not
        // confidential.
        boolean seal = sealAlg != 9;
        byte[] body = parsed.getEncryptedData();
        // The body is decrypted before the checksum check because the checksum was computed over
        // plain text.
        byte[] plain = seal ? crypt(body, Cipher.DECRYPT_MODE, sealAlg == 8)
                             : body;
        WrapChecksum cks = new WrapChecksum(parsed.getHeader(), plain,
                                            sessionKey, seqNumber, initiator);
        // A mismatch throws BAD_MIC and the message is never returned.
        if (!cks.decrypt().verify(parsed.getChecksum())) {
            throw new GSSException(GSSException.BAD_MIC, 0,
                                   "checksum mismatch");
        }
        // A valid plain text is at least 16 bytes, 8 of confounder plus a full block, and anything
        // shorter gets pad 0 so it fails below. The last byte is read signed, so values from 0x80
        // up come out negative and also fail.
        int pad = plain.length < 16 ? 0 : plain[plain.length - 1];
        if (pad < 1 || pad > 8) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                   "bad padding");
        }
        MessageProp prop = new MessageProp(0, seal);
        // Skips the 8-byte confounder and drops the padding: 24 plain bytes ending in 3 give a
        // 13-byte message from offset 8.
        return new Krb5WrapTokenBase(3, plain, 8, plain.length - 8 - pad,
                                     prop, seqNumber, initiator, sessionKey,
                                     selectAlgorithm(sealAlg, sessionKey));
    }

    // SEAL_ALG 00 00: DES-CBC under K xor F0, zero IV; 02 00: DES3-CBC,
    // zero IV (RFC 1964 1.2.2.3).
    private byte[] crypt(byte[] in, int mode, boolean des3)
        throws GSSException {
        // Both ciphers run CBC with an all-zero IV, for both encrypting and decrypting.
        byte[] iv = new byte[8];
        try {
            if (des3) {
                return Des3EType.des3encrypt(in, iv, sessionKey.getBytes(), mode);
            }
            // The clone keeps the XOR off the array that getBytes returned.
            byte[] k = sessionKey.getBytes().clone();
            for (int i = 0; i < k.length; i++) {
                k[i] ^= (byte) 0xf0;
            }
            // No padding here: input must already be a multiple of 8, which wrap's padding
            // provides and a received body must match.
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            des.init(mode, toDesKey(k), new IvParameterSpec(iv));
            return des.doFinal(in);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            GSSException ge = new GSSException(GSSException.FAILURE, 0, e.toString());
            ge.initCause(e);
            throw ge;
        }
    }

    private static void checkAlgorithm(int algType) throws GSSException {
        // 2 and 5 are the DES MAC MD5 and DES3 HMAC SHA1 types that WrapAlgorithm names; anything
        // else throws BAD_QOP.
        if (algType != 2 && algType != 5) {
            throw new GSSException(GSSException.BAD_QOP, 0,
                                   "algorithm type " + algType);
        }
    }

    private void checkMode(int mode) throws GSSException {
        // Guards each operation so it runs only in its own mode: 1 for wrap, 2 for unwrap, 3 for
        // getData.
        if (tokenType != mode) {
            throw new GSSException(GSSException.FAILURE, 0,
                                   "token type " + tokenType);
        }
    }
}
