package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class handles stream-processing of wrap tokens; the main operations
 * are inherited from Krb5WrapToken2.
 */
class Krb5WrapTokenStream extends Krb5WrapToken2 {

    /**
     * The InputStream used to construct the Krb5WrapTokenStream
     */
    private InputStream stream;

    /**
     * Masked message strings.
     */
    private static final String[] STRINGS = { unmask(""), unmask("") };

    /**
     * Reverses the character masking of a message string.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 122;
                    break;
                case 1:
                    mask = 61;
                    break;
                case 2:
                    mask = 54;
                    break;
                case 3:
                    mask = 76;
                    break;
                default:
                    mask = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Creates a Krb5WrapTokenStream instance.
     *
     * @param       mode            the mode of the token.
     * @param       bytestream      the stream the token is read from.
     * @exception   GSSException if the Krb5WrapTokenStream instance could not be instantiated.
     */
    protected Krb5WrapTokenStream(int mode, InputStream bytestream, MessageProp mProp, int sequenceNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
        super(mode, mProp, sequenceNumber, initiator, key, flags);

        if (bytestream != null) {
            stream = bytestream;
        }else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[1]);
        }
    }



    /**
     * Create a new Krb5WrapTokenStream by cloning an existing Krb5WrapTokenStream.
     *
     * @return A new Krb5WrapTokenStream
     *
     * @exception GSSException if the Krb5WrapTokenStream instance has an invalid state.
     */
    @Override
    Krb5TokenBase duplicate() throws GSSException {
        if (mode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[0],
                    new Integer[] { new Integer(mode) });
        }

        // Read the raw token from the stream
        byte[] token = readRawToken(stream);

        return  unwrapToken(token);
    }

}
