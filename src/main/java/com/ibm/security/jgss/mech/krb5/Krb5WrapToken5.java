/*
 * Builds and reads per-message wrap tokens for the Kerberos GSS mechanism, in either an
 * integrity-only form or an encrypted form. The type given at construction fixes the role: type 1
 * holds an outgoing message that wrap() turns into token bytes, type 2 holds received token bytes
 * that unwrap() checks or decrypts, and type 3 is the result of unwrap(), whose recovered message
 * getPayload() returns. The form is chosen by the privacy field. Both constructors take privacy
 * from the sealed bit of the token flags when flags are given, and otherwise from the caller's
 * MessageProp. Texts for errors and tracing come from the messages array, which the static
 * initializer fills once.
 */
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
 * Adds message handling on top of the shared token fields from Krb5Token (type, flags, sequence
 * number, initiator side, key); each instance handles a single message in the role its type gives
 * it.
 */
class Krb5WrapToken5
    extends Krb5Token
{

    /**
     * Keeps a message or token byte range for later wrap or unwrap; the buffer must be non-null
     * and the range must fit inside it, else FAILURE is raised with messages[33] or messages[32].
     */
    Krb5WrapToken5(int type, byte[] buffer, int offset, int length, MessageProp prop, int seqNumber, boolean isInitiator, EncryptionKey encryptionKey, byte[] tokenFlags)
        throws GSSException
    {
        super(type, tokenFlags, prop, seqNumber, isInitiator, encryptionKey);
        privacy = false;
        try
        {
            // A null buffer fails at once, before any length arithmetic could throw a
            // NullPointerException.
            if(buffer == null)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[33]);
            data = buffer;
            dataOffset = offset;
            dataLength = length;
            // The caller's array is kept only when it holds exactly the message
            if(offset != 0 || buffer.length - offset != length)
            {
                // This check is reached only when a copy is needed. For example, a buffer of
                // length 10 with offset 2 and length 5 leaves 8 bytes, which is at least 5, so
                // bytes 2 to 6 are copied into a new 5-byte array.
                if(buffer.length - offset < length)
                    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[32], new Integer[] {
                        new Integer(buffer.length), new Integer(offset), new Integer(length)
                    });
                byte copy[] = new byte[length];
                System.arraycopy(buffer, offset, copy, 0, length);
                data = copy;
                // After a copy the message starts at index 0, so from here on data holds exactly
                // dataLength bytes.
                dataOffset = 0;
            }
            // decodeToken builds type 3 tokens; their message is copied once more into payload, so
            // getPayload hands out an array separate from data.
            if(type == 3)
            {
                payload = new byte[dataLength];
                System.arraycopy(data, dataOffset, payload, 0, dataLength);
            }
            // The caller's MessageProp is changed in place, so the sealed bit overrides any
            // privacy the caller asked for; with null flags the caller's setting is kept.
            if(tokenFlags != null)
            {
                flags = tokenFlags;
                // The flag bit decides whether the message is encrypted
                if((flags[0] & sealedFlag[0]) == sealedFlag[0])
                    prop.setPrivacy(true);
                else
                    prop.setPrivacy(false);
            }
            // Privacy is read back from prop, so it matches whichever source set it last.
            privacy = prop.getPrivacy();
        }
        catch(GSSException e)
        {
            throw e;
        }
    }

    /**
     * Sets only the shared fields and privacy; data, dataOffset and dataLength keep their defaults
     * of null, 0 and 0.
     */
    protected Krb5WrapToken5(int type, byte[] tokenFlags, MessageProp prop, int seqNumber, boolean isInitiator, EncryptionKey encryptionKey)
        throws GSSException
    {
        super(type, tokenFlags, prop, seqNumber, isInitiator, encryptionKey);
        privacy = false;
        if(tokenFlags != null)
        {
            flags = tokenFlags;
            if((flags[0] & sealedFlag[0]) == sealedFlag[0])
                prop.setPrivacy(true);
            else
                prop.setPrivacy(false);
        }
        privacy = prop.getPrivacy();
    }

    @Override
    byte[] getPayload()
        throws GSSException
    {
        // Only type 3 tokens carry a payload, so unwrap() must run first; any other type fails
        // with FAILURE naming the type.
        if(tokenType == 3)
            return payload;
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[17], new Integer[] {
            new Integer(tokenType)
        });
        return null;
    }

    @Override
    byte[] wrap()
        throws GSSException
    {
        try
        {
            // Only type 1 (outgoing) tokens may be wrapped.
            if(tokenType != 1)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[23], new Integer[] {
                    new Integer(tokenType)
                });
        }
        catch(GSSException e)
        {
            throw e;
        }
        try
        {
            if(debug.on(Debug.OPTS_CAT_MARSHAL))
            {
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[19] + dataLength + messages[24] + dataOffset + messages[30]);
                debug.out(Debug.OPTS_CAT_MARSHAL, data);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte header[] = buildHeader();
            // The sequence number bytes are placed directly after the header inside the 16-byte
            // token header.
            byte seqBytes[] = (new Converter()).toBytes(sequenceNumber);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[21]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, seqBytes);
            // The header and the sequence bytes must fit in 16 bytes. If they don't, arraycopy
            // throws and the generic catch turns this into FAILURE with messages[27]; any unused
            // trailing bytes stay zero.
            byte tokenHeader[] = new byte[16];
            System.arraycopy(header, 0, tokenHeader, 0, header.length);
            System.arraycopy(seqBytes, 0, tokenHeader, header.length, seqBytes.length);
            // Key usage depends on the side: the initiator wraps with 24 and the acceptor with 22.
            // decodeToken uses the reverse, so an acceptor unwrapping an initiator's token checks
            // it with 24.
            int usage = initiator ? 24 : 22;
            byte encrypted[] = null;
            byte checksum[] = null;
            if(!privacy)
            {
                if(debug.on(Debug.OPTS_CAT_MARSHAL))
                    debug.out(Debug.OPTS_CAT_MARSHAL, messages[25]);
                // The checksum is computed before bytes 4 and 5 are set, so it covers the header
                // as it stood then. Those bytes then carry the checksum length, high byte first;
                // for example, 12 gives 0x00 and 0x0C.
                checksum = computeChecksum(tokenHeader, data, dataOffset, dataLength, usage, key);
                tokenHeader[4] = (byte)(checksum.length >>> 8);
                tokenHeader[5] = (byte)checksum.length;
            } else
            {
                if(debug.on(Debug.OPTS_CAT_MARSHAL))
                    debug.out(Debug.OPTS_CAT_MARSHAL, messages[20]);
                // The plaintext is the message followed by a copy of the token header, and
                // decodeToken strips those trailing 16 bytes after decrypting; a 20-byte message
                // gives a 36-byte plaintext.
                byte plain[] = new byte[dataLength + tokenHeader.length];
                System.arraycopy(data, dataOffset, plain, 0, dataLength);
                System.arraycopy(tokenHeader, 0, plain, dataLength, tokenHeader.length);
                encrypted = (new EncryptedData(key, plain, null, usage)).getBytes();
            }
            // The output always starts with the 16-byte header, followed by the message and its
            // trailing checksum, or by the ciphertext alone.
            stream.write(tokenHeader);
            if(encrypted == null)
            {
                // The whole data array is written, which the constructor arranged to hold exactly
                // the message starting at index 0.
                stream.write(data);
                stream.write(checksum);
            } else
            {
                stream.write(encrypted);
            }
            if(debug.on(Debug.OPTS_CAT_MARSHAL))
            {
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[31]);
                debug.out(Debug.OPTS_CAT_MARSHAL, tokenHeader);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[28]);
                debug.out(Debug.OPTS_CAT_MARSHAL, checksum);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[26]);
                debug.out(Debug.OPTS_CAT_MARSHAL, encrypted != null ? encrypted : data);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[18]);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[29] + usage);
            }
            return stream.toByteArray();
        }
        catch(GSSException e)
        {
            throw e;
        }
        catch(KrbException e)
        {
            // Kerberos errors keep their return code as the minor status of the FAILURE.
            I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), messages[22], new String[] {
                e.toString()
            });
        }
        catch(Exception e)
        {
            // Any other error, such as a header overflow, becomes FAILURE carrying the exception
            // text.
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[27], new String[] {
                e.toString()
            });
        }
        return null;
    }

    @Override
    Krb5TokenBase unwrap()
        throws GSSException
    {
        try
        {
            // Only type 2 (received) tokens may be unwrapped.
            if(tokenType != 2)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[34], new Integer[] {
                    new Integer(tokenType)
                });
        }
        catch(GSSException e)
        {
            throw e;
        }
        if(debug.on(Debug.OPTS_CAT_UNMARSHAL))
        {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[35]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
        }
        // The whole data array is parsed, which after the constructor is exactly the received
        // token.
        return decodeToken(data);
    }

    /**
     * Parses a received token, checks or decrypts its body, and returns a new type 3 token holding
     * the recovered message, its sequence number and the received flags.
     */
    protected Krb5TokenBase decodeToken(byte token[])
        throws GSSException
    {
        try
        {
            Krb5TokenHeader parsed = parseToken(token);
            if(debug.on(Debug.OPTS_CAT_UNMARSHAL))
                debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[1]);
            byte flagBytes[] = parsed.getFlags();
            byte body[] = parsed.getBody();
            byte message[] = null;
            int usage;
            // This is the reverse of wrap()'s choice, so the usage matches the one the sender
            // used.
            usage = initiator ? 22 : 24;
            // The received token's seal state replaces the privacy set at construction.
            privacy = parsed.isSealed();
            if(!privacy)
            {
                if(debug.on(Debug.OPTS_CAT_UNMARSHAL))
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[10]);
                // The last 12 bytes of an unsealed body are its checksum
                int messageLength = body.length - 12;
                // A body shorter than 12 bytes gives a negative size here, and the exception ends
                // in the generic catch as FAILURE with messages[8]. A 40-byte body gives a 28-byte
                // message, with the checksum in bytes 28 to 39.
                message = new byte[messageLength];
                System.arraycopy(body, 0, message, 0, messageLength);
                byte receivedChecksum[] = new byte[12];
                System.arraycopy(body, messageLength, receivedChecksum, 0, 12);
                // The checksum is recomputed over the received header and message, using the
                // sender's usage and this token's key.
                byte checksum[] = computeChecksum(parsed.getHeader(), message, 0, message.length, usage, key);
                int checksumLength = checksum.length;
                if(debug.on(Debug.OPTS_CAT_UNMARSHAL))
                {
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[3] + Thread.currentThread().getName() + messages[4]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[2]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, parsed.getHeader());
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[15]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, message);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[9]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[12] + dataOffset + messages[6] + dataLength);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[13]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[5] + usage);
                }
                try
                {
                    // The length stated in the header must equal the length of the recomputed
                    // checksum, else BAD_MIC is raised before any bytes are compared.
                    if(parsed.getChecksumLength() != checksumLength)
                        I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[11]);
                }
                catch(GSSException e)
                {
                    throw e;
                }
                // receivedChecksum is always 12 bytes, so a recomputed checksum of any other
                // length never matches and ends as BAD_MIC.
                if(!Arrays.equals(checksum, receivedChecksum))
                {
                    if(debug.on(Debug.OPTS_CAT_UNMARSHAL))
                    {
                        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[7]);
                        debug.out(Debug.OPTS_CAT_UNMARSHAL, receivedChecksum);
                        debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
                    }
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[16]);
                }
            } else
            {
                if(debug.on(Debug.OPTS_CAT_UNMARSHAL))
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[14]);
                AesEType cipher = new AesEType();
                // The body is decrypted with the raw key bytes and the sender's usage; any
                // exception this throws becomes FAILURE through the generic catch.
                cipher.decrypt(body, key.getBytes(), null, usage);
                byte decrypted[] = cipher.decryptedData(null);
                // The decrypted data ends with a copy of the 16-byte token header
                message = new byte[decrypted.length - 16];
                // Decrypted data shorter than 16 bytes makes the size negative and ends as
                // FAILURE; 36 decrypted bytes give a 20-byte message.
                System.arraycopy(decrypted, 0, message, 0, message.length);
            }
            if(debug.on())
                debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[0]);
            // The sequence number comes from the received header, not from this object's own
            // field.
            int seq = (new Converter()).toInt(parsed.getSequenceBytes());
            MessageProp prop = new MessageProp(privacy);
            // The received flags are passed on, so the new token's constructor sets its
            // MessageProp privacy again from the sealed bit.
            return new Krb5WrapToken5(3, message, 0, message.length, prop, seq, initiator, key, flagBytes);
        }
        catch(GSSException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            // Any exception that is not a GSSException, including the size and decryption failures
            // above, becomes FAILURE carrying its text.
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8], new String[] {
                e.toString()
            });
        }
        return null;
    }

    private Debug debug = new Debug();
    /**
     * Holds the outgoing message for type 1 or the received token for type 2; after the first
     * constructor it holds exactly those bytes from index 0.
     */
    private byte data[];
    /**
     * After the first constructor this is always 0.
     */
    private int dataOffset;
    private int dataLength;
    /**
     * Set only for type 3 tokens; otherwise it stays null.
     */
    private byte payload[];
    /**
     * True selects the encrypted form; the constructors set it, and decodeToken replaces it from
     * the received token.
     */
    private boolean privacy;
    /**
     * Indexed texts for errors and tracing; all 36 entries are set before any method runs, so an
     * index must stay below 36.
     */
    private static final String messages[];

    static 
    {
    	String s;
        String strings[] = new String[36];
        int index = 0;
        s = "".intern();
        // next starts at -1, so the first pass takes the default branch and stores entry 0. After
        // that, case k stores entry k+1, so the passes fill entries 0 to 35 in order.
        int next = -1;
        // Each string is decoded by XOR-ing its characters with a repeating five-value key
        decode:
        do
        {
            int current = next;
            char chars[] = s.toCharArray();
            // The key position restarts at zero for each string.
            int pos = 0;
            // The length guard keeps the do-while from indexing a zero-length array.
            if(chars.length > 0) do
            {
                int xor;
                switch(pos % 5)
                {
                case 0: // '\0'
                    xor = 8;
                    break;

                case 1: // '\001'
                    xor = 113;
                    break;

                case 2: // '\002'
                    xor = 123;
                    break;

                case 3: // '\003'
                    xor = 49;
                    break;

                default:
                    xor = 83;
                    break;
                }
                chars[pos] = (char)(chars[pos] ^ xor);
                pos++;
            } while(pos < chars.length);
            s = (new String(chars)).intern();
            // current decides where this pass's result is stored and sets index and next for the
            // following pass.
            switch(current)
            {
            case 0: // '\0'
                strings[index] = s;
                index = 2;
                s = "".intern();
                next = 1;
                break;

            case 1: // '\001'
                strings[index] = s;
                index = 3;
                s = "".intern();
                next = 2;
                break;

            case 2: // '\002'
                strings[index] = s;
                index = 4;
                s = "".intern();
                next = 3;
                break;

            case 3: // '\003'
                strings[index] = s;
                index = 5;
                s = "".intern();
                next = 4;
                break;

            case 4: // '\004'
                strings[index] = s;
                index = 6;
                s = "".intern();
                next = 5;
                break;

            case 5: // '\005'
                strings[index] = s;
                index = 7;
                s = "".intern();
                next = 6;
                break;

            case 6: // '\006'
                strings[index] = s;
                index = 8;
                s = "".intern();
                next = 7;
                break;

            case 7: // '\007'
                strings[index] = s;
                index = 9;
                s = "".intern();
                next = 8;
                break;

            case 8: // '\b'
                strings[index] = s;
                index = 10;
                s = "".intern();
                next = 9;
                break;

            case 9: // '\t'
                strings[index] = s;
                index = 11;
                s = "".intern();
                next = 10;
                break;

            case 10: // '\n'
                strings[index] = s;
                index = 12;
                s = "".intern();
                next = 11;
                break;

            case 11: // '\013'
                strings[index] = s;
                index = 13;
                s = "".intern();
                next = 12;
                break;

            case 12: // '\f'
                strings[index] = s;
                index = 14;
                s = "".intern();
                next = 13;
                break;

            case 13: // '\r'
                strings[index] = s;
                index = 15;
                s = "".intern();
                next = 14;
                break;

            case 14: // '\016'
                strings[index] = s;
                index = 16;
                s = "".intern();
                next = 15;
                break;

            case 15: // '\017'
                strings[index] = s;
                index = 17;
                s = "".intern();
                next = 16;
                break;

            case 16: // '\020'
                strings[index] = s;
                index = 18;
                s = "".intern();
                next = 17;
                break;

            case 17: // '\021'
                strings[index] = s;
                index = 19;
                s = "".intern();
                next = 18;
                break;

            case 18: // '\022'
                strings[index] = s;
                index = 20;
                s = "".intern();
                next = 19;
                break;

            case 19: // '\023'
                strings[index] = s;
                index = 21;
                s = "".intern();
                next = 20;
                break;

            case 20: // '\024'
                strings[index] = s;
                index = 22;
                s = "".intern();
                next = 21;
                break;

            case 21: // '\025'
                strings[index] = s;
                index = 23;
                s = "".intern();
                next = 22;
                break;

            case 22: // '\026'
                strings[index] = s;
                index = 24;
                s = "".intern();
                next = 23;
                break;

            case 23: // '\027'
                strings[index] = s;
                index = 25;
                s = "".intern();
                next = 24;
                break;

            case 24: // '\030'
                strings[index] = s;
                index = 26;
                s = "".intern();
                next = 25;
                break;

            case 25: // '\031'
                strings[index] = s;
                index = 27;
                s = "".intern();
                next = 26;
                break;

            case 26: // '\032'
                strings[index] = s;
                index = 28;
                s = "".intern();
                next = 27;
                break;

            case 27: // '\033'
                strings[index] = s;
                index = 29;
                s = "".intern();
                next = 28;
                break;

            case 28: // '\034'
                strings[index] = s;
                index = 30;
                s = "".intern();
                next = 29;
                break;

            case 29: // '\035'
                strings[index] = s;
                index = 31;
                s = "".intern();
                next = 30;
                break;

            case 30: // '\036'
                strings[index] = s;
                index = 32;
                s = "".intern();
                next = 31;
                break;

            case 31: // '\037'
                strings[index] = s;
                index = 33;
                s = "".intern();
                next = 32;
                break;

            case 32: // ' '
                strings[index] = s;
                index = 34;
                s = "".intern();
                next = 33;
                break;

            case 33: // '!'
                strings[index] = s;
                index = 35;
                s = "".intern();
                next = 34;
                break;

            case 34: // '"'
                // The last pass stores entry 35, and only then is the array published to messages
                // and the loop left.
                strings[index] = s;
                messages = strings;
                break decode;

            default:
                strings[index] = s;
                index = 1;
                s = "".intern();
                next = 0;
                break;
            }
        } while(true);
    }
}
