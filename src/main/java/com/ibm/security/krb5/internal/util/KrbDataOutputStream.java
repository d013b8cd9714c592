/*
 * Writes binary fields to a buffered stream in the layout KrbDataInputStream reads: big-endian 16-
 * and 32-bit integers, single bytes, and strings as a 4-byte length followed by their bytes in a
 * charset chosen once by the static initializer. Output stays in the BufferedOutputStream buffer
 * until it is flushed or the buffer fills.
 */
package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class KrbDataOutputStream extends BufferedOutputStream
{
    /**
     * Set by the two-argument constructor. The one-argument constructor keeps the initial value.
     */
    protected int lengthLimit = 0x503;

    public KrbDataOutputStream(OutputStream outputstream)
    {
        super(outputstream);
    }

    public KrbDataOutputStream(OutputStream outputstream, int i)
    {
        super(outputstream);
        lengthLimit = i;
    }

    public void writeInt(int i)
        throws IOException
    {
        writeInt32(i);
    }

    public void writeShort(int i)
        throws IOException
    {
        writeInt16(i);
    }

    public void writeByte(int i)
        throws IOException
    {
        // Only the low eight bits are written, so writeByte(0x1FF) writes 0xFF.
        write(i & 0xff);
    }

    protected void writeInt32(int i)
        throws IOException
    {
        byte bytes[] = new byte[4];
        // The most significant byte goes first, so 0x01020304 is written as 01 02 03 04, and
        // negative values keep all four bytes.
        bytes[0] = (byte)(i >>> 24 & 0xff);
        bytes[1] = (byte)(i >>> 16 & 0xff);
        bytes[2] = (byte)(i >>> 8 & 0xff);
        bytes[3] = (byte)(i & 0xff);
        write(bytes, 0, 4);
    }

    protected void writeInt16(int i)
        throws IOException
    {
        byte bytes[] = new byte[2];
        // Only the low 16 bits are kept, so 0x12345 is written as 0x23 0x45.
        bytes[0] = (byte)((i & 0xff00) >>> 8 & 0xff);
        bytes[1] = (byte)(i & 0xff);
        write(bytes, 0, 2);
    }

    protected void writeString(String s)
        throws IOException
    {
        // A null string writes nothing, not even a length.
        if(s == null)
        {
            return;
        } else
        {
            byte bytes[] = s.getBytes(KrbDataOutputStream.charset);
            // The length is the byte count in the chosen charset, not the character count. An
            // empty string writes only a zero length, which KrbDataInputStream.readString returns
            // as null.
            writeInt(bytes.length);
            if(bytes.length > 0)
                write(bytes);
            return;
        }
    }

/**
 * Shared by all instances and set once by the static initializer below.
 */
private static Charset charset;
// Choose the charset for string data from system properties and the platform check
static {
    String xortempstring0String = "";

char[] xorstring_0 = xorEncode(xortempstring0String);
String propertyName = decodeString(xorstring_0);

// When this property matches, a server-platform property and then PlatformCheck.isPlatform()
// choose among three charset names. Otherwise PlatformCheck alone chooses between two.
if (System.getProperty(propertyName).equals(decodeString(xorEncode(""))))
{
   String serverPlatform = System.getProperty(decodeString(xorEncode("")));
   String platformCharset;

   if (serverPlatform != null && serverPlatform.equalsIgnoreCase(""))
   {
      platformCharset = "";

   } else if (PlatformCheck.isPlatform())
   {
      platformCharset = "";

   } else
   {
      platformCharset = "";

   }

   char[] xorobj_0 = xorEncode(platformCharset);
   String charsetName = decodeString(xorobj_0);
   // Charset.forName throws for an unknown or unsupported name, which makes initialization of the
   // class fail.
   charset = Charset.forName(charsetName);

} else if (PlatformCheck.isPlatform())
{
   charset = Charset.forName(decodeString(xorEncode("")));

} else
{
   charset = Charset.forName(decodeString(xorEncode("")));

}
}

    // First pass of the string decoding: only a single-character string is changed
    private static char[] xorEncode( String s)
    {
      // toCharArray gives a fresh array that decodeString then changes in place. The value XORed
      // in here is 34.
      char[] movedstring = s.toCharArray();
      if (movedstring.length >= 2) return movedstring;
      movedstring[0] ^= 34;
      return movedstring;
    }

    // Second pass of the string decoding: XORs every character with a key cycling over five values
    private static String decodeString( char[] obj )
    {
        char[] xorstring = obj;
        int size = obj.length;
        boolean evenSize = false;
        int counter = 0;
        
        if (size > counter)
        {
            evenSize = true;
        }
        
        int size2 = size;
        int counter2 = counter;
        
        // Passes alternate between restoring counter and size from their saved copies, which ends
        // the loop at the last character, and changing one character before advancing.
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
                }
                else
                {
                    break;
                }
            } 
            counter2 = counter;
            size2 = size;

            char c = xorstring[counter];
            int conv = 0;

            // The key cycles through 98, 11, 51, 23 and 34 by index mod 5, so index 6 gives 6 % 5
            // = 1 and uses 11.
            switch (counter % 5)
            {
                case 0:
                    conv = 98;
                    break;
                case 1:
                    conv = 11;
                    break;
                case 2:
                    conv = 51;
                    break;
                case 3:
                    conv = 23;
                    break;
                default:
                    conv = 34;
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
