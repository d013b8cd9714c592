package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * This class encapsulates the concept of a Kerberos Token. 
 *  
 * It provides a framework for maintaining the various state-dependent 
 * representations of the token. The pieces for the initial packet are 
 * specified when creating a token for sending. The pieces carried in the 
 * peer's token are available when that token is parsed. The Kerberos V 
 * Credentials are not in the actual token but are maintained in the token 
 * for convenience.
 */
class KerberosToken extends Krb5TokenBase
{
    /** The checksum type used for the authenticator checksum */
    public final static int GSS_CHECKSUM_TYPE = 32771;
    /** The minimum length of valid checksum data: the binding length 
      * (4 bytes), the binding value (16 bytes) and the context flags 
      * (4 bytes) */
    public final static int MIN_TOKEN_LENGTH = 24;
    /** This is the 16 bytes specified by the GSS-API specification. */
    public final static int CONFOUNDER_LENGTH = 16;
    /** A zero byte value. */
    final static byte ZERO_BYTE = (byte)0x00;

    /** Indicates that the token contains an AP-REQ message */
    public final static byte[] AP_REQ_TOKEN_ID = { (byte)0x01, (byte)0x00 };
    /** Indicates that the token contains an AP-REP message */
    public final static byte[] AP_REP_TOKEN_ID = { (byte)0x02, (byte)0x00 };
    /** Indicates that the token contains a failure message */
    public final static byte[] KRB_ERROR_TOKEN_ID = { (byte)0x03, (byte)0x00 };
    /** The number of bytes used by the token type indicics */
    public final static int TOKEN_ID_LENGTH = 2;

    /** This KerberosToken instance has an empty token. */
    static final int STATE_NONE = 0;
    /** This KerberosToken instance is of State AP_REQ. */
    static final int STATE_AP_REQ = 1;
    /** This KerberosToken instance is of State AP_REP. */
    static final int STATE_AP_REP = 2;
    /** This KerberosToken instance is of State KRB_ERROR. */
    static final int STATE_KRB_ERROR = 3;

    /* Instance Variables */
    /** An AP-REP structure for use when sending this token */
    private APRep apRep = null;
    /** An AP-REQ structure for use when sending this token */
    private APReq apReq = null;
    /** A KRB-ERROR structure for use when sending this token */
    private KRBError krbError = null;
    /** The rawBytes represent the KerberosToken in transit */
    private byte[] rawBytes = null;
    /** The tokenState field determines how this KerberosToken instance can
      * make use of its data. */
    private int tokenState = 0;
    /** These AP Options are part of the APReq Message and represent
      * desired runtime behaviour. */
    private APOptions apOptions = null;
    /** This represents a sequence number that is passed to the peer. */
    private int sequenceNumber = 0;
    /** The channelBindings field is part of this KerberosToken's
      * authenticator checksum */
    private KrbChannelBinding channelBindings = null;
    /** This is the 16-bytes value for the inntertoken field. It is 
      * only available if a peer token was parsed. */
    private byte[] innerToken = null;
    /** An integer to represent the negotiated service options. */
    private int contextFlags = 0;
    /** A Kerberos V CRED structure that contains Credential delegation
      * information for the receiving peer. */
    private KRBCred kerberosCred = null;
    /** The Authenticator created when this token is encoded. */
    private Authenticator authenticator = null;
    /** The Credential information used to create this token. */
    private Credentials credentials = null;
    /** The body of the peer's KerberosToken is sent here. */
    private byte[] tokenBody = null;
    /** An explicitly enforced additional EncryptionKey instance for this 
      * KerberosToken */
    private EncryptionKey subkey = null;

    // KerberosToken must indicate the creation mode since many fields may be 
    // needed in the context of a mode.
    private int mode;

    /** Message texts, stored encoded. */
    private static final String[] MESSAGES = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode("")
    };

    /**
     * Decodes an encoded message text.
     * 
     * @param encoded The encoded text.
     * @return The decoded, interned text.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * This constructor creates a new instance of a KerberosToken when 
     * the token will reside at the local side of a GSS-API context.
     * This instance must contain the authentication triplet in order for it 
     * to function corectly.
     * 
     * @param mode The creation mode of the token.
     * @param apOptions A set of apOptions for this token.
     * @param credentials A valid Kerberos V credentials object.
     * @param sequenceNumber A sequence number for the token.
     * @param channelBindings A KrbChannelBinding structure for the Checksum
     * @param contextFlags A set of context flags.
     * @param kerberosCred A KerberosV credentials object for Cred Delegation.
     * @param subkey A subkey representing an invoked security level
     */
    KerberosToken (int mode, APOptions apOptions, Credentials credentials, 
        int sequenceNumber, KrbChannelBinding channelBindings, 
        int contextFlags, KRBCred kerberosCred, EncryptionKey subkey)
        throws GSSException
    {
        if (mode != 1 && mode != 2 && mode != 3)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 
                0, MESSAGES[7], new Integer[] { new Integer(mode) });
        }
        else
            this.mode = mode;

        this.tokenState = STATE_AP_REQ;
        this.apOptions = apOptions;
        this.credentials = credentials;
        this.sequenceNumber = sequenceNumber;
        this.channelBindings = channelBindings;
        this.contextFlags = contextFlags;
        this.kerberosCred = kerberosCred;
        this.subkey = subkey;
    }

    /**
     * This constructor creates a new instance of a KerberosToken that 
     * holds an already constructed AP-REQ message.
     * 
     * @param mode The creation mode of the token.
     * @param apReq A KRB5 APReq structure that has already been constructed
     */
    KerberosToken(int mode, APReq apReq) throws GSSException
    {
        if (mode != 1 && mode != 2 && mode != 3)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 
                0, MESSAGES[23], new Integer[] { new Integer(mode) });
        }
        else
            this.mode = mode;

        this.apReq = apReq;
        this.tokenState = STATE_AP_REQ;
    }

    /**
     * This constructor creates a new instance of a KerberosToken that 
     * holds an already constructed AP-REP message.
     * 
     * @param mode The creation mode of the token.
     * @param apRep A KRB5 APRep structure that has already been constructed
     */
    KerberosToken(int mode, APRep apRep) throws GSSException
    {
        if (mode != 1 && mode != 2 && mode != 3)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 
                0, MESSAGES[24], new Integer[] { new Integer(mode) });
        }
        else
            this.mode = mode;

        this.apRep = apRep;
        this.tokenState = STATE_AP_REP;
    }

    /**
     * This constructor creates a new instance of a KerberosToken when
     * this instance represents a failure message.
     * 
     * @param mode The creation mode of the token.
     * @param krbError A KRB5 KRBError structure that has already been constructed
     */
    KerberosToken(int mode, KRBError krbError) throws GSSException
    {
        if (mode != 1 && mode != 2 && mode != 3)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 
                0, MESSAGES[25], new Integer[] { new Integer(mode) });
        }
        else
            this.mode = mode;

        this.krbError = krbError;
        this.tokenState = STATE_KRB_ERROR;
    }

    /**
     * This constructor creates a new instance of a KerberosToken
     * when the token will reside in the remote side of a GSS-API context.
     * Thie instance must contain the peer's crypto info in order to 
     * function correctly.
     * 
     * @param mode The creation mode of the token.
     * @param rawBytes A byte[] value that represents a KerberosToken
     * @param offset The offset of the rawBytes field to start parsing at.
     * @param length The length of this KerberosToken instance in the data.
     */
    KerberosToken(int mode, byte[] rawBytes, int offset, int length)
        throws GSSException
    {
        if (mode != 1 && mode != 2 && mode != 3)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 
                0, MESSAGES[16], new Integer[] { new Integer(mode) });
        }
        else
            this.mode = mode;

        this.rawBytes = rawBytes;
        this.tokenBody = new byte[length];

        // Initialize this token's values for parsing.
        System.arraycopy(this.rawBytes, offset, this.tokenBody, 0, length);
    }

    /**
     * The purpose of this method is to produce a byte[] value that represents
     * the Kerberos token: the two-byte token id followed by the encoded 
     * message.
     * 
     * @return a byte[] value that represents this KerberosToken in transit.
     */
    @Override
    byte[] toBytes() throws GSSException
    {
        if (mode != 1)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                MESSAGES[29], new Integer[] { new Integer(mode) });
        }
        try
        {
            byte[] tbytes = null;
            byte[] body = null;

            if (tokenState == STATE_AP_REQ)
            {
                tbytes = AP_REQ_TOKEN_ID;

                if (apReq != null)
                {
                    body = apReq.asn1Encode();
                }
                else
                {
                    // Create the building blocks of this token.
                    byte[] apPayload = buildChecksumData();
                    KerberosTime ckTime = KerberosTime.now();

                    // Resolve a realm for the client, falling back to the
                    // default realm and then to the server's realm.
                    Realm checkRealm = credentials.getClient().getRealm();
                    if (checkRealm == null)
                    {
                        try
                        {
                            Config kConfig = Config.getInstance();
                            String defaultRealm = kConfig.getDefaultRealm();

                            checkRealm = new Realm(defaultRealm);
                        }
                        catch (RealmException re)
                        {
                            // ignore
                        }
                        catch (KrbException krbe)
                        {
                            // ignore
                        }

                        if (checkRealm == null)
                            checkRealm = credentials.getServer().getRealm();
                    }

                    // Create an Authenticator()
                    // A subKey is to be passed in for transport!
                    authenticator = new Authenticator(credentials.getClient(),
                        new Checksum(apPayload, GSS_CHECKSUM_TYPE), ckTime
                            .getMicroSeconds(), ckTime, subkey, new Integer(
                            sequenceNumber), null);

                    // Encrypt the Authenticator in the proper encType 
                    EncryptedData encAuthent = null;
                    EncryptionKey k = credentials.getSessionKey();

                    if (EncryptedData.isDesEncType(k.getEType()))
                    {
                        encAuthent = new EncryptedData(k, authenticator
                            .asn1Encode(), Des3EType.KD_AP_REQ_AUTH);
                    }
                    else
                    {
                        encAuthent = new EncryptedData(k, authenticator
                            .asn1Encode(), Des3EType.KD_AP_REQ_AUTH);
                    }

                    // Create APReq Message 
                    apReq = new APReq(apOptions, credentials.getTicket(),
                        encAuthent);
                    body = apReq.asn1Encode(); 
                }
            }
            else if (tokenState == STATE_AP_REP && apRep != null)
            {
                tbytes = AP_REP_TOKEN_ID;
                body = apRep.asn1Encode();
            }
            else if (tokenState == STATE_KRB_ERROR && krbError != null)
            {
                tbytes = KRB_ERROR_TOKEN_ID;
                body = krbError.asn1Encode();
            }
            else
            {
                I18NException.throwGSSException(GSSException.FAILURE,
                    0, MESSAGES[28], new Integer[] { new Integer(tokenState) });
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(tbytes, 0, TOKEN_ID_LENGTH);
            bytes.write(body, 0, body.length);

            return bytes.toByteArray();
        }
        catch (GSSException gsse)
        {
            throw gsse;
        }
        catch (KrbException krbe)
        {
            I18NException.throwGSSException(GSSException.FAILURE,
                krbe.returnCode(), MESSAGES[30], new String[] { krbe
                    .toString() });
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 
                0, MESSAGES[27], new String[] { e.toString() });
        }
        return null;
    }

    /**
     * This method's purpose is to parse the tokenBody received from the 
     * peer into a new KerberosToken holding the contained message.
     * 
     * @return A KerberosToken holding the AP-REQ, AP-REP or KRB-ERROR message.
     */
    @Override
    Krb5TokenBase duplicate() throws GSSException
    {
        if (mode != 2)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                MESSAGES[3], new Integer[] { new Integer(mode) });
        }
        try
        {
            // Extract the token type
            byte[] bodyType = new byte[2];
            System.arraycopy(tokenBody, 0, bodyType, 0, 2);

            // Extract the body content
            byte[] bodyContent = new byte[tokenBody.length - 2];
            System.arraycopy(tokenBody, 2, bodyContent, 0, bodyContent.length);

            // Reconstruct the pieces.
            if (Arrays.equals(bodyType, AP_REQ_TOKEN_ID))
            {
                return new KerberosToken(3, new APReq(bodyContent));
            }
            else if (Arrays.equals(bodyType, AP_REP_TOKEN_ID))
            {
                return new KerberosToken(3, new APRep(bodyContent));
            }
            else if (Arrays.equals(bodyType, KRB_ERROR_TOKEN_ID))
            {
                return new KerberosToken(3, new KRBError(
                    bodyContent));
            }
            else
            {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    MESSAGES[4], new String[] { Byte.toString(bodyType[0])
                        + Byte.toString(bodyType[1]) });
            }
        }
        catch (GSSException gsse)
        {
            throw gsse;
        }
        catch (KrbException krbe)
        {
            I18NException.throwGSSException(GSSException.FAILURE,
                krbe.returnCode(), MESSAGES[6], new String[] { krbe
                    .toString() });
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                MESSAGES[5], new String[] { e.toString() });
        }
        return null; // Compiler needs this to unreachable code.

    }

    /**
     * The purpose of this method is to provide access to the tokenState
     * parameter of this KerberosToken.  It indicates to the calling object
     * whether or not the token's fields may be used.
     * 
     * @return An integer value representing the token's tokenState paramter
     */
    int getState()
    {
        return tokenState;
    }

    /**
     * This method's purpose is to provide access to the private 
     * AP-REP object represented by this KerberosToken instance.  It is an 
     * error to call this method if tokenState is not STATE_AP_REP
     * 
     * @return A com.ibm.security.krb5.internal.APRep object.
     */
    APRep getApRep() throws GSSException
    {
        if (tokenState == STATE_AP_REP)
        {
            return apRep;
        }
        else
        {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, MESSAGES[2], new Integer[] { new Integer(tokenState) });
        }
        return null;
    }

    /**
     * This method's purpose is to retrieve this KerberosToken's APReq 
     * objec.  It is an error to call this method if the tokenState is 
     * not STATE_AP_REQ
     * 
     * @return The APReq of this KerberosToken
     */
    APReq getApReq() throws GSSException
    {
        if (tokenState == STATE_AP_REQ)
        {
            return apReq;
        }
        else
        {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, MESSAGES[18], new Integer[] { new Integer(tokenState) });
        }
        return null;
    }

    /**
     * This method's purpose is to retrieve this KerberosToken's KRBError 
     * object.  It is an error to call this method if the tokenState is 
     * not STATE_KRB_ERROR
     * 
     * @return The KRBError object represented by this KerberosToken
     */
    KRBError getKrbError() throws GSSException
    {
        if (tokenState == STATE_KRB_ERROR)
        {
            return krbError;
        }
        else
        {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, MESSAGES[21], new Integer[] { new Integer(tokenState) });
        }
        return null;
    }

    /**
     * Always fails; this operation is not available.
     */
    byte[] unsupported() throws GSSException
    {
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
            MESSAGES[0], new String[] { MESSAGES[1] });
        return null;
    }

    /**
     * The purpose of this method is to build the checksum data for this
     * object: the channel binding length and value, the context flags and,
     * if present, the delegated credentials.
     * 
     * @return an array of bytes representing the checksum data for this token.
     */
    private byte[] buildChecksumData() throws GSSException
    {
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            // Write the length of the channel binding value.
            byte[] bindingLength = intToFourBytes(CONFOUNDER_LENGTH);
            byteStream.write(bindingLength, 0, bindingLength.length);

            // Create the channel bindings data.
            // If there is no available channel binding, an empty digest
            // is sent instead.
            byte[] binding = null;

            if (channelBindings == null)
            {
                binding = KrbChannelBinding.emptyDigest();
            }
            else
            {
                channelBindings.encodeBindings();

                binding = channelBindings.computeDigest();
            }
            byteStream.write(binding, 0, binding.length);

            // Convert the contextFlags to four bytes and place in the
            // ChecksumData.
            byte[] flagBytes = intToFourBytes(contextFlags);

            byteStream.write(flagBytes, 0, flagBytes.length);

            // If a KerberosCredential instance is available, it should be sent with 
            // the contextFlags to the receiving peer, since this is cred delegation.
            if (kerberosCred != null)
            {
                // Two-byte delegation option with value 1
                byte[] extension = intToBytes(1, 2);
                byte[] ebytes = null;

                byteStream.write(extension, 0, extension.length);

                // Append the creds object preceded by its two-byte length.
                ebytes = kerberosCred.asn1Encode();
                byteStream.write(intToBytes(ebytes.length, 2), 0, 2);
                byteStream.write(ebytes, 0, ebytes.length);
            }

            // Return the bytes for the checksum computation.
            return byteStream.toByteArray();
        }
        catch (GSSException gsse)
        {
            throw gsse;
        }
        catch (KrbException krbe)
        {
            I18NException.throwGSSException(GSSException.FAILURE, krbe.returnCode(), 
                MESSAGES[19], new String[] { krbe.toString() });
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                MESSAGES[20], new String[] { e.toString() });
        }
        return null; // Unreachable code for compiler.
    }

    /**
     * The purpose of this method is to parse the checksum data received 
     * from a peer: the channel binding length and value, the context flags 
     * and, optionally, the delegated credentials.
     * 
     * @param tokenBody A byte[] value of checksum data from another peer.
     */
    void parseToken(byte[] tokenBody) throws GSSException
    {
        if (tokenBody.length < MIN_TOKEN_LENGTH)
        {
            I18NException
                .throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, MESSAGES[12],
                    new Integer[] { new Integer(tokenBody.length),
                        new Integer(MIN_TOKEN_LENGTH) });
        }

        try
        {
            int currentOffset = 0;
            byte[] tbytes = null;

            // Extract the length of the inner token data.
            int confounderLength = readIntLe(tokenBody);

            // Check the length against CONFOUNDER_LENGTH==16 bytes 
            if (confounderLength != CONFOUNDER_LENGTH)
            {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, MESSAGES[8]
                    + confounderLength + MESSAGES[9] + CONFOUNDER_LENGTH);
            }

            // Point to the start of the InnerToken data.
            currentOffset += 4;

            // Extract and set the inner Token data.
            innerToken = new byte[confounderLength];
            System.arraycopy(tokenBody, currentOffset, innerToken, 0,
                confounderLength);
            currentOffset += confounderLength;

            // Point to the start of the ContextFlags data.
            tbytes = new byte[4];
            System.arraycopy(tokenBody, currentOffset, tbytes, 0, tbytes.length);
            contextFlags = readIntLe(tbytes);
            currentOffset += 4;

            // If the length of the message is the minimum required message length
            // then there are no delegated Kerberos credentials, and we are finished here.
            if (tokenBody.length == MIN_TOKEN_LENGTH)
            {
                return;
            }
            else if (tokenBody.length < (MIN_TOKEN_LENGTH + 4))
            {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    MESSAGES[11], new Integer[] {
                        new Integer(tokenBody.length),
                        new Integer(MIN_TOKEN_LENGTH + 4) });
            }

            // Skip the two-byte delegation option.
            currentOffset += 2;

            // Extract the Delegated Credentials Length
            // Convert the Length field to an integer so it can be checked.
            tbytes = new byte[2];
            System.arraycopy(tokenBody, currentOffset, tbytes, 0, tbytes.length);
            int delegCredLength = readIntPrefix(tbytes, 2);

            // The delegated credentials length must match the rest of the message.
            currentOffset += 2;

            if (delegCredLength != (tokenBody.length) - MIN_TOKEN_LENGTH
                - 4)
            {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    MESSAGES[14], new Integer[] {
                        new Integer(delegCredLength),
                        new Integer((tokenBody.length) - MIN_TOKEN_LENGTH
                            - 4) });
            }

            // Construct the Delegated Credentials object
            tbytes = new byte[delegCredLength];
            System.arraycopy(tokenBody, currentOffset, tbytes, 0, tbytes.length);
            kerberosCred = new KRBCred(tbytes);
        }
        catch (GSSException gsse)
        {
            throw gsse;
        }
        catch (KrbException krbe)
        {
            I18NException.throwGSSException(GSSException.FAILURE, krbe
                .returnCode(), MESSAGES[13], new String[] { krbe.toString() });
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                MESSAGES[10], new String[] { e.toString() });
        }
    }

    /**
     * This method's purpose is to retrieve the Authenticator 
     * object for this KerberosToken object.  It is an
     * error to call this method when not in the AP_REQ state.
     * 
     * @return The Authenticator object for this KerberosToken.
     */
    Authenticator getAuthenticator() throws GSSException
    {
        if (tokenState != STATE_AP_REQ)
        {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, MESSAGES[17], new Integer[] { new Integer(tokenState) });
        }
        return authenticator;
    }

    /**
     * This method returns the contextFlags parsed from a KerberosToken.
     * It is an error to call it when not in the AP_REQ state or not in 
     * mode 3.
     * 
     * @return An integer representing the Context Flags parsed from this KerberosToken's payload.
     */
    int getContextFlags() throws GSSException
    {
        if (tokenState != STATE_AP_REQ || mode != 3)
        {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, MESSAGES[15], new Integer[] { new Integer(tokenState),
                    new Integer(mode) });
        }
        return contextFlags;
    }

    /**
     * This method's purpose is to retrieve a KRBCred object that has been 
     * parsed out of a KerberosToken's payload.  An error is thrown when not 
     * in the AP_REQ state or not in mode 3.
     * 
     * @return A KRBCred object that has been parsed out of a received token
     */
    KRBCred getKerberosCred() throws GSSException
    {
        if (tokenState != STATE_AP_REQ || mode != 3)
        {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, MESSAGES[26], new Integer[] { new Integer(tokenState),
                    new Integer(mode) });
        }
        return kerberosCred;
    }

    /**
     * This method's purpose is to retrieve the 16-byte value parsed from 
     * the peer's token.  An error is thrown when not in the AP_REQ state 
     * or not in mode 3.
     * 
     * @return A 16-byte sequence from a GSS-API peer.
     */
    byte[] getToken() throws GSSException
    {
        if (tokenState != STATE_AP_REQ || mode != 3)
        {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, MESSAGES[22], new Integer[] { new Integer(tokenState),
                    new Integer(mode) });
        }
        return innerToken;
    }

}
