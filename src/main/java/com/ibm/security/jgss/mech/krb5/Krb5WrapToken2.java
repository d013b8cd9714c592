package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Class Krb5WrapToken2 handles the en/decoding of KRB5 WRAP tokens.
 */
class Krb5WrapToken2 extends Krb5WrapToken {

    /**
     * The token data.
     */
    private byte[] token;

    /**
     * The offset of the application data within the token.
     */
    private int offset;

    /**
     * The length of the application data within the token.
     */
    private int length;

    /**
     * A copy of the application data, kept for duplicate tokens.
     */
    private byte[] payload;

    /**
     * Masked message strings.
     */
    private static final String[] STRINGS = {
        unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
        unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
        unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask("")
    };

    /**
     * Reverses the character masking of a message string.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 42;
                    break;
                case 2:
                    mask = 34;
                    break;
                case 3:
                    mask = 42;
                    break;
                default:
                    mask = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Creates a Krb5WrapToken2 over a part of the given application data.
     *
     * @param       token       the application data.
     * @param       offset      the offset of the data within the array.
     * @param       length      the length of the data.
     */
    protected Krb5WrapToken2(int mode, byte[] token, int offset, int length, MessageProp mProp, int sequenceNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {

        super(mode, mProp, sequenceNumber, initiator, key, flags);

        parseToken(token, offset, length, flags);
    }

    /**
     * Creates a Krb5WrapToken2 without application data.
     */
    protected Krb5WrapToken2(int mode, MessageProp mProp, int sequenceNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
        super(mode, mProp, sequenceNumber, initiator, key, flags);
    }

    /**
     * Creates a duplicate Krb5WrapToken2 from the parts of a parsed token.
     */
    private Krb5WrapToken2(int mode, byte[] token, int offset, int length, MessageProp mProp, int sequenceNumber, boolean initiator, EncryptionKey key, byte[] checksum, byte[] header, byte[] flags) throws GSSException {
        super(mode, mProp, sequenceNumber, initiator, key, checksum, header, flags);

        parseToken(token, offset, length, flags);
    }

    private void parseToken(byte[] token, int offset, int length, byte[] flags) throws GSSException {
        if (token == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[7]);
        }
        if (offset != 0 || token.length - offset != length) {
            if (token.length - offset < length) {
                Integer[] args = {
                    new Integer(token.length),
                    new Integer(offset),
                    new Integer(length)
                };
                I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[8], args);
            }
            // save the contents
            byte[] tmpArray = new byte[length];
            System.arraycopy(token, offset, tmpArray, 0, length);
            token = tmpArray;
            offset = 0;
        }
        this.token = token;
        this.offset = offset;
        this.length = length;
        this.flags = (flags != null ? flags : this.flags);
        if (mode == 3) {
            payload = new byte[length];
            System.arraycopy(token, offset, payload, 0, length);
        }
    }

    /**
     * Builds the output token: a 16 byte block holding the header and the
     * sequence number, followed by the checksum over that block and the
     * application data.
     *
     * @return      the encoded token
     */
    @Override
    byte[] toBytes() throws GSSException {
        if (mode != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STRINGS[3],
                    new Integer[] { new Integer(mode) });
        }
        try {
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL, STRINGS[5] + length + STRINGS[1] + offset + STRINGS[6]);
                debug.out(Debug.OPTS_CAT_MARSHAL, token);
            }
            ByteArrayOutputStream tokenStream = new ByteArrayOutputStream();

            // Compose the checksum intermediate buffer
            byte[] header = buildHeader();
            byte[] sequenceNum = new Converter().intToBytes(seqNumber);

            debug.out(Debug.OPTS_CAT_UNMARSHAL,STRINGS[2]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL,sequenceNum);

            //Create a buffer to hold the checksum
            byte[] buf = new byte[16];
            int index = 0;

            System.arraycopy(header, 0, buf, index, header.length);
            index += header.length;
            System.arraycopy(sequenceNum, 0, buf, index, sequenceNum.length);

            //Write the buffer into the TokenStream for hashing
            tokenStream.write(buf);

            //Calc the checksum
            int keyUsageNum = initiator ? 25 : 23;
            //Create the checksum over the buffer and the token
            tokenStream.write(checksum(buf, this.token, this.key, keyUsageNum, true));

            return tokenStream.toByteArray();
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[4],
                    new String[] { e.toString() });
        }
        return null;
    }

    /**
     * Create a new Krb5WrapToken2 by cloning an existing Krb5WrapToken2.
     *
     * @return A new Krb5WrapToken2
     *
     * @exception GSSException if the Krb5WrapToken2 instance has an invalid state.
     */
    @Override
    Krb5TokenBase duplicate() throws GSSException {
        if (mode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[9],
                new Integer[] { new Integer(mode) });
        }
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[10]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, token);
        }

        return unwrapToken(token);
    }

    /**
     * Parses a raw token and returns a duplicate built from its parts.
     *
     * @param                token     raw Krb5WrapToken2
     * @return the duplicate Krb5WrapToken2
     * @exception GSSException if the token could not be parsed.
     */
    protected Krb5TokenBase unwrapToken(byte[] token) throws GSSException {
        try {
            // Decode the token before duplication
            TokenParts2 tp = parse(token);

            Converter converter = new Converter();
            int sqnr = converter.bytesToInt(tp.getSequenceNumber());

            MessageProp mProp = new MessageProp(false);

            return new Krb5WrapToken2(3, token, 0, token.length,
                mProp, sqnr, this.initiator, this.key, tp.getChecksum(), tp.getHeader(), tp.getFlags());

        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[20],
                new String[] { e.toString() });
        }
        return null;
    }


    /**
     * Verifies the checksum of the given data against the received checksum.
     *
     * @param       bytes     the input byte array.
     * @param       offset    the offset into the array.
     * @param       length    length the length of the bytes in the array
     * @exception   GSSException if the checksums differ.
     */
    @Override
    void decode(byte[] bytes, int offset, int length) throws GSSException {
        if (mode != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STRINGS[18],
                new Integer[] { new Integer(mode) });
        }
        /*
         * Calculate checksum from encrypted and unencrypted parts of the rawtoken and compare to the received
         */
        byte[] data = new byte[length];
        System.arraycopy(bytes, offset, data, 0, length);

        int keyUsageNum = initiator ? 23 : 25;

        byte[] computed = checksum(this.trailer, data, this.key, keyUsageNum, true);

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[16]+Thread.currentThread().getName()+STRINGS[11]);

            debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[12]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, computed);

            debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[19]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, data);

            debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[17] + keyUsageNum);
        }

        if (!Arrays.equals(computed, this.data)) {
            if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[15]);
                debug.out(Debug.OPTS_CAT_UNMARSHAL, this.data);
                debug.out(Debug.OPTS_CAT_UNMARSHAL,computed);
            }
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, STRINGS[13]);
        } else {
            return;
        }
    }

    /**
     * Returns the application data of a duplicate token.
     *
     * @return      the application data.
     * @exception   GSSException if the token is not a duplicate.
     */
    @Override
    byte[] encode() throws GSSException {
        if (mode == 3) {
            return payload;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STRINGS[0],
            new Integer[] { new Integer(mode) });
        return null;
    }
}
