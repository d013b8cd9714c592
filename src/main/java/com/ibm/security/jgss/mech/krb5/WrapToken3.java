/*
 * Holds a wrap token whose allowed operations depend on its mode. In mode 1, toBytes builds an
 * outgoing token. In mode 2, duplicate and decodeToken turn the held raw bytes into a new mode-3
 * token. In mode 3, decode verifies a checksum and encode returns the stored payload. The
 * constructors that take a buffer go through parseBuffer, which sets token, offset, length and, in
 * mode 3, payload, and calling a method in the wrong mode is reported as a GSSException.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken3 extends Krb5WrapToken {
   /**
    * After parseBuffer this array holds exactly length bytes and offset is 0, whichever branch was
    * taken.
    */
   private byte[] token;
   private int offset;
   private int length;
   /**
    * Copy of the token, made only in mode 3 and returned by encode.
    */
   private byte[] payload;
   private static final String[] MESSAGES;

   static {
      // Messages are stored XOR-masked and unmasked once when the class loads
      String[] messages = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
      for (int i = 0; i < messages.length; i++) {
         char[] chars = messages[i].toCharArray();
         for (int j = 0; j < chars.length; j++) {
            int mask;
            switch (j % 5) {
               case 0:
                  mask = 44;
                  break;
               case 1:
                  mask = 123;
                  break;
               case 2:
                  mask = 8;
                  break;
               case 3:
                  mask = 40;
                  break;
               default:
                  mask = 12;
                  break;
            }
            chars[j] = (char) (chars[j] ^ mask);
         }
         messages[i] = new String(chars).intern();
      }
      MESSAGES = messages;
   }

   /**
    * Parses the given slice at once; a null flags array keeps the flags that the superclass set.
    */
   protected WrapToken3(int mode, byte[] buffer, int bufferOffset, int bufferLength, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
      super(mode, prop, seqNumber, initiator, key, flags);
      this.parseBuffer(buffer, bufferOffset, bufferLength, flags);
   }

   /**
    * Parses no buffer, so token and payload stay null; StreamWrapToken2 uses this constructor and
    * supplies its bytes through its stream.
    */
   protected WrapToken3(int mode, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
      super(mode, prop, seqNumber, initiator, key, flags);
   }

   /**
    * Used by decodeToken to pass on the checksum, header and flags already split out of a received
    * token.
    */
   private WrapToken3(int mode, byte[] buffer, int bufferOffset, int bufferLength, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, byte[] checksum, byte[] header, byte[] flags) throws GSSException {
      super(mode, prop, seqNumber, initiator, key, checksum, header, flags);
      this.parseBuffer(buffer, bufferOffset, bufferLength, flags);
   }

   private void parseBuffer(byte[] buffer, int bufferOffset, int bufferLength, byte[] flags) throws GSSException {
      if (buffer == null) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[10]);
      }

      // Keep the caller's buffer only when it holds exactly the data; otherwise copy the slice
      if (bufferOffset != 0 || buffer.length - bufferOffset != bufferLength) {
         // Worked case: with a buffer of length 10, offset 2 and length 5, the check passes
         // because 8 bytes remain, and bytes 2 through 6 are copied; offset 2 with length 9 fails
         // instead.
         if (buffer.length - bufferOffset < bufferLength) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[11], new Integer[]{new Integer(buffer.length), new Integer(bufferOffset), new Integer(bufferLength)});
         }

         byte[] copy = new byte[bufferLength];
         System.arraycopy(buffer, bufferOffset, copy, 0, bufferLength);
         this.token = copy;
         this.offset = 0;
      } else {
         // Reached only when the offset is 0 and the buffer length equals bufferLength, so the
         // caller's array is kept and later writes to it show through.
         this.token = buffer;
         this.offset = bufferOffset;
      }

      this.length = bufferLength;
      if (flags != null) {
         this.flags = flags;
      }

      // In mode 3 the payload is a separate copy, so later writes to the token array do not change
      // what encode returns.
      if (this.mode == 3) {
         this.payload = new byte[this.length];
         System.arraycopy(this.token, this.offset, this.payload, 0, this.length);
      }

   }

   @Override
   byte[] toBytes() throws GSSException {
      try {
         if (this.mode != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES[14], new Integer[]{new Integer(this.mode)});
         }

         if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
            debug.out(Debug.OPTS_CAT_MARSHAL, MESSAGES[13] + this.length + MESSAGES[17] + this.offset + MESSAGES[12]);
            debug.out(Debug.OPTS_CAT_MARSHAL, this.token);
         }

         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         byte[] header = this.buildHeader();
         Converter converter = new Converter();
         byte[] seqBytes = converter.toBytes(this.seqNumber);
         debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[15]);
         debug.out(Debug.OPTS_CAT_UNMARSHAL, seqBytes);
         // The prefix has a fixed size of 16 bytes, with the header first and the sequence bytes
         // after it. Unused trailing bytes stay zero, and if the two parts together are longer
         // than 16, arraycopy throws and the generic catch reports FAILURE.
         byte[] prefix = new byte[16];
         System.arraycopy(header, 0, prefix, 0, header.length);
         System.arraycopy(seqBytes, 0, prefix, header.length, seqBytes.length);
         stream.write(prefix);
         int keyUsage;
         // The signing side uses key usage 25 as initiator and 23 otherwise, and decode uses the
         // opposite value so it matches the peer's choice.
         if (this.initiator) {
            keyUsage = 25;
         } else {
            keyUsage = 23;
         }

         // The checksum covers the prefix and the whole token array, but the result holds only the
         // prefix and the checksum, not the token bytes.
         byte[] checksumBytes = this.checksum(prefix, this.token, this.key, keyUsage, true);
         stream.write(checksumBytes);
         return stream.toByteArray();
      } catch (GSSException e) {
         throw e;
      } catch (Exception e) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[16], new String[]{e.toString()});
         return null;
      }
   }

   @Override
   Krb5TokenBase duplicate() throws GSSException {
      if (this.mode != 2) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[19], new Integer[]{new Integer(this.mode)});
      }

      if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
         debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[20]);
         debug.out(Debug.OPTS_CAT_UNMARSHAL, this.token);
      }

      // Builds a new mode-3 object from the held bytes instead of changing this one.
      return this.decodeToken(this.token);
   }

   protected Krb5TokenBase decodeToken(byte[] token) throws GSSException {
      try {
         // parse splits the token into sequence number, checksum, header and flags, and Converter
         // turns the sequence bytes back into an int.
         TokenParts2 parts = this.parse(token);
         Converter converter = new Converter();
         int seqNumber = converter.toInt(parts.getSequenceNumber());
         // The new MessageProp has privacy set to false, and the result keeps this object's
         // initiator flag and key.
         MessageProp prop = new MessageProp(false);
         // Passing mode 3 makes parseBuffer copy the full token into payload.
         return new WrapToken3(3, token, 0, token.length, prop, seqNumber, this.initiator, this.key, parts.getChecksum(), parts.getHeader(), parts.getFlags());
      } catch (GSSException e) {
         throw e;
      } catch (Exception e) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[18], new String[]{e.toString()});
         return null;
      }
   }

   @Override
   void decode(byte[] message, int messageOffset, int messageLength) throws GSSException {
      if (this.mode != 3) {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES[2], new Integer[]{new Integer(this.mode)});
      }

      // Only the messageLength bytes starting at messageOffset are checked, and arraycopy throws
      // if that range lies outside message.
      byte[] messageBytes = new byte[messageLength];
      System.arraycopy(message, messageOffset, messageBytes, 0, messageLength);
      int keyUsage;
      // The initiator verifies with 23, which is the acceptor's signing usage in toBytes, and the
      // acceptor verifies with 25.
      if (this.initiator) {
         keyUsage = 23;
      } else {
         keyUsage = 25;
      }

      // Recomputes the checksum over the inherited trailer plus the message bytes; the result is
      // compared with the inherited data field below.
      byte[] computed = this.checksum(this.trailer, messageBytes, this.key, keyUsage, true);
      if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
         debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[8] + Thread.currentThread().getName() + MESSAGES[5]);
         debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[3]);
         debug.out(Debug.OPTS_CAT_UNMARSHAL, computed);
         debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[7]);
         debug.out(Debug.OPTS_CAT_UNMARSHAL, messageBytes);
         debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[1]);
         debug.out(Debug.OPTS_CAT_UNMARSHAL, this.key.getBytes());
         debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[6] + keyUsage);
      }

      // Any difference in a byte or in length between the two arrays is reported as BAD_MIC.
      if (!Arrays.equals(computed, this.data)) {
         if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[9]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, this.data);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, computed);
         }

         I18NException.throwGSSException(GSSException.BAD_MIC, 0, MESSAGES[4]);
      }

   }

   @Override
   byte[] encode() throws GSSException {
      if (this.mode != 3) {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES[0], new Integer[]{new Integer(this.mode)});
      }

      // Returns the stored array itself, so callers share it with this object.
      return this.payload;
   }
}
