/*
 * Builds and opens Kerberos GSS wrap tokens. The body of each token is an 8-byte confounder, the
 * user data and one trailing byte, and it is protected by a truncated keyed checksum. A type-1
 * token turns its data into wire bytes through wrap. A type-2 token checks and opens received
 * bytes through unwrap and unwrapToken, which returns a type-3 token whose getData yields the
 * recovered user data. Both directions share computeChecksum over HEADER_BYTES, the token header
 * and the plain body, and deriveEncryptionKey, which masks the session key and mixes in the plain
 * or encrypted sequence number depending on GSSUtil.is2478Behavior().
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Each instance plays the role chosen by tokenType: 1 to wrap, 2 to unwrap, 3 to hold unwrapped
 * data; wrap, unwrap and getData raise FAILURE for the other types.
 */
class Krb5WrapToken3 extends Krb5MessageToken {
    /**
     * data[dataOffset .. dataOffset+dataLength) holds the user data to wrap or the received token;
     * the constructor shares the caller's array only when the slice covers the whole buffer.
     */
    private byte[] data;
    private int dataOffset;
    private int dataLength;
    /**
     * Private copy of the recovered user data, filled only for type-3 tokens.
     */
    private byte[] unwrappedData;
    private static final byte PREFIX_FLAG = 1;
    private static final int VERSION_FLAG = 1;
    private static final int CHECKSUM_LENGTH = 8;
    /**
     * -16 is 0xF0 as a byte; deriveEncryptionKey XORs every session-key byte with it.
     */
    private static final byte XOR_MASK = -16;
    private Debug debug = new Debug();
    private static final byte[] HEADER_BYTES;
    private static final String[] messages;

    protected Krb5WrapToken3(int tokenType, byte[] buffer, int offset, int length, MessageProp messageProp, int seqNumber, boolean initiator, EncryptionKey encryptionKey, WrapAlgorithm wrapAlgorithm) throws GSSException {
        super(tokenType, messageProp, seqNumber, initiator, encryptionKey, wrapAlgorithm);
        if (buffer == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[17]);
        }
        // A slice that starts at 0 and runs to the buffer end is kept by reference; any other
        // slice is bounds-checked and copied, so dataOffset becomes 0. Example: with buffer length
        // 20 and offset 4, length 10 copies 10 bytes, while length 17 exceeds the 16 remaining and
        // raises FAILURE.
        if (offset != 0 || buffer.length - offset != length) {
            if (buffer.length - offset < length) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[18], new Integer[]{new Integer(buffer.length), new Integer(offset), new Integer(length)});
            }
            this.data = new byte[length];
            System.arraycopy(buffer, offset, this.data, 0, length);
            this.dataOffset = 0;
            this.dataLength = length;
        } else {
            this.data = buffer;
            this.dataOffset = offset;
            this.dataLength = length;
        }
        // Type-3 tokens get a second copy, so getData returns an array separate from the buffer
        // passed in.
        if (tokenType == 3) {
            this.unwrappedData = new byte[this.dataLength];
            System.arraycopy(this.data, this.dataOffset, this.unwrappedData, 0, this.dataLength);
        }
    }

    /**
     * Leaves data unset; Krb5WrapTokenStream2 uses this constructor and supplies its token from a
     * stream instead.
     */
    protected Krb5WrapToken3(int tokenType, MessageProp messageProp, int seqNumber, boolean initiator, EncryptionKey encryptionKey, WrapAlgorithm wrapAlgorithm) throws GSSException {
        super(tokenType, messageProp, seqNumber, initiator, encryptionKey, wrapAlgorithm);
    }

    @Override // com.ibm.security.jgss.mech.krb5.Krb5MessageToken
    byte[] getData() throws GSSException {
        if (this.tokenType == 3) {
            return this.unwrappedData;
        }
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3], new Integer[]{new Integer(this.tokenType)});
        return null;
    }

    @Override // com.ibm.security.jgss.mech.krb5.Krb5MessageToken
    byte[] wrap() throws GSSException {
        if (this.tokenType != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9], new Integer[]{new Integer(this.tokenType)});
            return null;
        }
        try {
            if (this.debug.on(Debug.OPTS_CAT_MARSHAL)) {
                this.debug.out(Debug.OPTS_CAT_MARSHAL, messages[10] + this.dataLength + messages[12] + this.dataOffset + messages[7]);
                this.debug.out(Debug.OPTS_CAT_MARSHAL, this.data);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] header = buildHeader();
            // Plain layout: HEADER_BYTES, header, 8-byte confounder, user data, one byte set to 1.
            // Example: 5 data bytes behind a 12-byte prefix give 12 + 8 + 5 + 1 = 26 bytes.
            byte[] plain = new byte[HEADER_BYTES.length + header.length + 8 + this.data.length + 1];
            System.arraycopy(HEADER_BYTES, 0, plain, 0, HEADER_BYTES.length);
            int headerOffset = HEADER_BYTES.length + 0;
            System.arraycopy(header, 0, plain, headerOffset, header.length);
            int confounderOffset = headerOffset + header.length;
            byte[] confounder = Confounder.bytes(8);
            System.arraycopy(confounder, 0, plain, confounderOffset, 8);
            int dataStart = confounderOffset + 8;
            System.arraycopy(this.data, this.dataOffset, plain, dataStart, this.dataLength);
            plain[dataStart + this.dataLength] = 1;
            // The checksum covers the whole plain array before encryption, confounder and trailing
            // byte included, and it also keys the sequence-number encryption, so unwrapToken
            // decrypts the sequence number with the checksum carried in the token.
            byte[] checksum = computeChecksum(this.sessionKey, plain);
            byte[] encryptedSeqNumber = new SequenceNumberCipher(this.initiator, checksum, this.sessionKey).encrypt(this.sequenceNumber);
            // The salt for the data key must match unwrapToken's choice: the big-endian sequence
            // number normally, or the encrypted sequence number when is2478Behavior() is true.
            boolean useSeqNumberBytes = !GSSUtil.is2478Behavior();
            byte[] encrypted = null;
            if (useSeqNumberBytes) {
                byte[] seqNumberBytes = new byte[4];
                Krb5TokenBase.writeIntBe(this.sequenceNumber, seqNumberBytes);
                encrypted = encryptData(this.sessionKey, seqNumberBytes, plain, this.tokenProp.getPrivacy());
            } else {
                encrypted = encryptData(this.sessionKey, encryptedSeqNumber, plain, this.tokenProp.getPrivacy());
            }
            // encryptData drops the first 12 plain bytes, so this check passes only if
            // HEADER_BYTES plus header fill exactly 12 bytes and encryption keeps the length
            // unchanged.
            int expectedLength = 8 + this.data.length + 1;
            if (encrypted.length != expectedLength) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8], new Integer[]{new Integer(encrypted.length), new Integer(expectedLength)});
            }
            // Wire order: header, encrypted sequence number, 8-byte checksum, body; unwrapToken
            // splits it again through parseToken.
            output.write(header);
            output.write(encryptedSeqNumber);
            output.write(checksum);
            output.write(encrypted);
            return wrapWithHeader(output.toByteArray());
        } catch (GSSException e) {
            throw e;
        } catch (Exception e2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11], new String[]{e2.toString()});
            return null;
        }
    }

    @Override // com.ibm.security.jgss.mech.krb5.Krb5MessageToken
    Krb5TokenBase unwrap() throws GSSException {
        if (this.tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15], new Integer[]{new Integer(this.tokenType)});
        }
        if (this.debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            this.debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[16] + this.dataLength + messages[14] + this.dataOffset + messages[13]);
            this.debug.out(Debug.OPTS_CAT_UNMARSHAL, this.data);
        }
        // The inner three-argument unwrapToken works on the stored slice, and its result is handed
        // to the one-argument unwrapToken below.
        return unwrapToken(unwrapToken(this.data, this.dataOffset, this.dataLength));
    }

    protected Krb5TokenBase unwrapToken(byte[] token) throws GSSException {
        try {
            boolean privacy = true;
            ParsedWrapToken parsedWrapToken = parseToken(token);
            int seqNumber = new SequenceNumberCipher(this.initiator, parsedWrapToken.getChecksum(), this.sessionKey).decrypt(parsedWrapToken.getEncryptedSequenceNumber());
            byte[] plain = null;
            int sealAlgorithm = parsedWrapToken.getSealAlgorithm();
            // Seal algorithm 7 marks an encrypted body and 9 a plain one; any other value is
            // rejected with BAD_QOP.
            if (sealAlgorithm == 7) {
                privacy = true;
                boolean useSeqNumberBytes = !GSSUtil.is2478Behavior();
                if (useSeqNumberBytes) {
                    byte[] seqNumberBytes = new byte[4];
                    Krb5TokenBase.writeIntBe(seqNumber, seqNumberBytes);
                    plain = decryptData(this.sessionKey, seqNumberBytes, parsedWrapToken.getEncryptedData());
                } else {
                    plain = decryptData(this.sessionKey, parsedWrapToken.getEncryptedSequenceNumber(), parsedWrapToken.getEncryptedData());
                }
            } else if (sealAlgorithm == 9) {
                privacy = false;
                plain = parsedWrapToken.getEncryptedData();
            } else {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[2], new Integer[]{new Integer(sealAlgorithm)});
            }
            // Strip the 8-byte confounder and the trailing padding byte
            byte[] userData = new byte[plain.length - 8 - 1];
            // A body shorter than 9 bytes gives a negative size here, which the generic catch
            // turns into FAILURE; for algorithm 7, decryptData already rejects such bodies.
            System.arraycopy(plain, 8, userData, 0, userData.length);
            byte[] header = parsedWrapToken.getHeader();
            // The checksum is recomputed over the same layout that wrap signed, using the full
            // plain body rather than userData, and a mismatch with the token's checksum raises
            // BAD_MIC.
            byte[] checksumInput = new byte[HEADER_BYTES.length + header.length + plain.length];
            System.arraycopy(HEADER_BYTES, 0, checksumInput, 0, HEADER_BYTES.length);
            int headerOffset = HEADER_BYTES.length + 0;
            System.arraycopy(header, 0, checksumInput, headerOffset, header.length);
            System.arraycopy(plain, 0, checksumInput, headerOffset + header.length, plain.length);
            byte[] checksum = computeChecksum(this.sessionKey, checksumInput);
            if (!Arrays.equals(checksum, parsedWrapToken.getChecksum())) {
                I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[0]);
            }
            // The privacy found on the token is reported both on the returned token's MessageProp
            // and on this token's tokenProp.
            MessageProp messageProp = new MessageProp(false);
            messageProp.setPrivacy(privacy);
            this.tokenProp.setPrivacy(privacy);
            // userData spans its whole array, so the constructor keeps it by reference and then
            // copies it into unwrappedData.
            return new Krb5WrapToken3(3, userData, 0, userData.length, messageProp, seqNumber, this.initiator, this.sessionKey, selectAlgorithm(sealAlgorithm, this.sessionKey));
        } catch (GSSException e) {
            throw e;
        } catch (Exception e2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new String[]{e2.toString()});
            return null;
        }
    }

    private byte[] encryptData(EncryptionKey encryptionKey, byte[] seqNumber, byte[] plain, boolean privacy) throws Exception {
        // The first 12 bytes of plain, the signed prefix, are left out of the body; without
        // privacy the rest is returned unencrypted.
        byte[] body = new byte[plain.length - 12];
        System.arraycopy(plain, 12, body, 0, body.length);
        if (!privacy) {
            return body;
        }
        return CryptoUtil.crypt(deriveEncryptionKey(encryptionKey, seqNumber), body, 0, body.length, true);
    }

    private byte[] decryptData(EncryptionKey encryptionKey, byte[] seqNumber, byte[] encrypted) throws Exception {
        byte[] decrypted = CryptoUtil.crypt(deriveEncryptionKey(encryptionKey, seqNumber), encrypted, 0, encrypted.length, false);
        // A plaintext must hold at least the 8-byte confounder and the trailing byte.
        if (decrypted.length < 8 + 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[19], new Integer[]{new Integer(decrypted.length), new Integer(8 + 1)});
        }
        return decrypted;
    }

    private byte[] deriveEncryptionKey(EncryptionKey encryptionKey, byte[] seqNumber) throws Exception {
        byte[] keyBytes = encryptionKey.getBytes();
        byte[] maskedKey = new byte[keyBytes.length];
        // Example: key byte 0x12 becomes 0x12 ^ 0xF0 = 0xE2.
        for (int i = 0; i < keyBytes.length; i++) {
            maskedKey[i] = (byte) ((keyBytes[i] ^ XOR_MASK) & 255);
        }
        // The masked copy keeps the original key type and version number, and KeyDeriver mixes in
        // the sequence-number bytes.
        return new KeyDeriver(new EncryptionKey(maskedKey, encryptionKey.getKeyType(), encryptionKey.getKeyVersionNumber()), seqNumber, 0).derive();
    }

    private byte[] computeChecksum(EncryptionKey encryptionKey, byte[] input) throws Exception {
        // The input is hashed first; CryptoUtil.mac is then applied to the key bytes with
        // SIGNING_CONSTANT, and that result is used with the digest in a second mac call.
        byte[] digest = MessageDigest.getInstance(messages[4]).digest(input);
        Mac mac = Mac.getInstance(messages[5]);
        byte[] fullChecksum = CryptoUtil.mac(mac, CryptoUtil.mac(mac, encryptionKey.getBytes(), CryptoUtil.SIGNING_CONSTANT), digest);
        byte[] checksum = fullChecksum;
        // Longer results are cut to their first 8 bytes, so a 20-byte MAC keeps bytes 0 to 7;
        // shorter results raise FAILURE.
        if (fullChecksum.length > CHECKSUM_LENGTH) {
            checksum = new byte[CHECKSUM_LENGTH];
            System.arraycopy(fullChecksum, 0, checksum, 0, CHECKSUM_LENGTH);
        } else if (fullChecksum.length != CHECKSUM_LENGTH) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6], new Integer[]{new Integer(fullChecksum.length), new Integer(CHECKSUM_LENGTH)});
        }
        return checksum;
    }

    static {
        // Message strings are stored XOR-masked with a repeating five-value key
        String[] strings = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        for (int n = 0; n < strings.length; n++) {
            char[] chars = strings[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // Example: the character at index 6 uses 6 % 5 = 1, so it is XORed with 73.
                switch (i % 5) {
                    case 0:
                        mask = 94;
                        break;
                    case 1:
                        mask = 73;
                        break;
                    case 2:
                        mask = 95;
                        break;
                    case 3:
                        mask = 67;
                        break;
                    default:
                        mask = 31;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            strings[n] = new String(chars).intern();
        }
        messages = strings;
        // HEADER_BYTES leads every checksum input in both wrap and unwrapToken.
        HEADER_BYTES = CryptoUtil.toBytes(13);
    }
}
