/*
 * Lets the RC4 token read its received form from a stream instead of a byte array. It stores the
 * stream at construction, and in mode 2 duplicate reads one framed token from it and hands the
 * inner bytes to the parent's decodeToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Rc4WrapToken read from a stream: duplicate reads the framed token and
 * parses it.
 */
class Rc4StreamWrapToken extends Rc4WrapToken {

    private final InputStream stream;

    protected Rc4StreamWrapToken(int type, InputStream inStream,
                                 MessageProp msgProp, int seqNumber,
                                 boolean initiator, EncryptionKey key,
                                 WrapAlgorithm algorithm) throws GSSException {
        super(type, msgProp, seqNumber, initiator, key, algorithm);
        // Refused here so a null stream fails when the token is built, not later in duplicate.
        if (inStream == null) {
            throw new GSSException(GSSException.FAILURE, 0, "null stream");
        }
        this.stream = inStream;
    }

    @Override
    Krb5TokenBase duplicate() throws GSSException {
        if (msgType != 2) {
            throw new GSSException(GSSException.FAILURE, 0,
                                   "token mode " + msgType);
        }
        // Reads at most one token from the stream per call; decodeToken then checks the type and
        // returns a mode 3 token.
        return decodeToken(readToken(stream));
    }
}
