package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * This class is for encrypting and decrypting the sequence numbers
 * of the GSSToken object.
 */
class Krb5SequenceCrypto {

    private Debug debug = new Debug();
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    byte[] encryptSequence(int sequenceNumber, boolean locInitiator, 
			     byte[] checksum, EncryptionKey subSessionKey)
			    throws GSSException {
	try {

	    byte[] plainText = new byte[Krb5TokenBase.seqLength];

	    // convert sequence number to byte array in little endian order
	    Krb5TokenBase.writeIntLe(sequenceNumber, plainText, 0);

	    // Initiator acceptor flag and filler for sequence number
	    byte compl;
	    if (locInitiator) {
		compl = Krb5TokenBase.zeroByte;
            } else {
		compl = Krb5TokenBase.ffByte;
            }
	    for (int i = 4; i < 8; i++) {
		plainText[i] = compl;
            }
	    
	    debug.out(Debug.OPTS_CAT_MARSHAL, strings[9] + sequenceNumber);
	    debug.out(Debug.OPTS_CAT_MARSHAL, plainText);

	    byte[] encryptedSeq = null;

	    // 16: des3-cbc-hmac-sha1-kd, 17/18: aes128/aes256-cts-hmac-sha1-96
	    if (subSessionKey.getEType() == 16) {
		// triple-des encrypt
		encryptedSeq = encryptDes3(plainText, 
		    subSessionKey.getBytes(), checksum, Cipher.ENCRYPT_MODE);
	    } else if (subSessionKey.getEType() == 17
		    || subSessionKey.getEType() == 18) {
		// AES keys: the sequence number is passed through unchanged
		encryptedSeq = plainText;
	    } else {
		// des_cbc encrypt 
		Cipher des = Cipher.getInstance(strings[7]);
		IvParameterSpec spec = 
		    new IvParameterSpec(checksum, 0, Krb5TokenBase.ivLength);
		des.init(Cipher.ENCRYPT_MODE, 
		    Krb5TokenBase.toDesKey(subSessionKey.getBytes()), spec,
		    new SecureRandom());

		encryptedSeq = des.doFinal(plainText); 
	    }

	    if (encryptedSeq.length != Krb5TokenBase.seqLength)
		I18NException.throwGSSException(GSSException.FAILURE, 0,
						strings[6], 
						new Integer[] {
						    new Integer(encryptedSeq.length),
						    new Integer(Krb5TokenBase.seqLength)
						});

	    debug.out(Debug.OPTS_CAT_MARSHAL, strings[10] + hexEncoder.encode(encryptedSeq));
	    return encryptedSeq;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
		strings[8], new String [] {e.toString()});
	}
	return null;
    }

    /**
     * Writes the sequence number in little endian order into an 8 byte
     * array; the result is traced only for AES keys.
     */
    byte[] writeSequence(int sequenceNumber, boolean locInitiator,
			 EncryptionKey subSessionKey) throws GSSException {
	byte[] plainText = new byte[Krb5TokenBase.seqLength];
	Krb5TokenBase.writeIntLe(sequenceNumber, plainText, 0);
	if (subSessionKey.getEType() != 17 && subSessionKey.getEType() != 18) {
	    return plainText;
	}
	debug.out(Debug.OPTS_CAT_MARSHAL, strings[5] + hexEncoder.encode(plainText));
	return plainText;
    }

    int readSequence(byte[] encodedSeq, boolean locInitiator,
		     EncryptionKey subSessionKey) throws GSSException {
	try {
	    byte[] encrypted = new byte[encodedSeq.length];
	    System.arraycopy(encodedSeq, 0, encrypted, 0, encodedSeq.length);
	    byte[] seqNumBytes = null;

	    // only AES keys carry the sequence number unencrypted
            if (subSessionKey.getEType() == 17 || subSessionKey.getEType() == 18)
                seqNumBytes = encrypted;	
	
             if (seqNumBytes.length != Krb5TokenBase.seqLength) 
                 I18NException.throwGSSException(GSSException.FAILURE, 0,
						 strings[1], 
						 new Integer[] {
						   new Integer(seqNumBytes.length),
						   new Integer(Krb5TokenBase.seqLength)
						});

	    debug.out (Debug.OPTS_CAT_UNMARSHAL, strings[4] + hexEncoder.encode(seqNumBytes));
   
	    // convert the byte array in little endian to integer
	    int receivedSeqNum = Krb5TokenBase.readIntLe(seqNumBytes);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[3] + receivedSeqNum);
                    
	    return receivedSeqNum;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
		strings[2], new String [] {e.toString()});
	}
        return -1;
    }
            
    /**
     * Decrypts the encoded sequence number and checks the
     * initiator/acceptor flag.
     */
    int decryptSequence(byte[] encodedSeq, boolean locInitiator,
			     byte[] checksum, EncryptionKey subSessionKey)
			    throws GSSException {
	try {
	    byte[] encrypted = new byte[encodedSeq.length];
	    System.arraycopy(encodedSeq, 0, encrypted, 0, encodedSeq.length);

	    byte[] seqNumBytes = null;
	    
	    if (subSessionKey.getEType() == 16) {
		// triple-des decrypt
		seqNumBytes = encryptDes3(encrypted, subSessionKey.getBytes(), 
				 checksum, Cipher.DECRYPT_MODE);
	    } else if (subSessionKey.getEType() == 17
		    || subSessionKey.getEType() == 18) {
		seqNumBytes = encrypted;
	    } else {
		// des_cbc decrypt
		Cipher des = Cipher.getInstance(strings[11]);
		IvParameterSpec spec = 
		    new IvParameterSpec(checksum, 0, Krb5TokenBase.ivLength);
		des.init(Cipher.DECRYPT_MODE, 
		    Krb5TokenBase.toDesKey(subSessionKey.getBytes()), spec,
		    new SecureRandom());

		seqNumBytes = des.doFinal(encrypted); 
	    }

	    if (seqNumBytes.length != Krb5TokenBase.seqLength) 
		I18NException.throwGSSException(GSSException.FAILURE, 0,
						strings[12], 
						new Integer[] {
						    new Integer(seqNumBytes.length),
						    new Integer(Krb5TokenBase.seqLength)
						});

	    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[16] + hexEncoder.encode(seqNumBytes));
	    // the flag was set by the peer, so it is the opposite of ours
	    byte compl;
	    if (locInitiator) {
		compl = Krb5TokenBase.ffByte;
            } else {
		compl = Krb5TokenBase.zeroByte;
            }
	    for (int i = 4; i < 8; i++) {
		if (seqNumBytes[i] != compl)
		    I18NException.throwGSSException(GSSException.BAD_MIC, 0,
						    strings[15]);
	    }

	    // convert the byte array in little endian to integer
	    int receivedSeqNum = Krb5TokenBase.readIntLe(seqNumBytes);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[13] + receivedSeqNum);
                    
	    return receivedSeqNum;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
		strings[14], new String [] {e.toString()});
	}
        return -1;
    }

    /**
     * Triple-des encrypts or decrypts the data, using the first 8 bytes
     * of the checksum as the initial vector.
     */
    private byte[] encryptDes3(byte[] data, byte[] keyBytes,
			       byte[] checksum, int mode) throws Exception {
	if (checksum.length < 8)
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
					    strings[0],
					    new Integer[] {
						new Integer(checksum.length),
						new Integer(8)
					    });
	byte[] iv = new byte[8];
	System.arraycopy(checksum, 0, iv, 0, 8);
	return Des3EType.des3encrypt(data, iv, keyBytes, mode);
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
		    mask = 92;
		    break;
		case 1:
		    mask = 8;
		    break;
		case 2:
		    mask = 2;
		    break;
		case 3:
		    mask = 55;
		    break;
		default:
		    mask = 70;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }
    
}
