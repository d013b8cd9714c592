/*
 * Answers JAAS callbacks from the console. Text-output callbacks print a localized label and their
 * message to standard output. Name, password and text-input callbacks are only collected during a
 * first pass. After that pass, each collected input callback is prompted on standard error and
 * filled from standard input, in the fixed order name, password, text. Resource keys for the
 * labels are held masked and unmasked once when the class loads.
 */
package com.ibm.security.auth.callback;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.util.Password;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * This class is responsible for reading a principal name and password
 * typed at the console.
 * By default, input and output is handled by {@link java.lang.System#in System.in}
 * and {@link java.lang.System#out System.out}.
 * Note that the output of any prompt or diagnostic messages produced by this class
 * is sent to {@link java.lang.System#err System.err}.
 * 
 */

public class Krb5CallbackHandler implements CallbackHandler {

    /**
     * Order matters: handle uses index 2 for information, 0 for warning, 1 for error and 3 for any
     * other message type.
     */
    private static final String[] messageKeys = {
        descramble(""),
        descramble(""),
        descramble(""),
        descramble("")
    };

    // Reverses the XOR scrambling applied to the stored resource keys.
    private static String descramble(String scrambled) {
        char[] c = scrambled.toCharArray();
        // Each character is XORed with a mask picked by its index mod 5, so index 7 uses mask 35.
        // XOR undoes itself, so the same routine would also mask.
        for (int i = 0, max = c.length; i < max; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 58; break;
                case 1: mask = 8;  break;
                case 2: mask = 35; break;
                case 3: mask = 92; break;
                default: mask = 74; break;
            }
            c[i] ^= mask;
        }
        return new String(c).intern();
    }
    
    @Override
    public void handle(Callback callbacks[])
        throws java.io.IOException, UnsupportedCallbackException
    {
        // A null array is ignored rather than rejected.
        if (callbacks == null)
            return;

        NameCallback nc = null;
        PasswordCallback pc = null;
        TextInputCallback tic = null;

        PropertyResource propertyResource = PropertyResource.getGeneralInstance();
        // If the same input callback type appears twice, the later one replaces the earlier and
        // only it is filled. An unsupported type throws after earlier messages were already
        // printed and before any input is read.
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback)
                nc = (NameCallback) callbacks[i];
            else if (callbacks[i] instanceof PasswordCallback)
                pc = (PasswordCallback) callbacks[i];
            else if (callbacks[i] instanceof TextInputCallback)
                tic = (TextInputCallback) callbacks[i];
            else if (callbacks[i] instanceof TextOutputCallback) {
                TextOutputCallback toc = (TextOutputCallback) callbacks[i];
                String messageKey = null;
                switch (toc.getMessageType()) {
                    case TextOutputCallback.INFORMATION:
                        messageKey = propertyResource.getString(messageKeys[2]);
                        break;
                    case TextOutputCallback.WARNING:
                        messageKey = propertyResource.getString(messageKeys[0]);
                        break;
                    case TextOutputCallback.ERROR:
                        messageKey = propertyResource.getString(messageKeys[1]);
                        break;
                    default:
                        messageKey = propertyResource.getString(messageKeys[3]);
                        break;
                }
                // The string found for the key is itself looked up again to get the printed label.
                String message = propertyResource.getString(messageKey); 
                System.out.println(message + " " + toc.getMessage() + "\n");
                System.out.flush();
            } else
                throw new UnsupportedCallbackException(callbacks[i]);
        }

        if (nc != null) {
            System.err.print(nc.getPrompt());
            System.err.flush();
            // Reads one line. At end of input, readLine yields null, and that null becomes the
            // name.
            nc.setName((new BufferedReader(new InputStreamReader(System.in))).readLine());
        }
        
        if (pc != null) {
            System.err.print(pc.getPrompt());
            System.err.flush();
            // If no password is returned, the callback is left without one.
            char[] password = Password.readPassword(System.in);
            if (password != null)
                pc.setPassword(password);
        }
        
        if (tic != null) {
            System.err.print(tic.getPrompt());
            System.err.flush();
            tic.setText((new BufferedReader(new InputStreamReader(System.in))).readLine());
        }
    }
}
