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

// Base class of wrap tokens. The factory methods pick the concrete token
// class from the wrap algorithm type.

abstract class WrapToken extends Krb5TokenBase {

    // Token layout (in octets):
    //
    // - Header : 2 octets
    // - Algorithm id : 2 octets
    // - Filler : 4 octets (the trailer bytes)
    // - Sequence num : 8 octets
    // - Checksum : 20 octets for algorithm type 5, 8 octets otherwise

    protected static final byte[] header = { 0x01, 0x01 };
    protected static final byte[] trailer = { (byte) 0xff, (byte) 0xff, (byte) 0xff,
						(byte) 0xff };

    // Below are initialized in the constructor
    protected int seqNumber;
    protected WrapAlgorithm algorithm;
    protected MessageProp msgProp;
    protected EncryptionKey key;
    protected boolean confidential = true;

    protected byte[] checksum = null;
    protected byte[] tokenHeader = null;

    // Type of WrapToken: 1, 2 or 3. Checksum, token header and key type are
    // only available on tokens of type 3.

    protected int msgType;
    private static Debug debug2 = new Debug();

    // Message texts are kept XOR-encoded and decoded once when the class
    // loads.
    private static final String[] messages = {
	decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
	decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
	decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private static String decode(String encoded) {
	char[] chars = encoded.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
	    case 0:
		mask = 48;
		break;
	    case 1:
		mask = 122;
		break;
	    case 2:
		mask = 115;
		break;
	    case 3:
		mask = 9;
		break;
	    default:
		mask = 74;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }

    // Factory method.

    static WrapToken newWrapper(int msgType, byte[] inBuf, int inOffset,
				int inLen, MessageProp msgProp, int seqNumber,
				boolean confidential, EncryptionKey key)
	throws GSSException {

	WrapAlgorithm alg = algorithmForProp(msgProp, key);

	switch (alg.getAlgType()) {
	case 2:
	case 5:
	    return new WrapToken2(msgType, inBuf, inOffset, inLen, msgProp,
					  seqNumber, confidential, key, alg);
	case 4:
	    return new Rc4WrapToken(msgType, inBuf, inOffset, inLen, msgProp,
                                          seqNumber, confidential, key, alg);
	default:
	    I18NException.throwGSSException
		(GSSException.BAD_QOP, 0, messages[11],
			new Integer[] {new Integer( alg.getAlgType())});
	}
	return null;
    }

    static WrapToken newUnwrapper(int msgType, InputStream is,
				  MessageProp msgProp, int seqNumber,
				  boolean confidential, EncryptionKey key)
	throws GSSException {

	WrapAlgorithm alg = algorithmForProp(msgProp, key);

	switch (alg.getAlgType()) {
	case 2:
	case 5:
	    return new StreamWrapToken(msgType, is, msgProp, seqNumber,
				    confidential, key, alg);
	case 4:
            return new Rc4StreamWrapToken(msgType, is, msgProp, seqNumber,
                                confidential, key, alg);
	default:
	    I18NException.throwGSSException
		(GSSException.BAD_QOP, 0, messages[0],
			new Integer[] {new Integer( alg.getAlgType())});
	}
	return null;
    }

    // The algorithm is determined from one of the following:
    // - a non-zero QOP value naming the algorithm type; or
    // - for QOP 0, the session key's encryption type

    static WrapAlgorithm algorithmForType(int algType, EncryptionKey key)
	throws GSSException {

	WrapAlgorithm result;
	int sealAlg;
	if (algType == 0) {
	    if (key == null) {
		I18NException.throwGSSException
		    (GSSException.FAILURE, 0, messages[15]);
	    }

	    // Encryption type 16 selects algorithm type 5, RC4-HMAC selects
	    // type 4, anything else type 2.

	    int eType = key.getEType();
	    if (eType == 16) {
		sealAlg = 8;
		result = new WrapAlgorithm(5,
					   sealAlg);
	    } else if (EncryptedData.isRc4HMacEncType(eType)) {
		sealAlg = 7;
		result = new WrapAlgorithm(4,
					   sealAlg);
	    } else {
		sealAlg = 6;
		result = new WrapAlgorithm(2,
					   sealAlg);
	    }
	    debug2.out(Debug.OPTS_CAT_MARSHAL, messages[13]+result+messages[17]+eType);
	    return result;
	}
	if (algType == 5) {
	    sealAlg = 8;
	} else if (algType == 2) {
	    sealAlg = 6;
	} else if (algType == 4) {
	    sealAlg = 7;
	} else {
	    I18NException.throwGSSException
		(GSSException.BAD_QOP, 0, messages[14],
			new Integer[] { new Integer(algType) });
	    sealAlg = 0;
	}
	result = new WrapAlgorithm(algType, sealAlg);
	debug2.out(Debug.OPTS_CAT_MARSHAL, messages[16]+result);
	return result;
    }

    private static WrapAlgorithm algorithmForProp(MessageProp msgProp,
						  EncryptionKey key)
	throws GSSException {

	if (msgProp == null) {
	    I18NException.throwGSSException
		(GSSException.BAD_QOP, 0, messages[5]);
	}
	return algorithmForType(msgProp.getQOP(), key);
    }

    protected WrapToken(int msgType, MessageProp msgProp, int seqNumber,
			boolean confidential, EncryptionKey key,
			WrapAlgorithm alg) throws GSSException {

	// Valid token types are 1, 2 and 3.
	if (msgType != 1
	    && msgType != 2
	    && msgType != 3) {
	    I18NException.throwGSSException
		(GSSException.FAILURE, 0, messages[7],
		 new Integer[] { new Integer(msgType) });
	} else {
	    this.msgType = msgType;
	}
	if (key == null) {
	    I18NException.throwGSSException
		(GSSException.FAILURE, 0, messages[10]);
	}
	if (msgProp == null) {
	    I18NException.throwGSSException
		(GSSException.BAD_QOP, 0, messages[8]);
	}
	if (alg == null) {
	    I18NException.throwGSSException
		(GSSException.BAD_QOP, 0, messages[9]);
	}

	this.msgProp = msgProp;
	this.algorithm = alg;
	this.seqNumber = seqNumber;
	this.confidential = confidential;
	this.key = key;
    }

    // Instances of this form of the constructor are for reassembly, i.e.
    // where all the fields are known.

    protected WrapToken(int msgType, MessageProp msgProp, int seqNumber,
			boolean confidential, EncryptionKey key,
			byte[] checksum, byte[] tokenHeader, WrapAlgorithm alg)
	throws GSSException {

	this(msgType, msgProp, seqNumber, confidential, key, alg);
	this.checksum = checksum;
	this.tokenHeader = tokenHeader;
    }

    // Assemble header, encoded algorithm and trailer into a token.

    protected byte[] assembleToken() throws GSSException {

	byte[] algId = algorithm.getEncoded();

	byte[] token = new byte[header.length
				+ algId.length
				+ trailer.length];

	System.arraycopy(header, 0, token, 0, header.length);
	System.arraycopy(algId, 0, token, header.length, algId.length);
	System.arraycopy(trailer, 0, token, header.length + algId.length,
			 trailer.length);
	return token;
    }

    protected void writeTo(ByteArrayOutputStream bos) throws GSSException {
	if (bos == null) {
	    I18NException.throwIllegalArgumentException(messages[4]);
	}

	byte[] b = assembleToken();
	bos.write(b, 0, b.length);
    }

    // Parse token. Consumes up to and including the checksum.

    protected TokenParts parseToken(byte[] iBuf)
	throws Exception {

	// Extract the first 8 octets (header, algorithm id and filler).

	byte[] tokenHeader = new byte[8];
	System.arraycopy(iBuf, 0, tokenHeader, 0, tokenHeader.length);

	// Extract header, verify algorithm ID, sequence number and trailer.

	int iBufOffset = 0;
	byte[] b = new byte[header.length];

	try {
	    System.arraycopy(iBuf, iBufOffset, b, 0, header.length);
	    if (!Arrays.equals(b, header)) {
		I18NException.throwGSSException
		    (GSSException.DEFECTIVE_TOKEN, 0, messages[1]);
	    }
	} catch (Exception e) {
	    throw e;
	}
	iBufOffset += header.length;

	// Must extract the checksum type before we can extract the
	// checksum.

	// Algorithm id.

	b = new byte[2];
	System.arraycopy(iBuf, iBufOffset, b, 0, 2);
	iBufOffset += 2;
	int checksumType = WrapAlgorithm.decodeType(b);

	// Extra filler.

	iBufOffset += trailer.length;

	// Sequence number.

	byte[] seqNumData = new byte[8];
	System.arraycopy(iBuf, iBufOffset, seqNumData, 0, 8);
	iBufOffset += 8;

	// Checksum.

	int checksumLen;
	if (checksumType == 5) {
	    checksumLen = 20;
	} else {
	    checksumLen = 8;
	}

	try {
	    if (iBufOffset + checksumLen > iBuf.length) {
		I18NException.throwGSSException
		    (GSSException.FAILURE, 0, messages[2]);
	    }
	} catch (Exception e) {
	    throw e;
	}
	b = new byte[checksumLen];
	System.arraycopy(iBuf, iBufOffset, b, 0, b.length);
	iBufOffset += b.length;

	// Extract token parts for reassembly:

	return new TokenParts(checksumType, tokenHeader, seqNumData,
					  b);
    }

    // Various accessor methods.

    // Valid only on tokens of type 3.

    byte[] getChecksum() throws GSSException {
	if (msgType == 3) {
	    return checksum;
	}
	I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[3],
		new Integer[] { new Integer(msgType) });
	return null;
    }

    int getSeqNumber() {
	return seqNumber;
    }

    MessageProp getMsgProp() {
	return msgProp;
    }

    // Valid only on tokens of type 3.

    byte[] getTokenHeader() throws GSSException {
	if (msgType == 3) {
	    return tokenHeader;
	}
	I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[12],
		new Integer[] { new Integer(msgType) });
	return null;
    }

    // Valid only on tokens of type 3.

    int getKeyType() throws GSSException {
	if (msgType == 3) {
	    return algorithm.getAlgType();
	}
	I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[6],
		new Integer[] { new Integer(msgType) });
	return -1;
    }

    // Implemented by the concrete token classes.

    abstract void processInput(byte[] buf, int offset, int rlen)
	throws GSSException;

    abstract byte[] processFinal() throws GSSException;
}
