/*
 * Reads binary fields from a buffered stream: fixed-width big-endian integers, numbers of a chosen
 * width, and length-prefixed byte arrays and strings. readString builds on readBytes, which builds
 * on readInt, so every string or byte field is a 4-byte length followed by that many bytes, and a
 * zero length comes back as null. A static initializer runs once when the class is initialized. It
 * fills the message table used by the exceptions and debug output, and it picks the charset for
 * strings from system properties and PlatformCheck.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class KrbDataInputStream extends BufferedInputStream 
{
    /**
     * Byte order used only by readNumber. Nothing in this class assigns it, so readNumber reads
     * big-endian, as readInt and readShort always do.
     */
    private boolean bigEndian = true;

    /**
     * Holds the value from the latest readShortAndRecord call and keeps its initial value until
     * the first such call.
     */
    protected int lastShort = 0x503;

    public KrbDataInputStream(InputStream inputstream)
    {
        super(inputstream);
    }

    // Reads an unsigned number of length bytes, most significant byte first when bigEndian is set
    public int readNumber(int length)
        throws IOException
    {
        byte bytes[] = new byte[length];
        // readNBytes returns fewer than length bytes only when the stream ends, so a short count
        // means the input is truncated.
        if(readNBytes(bytes, 0, length) != length)
            throw new EOFException();
        int value = 0;
        for(int k = 0; k < length; k++)
        {
            int part;
            // For length 2 and bytes 0x12 0x34, big-endian gives 0x12<<8 | 0x34 = 0x1234, and the
            // other order gives 0x12 | 0x34<<8 = 0x3412.
            if(bigEndian)
                part = (bytes[k] & 0xff) << (length - k - 1) * 8;
            else
                part = (bytes[k] & 0xff) << k * 8;
            value |= part;
        }

        return value;
    }

    public int readShort()
        throws IOException
    {
        return readInt16();
    }

    public int readInt()
        throws IOException
    {
        return readInt32();
    }

    /**
     * Reads like readShort but also stores the value in lastShort, overwriting the previous one.
     */
    public int readShortAndRecord()
        throws IOException
    {
        lastShort = readInt16();
        return lastShort;
    }

    protected int readInt32()
        throws IOException
    {
        byte bytes[] = new byte[4];
        if(readNBytes(bytes, 0, 4) != 4)
            throw new EOFException();
        // Masking each byte with 0xff stops sign extension of the lower bytes, but a first byte of
        // 0x80 or more still makes the result negative.
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }

    protected int readInt16()
        throws IOException
    {
        byte bytes[] = new byte[2];
        if(readNBytes(bytes, 0, 2) != 2)
            throw new EOFException();
        // The result is always between 0 and 65535 because the high byte is masked before
        // shifting; bytes 0xFF 0xFE give 65534.
        return (bytes[0] & 0xff) << 8 | bytes[1] & 0xff;
    }

    /**
     * Decodes the bytes from readBytes with the shared charset, so a zero length field yields null
     * rather than an empty String.
     */
    protected String readString()
        throws IOException
    {
        byte bytes[] = readBytes();
        if(bytes != null)
        {
            String s = new String(bytes,KrbDataInputStream.charset);
            // The decoded string and the thread name are logged only when debug level 9 is on.
            if(Krb5Debug.on(9))
            { 
               new Krb5Debug(strings[10] + Thread.currentThread().getName() + strings[9]).out(9, strings[8] + s);
            }
            return s; 
        } else
        {
            return null;
        }
    }

    /**
     * Reads a 4-byte length followed by that many bytes.
     * @return the bytes read, or null if the length is zero.
     * @exception IOException if the length is invalid or an I/O exception occurs.
     */
    protected byte[] readBytes() throws IOException {
	int len = readInt();
	if (len < 0)
            throw new IOException(strings[3] + len);
	// available() counts the buffered bytes plus what the underlying stream reports, so a larger
	// length is rejected before the array is allocated.
	if (len > available())
            throw new IOException(strings[0] + len);
	if (len>0) {
	    byte[] ret = new byte[len];
	    // BufferedInputStream.read keeps reading until len bytes arrive, the stream ends, or the
	    // underlying stream reports nothing more available, so any count below len is an error
	    // here.
	    int read = read(ret,0,len);
            if(read != len)
                throw new IOException(strings[1] + len + strings[5] + read + strings[6]);


            if (Krb5Debug.on(9))
            { 
               new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[4]).out(9, strings[7] + new HexDumpEncoder().encodeBuffer(ret));
            }

	    return ret;
	} else {
	    return null;
	}
    }
    
/**
 * Set once by the static initializer and shared by all instances for readString.
 */
private static Charset charset;
/**
 * Message fragments that readBytes and readString join with lengths and thread names, filled by
 * the static initializer.
 */
private static final String[] strings;
static {
String[] xortempstrings = new String[11]; 

    {
    xortempstrings[0] = "";
    xortempstrings[1] = "";
    xortempstrings[2] = "";
    xortempstrings[3] = "";
    xortempstrings[4] = "";
    xortempstrings[5] = "";
    xortempstrings[6] = "";
    xortempstrings[7] = "";
    xortempstrings[8] = "";
    xortempstrings[9] = "";
    xortempstrings[10] = ""; 
    }

// Each entry goes first through xorDecode and then through decodeString, and the results fill
// strings in the same index order.
char[] temp_0 = xorDecode(xortempstrings[0]);
String temp0 = decodeString(temp_0);

char[] temp_1 = xorDecode(xortempstrings[1]);
String temp1 = decodeString(temp_1);

char[] temp_2 = xorDecode(xortempstrings[2]);
String temp2 = decodeString(temp_2);

char[] temp_3 = xorDecode(xortempstrings[3]);
String temp3 = decodeString(temp_3);

char[] temp_4 = xorDecode(xortempstrings[4]);
String temp4 = decodeString(temp_4);

char[] temp_5 = xorDecode(xortempstrings[5]);
String temp5 = decodeString(temp_5);

char[] temp_6 = xorDecode(xortempstrings[6]);
String temp6 = decodeString(temp_6);

char[] temp_7 = xorDecode(xortempstrings[7]);
String temp7 = decodeString(temp_7);

char[] temp_8 = xorDecode(xortempstrings[8]);
String temp8 = decodeString(temp_8);

char[] temp_9 = xorDecode(xortempstrings[9]);
String temp9 = decodeString(temp_9);

char[] temp_10 = xorDecode(xortempstrings[10]);
String temp10 = decodeString(temp_10);

strings = new String[] 
                        {
                        temp0,temp1,temp2,temp3,temp4,temp5,temp6,temp7,temp8,temp9,temp10
                        };

    // Choose the charset for string data from system properties and the platform check
    {
      String xorplatform = "";

      char[] xorobj_0 = xorDecode(xorplatform);
      String propertyName = decodeString(xorobj_0);

      // When this property matches, one of three charset names is chosen: first by the
      // server-platform property, then by PlatformCheck.isPlatform(), else a third name. Otherwise
      // PlatformCheck alone chooses between two names.
      if (System.getProperty(propertyName).equals(decodeString(xorDecode(""))))
      {
        xorplatform = "";

        char[] xorobj_1 = xorDecode(xorplatform);
        String serverPlatform = System.getProperty(decodeString(xorobj_1));

        if (serverPlatform != null &&
            serverPlatform.equalsIgnoreCase(""))
        {
           xorplatform = "";

        } else if (PlatformCheck.isPlatform())
        {
           xorplatform = "";

        } else
        {
           xorplatform = "";

        }

        char[] xorobj_0_0 = xorDecode(xorplatform);
        String charsetName = decodeString(xorobj_0_0);
        // Charset.forName throws for an unknown or unsupported name, which makes initialization of
        // the class fail.
        charset = Charset.forName(charsetName);

      } else if (PlatformCheck.isPlatform())
      {
        charset = Charset.forName(decodeString(xorDecode("")));

      } else
      {
        charset = Charset.forName(decodeString(xorDecode("")));

      }
    }
}

    // First pass of the string decoding: only a single-character string is changed
    private static char[] xorDecode( String s)
    {
      // toCharArray returns a fresh array, so decodeString can then change it in place without
      // touching the String.
      char[] movedstring = s.toCharArray();
      if (movedstring.length >= 2) return movedstring;
      movedstring[0] ^= 92;
      return movedstring;
    }

    // Second pass of the string decoding: XORs every character with a key cycling over five values
    private static String decodeString( char[] obj )
    {
        // Works in place on the given array, so after the call the caller's array holds the same
        // characters as the returned String.
        char[] xorstring = obj;
        int size = obj.length;
        boolean evenSize = false;
        int counter = 0;
        if (size > counter) evenSize = true;
        int size2 = size;
        int counter2 = counter;
        // Passes alternate. With evenSize set, counter and size are restored from their saved
        // copies and the loop either goes on to the next character or stops at the end. With it
        // clear, the character at counter is changed and counter advances.
        while (true)
        {
            if (evenSize)
            {
                size = size2;
                counter = counter2;

                if (size > counter)
                {
                    evenSize = false;
                    continue;
                } else
                {
                    break;
                }
            } 
            counter2 = counter;
            size2 = size;

            char c = xorstring[counter];
            int conv = 0;

            // The key repeats every five positions, so index 7 gives 7 % 5 = 2 and uses 87.
            switch (counter % 5)
            {
                case 0:
                    conv = 4;
                    break;
                case 1:
                    conv = 118;
                    break;
                case 2:
                    conv = 87;
                    break;
                case 3:
                    conv = 55;
                    break;
                default:
                    conv = 92;
            }

            xorstring[counter] = (char) (c ^ conv);

            counter++;
            if (size == 0)
            {
                size2 = size;
                counter2 = counter;
                continue;
            }
            evenSize = true;
        }
        // Interning makes equal results share one String instance.
        return (new String(xorstring)).intern();
    }

}
