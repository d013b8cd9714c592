/*
 * Stream-backed wrap token: the base constructor validates the shared fields, then this
 * constructor requires a non-null InputStream. duplicate, allowed only for token type 2, reads one
 * token from that stream with readToken and passes the bytes to parseWrapToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5StreamToken extends Krb5WrapTokenBase
{
    private static final String[] messages = decode(new String[] { "", "" });
    /**
     * Read from only in duplicate, one token per call.
     */
    private InputStream stream;

    /**
     * The base constructor's checks run first, so a bad type or QOP is reported before a null
     * stream.
     */
    protected Krb5StreamToken(final int tokenType, final InputStream stream, final MessageProp messageProp, final int sequenceNumber, final boolean initiator, final EncryptionKey encryptionKey, final WrapAlgorithm wrapAlgorithm) throws GSSException {
        super(tokenType, messageProp, sequenceNumber, initiator, encryptionKey, wrapAlgorithm);
        if (stream != null) {
            this.stream = stream;
        }
        else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5StreamToken.messages[1]);
        }
    }

    @Override
    Krb5TokenBase duplicate() throws GSSException {
        // Other token types are rejected with messages[0], which is given the actual type, before
        // any bytes are consumed from the stream.
        if (this.tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5StreamToken.messages[0], new Integer[] { new Integer(this.tokenType) });
        }
        return super.parseWrapToken(readToken(this.stream));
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
                        mask = 123;
                        break;
                    case 1:
                        mask = 57;
                        break;
                    case 2:
                        mask = 77;
                        break;
                    case 3:
                        mask = 83;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            plain[i] = new String(chars).intern();
        }
        return plain;
    }
}
