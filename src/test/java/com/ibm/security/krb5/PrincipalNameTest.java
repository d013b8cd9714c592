/*
 * Covers PrincipalName parsing of name/instance@REALM text, backslash escapes, the salt, equality
 * and realm matching. It also checks that a name without a realm takes default_realm from
 * krb5.conf. That last test swaps the JVM's conf file and restores the previous setting
 * afterwards.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PrincipalNameTest {

    @Test
    void parsesComponentsRealmAndSalt() throws Exception {
        PrincipalName p = new PrincipalName("host/server.example.com@EXAMPLE.COM");
        assertArrayEquals(new String[] {"host", "server.example.com"}, p.getNameStrings());
        assertEquals("EXAMPLE.COM", p.getRealmString());
        // The salt is the realm followed by every component, with no separators.
        assertEquals("EXAMPLE.COMhostserver.example.com", p.getSalt());
        assertEquals("host/server.example.com@EXAMPLE.COM", p.toString());

        // The Java literal is a\/b\@c@R: the backslashes make / and @ part of one component, and
        // only the last bare @ starts the realm.
        PrincipalName escaped = new PrincipalName("a\\/b\\@c@R");
        assertArrayEquals(new String[] {"a/b@c"}, escaped.getNameStrings());
        // toString re-escapes the component, so parsing its output gives an equal name.
        assertEquals(escaped, new PrincipalName(escaped.toString()));

        // An empty component between two slashes is rejected, and a trailing @ with no realm
        // raises RealmException.
        assertThrows(KrbException.class, () -> new PrincipalName("a//b@R"));
        assertThrows(RealmException.class, () -> new PrincipalName("alice@"));
    }

    @Test
    void equalityIgnoresNameTypeAndMatchIgnoresMissingRealm() throws Exception {
        PrincipalName typed = new PrincipalName(new String[] {"host", "x"}, 3, "R");
        // Built from parts with name type 3, it equals the parsed text form and hashes alike,
        // while a different realm breaks equality.
        assertEquals(new PrincipalName("host/x@R"), typed);
        assertEquals(new PrincipalName("host/x@R").hashCode(), typed.hashCode());
        assertNotEquals(new PrincipalName("host/x@S"), typed);
        // Without a realm the name is not equal to typed, yet match accepts it; a name with a
        // different realm does not match.
        PrincipalName noRealm = new PrincipalName(new String[] {"host", "x"}, 1, null);
        assertNotEquals(noRealm, typed);
        assertTrue(noRealm.match(typed));
        assertFalse(new PrincipalName("host/x@S").match(typed));
    }

    @Test
    void nameWithoutRealmTakesTheDefaultRealm() throws Exception {
        Path conf = Files.createTempFile("krb5", ".conf");
        Files.writeString(conf, "[libdefaults]\n default_realm = DEFAULT.ORG\n");
        // setProperty returns the previous value, which may be null; the finally block clears the
        // property in that case because setProperty refuses null.
        String old = System.setProperty("java.security.krb5.conf", conf.toString());
        try {
            Config.refresh();
            // "alice" has no @, so the realm comes from default_realm in the freshly read conf.
            assertEquals("alice@DEFAULT.ORG", new PrincipalName("alice").toString());
        } finally {
            if (old == null) {
                System.clearProperty("java.security.krb5.conf");
            } else {
                System.setProperty("java.security.krb5.conf", old);
            }
            // The refresh makes later tests read the restored configuration instead of the
            // temporary file.
            Config.refresh();
            Files.delete(conf);
        }
    }
}
