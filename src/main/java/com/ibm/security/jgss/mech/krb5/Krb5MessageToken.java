/*
 * Builds and parses Kerberos per-message tokens on top of Krb5TokenBase. The static create methods
 * turn the MessageProp QOP and the session key's encryption type into a WrapAlgorithm, then pick a
 * byte-array or stream subclass for it. Each instance keeps the token type, sequence number,
 * initiator flag, key and algorithm, all set by the validating constructor. buildHeader and write
 * emit an 8-byte header from the algorithm's sequence and privacy bytes, and parseToken splits an
 * incoming token into header, sequence, checksum and data. Subclasses supply getData, wrap and
 * unwrap, which toBytes and duplicate call.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5MessageToken extends Krb5TokenBase
{
    /**
     * Entries are looked up by fixed index in the throw and debug calls below, so inserting or
     * reordering entries shifts every message that follows.
     */
    private static final String[] messages = decode(new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" });
    /**
     * Written as header bytes 0-1, and parseToken rejects any token whose first two bytes differ
     * from these under Arrays.equals.
     */
    protected static final byte[] tokenIdBytes = { 2, 1 };
    /**
     * Fills header bytes 6-7; parseToken skips over this many bytes without comparing them.
     */
    protected static final byte[] trailerBytes = { -1, -1 };
    /**
     * Placed in header bytes 4-5 in place of the algorithm's privacy bytes when the MessageProp
     * has privacy off.
     */
    protected static final byte[] noPrivacyBytes = { -1, -1 };
    private static Debug debug = new Debug();
    protected int sequenceNumber = 0;
    protected WrapAlgorithm algorithm = null;
    protected MessageProp tokenProp = null;
    protected boolean initiator = true;
    protected EncryptionKey sessionKey = null;
    protected byte[] pendingBytes = null;
    /**
     * The constructor accepts only the values 1, 2 and 3.
     */
    protected int tokenType;

    /**
     * Leaves algorithm, tokenProp and sessionKey null, and buildHeader dereferences algorithm and
     * tokenProp, so a token created this way must have them assigned before a header is built.
     */
    protected Krb5MessageToken() {
    }

    /**
     * Checks run in this order: token type, MessageProp, algorithm, key. Each failure goes through
     * I18NException.throwGSSException, and the fields are assigned only after all the checks.
     */
    protected Krb5MessageToken(final int tokenType, final MessageProp messageProp, final int sequenceNumber, final boolean initiator, final EncryptionKey encryptionKey, final WrapAlgorithm algorithm) throws GSSException {
        if (tokenType != 1 && tokenType != 2 && tokenType != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5MessageToken.messages[11], new Integer[] { new Integer(tokenType) });
        }
        else {
            this.tokenType = tokenType;
        }
        if (messageProp == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, Krb5MessageToken.messages[13]);
        }
        if (algorithm == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, Krb5MessageToken.messages[12]);
        }
        if (encryptionKey == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5MessageToken.messages[10]);
        }
        this.tokenProp = messageProp;
        this.algorithm = algorithm;
        this.sequenceNumber = sequenceNumber;
        this.initiator = initiator;
        this.sessionKey = encryptionKey;
    }

    // Message strings are stored masked with a repeating five-value XOR key.
    private static String[] decode(final String[] masked) {
        final String[] plain = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            final char[] chars = masked[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 37;
                        break;
                    case 1:
                        mask = 10;
                        break;
                    case 2:
                        mask = 48;
                        break;
                    case 3:
                        mask = 51;
                        break;
                    default:
                        mask = 35;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            plain[i] = new String(chars).intern();
        }
        return plain;
    }

    /**
     * Types 6, 8 and 9 share Krb5WrapTokenBase and type 7 gets Krb5WrapToken3. Any other type is
     * rejected with BAD_QOP, reported with messages[8].
     */
    static Krb5MessageToken create(final int tokenType, final byte[] data, final int offset, final int length, final MessageProp messageProp, final int sequenceNumber, final boolean initiator, final EncryptionKey encryptionKey) throws GSSException {
        final WrapAlgorithm wrapAlgorithm = algorithmFor(messageProp, encryptionKey);
        switch (wrapAlgorithm.getType()) {
            case 6:
            case 8:
            case 9: {
                return new Krb5WrapTokenBase(tokenType, data, offset, length, messageProp, sequenceNumber, initiator, encryptionKey, wrapAlgorithm);
            }
            case 7: {
                return new Krb5WrapToken3(tokenType, data, offset, length, messageProp, sequenceNumber, initiator, encryptionKey, wrapAlgorithm);
            }
            default: {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, Krb5MessageToken.messages[8], new Integer[] { new Integer(wrapAlgorithm.getType()) });
                return null;
            }
        }
    }

    /**
     * Uses the same type split as the byte-array overload, but builds stream-reading tokens.
     * Unknown types are reported with messages[16] instead.
     */
    static Krb5MessageToken create(final int tokenType, final InputStream inputStream, final MessageProp messageProp, final int sequenceNumber, final boolean initiator, final EncryptionKey encryptionKey) throws GSSException {
        final WrapAlgorithm wrapAlgorithm = algorithmFor(messageProp, encryptionKey);
        switch (wrapAlgorithm.getType()) {
            case 6:
            case 8:
            case 9: {
                return new Krb5StreamToken(tokenType, inputStream, messageProp, sequenceNumber, initiator, encryptionKey, wrapAlgorithm);
            }
            case 7: {
                return new Krb5WrapTokenStream2(tokenType, inputStream, messageProp, sequenceNumber, initiator, encryptionKey, wrapAlgorithm);
            }
            default: {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, Krb5MessageToken.messages[16], new Integer[] { new Integer(wrapAlgorithm.getType()) });
                return null;
            }
        }
    }

    /**
     * With QOP 0 the key is required and chooses both values: eType 16 gives WrapAlgorithm(5, 8),
     * an RC4-HMAC type per EncryptedData gives (4, 7), and anything else gives (2, 6). QOP 6, 7
     * and 8 map to the fixed ids 2, 4 and 5. QOP 9 picks the id from the key as QOP 0 does, but
     * keeps 9 as the second argument. For example, an eType 16 key yields (5, 8) under QOP 0 but
     * (5, 9) under QOP 9.
     */
    static WrapAlgorithm selectAlgorithm(final int qop, final EncryptionKey encryptionKey) throws GSSException {
        int algorithmId = 0;
        WrapAlgorithm wrapAlgorithm = null;
        if (qop == 0) {
            if (encryptionKey == null) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5MessageToken.messages[19]);
            }
            final int eType = encryptionKey.getEType();
            if (eType == 16) {
                wrapAlgorithm = new WrapAlgorithm(5, 8);
            }
            else if (EncryptedData.isRc4HMacEncType(eType)) {
                wrapAlgorithm = new WrapAlgorithm(4, 7);
            }
            else {
                wrapAlgorithm = new WrapAlgorithm(2, 6);
            }
            Krb5MessageToken.debug.out(Debug.OPTS_CAT_MARSHAL, Krb5MessageToken.messages[17] + wrapAlgorithm + Krb5MessageToken.messages[18] + eType);
            return wrapAlgorithm;
        }
        if (qop == 8) {
            algorithmId = 5;
        }
        else if (qop == 6) {
            algorithmId = 2;
        }
        else if (qop == 7) {
            algorithmId = 4;
        }
        else if (qop == 9) {
            // Unlike the QOP 0 branch, this branch has no null check on the key before calling
            // getEType.
            final int eType = encryptionKey.getEType();
            if (eType == 16) {
                algorithmId = 5;
            }
            else if (EncryptedData.isRc4HMacEncType(eType)) {
                algorithmId = 4;
            }
            else {
                algorithmId = 2;
            }
        }
        else {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, Krb5MessageToken.messages[20], new Integer[] { new Integer(qop) });
        }
        wrapAlgorithm = new WrapAlgorithm(algorithmId, qop);
        Krb5MessageToken.debug.out(Debug.OPTS_CAT_MARSHAL, Krb5MessageToken.messages[21] + wrapAlgorithm);
        return wrapAlgorithm;
    }

    /**
     * Rejects a null MessageProp before getQOP is called, so both create overloads fail with
     * BAD_QOP.
     */
    private static WrapAlgorithm algorithmFor(final MessageProp messageProp, final EncryptionKey encryptionKey) throws GSSException {
        if (messageProp == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, Krb5MessageToken.messages[15]);
        }
        return selectAlgorithm(messageProp.getQOP(), encryptionKey);
    }

    /**
     * The layout is id bytes at 0-1, the algorithm's sequence bytes at 2-3, privacy bytes at 4-5
     * and trailer at 6-7. The length check guards the sum of the constant parts (2+2+2+2 = 8).
     */
    protected byte[] buildHeader() throws GSSException {
        final byte[] header = new byte[Krb5MessageToken.tokenIdBytes.length + 2 + 2 + Krb5MessageToken.trailerBytes.length];
        if (header.length != 8) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5MessageToken.messages[14], new Integer[] { new Integer(header.length), new Integer(8) });
        }
        System.arraycopy(Krb5MessageToken.tokenIdBytes, 0, header, 0, Krb5MessageToken.tokenIdBytes.length);
        int offset = Krb5MessageToken.tokenIdBytes.length;
        final byte[] sequenceBytes = this.algorithm.getSequenceBytes();
        System.arraycopy(sequenceBytes, 0, header, offset, sequenceBytes.length);
        // The offset comes from the actual sequence array length, so the 8-byte layout holds only
        // while getSequenceBytes and getPrivacyBytes each return two bytes.
        int privacyOffset = offset + sequenceBytes.length;
        byte[] privacyBytes;
        if (this.tokenProp.getPrivacy()) {
            privacyBytes = this.algorithm.getPrivacyBytes();
        }
        else {
            privacyBytes = Krb5MessageToken.noPrivacyBytes;
        }
        System.arraycopy(privacyBytes, 0, header, privacyOffset, privacyBytes.length);
        final int trailerOffset = privacyOffset + privacyBytes.length;
        System.arraycopy(Krb5MessageToken.trailerBytes, 0, header, trailerOffset, Krb5MessageToken.trailerBytes.length);
        return header;
    }

    /**
     * Appends only the 8-byte header. A null stream is rejected before buildHeader runs, so
     * nothing is written in that case.
     */
    protected void write(final ByteArrayOutputStream byteArrayOutputStream) throws GSSException {
        if (byteArrayOutputStream == null) {
            I18NException.throwIllegalArgumentException(Krb5MessageToken.messages[9]);
        }
        final byte[] header = this.buildHeader();
        byteArrayOutputStream.write(header, 0, header.length);
    }

    /**
     * Reads fixed slices in order: the 8-byte header (id, algorithm, QOP, trailer), then 8
     * sequence bytes, then a checksum of 8 or 20 bytes, then the rest as data. All the slices are
     * copies, not views of the token.
     */
    protected ParsedWrapToken parseToken(final byte[] token) throws Exception {
        if (token == null) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, Krb5MessageToken.messages[4]);
        }
        // 16 is the smallest length holding the 8-byte header plus the 8-byte sequence field. The
        // checksum length is checked separately below.
        if (token.length < 16) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        // The raw first 8 bytes are kept whole for ParsedWrapToken, separate from the decoded
        // algorithm and QOP values.
        final byte[] header = new byte[8];
        System.arraycopy(token, 0, header, 0, 8);
        int offset = 0;
        final byte[] tokenId = new byte[Krb5MessageToken.tokenIdBytes.length];
        System.arraycopy(token, offset, tokenId, 0, Krb5MessageToken.tokenIdBytes.length);
        Krb5MessageToken.debug.out(Debug.OPTS_CAT_UNMARSHAL, Krb5MessageToken.messages[6]);
        Krb5MessageToken.debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenId);
        if (!Arrays.equals(tokenId, Krb5MessageToken.tokenIdBytes)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, Krb5MessageToken.messages[5], new String[] { Byte.toString(tokenId[0]) + Byte.toString(tokenId[1]) });
        }
        int algorithmOffset = offset + Krb5MessageToken.tokenIdBytes.length;
        final byte[] algorithmBytes = new byte[2];
        System.arraycopy(token, algorithmOffset, algorithmBytes, 0, 2);
        final int parsedAlgorithm = WrapAlgorithm.parseAlgorithm(algorithmBytes);
        Krb5MessageToken.debug.out(Debug.OPTS_CAT_UNMARSHAL, Krb5MessageToken.messages[1] + parsedAlgorithm);
        final int qopOffset = algorithmOffset + 2;
        final byte[] qopBytes = new byte[2];
        System.arraycopy(token, qopOffset, qopBytes, 0, 2);
        final int parsedQop = WrapAlgorithm.parseQop(qopBytes);
        Krb5MessageToken.debug.out(Debug.OPTS_CAT_UNMARSHAL, Krb5MessageToken.messages[3] + parsedQop);
        final int trailerOffset = qopOffset + 2;
        // The trailer bytes are skipped by length only, so the sequence field always starts at
        // offset 8.
        final int sequenceOffset = trailerOffset + Krb5MessageToken.trailerBytes.length;
        final byte[] sequence = new byte[8];
        System.arraycopy(token, sequenceOffset, sequence, 0, 8);
        Krb5MessageToken.debug.out(Debug.OPTS_CAT_UNMARSHAL, Krb5MessageToken.messages[2]);
        Krb5MessageToken.debug.out(Debug.OPTS_CAT_UNMARSHAL, sequence);
        final int checksumOffset = sequenceOffset + 8;
        int checksumLength = 0;
        // The checksum is 20 bytes for a parsed QOP of 8, or for QOP 9 when this token's own
        // algorithm type is 8, and 8 bytes otherwise. With QOP 8, for example, the checksum spans
        // bytes 16-35 and data starts at 36.
        if (parsedQop == 8) {
            checksumLength = 20;
        }
        else if (parsedQop == 9 && this.algorithm.getType() == 8) {
            checksumLength = 20;
        }
        else {
            checksumLength = 8;
        }
        // A token that passed the 16-byte check can still fail here, e.g. a 30-byte token whose
        // QOP needs a 20-byte checksum ending at 36.
        if (token.length < checksumOffset + checksumLength) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        final byte[] checksum = new byte[checksumLength];
        System.arraycopy(token, checksumOffset, checksum, 0, checksumLength);
        Krb5MessageToken.debug.out(Debug.OPTS_CAT_UNMARSHAL, Krb5MessageToken.messages[7]);
        Krb5MessageToken.debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
        final int dataOffset = checksumOffset + checksumLength;
        // The data is everything after the checksum and may be empty when the token ends exactly
        // at the checksum.
        final byte[] data = new byte[token.length - dataOffset];
        System.arraycopy(token, dataOffset, data, 0, data.length);
        Krb5MessageToken.debug.out(Debug.OPTS_CAT_UNMARSHAL, Krb5MessageToken.messages[0]);
        Krb5MessageToken.debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
        return new ParsedWrapToken(parsedAlgorithm, parsedQop, header, sequence, checksum, data);
    }

    abstract byte[] getData() throws GSSException;

    abstract byte[] wrap() throws GSSException;

    abstract Krb5TokenBase unwrap() throws GSSException;

    /**
     * Serializing means wrapping, so subclasses change serialization only through wrap.
     */
    byte[] toBytes() throws GSSException {
        return this.wrap();
    }

    /**
     * Duplication goes through unwrap here, while Krb5StreamToken overrides it to read and parse a
     * token from its stream.
     */
    Krb5TokenBase duplicate() throws GSSException {
        return this.unwrap();
    }

    int getSequenceNumber() {
        return this.sequenceNumber;
    }
}
