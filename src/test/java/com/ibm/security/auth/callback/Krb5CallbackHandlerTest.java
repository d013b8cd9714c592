/*
 * Drives Krb5CallbackHandler with one callback at a time, feeding System.in from a string and
 * capturing System.out. It checks that name, password and text prompts each read one line, that
 * text output is printed, and that other callback types are refused.
 */
package com.ibm.security.auth.callback;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.jupiter.api.Test;

class Krb5CallbackHandlerTest {
    private static void handle(String input, Callback callback) throws Exception {
        InputStream old = System.in;
        // The handler reads whatever System.in is at call time, so the stream is swapped before
        // each call and restored in finally, even when handle throws.
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        try {
            new Krb5CallbackHandler().handle(new Callback[] { callback });
        } finally {
            System.setIn(old);
        }
    }

    @Test
    void readsNamePasswordAndTextFromTheConsoleAndPrintsText() throws Exception {
        NameCallback name = new NameCallback("Principal: ");
        handle("alice@EXAMPLE.COM\n", name);
        assertEquals("alice@EXAMPLE.COM", name.getName());
        PasswordCallback password = new PasswordCallback("Password: ", false);
        handle("s3cret\n", password);
        // The trailing newline must not become part of the password.
        assertArrayEquals("s3cret".toCharArray(), password.getPassword());
        TextInputCallback text = new TextInputCallback("Text: ");
        handle("hello\n", text);
        assertEquals("hello", text.getText());

        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // The input is empty because an output callback reads nothing.
            handle("", new TextOutputCallback(TextOutputCallback.WARNING, "ticket expires soon"));
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString().contains("ticket expires soon"));
        // An anonymous Callback matches none of the handled types.
        assertThrows(UnsupportedCallbackException.class, () -> handle("", new Callback() { }));
    }
}
