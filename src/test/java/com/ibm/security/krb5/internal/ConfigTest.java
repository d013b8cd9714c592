/*
 * Writes a small krb5.conf containing a # line and a ; line, and points java.security.krb5.conf at
 * it. It then checks the default realm, one realm's ordered KDC list and a lookup of a missing
 * key. The previous setting is put back, or cleared if there was none, and Config is refreshed
 * again.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigTest {
    @Test
    void readsRealmBlocksAndIgnoresComments() throws Exception {
        final File f = File.createTempFile("krb5", ".conf");
        f.deleteOnExit();
        Files.writeString(f.toPath(), "# comment\n[libdefaults]\n  default_realm = A.ORG\n[realms]\n"
                + " A.ORG = {\n  kdc = k1.a.org\n  ; kdc = skipped\n  kdc = k2.a.org:750\n }\n B.ORG = {\n  kdc = b\n }\n");
        final String old = System.getProperty("java.security.krb5.conf");
        System.setProperty("java.security.krb5.conf", f.getPath());
        Config.refresh();
        try {
            final Config config = Config.getInstance();
            assertEquals("A.ORG", config.getDefaultRealm());
            // The ; line is skipped, the other two keep their order, and a :port suffix stays part
            // of the entry.
            assertEquals(List.of("k1.a.org", "k2.a.org:750"), config.getKdcList("A.ORG"));
            // An unknown key in an existing section yields null.
            assertNull(config.get("libdefaults", ""));
        }
        finally {
            if (old == null) {
                System.clearProperty("java.security.krb5.conf");
            } else {
                System.setProperty("java.security.krb5.conf", old);
            }
            Config.refresh();
        }
    }
}
