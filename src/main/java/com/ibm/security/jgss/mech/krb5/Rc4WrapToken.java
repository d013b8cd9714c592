/*
 * Builds and checks RC4 checksum tokens, with the mode held in msgType. In mode 1, toBytes
 * assembles the header, checksums it with the held message, encrypts the sequence number under
 * that checksum and frames the result. In mode 2, duplicate strips the framing and decodeToken
 * gives a mode 3 token that keeps the header and received checksum. processInput then verifies a
 * message against that checksum and processFinal returns the parsed token bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 4757 MIC token (TOK_ID 01 01, SGN_ALG 11 00): mode 1 builds it over
 * a message, mode 2 parses a received token into mode 3, which checks the
 * message.
 */
class Rc4WrapToken extends WrapToken {

    private byte[] token;

    protected Rc4WrapToken(int type, byte[] buffer, int bufOffset, int bufLen,
                           MessageProp msgProp, int seqNumber,
                           boolean initiator, EncryptionKey key,
                           WrapAlgorithm algorithm) throws GSSException {
        super(type, msgProp, seqNumber, initiator, key, algorithm);
        if (buffer == null || bufOffset < 0 || bufLen < 0
            || buffer.length - bufOffset < bufLen) {
            throw new GSSException(GSSException.FAILURE, 0, "bad buffer");
        }
        // Copies the slice so the token does not change when the caller's buffer does.
        token = new byte[bufLen];
        System.arraycopy(buffer, bufOffset, token, 0, bufLen);
    }

    protected Rc4WrapToken(int type, MessageProp msgProp, int seqNumber,
                           boolean initiator, EncryptionKey key,
                           WrapAlgorithm algorithm) throws GSSException {
        super(type, msgProp, seqNumber, initiator, key, algorithm);
    }

    // Mode 3: the header and the received checksum of the parsed token.
    private Rc4WrapToken(byte[] parsed, MessageProp msgProp, int seqNumber,
                         boolean initiator, EncryptionKey key, byte[] header,
                         byte[] checksum, WrapAlgorithm algorithm)
        throws GSSException {
        super(3, msgProp, seqNumber, initiator, key, checksum, header,
              algorithm);
        token = parsed;
    }

    @Override
    byte[] toBytes() throws GSSException {
        // Only a mode 1 token can be serialised.
        checkMode(1);
        byte[] hdr = assembleToken();
        // The checksum covers the assembled header and the message, so the sequence step below can
        // use it.
        byte[] cks = new WrapChecksum(hdr, token, key, seqNumber, confidential)
            .encrypt();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(hdr, 0, hdr.length);
        // The sequence cipher is keyed from the checksum, so its output can only be made after the
        // checksum exists; the result is header, encrypted sequence, checksum, then framing.
        bos.writeBytes(new SequenceNumberCipher(confidential, cks, key)
                       .encrypt(seqNumber));
        bos.writeBytes(cks);
        return wrapWithHeader(bos.toByteArray());
    }

    @Override
    Krb5TokenBase duplicate() throws GSSException {
        checkMode(2);
        // In mode 2 the held bytes are the framed token received from the peer.
        return decodeToken(unwrapToken(token, 0, token.length));
    }

    /** Parses the token (without RFC 2743 framing) into mode 3. */
    protected Krb5TokenBase decodeToken(byte[] buffer) throws GSSException {
        TokenParts parts;
        try {
            parts = parseToken(buffer);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                   e.toString());
        }
        // Type 4 is the RC4 HMAC MD5 signing type; DES or DES3 tokens are refused with BAD_QOP.
        if (parts.getType() != 4) {
            throw new GSSException(GSSException.BAD_QOP, 0,
                                   "not an RC4-HMAC token: " + parts.getType());
        }
        // Decryption also checks the direction bytes, so a token with the wrong direction fails
        // here with BAD_MIC.
        int sequence = new SequenceNumberCipher(confidential, parts.getChecksum(),
            key).decrypt(parts.getSequenceBytes());
        // The parsed token keeps the whole inner buffer, plus its header and checksum for
        // processInput; its MessageProp says no privacy.
        return new Rc4WrapToken(buffer, new MessageProp(false), sequence,
                                confidential, key, parts.getHeader(),
                                parts.getChecksum(), algorithm);
    }

    @Override
    void processInput(byte[] buffer, int offset, int len)
        throws GSSException {
        checkMode(3);
        // The message slice is copied before checking; the slice must lie within buffer.
        byte[] message = new byte[len];
        System.arraycopy(buffer, offset, message, 0, len);
        WrapChecksum cks = new WrapChecksum(tokenHeader, message, key,
                                            seqNumber, confidential);
        // The checksum is recomputed over the stored header and this message; a mismatch throws
        // BAD_MIC.
        if (!cks.decrypt().verify(checksum)) {
            throw new GSSException(GSSException.BAD_MIC, 0,
                                   "checksum mismatch");
        }
    }

    @Override
    byte[] processFinal() throws GSSException {
        checkMode(3);
        // Returns a copy so callers cannot change the stored token.
        return token.clone();
    }

    private void checkMode(int mode) throws GSSException {
        // Wrong-mode calls throw UNAVAILABLE with the current mode in the message.
        if (msgType != mode) {
            throw new GSSException(GSSException.UNAVAILABLE, 0,
                                   "token mode " + msgType);
        }
    }
}
