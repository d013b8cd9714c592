/*
 * Reads a received wrap token from an input stream instead of a byte array. The constructor keeps
 * the stream and refuses a null one. duplicate accepts only message type 2, reads the whole token
 * from the stream, and passes the bytes to the inherited decodeToken, which builds a new type-3
 * token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken extends WrapToken2 {


	private InputStream stream;
	private static final String[] messages3 = {
		StreamWrapToken.decode(""),
		StreamWrapToken.decode("")
	};

	// Decodes an obfuscated message string
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 94;
					break;
				case 1:
					mask = 89;
					break;
				case 2:
					mask = 88;
					break;
				case 3:
					mask = 57;
					break;
				default:
					mask = 75;
					break;
			}
			// Each character is XORed with a mask chosen by its position modulo 5, so the same
			// five masks repeat along the string; applying it twice gives back the input.
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	protected StreamWrapToken(int type, 
	          			InputStream inStream,             
	          			MessageProp msgProp,
	          			int         seqNumber,             
	          			boolean confState, 
	          			EncryptionKey key,
	          			WrapAlgorithm wrapAlgo) 
	throws GSSException {
		super(type, msgProp, seqNumber, confState, key, wrapAlgo);

		// A null stream is refused here because duplicate later reads the token from it.
		if (inStream != null) {
	        this.stream = inStream;
		} else // null InputStream
			I18NException.throwGSSException(GSSException.FAILURE, 
	            							0,
	            							messages3[0]);
	}
	
	@Override
	Krb5TokenBase duplicate() 
	throws GSSException {
	
		if (! (msgType == 2)) { // sanity check
			I18NException.throwGSSException(GSSException.FAILURE, 
				0,
				messages3[1],
				new Integer[]{new Integer(msgType)} );
		}
	   
		//unwrap token
		byte[]unwrappedToken = readToken(stream);

		return decodeToken(unwrappedToken);
	}
}
