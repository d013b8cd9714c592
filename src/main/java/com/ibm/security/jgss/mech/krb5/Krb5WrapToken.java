package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/*
 * Base class for KRB5 wrap tokens.
 *
 * The token header is:
 *
 *	tok_id		2 bytes
 *	flags		1 byte
 *	filler		5 bytes
 */
abstract class Krb5WrapToken extends Krb5TokenBase
{
	protected static final byte[] TOK_ID = new byte[] { 0x04, 0x04 };
	protected byte[] flags = new byte[] { 0x00 };
	protected static final byte[] FILLER = 	new byte[] { (byte) 0xff, (byte) 0xff, 
						     (byte) 0xff, (byte) 0xff, 
						     (byte) 0xff };
	protected int seqNumber = 0;
	protected MessageProp msgProp = null;
	protected EncryptionKey key = null;
	protected boolean initiator = true;
	protected byte[] data = null;
	protected byte[] trailer = null;
	protected int mode;

	// repeating key used to unmask the message strings
	private static final char[] MASK = { 124, 119, 63, 84, 34 };

	private static final String msgs[] = {
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask(""),
		unmask("")
		};

	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ MASK[i % MASK.length]);
		}
		return new String(chars).intern();
	}
		
	/*
	 * Factory method for creating the appropriate wrap token if
	 * the data is available as a single byte array. The token class
	 * is chosen based on the eType of the key.
	 * 
	 * @param data Source for building header 
	 * @param offset starting reference in data
	 * @param length number of bytes to use from data
	 * @param msgProp encapsulates header parameters
	 * @param seqNumber the seqNumber to use 
	 * @param initiator  whether this side is the context initiator
	 * @param key the key for computing the checksum
	 * @return Krb5WrapToken a wrap token based on eType
	 * @exception GSSException may be thrown
	 */
	static Krb5WrapToken
	create( int mode, 
		byte[] data, int offset, int length,
		MessageProp msgProp, 
		int seqNumber, 
		boolean initiator,
		EncryptionKey key,
		byte[] flags)
	throws GSSException {
		
		Krb5WrapToken result = null;
		int eType = key.getEType();
		switch (eType) {
			case 17 :	// aes128-cts-hmac-sha1-96
				result = new WrapToken3(mode,
							     data, 
							     offset, 
							     length,
							     msgProp, 
							     seqNumber, 
							     initiator,
							     key,
							     flags);
				break;
			case 18 :	// aes256-cts-hmac-sha1-96
				result = new WrapToken3(mode,
							     data, 
							     offset, 
							     length,
							     msgProp, 
							     seqNumber, 
							     initiator,
							     key,
							     flags);
				break;
			default :
				I18NException.throwGSSException(GSSException.BAD_QOP, 
						0, msgs[5],
						new Integer[] { 
						new Integer(eType)});
		}
		return result;
	}
	
	static Krb5WrapToken
	create(	int mode,
		InputStream is,
		MessageProp msgProp, 
		int seqNumber, 
		boolean initiator,
		EncryptionKey key,
		byte[] flags)
	throws GSSException {
		
		Krb5WrapToken result = null;
		int eType = key.getEType();
		switch (eType) {
			case 17 :	// aes128-cts-hmac-sha1-96
				result = new StreamWrapToken2(mode,
							     	is, 
							     	msgProp, 
							     	seqNumber, 
							     	initiator,
							     	key,
							     	flags);
				break;
			case 18 :	// aes256-cts-hmac-sha1-96
				result = new StreamWrapToken2(mode,
							     	is, 
							     	msgProp, 
							     	seqNumber, 
							     	initiator,
							     	key,
							     	flags);
				break;
			default :
				I18NException.throwGSSException(GSSException.BAD_QOP, 
						0, msgs[0],
						new Integer[] { 
						new Integer(eType)});
		}
		return result;
	}
	
	
	protected Krb5WrapToken(int mode,
				MessageProp msgProp, 
				int seqNumber, 
				boolean initiator,
				EncryptionKey key,
				byte[] flags) throws GSSException {
		if (mode != 1 && 
				mode != 2 &&
				mode != 3) {
			I18NException.throwGSSException(GSSException.FAILURE,
				0, msgs[15], 
				new Integer[] {
				new Integer(mode)});
		}
		this.mode = mode;
		
		if (key == null) {
			I18NException.throwGSSException(GSSException.FAILURE,
				0, msgs[16]);
		}
		if (msgProp == null) {
			I18NException.throwGSSException(GSSException.BAD_QOP,
				0, msgs[14]);
		}
		this.msgProp = msgProp;
		this.seqNumber = seqNumber;
		this.initiator = initiator;
		this.key = key;
		if (flags != null) {
			this.flags = flags;
		}
	}
	
	protected Krb5WrapToken(int mode,
				MessageProp msgProp, 
				int seqNumber, 
				boolean initiator,
				EncryptionKey key,
				byte[] data, 
				byte[] trailer, 
				byte[] flags) throws GSSException {
		this(mode, msgProp, seqNumber, initiator, key, flags);
		this.data = data;
		this.trailer = trailer;
	}
		
	/**
	 * Build the header of the token:
	 * <ul>
	 * <li> tok_id (2 bytes), followed by
	 * <li> flags (1 byte), followed by
	 * <li> filler (5 bytes)
	 * </ul>
	 *
	 * @return the encoded token header portion
	 * @exception GSSException may be thrown
	 */
	protected byte[] buildHeader() throws GSSException {
		byte[] token = new byte[TOK_ID.length + 
					flags.length +
					FILLER.length];
		System.arraycopy(TOK_ID, 0, token, 0, TOK_ID.length);
		int curr = TOK_ID.length;
		System.arraycopy(flags, 0, token, curr, flags.length);				
		curr += flags.length;
		System.arraycopy(FILLER, 0, token, curr, FILLER.length);
		return token;
	}

	/**
	 * Write the token header to the provided output stream.
	 *
	 * @param out the output stream on which the header is written
	 * @exception GSSException may be thrown
	 */
	protected void writeTo(ByteArrayOutputStream out) 
	throws GSSException {
		if (out == null) {
			I18NException.throwIllegalArgumentException(msgs[2]);
		}
		byte[] header = buildHeader();
		out.write(header, 0, header.length);
		return;
	}

	protected TokenParts2 parse(byte[] token)
	throws Exception {
		byte[] header = new byte[16];
		System.arraycopy(token, 0, header, 0, 16);
		int curr = 0;
		
		// Extract and verify token id
		byte[] tokId = new byte[TOK_ID.length];	// 2
		System.arraycopy(token, curr, tokId, 0, TOK_ID.length);
		if (!Arrays.equals(tokId, TOK_ID)) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 
					0, msgs[4]);
		}
		curr += TOK_ID.length;

		byte[] flags = new byte[1];
		System.arraycopy(token, curr, flags, 0, 1);
		curr += 1;
		this.flags = flags;	

		curr += FILLER.length;

		byte[] seqNumber = new byte[8];
		System.arraycopy(token, curr, seqNumber, 0, 8);
		curr += 8;

		int checksumLength = 0;
		int eType = key.getEType();
		switch(eType) {	
			case 17 :	// aes128-cts-hmac-sha1-96
			case 18 :	// aes256-cts-hmac-sha1-96
				checksumLength = 12;
				break;
			default :
				checksumLength = 8;
		}
		if (curr + checksumLength > token.length) {
			I18NException.throwGSSException(GSSException.FAILURE,
				0, msgs[3]);
		}
		byte[] checksum = new byte[checksumLength];
		System.arraycopy(token, curr, checksum, 0, checksumLength);
		curr += checksumLength;
		return new TokenParts2( eType, header, seqNumber, checksum, flags);
	}

	/** Reads a raw token: the 16-byte header, then the 12-byte checksum. */
	static byte[] readRawToken(InputStream is) throws GSSException {
		try {
			byte[] token = new byte[16 + 12];
			new DataInputStream(is).readFully(token);
			return token;
		} catch (IOException e) {
			throw new GSSException(GSSException.DEFECTIVE_TOKEN, -1, e.toString());
		}
	}

	/**
	 * Retrieves the message data portion of this wrap token.
	 * Only available when the token is in mode 3.
	 *
	 * @returns the byte array containing message data portion of this
	 *		wrap token
	 * @exception GSSException if the token is not in mode 3
	 * @see Krb5WrapToken#parse
	 */
	byte[] getData() throws GSSException {
		if (mode != 3) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE,
				0, msgs[13], 
				new Integer[] { 
				new Integer(mode)});
		}
		return data;
	}

	/**
	 * Retrieves the sequence number of this wrap token.
	 *
	 * @returns the sequence number of this wrap token.
	 */
	int getSeqNumber() {
		return seqNumber;
	}

	MessageProp getMessageProp() {
		return msgProp;
	}

	/**
	 * Retrieves the trailer portion of this wrap token.
	 * Only available when the token is in mode 3.
	 *
	 * @returns the byte array containing the optional trailer portion of
	 *		this wrap token; or null if this wrap token does
	 *		not have a trailer.
	 * @exception GSSException if the token is not in mode 3
	 * @see Krb5WrapToken#parse
	 */
	byte[] getTrailer() throws GSSException {
		if (mode != 3) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE,
				0, msgs[1],
				new Integer[] { 
				new Integer(mode)});
		}
		return trailer;
	}

	/**
	 * Converts this wrap token into a byte array that can be transmitted
	 * to the peer application.
	 *
	 * @returns the byte array representing this wrap token.
	 * @exception GSSException may be thrown
	 */
	abstract byte[] encode() throws GSSException;

	/**
	 * Initialize the parts of this wrap token. For use when the data is
	 * available in the form of a byte array data at offset with the 
	 * number of bytes available specified as length.
	 *
	 * @exception GSSException may be thrown
	 */
	abstract void decode(byte[] token, int offset, int length) throws GSSException;

	protected byte[] checksum(byte[] token, 
				 byte[] data,
				 EncryptionKey key,
				 int usage,
				 boolean initiator)
	throws GSSException {
		return computeChecksum(token, data, key, usage, initiator);
	}
	
	protected byte[] computeChecksum(byte[] token, 
					 byte[] data,
					 EncryptionKey key,
					 int usage,
					 boolean initiator)
	throws GSSException {
		KrbChecksumHelper krbcs = 
			new KrbChecksumHelper(token, data, key, initiator, usage);
		byte[] checksum = krbcs.computeChecksum();
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
			debug.out(Debug.OPTS_CAT_UNMARSHAL, msgs[9] +
				   Thread.currentThread().getName() + 
				   msgs[11]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, msgs[7]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, token);

			debug.out(Debug.OPTS_CAT_UNMARSHAL, msgs[6]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, data);

			debug.out(Debug.OPTS_CAT_UNMARSHAL, msgs[8]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);

			debug.out(Debug.OPTS_CAT_UNMARSHAL, msgs[12] + usage);
		}
		return checksum;
	}
}
