/*
 * Checks the on/off switching of two debug loggers by capturing what they print to System.out. The
 * GSS Debug object keeps its categories per instance, while Krb5Debug's on() queries are static
 * and so shared by every instance.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.ibm.security.krb5.Krb5Debug;

class DebugTest {
    private static String captured(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    void gssDebugCategoriesSwitchThroughTheApi() {
        Debug debug = new Debug();
        assertFalse(debug.on(Debug.OPTS_CAT_WRAP));
        // A disabled category prints nothing at all, not even a prefix.
        assertEquals("", captured(() -> debug.out(Debug.OPTS_CAT_WRAP, "hidden")));
        debug.set(Debug.OPTS_CAT_WRAP);
        assertTrue(debug.on(Debug.OPTS_CAT_WRAP));
        assertTrue(captured(() -> debug.out(Debug.OPTS_CAT_WRAP, "shown")).contains("shown"));
        // Byte arrays are expected to come out as uppercase hex pairs separated by spaces.
        assertTrue(captured(() -> debug.out(Debug.OPTS_CAT_WRAP, new byte[] { 0x0a, 0x0b })).contains("0A 0B"));
        debug.unset(Debug.OPTS_CAT_WRAP);
        assertFalse(debug.on(Debug.OPTS_CAT_WRAP));
        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_MIC));
        // Setting OPTS_OFF clears every category, so the no-argument on() reports false.
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
    }

    @Test
    void krb5DebugIsOffUntilSetAndAllCoversEveryCategory() {
        Krb5Debug debug = new Krb5Debug("[test]");
        // Because on() is static, this needs no other test to have left a category enabled; the
        // finally block unsets ALL to keep that true for later tests.
        assertFalse(Krb5Debug.on(Krb5Debug.CRYPTO));
        debug.set(Krb5Debug.CRYPTO);
        try {
            assertTrue(Krb5Debug.on());
            assertTrue(captured(() -> debug.out(Krb5Debug.CRYPTO, "key derived")).contains("[test]"));
            assertEquals("", captured(() -> debug.out(Krb5Debug.KDC, "not on")));
            debug.set(Krb5Debug.ALL);
            assertTrue(Krb5Debug.on(Krb5Debug.KDC));
        } finally {
            debug.unset(Krb5Debug.ALL);
        }
        assertFalse(Krb5Debug.on());
    }
}
