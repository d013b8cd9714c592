/*
 * Base of the newer wrap tokens; it keeps the token's mode, flags, message properties, sequence
 * number, direction and key. Subclasses supply the payload, the wrap and the unwrap; the inherited
 * toBytes and duplicate simply call wrap and unwrap. buildHeader, computeChecksum and parseToken
 * are the shared steps for writing and checking the fixed token header.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base of the RFC 4121 wrap tokens (TOK_ID 05 04). The token mode is
 * tokenType: 1 to send, 2 received, 3 parsed.
 */
abstract class Krb5Token extends Krb5TokenBase {

    /**
     * The bit that buildHeader ORs into the flags byte when the MessageProp asks for privacy.
     */
    static byte[] sealedFlag = { 0x02 };

    protected int tokenType;
    protected byte[] flags = { 0 };
    protected MessageProp prop;
    protected int sequenceNumber;
    protected boolean initiator;
    protected EncryptionKey key;

    Krb5Token(int tokenType, byte[] flags, MessageProp prop, int sequenceNumber,
            boolean initiator, EncryptionKey key) throws GSSException {
        this.tokenType = tokenType;
        // A null flags argument keeps the default single zero byte, so buildHeader can always read
        // flags[0].
        if (flags != null) {
            this.flags = flags;
        }
        this.prop = prop;
        this.sequenceNumber = sequenceNumber;
        this.initiator = initiator;
        this.key = key;
    }

    abstract byte[] getPayload() throws GSSException;

    abstract byte[] wrap() throws GSSException;

    abstract Krb5TokenBase unwrap() throws GSSException;

    @Override
    byte[] toBytes() throws GSSException {
        // Serialising a token means wrapping it, so a subclass's wrap decides the output.
        return wrap();
    }

    @Override
    Krb5TokenBase duplicate() throws GSSException {
        // Duplicating means unwrapping, so the result is the parsed token, not a copy of this
        // object.
        return unwrap();
    }

    /** TOK_ID, flags, filler, EC and RRC (both zero). */
    byte[] buildHeader() {
        // Only the first flags byte is used; privacy sets bit 0x02 on top of whatever flags were
        // passed in.
        byte flag = flags[0];
        if (prop.getPrivacy()) {
            flag |= sealedFlag[0];
        }
        // Bytes: TOK_ID 05 04, the flags, the FF filler, then four zero bytes for EC and RRC.
        return new byte[] { 0x05, 0x04, flag, (byte) 0xff, 0, 0, 0, 0 };
    }

    /** 12-byte checksum over data[off, off+len) followed by the 16-byte header. */
    byte[] computeChecksum(byte[] header, byte[] data, int off, int len,
            int usage, EncryptionKey key) throws GSSException {
        // The slice is copied so the helper gets exactly len bytes, whatever the size of data.
        byte[] part = new byte[len];
        System.arraycopy(data, off, part, 0, len);
        return new KrbChecksumHelper(header, part, key, initiator, usage).computeChecksum();
    }

    Krb5TokenHeader parseToken(byte[] token) throws GSSException {
        // Needs at least 16 bytes, TOK_ID 05 04 and the FF filler at byte 3 before any field is
        // read; later getters rely on these 16 bytes being there.
        if (token.length < 16 || token[0] != 0x05 || token[1] != 0x04
                || token[3] != (byte) 0xff) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        return new Krb5TokenHeader(token);
    }
}
