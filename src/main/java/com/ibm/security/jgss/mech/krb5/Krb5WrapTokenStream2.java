/*
 * Unwraps a received wrap token that is read from an InputStream rather than taken from a byte
 * array. Once the bytes are read, it reuses Krb5WrapToken3's parsing, checksum and decryption. The
 * stream is required at construction and is read only when unwrap is called.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Only unwrap is overridden, so wrap and getData keep Krb5WrapToken3's type checks.
 */
class Krb5WrapTokenStream2 extends Krb5WrapToken3 {
    private InputStream inputStream;
    private static final String[] messages;

    protected Krb5WrapTokenStream2(int tokenType, InputStream inputStream, MessageProp messageProp, int seqNumber, boolean initiator, EncryptionKey encryptionKey, WrapAlgorithm wrapAlgorithm) throws GSSException {
        super(tokenType, messageProp, seqNumber, initiator, encryptionKey, wrapAlgorithm);
        // A null stream raises FAILURE at construction, because unwrap would otherwise have
        // nothing to read.
        if (inputStream != null) {
            this.inputStream = inputStream;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
        }
    }

    @Override // com.ibm.security.jgss.mech.krb5.Krb5WrapToken3, com.ibm.security.jgss.mech.krb5.Krb5MessageToken
    Krb5TokenBase unwrap() throws GSSException {
        if (this.tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[]{new Integer(this.tokenType)});
        }
        // readToken supplies the token from the stream, and unwrapToken then checks and opens it
        // exactly as it does for byte-array tokens.
        return unwrapToken(readToken(this.inputStream));
    }

    static {
        // Message strings are stored XOR-masked with a repeating five-value key
        String[] strings = {"", ""};
        for (int n = 0; n < strings.length; n++) {
            char[] chars = strings[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // Example: the character at index 3 uses 3 % 5 = 3, so it is XORed with 2.
                switch (i % 5) {
                    case 0:
                        mask = 48;
                        break;
                    case 1:
                        mask = 114;
                        break;
                    case 2:
                        mask = 48;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    default:
                        mask = 75;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            strings[n] = new String(chars).intern();
        }
        messages = strings;
    }
}
