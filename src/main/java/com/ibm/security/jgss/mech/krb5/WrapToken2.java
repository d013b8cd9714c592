/*
 * Holds a Kerberos wrap token's bytes and handles both directions of it, with the message type
 * choosing which methods may run. For sending (type 1), toBytes writes the assembled header, the
 * encrypted sequence number and the encrypted checksum over header and token, then adds the outer
 * header. For receiving (type 2), duplicate unwraps the stored bytes, and decodeToken checks the
 * inner type, decrypts the sequence number and builds a type-3 token over the same bytes. On that
 * type-3 token, processInput verifies the signature and processFinal returns the payload that
 * setToken copied.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class is used during message encryption, decryption, 
 * creating tokens for sending to peer and parsing tokens 
 * received from the peer.
 */
class WrapToken2 extends WrapToken {

	/**
	 * This token holds contect within it header, payload, 
	 * signature properties start from this offset till tokenLength.
	 */
	private byte[] token;
	/**
	 * Start of the data inside token; setToken resets it to 0 whenever it makes a copy.
	 */
	private int tokenOffset;
	private int tokenLength;
	
	/**
	 * original payload
	 */
	private byte[] payload;    
	private Debug debug = new Debug();
	
	private static final String[] messages2 = {
		WrapToken2.decode(""),
		WrapToken2.decode(""),
		WrapToken2.decode(""),
		WrapToken2.decode(""),
		WrapToken2.decode(""),
		WrapToken2.decode(""),
		WrapToken2.decode(""),
		WrapToken2.decode(""),
		WrapToken2.decode(""),
		WrapToken2.decode(""),
		WrapToken2.decode(""),
		WrapToken2.decode(""),
		WrapToken2.decode(""),
		WrapToken2.decode(""),
		WrapToken2.decode(""),
		WrapToken2.decode("")
	};

	// Decodes an obfuscated message string
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 8;
					break;
				case 1:
					mask = 42;
					break;
				case 2:
					mask = 119;
					break;
				case 3:
					mask = 32;
					break;
				default:
					mask = 37;
					break;
			}
			// This is the same position-based XOR as in the stream token class, but with its own
			// five masks.
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	protected WrapToken2(int type,
						 byte[]   buffer,
						 int      bufOffset, 
						 int      bufLen,
						 MessageProp msgProp,
						 int         seqNumber,
						 boolean     confState,
						 EncryptionKey key,
						 WrapAlgorithm algorithm)
		throws GSSException {

		super(type, msgProp, seqNumber, confState, key, algorithm);

		setToken(buffer, bufOffset, bufLen);
	}    

	/**
	 * Leaves token, offset and length unset, for subclasses that get the token bytes another way,
	 * as StreamWrapToken does from a stream.
	 */
	protected WrapToken2(int type, 
	          		MessageProp msgProp,
	          		int         seqNumber,             
	          		boolean confState, 
	          		EncryptionKey key,
	          		WrapAlgorithm wrapAlgo) 
	throws GSSException {
		super(type, msgProp, seqNumber, confState, key, wrapAlgo);
	}

	private WrapToken2(int type, 
	          		byte[] wrapToken,             
		        	int    tokenOffset,
		        	int    tokenLen,
		        	MessageProp msgProp,
		        	int         seqNumber,             
		        	boolean confState, 
		        	EncryptionKey key,
		        	byte[] checksum,
		        	byte[] header,
		        	WrapAlgorithm wrapAlgo) 
	throws GSSException {             
		// Only decodeToken calls this, passing the checksum and header it parsed from the received
		// token.
		super(type, msgProp, seqNumber, 
	        	confState, key, checksum, header, wrapAlgo);
		setToken(wrapToken, tokenOffset, tokenLen);
	}


	private void setToken (byte[] wrapToken,
	        			int offset,
	        			int tokenLen)
	throws GSSException {
	
		if (wrapToken == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages2[6] );
		}
	   
		token = wrapToken;
		tokenOffset = offset;
		tokenLength = tokenLen;
	 
		// A copy is made unless the data fills the whole array from index 0. Example: a 100-byte
		// array with offset 10 and length 80 passes the bounds check (90 >= 80) and is copied into
		// a new 80-byte array, so later code can index from 0.
		if (offset != 0 || wrapToken.length-offset != tokenLen) {
			// Only a remainder shorter than tokenLen is refused; a longer remainder is trimmed by
			// the copy.
			if (wrapToken.length-offset < tokenLen) {
				I18NException.throwGSSException(
					GSSException.FAILURE,
					0,
					messages2[5],
		  			new Integer[]{
		  				new Integer(wrapToken.length),
		  				new Integer(offset),
		  				new Integer(tokenLen)
					});
			}
			byte[] newToken = new byte[tokenLen];
			System.arraycopy(wrapToken, offset, newToken, 0, tokenLen);
			token = newToken;
			tokenOffset = 0;
		}
	  
		// Only type-3 tokens keep a separate copy of the payload, which processFinal returns.
		if (msgType == 3) {
			payload = new byte[tokenLength];
			System.arraycopy(token, tokenOffset, payload, 0, tokenLength);
		}

	} 
	

	@Override
	byte [] toBytes() 
	throws GSSException {
	  
		if (! (msgType == 1)) { // sanity check
			I18NException.throwGSSException(GSSException.UNAVAILABLE,
				  0,
				  messages2[12],
  				  new Integer[]{new Integer(msgType)} );
		}
	   
		try {
			if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
				debug.out(Debug.OPTS_CAT_MARSHAL, messages2[14]+ tokenLength + messages2[15] + tokenOffset + messages2[13]);
				debug.out(Debug.OPTS_CAT_MARSHAL, token);
			}
	   
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
	   
			// write token header
			byte [] hdr = assembleToken();
			bos.write(hdr);
	   
			//make a wrapChecksum representing header and token
			WrapChecksum wrappedSignature = 
				new WrapChecksum(hdr, token, key, seqNumber, true);
			// The signature must be built before the sequence number, because encryptSequence
			// takes the encrypted signature as an input.
			byte [] encodedSignature = wrappedSignature.encrypt();
	   
			//write encrypted sequence number
			Krb5SequenceCrypto seqNbr = new Krb5SequenceCrypto();
			byte[] encryptedSequence = 
	  		   seqNbr.encryptSequence(seqNumber,
	  				   				  confidential, 
				                      encodedSignature, 
				                      key);
			bos.write(encryptedSequence);
	   
			//write signature
			bos.write(encodedSignature);

			//make final token
			return wrapWithHeader(bos.toByteArray());

		} catch (GSSException e) {
			// GSSExceptions pass through unchanged; any other exception becomes a FAILURE that
			// carries its text as the argument.
			throw e;
		} catch (Exception e) { 
			I18NException.throwGSSException(GSSException.FAILURE, 
							0,
							messages2[11], 
							new String[]{ e.toString() });
			// keep compiler happy
			return null;	
		}
	}
   
	@Override
	Krb5TokenBase duplicate() 
	throws GSSException {
	
		if (! (msgType == 2)) { // sanity check
			I18NException.throwGSSException(GSSException.FAILURE,
  					0,
  					messages2[2], 
  					new Integer[]{new Integer(msgType)} );
		}
	   
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)){
			debug.out(Debug.OPTS_CAT_UNMARSHAL, messages2[3] + tokenLength + messages2[0] + tokenOffset + messages2[1]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, token);
		}
	 
		//unwrap token  
		byte[] unwrappedToken = unwrapToken(token, tokenOffset, tokenLength);
	
		return decodeToken(unwrappedToken);
	}

	/*
	* Takes a byte array buffer, parses data and constructs 
	* appropriate Token object.
	*/
	protected Krb5TokenBase decodeToken(byte[] buffer)
	throws GSSException {
	try {
		TokenParts parts  = parseToken(buffer);
			int type = parts.getType();
	   
		// Only inner types 2 and 5 are accepted, and any other is reported as BAD_QOP; the type
		// also picks the algorithm through algorithmForType.
		if (!(type == 2 ||
			   type == 5)) {
			I18NException.throwGSSException(GSSException.BAD_QOP,
										  0,
										  messages2[9],
				new Integer[]{ new Integer(type) } );
		}
	 
		Krb5SequenceCrypto seqNbr = new Krb5SequenceCrypto();
		// This mirrors toBytes, where the encrypted signature was an input to encryptSequence, so
		// the parsed checksum is passed here together with the confidentiality flag and key.
		int sequence = seqNbr.decryptSequence(parts.getSequenceBytes(), confidential, parts.getChecksum(), key);
	
		// Message Properties
		MessageProp prop = new MessageProp(false);     
 
	 
		// Contruct WrapToken2 object
		return new WrapToken2(3,
				  		 this.token,
				  		 this.tokenOffset,
				  		 this.tokenLength,
				  		 prop,
				  		 sequence,
				  		 confidential,
				  		 key,
				  		 parts.getChecksum(),
				  		 parts.getHeader(),
				  		 algorithmForType(type, key));
	} catch (GSSException e) {
		throw e;
	} catch (Exception e) { 
		I18NException.throwGSSException(GSSException.FAILURE,
										0,
										messages2[10],
										new String[]{ e.toString() });
		// keep compiler happy		
		return null;
	}		
  
	}

	@Override
	void processInput(byte[] buffer, int offset, int len)
	throws GSSException {
   
	   if (! (msgType == 3)) { // sanity check
			I18NException.throwGSSException(GSSException.UNAVAILABLE,
					0,
					messages2[8],
					new Integer[]{new Integer(msgType)} );
		}
	   
		// copy the received signature
		byte[] signature = new byte[len];
		// The whole buffer range is taken as the received signature. It is decrypted using the
		// stored header, key and sequence number and checked against the checksum from
		// decodeToken, and a mismatch throws BAD_MIC.
		System.arraycopy(buffer, offset, signature, 0, len);
   
		// decrypt the received signature and verify the MIC
		WrapChecksum inSig = new WrapChecksum(tokenHeader, signature, 
					key, seqNumber,true);
		WrapChecksum unwrappedSig = inSig.decrypt();
		if (!unwrappedSig.verify(checksum)) {
			I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages2[7] );
		}
	}
   
	@Override
	byte[] processFinal() 
	throws GSSException {
	
		if (msgType == 3) {
		// Returns the stored payload array itself, not a new copy.
		return payload;
		} else {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 
					0,
					messages2[4],
					new Integer[]{new Integer(msgType)} );
		}
		// keep compiler happy
		return null;
	}

}
