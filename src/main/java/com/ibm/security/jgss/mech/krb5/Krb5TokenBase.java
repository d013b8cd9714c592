package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Base class of all Kerbv5 gss token classes. It provides several methods
 * that are common to the token classes.
 */
abstract class Krb5TokenBase {  

    static final byte[] ffPad = new byte [2]; 
    static { 
        for (int i = 0; i < ffPad.length; i++) {
            ffPad[i] = -1; 
        }
    }
    
    static final byte zeroByte = 0;
    static final byte ffByte = -1;
    static final int zeroInt = 0;
    static final int indexTwo = 2;
    static final int indexFour = 4;
    static final int indexSix = 6; 

    protected static byte[] oneBytes = new byte[] {1}, 
                            twoBytes = new byte[] {2},
                            fourBytes = new byte[] {4};

    static final int valueOne = 1;
    static final int valueTwo = 2;
    static final int valueThree = 3; 
    
    static final int seqLength = 8;
    static final int checksumLength = 8;
    static final int ivLength = 8;
    static final int keyLength16 = 16;

    protected static Debug debug = new Debug();

    protected EncryptionKey encryptionKey = null;

    protected static final int codeFifteen = 15;

    protected static final int noFlags = 0;

    protected static final int codeThirteen = 13;

    protected static final int statusOk = 0;

    protected static final int resultZero = 0;

    protected static final int codeTwentyTwo = 22;
    
    protected static final int codeTwentyThree = 23;

    protected static final int codeTwentyFour = 24;

    protected static final int codeTwentyFive = 25;

    /**
     * So far all subclasses need to override this method to provide
     * a bytes form of the object.
     */
    abstract byte[] toBytes() throws GSSException;

    /**
     * Create a duplicate token of the original.
     */
    abstract Krb5TokenBase duplicate() throws GSSException;

    /**
     * ASN.1 encode the GSS token object together with the Kerberos
     * mechanism type.
     */
    byte[] wrapWithHeader(byte[] token) throws GSSException {
	TokenHeader header = new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, 
	    token);
	return header.asn1Encode();
    }

    /**
     * Takes an input token array and parse it to get the mechanism token.
     * After checking the mechanism type, it returns the mech token
     * as a byte array.
     */
    static byte[] unwrapToken(byte[] inToken, int offset, int length)
	throws GSSException {
	try { 
	    byte[] token = new byte[length];
	    System.arraycopy(inToken, offset, token, 0, length);
	    TokenHeader header = new TokenHeader(token, true);
	    
	    Oid tokenMechType = header.getMechanism();
 
	    if (!tokenMechType.equals(GSSManagerImpl.MECH_TYPE_KRB5)) 
		    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
			strings[9], 
			new String[] {tokenMechType.toString(), 
			    GSSManagerImpl.MECH_TYPE_KRB5.toString()}); 
	    return header.getMechToken();
	} catch (GSSException gsse) {
	    throw gsse;
	} catch (Exception e) {
            I18NException.throwGSSException(
               GSSException.FAILURE, 0, 
               strings[8], 
               new String [] {e.toString()});
	}
        return null;
    }

    /**
     * Read the input stream to form the token object.
     */
    static byte[] readToken(InputStream is) throws GSSException {
	try {
	    TokenHeader header = new TokenHeader(is, true);
    
	    Oid tokenMechType = header.getMechanism();

	    if (!tokenMechType.equals(GSSManagerImpl.MECH_TYPE_KRB5)) 
		I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
						strings[7], 
						new String[] {tokenMechType.toString(), 
						    GSSManagerImpl.MECH_TYPE_KRB5.toString()});
	    return header.getMechToken();
	} catch (GSSException gsse) {
	    throw gsse;
	} catch (Exception e) {
	    I18NException.throwGSSException(
	        GSSException.FAILURE, 0, 
		strings[6], 
		new String [] {e.toString()});
	}
    
	return null;
    }

    /**
     *  Convert an integer into a byte array of length bytes (at most 4)
     *  in little endian order.
     */
    static byte[] intToBytes(int value, int length) { 
	if (length > 4 || length < 0) length = 4;
        if (length == 0) return null;

	byte[] ans = new byte[length];
	for (int i = 0; i < length; i++) {
	    ans[i] = (byte) (value & 0xff);
	    value >>>= 8;
	}
	return ans; 
    }

    static byte[] intToFourBytes(int value) {
	return intToBytes(value, 4); 
    }

    /**
     * Writes the int value in little endian order into the given array of
     * bytes starting at the specified offset.
     */
    static void writeIntLe(int value, byte[] array, int offset) {
        for (int i = 0; i < 4; i++) {
            array[i+offset] = (byte) (value & 0xff);
            value >>>= 8;
        }    
    }

    /**
     * Gets the int value in little endian order from the first four 
     * bytes of the given array.
     */
    static int readIntLe(byte[] array) {
	int value = 0;
        for (int i = 4; --i >= 0; ) {
            value = (value << 8) | (0xff & array[i]); 
        }
        return value;
    }

    /**
     * Gets the int value in little endian order from as many as length 
     * bytes of the given array.
     */
    static int readIntPrefix(byte[] array, int length) { 
	int value = 0;
        if (length > 4) {
            length = 4;
        } else if (length < 0) {
            return 0;
        }
        for (int i = length; --i >= 0; ) {
            value = (value << 8) | (0xff & array[i]); 
        }
        return value;
    }

    /**
     * Converts the first 8 bytes of an array into a DES key.
     */
    static SecretKey toDesKey(byte[] keyBytes) throws GSSException {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(strings[10]);
            DESKeySpec desKey = new
                DESKeySpec(keyBytes);
            return keyFactory.generateSecret(desKey);
        } catch (Exception e) {   
             I18NException.throwGSSException(
                GSSException.FAILURE, 0, 
                strings[11],
                new String [] {e.toString()});
	}
        return null;
    }


    /**
     * Converts the key bytes into an AES key.
     */
    static SecretKey toAesKey(byte[] keyBytes) throws GSSException {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(strings[1]);
            AESKeySpec aesKey = new AESKeySpec(keyBytes);
            return keyFactory.generateSecret(aesKey);
           
        } catch (Exception e) {
             I18NException.throwGSSException(
                GSSException.FAILURE, 0,
                strings[0],
                new String [] {e.toString()});
        }
        return null;
    }

    /**
     * Writes the int value into the first 4 bytes of an array in BIG Endian
     * order.
     */
    static void writeIntBe(int value, byte[] dest) {
	if (dest == null) {
	    I18NException.throwIllegalArgumentException(strings[5]);
	}
        if (dest.length < 4) {
            I18NException.throwIllegalArgumentException(strings[4],
                new Integer[] {new Integer(4)});
	}
	dest[0] = (byte) ((value >>> 24) & 0xFF);
	dest[1] = (byte) ((value >>> 16) & 0xFF);
	dest[2] = (byte) ((value >>> 8) & 0xFF);
	dest[3] = (byte) ((value >>> 0) & 0xFF);
    }

    static int readIntBe(byte[] src) {
	if (src == null) {
	    I18NException.throwIllegalArgumentException(strings[2]);
	}
        if (src.length < 4) {
            I18NException.throwIllegalArgumentException(strings[3],
                new Integer[] {new Integer(4)});
	}
	return ((src[0] & 0xFF) << 24) |
	    ((src[1] & 0xFF) << 16) |
	    ((src[2] & 0xFF) << 8) |
	    ((src[3] & 0xFF) << 0);
    }


    // Messages are kept in encoded form and decoded when the class is loaded.
    private static final String[] strings = new String[] {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    private static String decode(String encoded) {
	char[] chars = encoded.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
		case 0:
		    mask = 77;
		    break;
		case 1:
		    mask = 103;
		    break;
		case 2:
		    mask = 37;
		    break;
		case 3:
		    mask = 3;
		    break;
		default:
		    mask = 40;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }
  
}
