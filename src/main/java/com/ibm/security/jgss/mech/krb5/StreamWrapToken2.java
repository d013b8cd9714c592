/*
 * Handles a wrap token whose bytes come from an InputStream rather than from a byte array. The
 * constructor keeps a non-null stream, and duplicate, which is allowed only in mode 2, reads a raw
 * token from that stream with readRawToken. It then passes the bytes to the inherited decodeToken,
 * which returns a new mode-3 WrapToken3.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken2 extends WrapToken3 {
   private InputStream stream;
   private static final String[] MESSAGES;

   static {
      // Messages are stored XOR-masked and unmasked once when the class loads
      String[] messages = new String[]{"", ""};
      for (int i = 0; i < messages.length; i++) {
         char[] chars = messages[i].toCharArray();
         for (int j = 0; j < chars.length; j++) {
            int mask;
            // The mask depends only on the character position modulo 5, so positions 0, 5 and 10
            // share one mask.
            switch (j % 5) {
               case 0:
                  mask = 29;
                  break;
               case 1:
                  mask = 47;
                  break;
               case 2:
                  mask = 115;
                  break;
               case 3:
                  mask = 27;
                  break;
               default:
                  mask = 30;
                  break;
            }
            chars[j] = (char) (chars[j] ^ mask);
         }
         messages[i] = new String(chars).intern();
      }
      MESSAGES = messages;
   }

   /**
    * Calls the superclass constructor that parses no buffer, because the token bytes arrive later
    * from the stream. A null stream is reported as a FAILURE GSSException carrying MESSAGES[0].
    */
   protected StreamWrapToken2(int mode, InputStream stream, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
      super(mode, prop, seqNumber, initiator, key, flags);
      if (stream != null) {
         this.stream = stream;
      } else {
         I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[0]);
      }

   }

   @Override
   Krb5TokenBase duplicate() throws GSSException {
      // Any mode other than 2 is reported as a FAILURE, with the mode number passed as the message
      // argument.
      if (this.mode != 2) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[1], new Integer[]{new Integer(this.mode)});
      }

      return this.decodeToken(readRawToken(this.stream));
   }
}
