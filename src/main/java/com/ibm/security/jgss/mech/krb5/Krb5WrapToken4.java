package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.AesEType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token of the Kerberos mechanism.
 *
 */
class Krb5WrapToken4 extends Krb5Token 
{
	private Debug debug = new Debug ();
	/**
	 * Variable to hold payload to wrap.
	 */
    private byte[] payload;
    /**
     * Where to start in {@link #payload}.
     */
    private int payloadOffset;
    /**
     * Number of bytes in {@link #payload}, starting from {@link #payloadOffset}.
     */
    private int payloadLength;
    /**
     * Variable to hold plaintext data extracted from token.
     */
    private byte[] plainData;
    /**
     * Variable to hold privacy policy.
     */
    private boolean privacy = false;

	private static final String messages[];
    
    static 
    {
        // message texts are stored encoded and decoded here once
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "",
        };
        String[] vchars = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] d = encoded[i].toCharArray();
            for (int j = 0; j < d.length; j++) {
                // each character is XORed with a key chosen by its position
                switch (j % 5) {
                    case 0:
                         d[j] = (char)(d[j] ^ 0x0C);
                         break;
                    case 1:
                        d[j] = (char)(d[j] ^ 0x05);
                        break;
                    case 2:
                        d[j] = (char)(d[j] ^ 0x73);
                        break;
                     case 3:
                         d[j] = (char)(d[j] ^ 0x08);
                         break;
                     default:
                         d[j] = (char)(d[j] ^ 0x4E);
                         break;
                 } 
            }
            vchars[i] = new String(d).intern();
        }
        messages = vchars;
    }

    /**
     * Constructor.
     * @param	type		Token state.
     * @param	data		Payload.
     * @param	off			Where to start in payload.
     * @param	len			Number of bytes in payload, starting from off.
     * @param	prop		MessageProp instance.
     * @param	seqNumber	GSS sequence number.
     * @param	initiator	Whether this side is the context initiator.
     * @param	key 		Session key to use.
     * @param	flags		Token flags.
     * @exception GSSException If an error occurs.
     */
    Krb5WrapToken4(int type, byte[] data, int off, int len, MessageProp prop, 
            int seqNumber, boolean initiator, EncryptionKey key, byte[] flags) 
            throws GSSException 
    {
        super(type, flags, prop, seqNumber, initiator, key);
        if (data == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[35]);
        payload = data;
        payloadOffset = off;
        payloadLength = len;
        if ((off != 0) || (data.length - off != len)) {
            if (data.length - off < len)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[34],
                                                new Integer[] { new Integer(data.length),
                                                                new Integer(off),
                                                                new Integer(len) });
            byte[] datacopy = new byte[len];
            System.arraycopy(data, off, datacopy, 0, len);
            payload = datacopy;
            payloadOffset = 0;
        }
        if (type == 3) {
            plainData = new byte[payloadLength];
            System.arraycopy(payload, payloadOffset, plainData, 0, payloadLength);
        }
        // wrap received token
        if (flags != null) {
            this.flags = flags;
            // check if the token asks for privacy
            if ((this.flags[0] & twoBytes[0]) == twoBytes[0])
                prop.setPrivacy(true);
            else
                prop.setPrivacy(false);
        }
        privacy = prop.getPrivacy();
    }

    /**
     * Initialises an instance that is passed in a token to unwrap.
     * @param	type		Token state.
     * @param	flags		Token flags.
     * @param	prop		MessageProp instance.
     * @param	seqNumber	GSS sequence number.
     * @param	initiator	Whether this side is the context initiator.
     * @param	key 		Session key to use.
     * @exception GSSException If an error occurs.
     */
    protected Krb5WrapToken4(int type, byte[] flags, MessageProp prop, 
            int seqNumber, boolean initiator, EncryptionKey key) 
            throws GSSException 
    {
        super(type, flags, prop, seqNumber, initiator, key);
        // wrap received token
        if (flags != null) {
            this.flags = flags;
            // check if the token asks for privacy
            if ((this.flags[0] & twoBytes[0]) == twoBytes[0])
                prop.setPrivacy(true);
            else
                prop.setPrivacy(false);
        }
        privacy = prop.getPrivacy();
    }

    /**
     * Retrieves the plain data if output is required.
     * 
     * @return	Plain data.
     * @exception GSSException	If an error occurs.
     */
    @Override
    byte[] getPayload() throws GSSException {
        if (tokenType == 3)
            return plainData;
        else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, 
                    messages[17], new Integer[] { new Integer(tokenType) });
        }
        return null;
    }

	/**
	 * Creates the Wrap token and returns it as a byte array.
	 * @exception GSSException If an error occurs.
	 */
    @Override
	byte[] wrap() throws GSSException {
        if (tokenType != 1)
            I18NException.throwGSSException(GSSException.FAILURE, 0, 
                                            messages[33],
                                            new Integer[] { new Integer(tokenType) });
		try {
            if (debug.on (Debug.OPTS_CAT_MARSHAL)) {
                debug.out (Debug.OPTS_CAT_MARSHAL, messages[25] + 
                        payloadLength +messages[26] + payloadOffset+ messages[29]);
            	debug.out (Debug.OPTS_CAT_MARSHAL, payload);
            }
            
            ByteArrayOutputStream out = new ByteArrayOutputStream ();
            byte[] ourHeader = this.buildHeader ();
            Converter converter = new Converter ();
            byte[] KrbSeq = converter.toBytes (this.sequenceNumber);
            debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[28]);
            debug.out (Debug.OPTS_CAT_UNMARSHAL, KrbSeq);
            byte[] messageBody = new byte[16]; // header followed by the sequence number
            System.arraycopy (ourHeader, 0, messageBody, 0, ourHeader.length);
            System.arraycopy (KrbSeq, 0, messageBody, ourHeader.length, KrbSeq.length);
            int usage = initiator ? 24 : 22;
            byte[] res = null;
            byte[] checksum = null;
            
            if (privacy == false) {
            	if (debug.on (Debug.OPTS_CAT_MARSHAL))
            		debug.out (Debug.OPTS_CAT_MARSHAL, messages[27]);
            	checksum = computeChecksum (messageBody, payload, payloadOffset, payloadLength, usage, key);
            	// store the checksum length in the header
            	messageBody[4] = (byte)(checksum.length >>> 8);
            	messageBody[5] = (byte) checksum.length;
            }
            else {
                if (debug.on(Debug.OPTS_CAT_MARSHAL))
                	debug.out (Debug.OPTS_CAT_MARSHAL, messages[20]);
                byte[] data = new byte[payloadLength + messageBody.length];
                System.arraycopy (payload, payloadOffset, data, 0, payloadLength);
                System.arraycopy (messageBody, 0, data, payloadLength, messageBody.length);
                res = (new EncryptedData (key, data, null, usage)).getBytes();
            }
            out.write (messageBody);
            if (res == null) { // no privacy
                out.write (payload);
                out.write (checksum);
            }
            else // privacy
                out.write (res);
            
            if (debug.on (Debug.OPTS_CAT_MARSHAL)) {          	
            	debug.out (Debug.OPTS_CAT_MARSHAL, messages[31]);              
            	debug.out (Debug.OPTS_CAT_MARSHAL, messageBody);  
            	debug.out (Debug.OPTS_CAT_MARSHAL, messages[23]);              
            	debug.out (Debug.OPTS_CAT_MARSHAL, checksum);  
            	debug.out (Debug.OPTS_CAT_MARSHAL, messages[30]);              
            	debug.out (Debug.OPTS_CAT_MARSHAL, (res == null ? payload : res));              
            	debug.out (Debug.OPTS_CAT_MARSHAL, messages[32]);              
            	debug.out (Debug.OPTS_CAT_MARSHAL, messages[22] + usage);            	
            } 
            return out.toByteArray ();
		} catch (GSSException g) {
			throw g;
		} catch (KrbException ke) {
			I18NException.throwGSSException (
                        GSSException.FAILURE, ke.returnCode (),
                        messages[24], new String[] { ke.toString () });
		} catch (Exception e) {
			I18NException.throwGSSException (
                        GSSException.FAILURE, 0,
                        messages[21], new String[] { e.toString () });
		}
		//never reach here because of the above throw clause
		return null;
	}
    
    /**
     * Returns a Krb5WrapToken instance as a UnwrapToken.
     * @exception GSSException If the token cannot be unwraped.
     */
    @Override
    Krb5TokenBase unwrap () throws GSSException {
        if (tokenType != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, 
                        messages[18], new Integer[] { new Integer(tokenType) });
        if (debug.on (Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[19]);
            debug.out (Debug.OPTS_CAT_UNMARSHAL, payload);
        }
        return unwrapToken (payload);
    }
    
    /**
     * Returns a Krb5WrapToken instance as a UnwrapToken.
     * @param token 	token to unwrap.
     * @exception GSSException If the token cannot be unwraped.
     */
    protected Krb5TokenBase unwrapToken (byte[] token) throws GSSException {
        byte[] checksumLocal = null;

        try {
            Krb5TokenHeader tk = this.parseToken (token);
            if (debug.on (Debug.OPTS_CAT_UNMARSHAL)) 
            	debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[14]);
            MessageProp prop = null;
            byte[] plainData = null;
            byte[] flagBytes = tk.getFlags ();
            byte[] body = tk.getBody ();
            int usage = initiator ? 22 : 24;
            if (privacy = tk.isSealed ()) {
                if (debug.on (Debug.OPTS_CAT_UNMARSHAL))
                	debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[5]);
                AesEType decryptor = new AesEType ();
                decryptor.decrypt (body, key.getBytes (), null, usage);
                byte[] tokendata = decryptor.decryptedData (null);
                plainData = new byte[tokendata.length - 16]; // remove trailing header
                System.arraycopy (tokendata, 0, plainData, 0, plainData.length);
            }
            else {
                if (debug.on (Debug.OPTS_CAT_UNMARSHAL))
                	debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[7]);
                // get data without the trailer
                byte[] orig_msg = new byte[body.length - 12];
                System.arraycopy (body, 0, orig_msg, 0, orig_msg.length);
                // trailing 12-byte checksum
                byte[] checksumReceived = new byte[12];
                System.arraycopy (body, orig_msg.length, checksumReceived, 0, 12);
                // get the checksum from GSSAPI header bytes + msg to be protected
                checksumLocal = computeChecksum (tk.getHeader (), orig_msg, 0, orig_msg.length, usage, key);
                if (debug.on (Debug.OPTS_CAT_UNMARSHAL)) {
                	debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[0] + Thread.currentThread ().getName () + messages[3]);
                	debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[12]);  
                	debug.out (Debug.OPTS_CAT_UNMARSHAL, tk.getHeader ());  
                	debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[1]);  
                	debug.out (Debug.OPTS_CAT_UNMARSHAL, orig_msg);  
                	debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[11]);  
                	debug.out (Debug.OPTS_CAT_UNMARSHAL, checksumLocal);  
                	debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[4] + payloadOffset+ messages[10]   + payloadLength);  
                	debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[13]);  
                	debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[2] + usage);  
                }
                if (tk.getChecksumLength() != checksumLocal.length)
                    I18NException.throwGSSException (
                            GSSException.BAD_MIC, 0, messages[9]);
                if (!Arrays.equals (checksumLocal, checksumReceived)) {
                    if (debug.on (Debug.OPTS_CAT_UNMARSHAL)) {
                    	debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[8]);
                        // print out checksum in debug
                    	debug.out (Debug.OPTS_CAT_UNMARSHAL, checksumReceived);
                    	debug.out (Debug.OPTS_CAT_UNMARSHAL, checksumLocal);
                    }
                    I18NException.throwGSSException (
                            GSSException.BAD_MIC, 0, messages[15]);
                }
                plainData = orig_msg;
            } // ends else !privacy
            if (debug.on ())
            	debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[6]);
            int useq = new Converter ().toInt (tk.getSequenceBytes ());
            prop = new MessageProp (privacy);
            return new Krb5WrapToken4 (3, plainData, 0,
                    plainData.length, prop, useq, initiator, key, flagBytes);
        } catch (GSSException g) {
			throw g;
		} catch (Exception e) {
			I18NException.throwGSSException (
                        GSSException.FAILURE, 0,
                        messages[16], new String[] { e.toString () });
		}
        //never reach here
		return null;
    }
    
} // Krb5WrapToken4
