/*
 * Checks that KrbException maps Kerberos error codes to their RFC 4120 text and compares by code.
 * It also checks that each I18NException helper throws the exception type its name gives.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

import com.ibm.security.jgss.i18n.I18NException;

class KrbExceptionTest {
    @Test
    void errorCodesCarryTheirRfcText() {
        KrbException e = new KrbException(24);
        assertEquals(24, e.returnCode());
        assertEquals("Pre-authentication information was invalid", e.getMessage());
        assertEquals("Wrong realm", KrbException.errorMessage(68));
        // A code with no known text gives a null message rather than failing.
        assertNull(new KrbException(1000).getMessage());
        // Equality follows the code: two separate instances for 24 are equal, while 25 differs.
        assertEquals(new KrbException(24), e);
        assertNotEquals(new KrbException(25), e);
    }

    @Test
    void i18nHelpersThrowWhatTheyName() {
        // The major and minor codes passed in are carried by the thrown GSSException.
        GSSException g = assertThrows(GSSException.class, () -> I18NException.throwGSSException(GSSException.BAD_MIC, 3, ""));
        assertEquals(GSSException.BAD_MIC, g.getMajor());
        assertEquals(3, g.getMinor());
        assertThrows(IllegalArgumentException.class, () -> I18NException.throwIllegalArgumentException("", new Object[] { 1 }));
        assertThrows(IllegalStateException.class, () -> I18NException.throwIllegalStateException(""));
        assertThrows(UnsupportedOperationException.class, () -> I18NException.throwUnsupportedOperationException(""));
        assertThrows(java.io.IOException.class, () -> I18NException.throwIOException(""));
    }
}
