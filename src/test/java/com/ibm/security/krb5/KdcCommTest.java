/*
 * Checks that the KDC client moves past an unreachable KDC entry to a live one, and fails with an
 * error when every listed KDC is unreachable. Each case runs inside withKdcs, which points
 * java.security.krb5.conf at a throwaway file and refreshes Config. Afterwards it restores the
 * shared TestKdc configuration.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class KdcCommTest {
    /**
     * Creating this field starts the shared KDC and sets java.security.krb5.conf before any test
     * method runs.
     */
    private final TestKdc kdc = TestKdc.get();

    KdcCommTest() throws Exception {
    }

    /** Runs the job with a krb5.conf whose realm lists the given kdc entries, then restores the test KDC's. */
    private void withKdcs(String kdcs, Executable job) throws Throwable {
        final String old = System.getProperty("java.security.krb5.conf");
        final File f = File.createTempFile("krb5", ".conf");
        f.deleteOnExit();
        Files.writeString(f.toPath(), "[realms]\n EXAMPLE.COM = {\n" + kdcs + " }\n");
        System.setProperty("java.security.krb5.conf", f.getPath());
        Config.refresh();
        try {
            job.execute();
        }
        finally {
            // old is not null here because TestKdc has already set the property, and setProperty
            // refuses a null value.
            System.setProperty("java.security.krb5.conf", old);
            Config.refresh();
        }
    }

    @Test
    void deadKdcSkippedThenAllDeadRefused() throws Throwable {
        // This is read before any swap, so it is the shared KDC's own host:port.
        final String live = Config.getInstance().getKdcList(TestKdc.REALM).get(0);
        // Port 1 on loopback is listed first and taken as unreachable, so a TGT for the user
        // proves the client went on to the live entry.
        withKdcs("  kdc = 127.0.0.1:1\n  kdc = " + live + "\n",
            () -> assertEquals(new PrincipalName(TestKdc.USER), kdc.tgt().getClient()));
        // With only the unreachable entry left, the failure surfaces as code 60, KRB_ERR_GENERIC
        // in RFC 4120.
        withKdcs("  kdc = 127.0.0.1:1\n",
            () -> assertEquals(60, assertThrows(KrbException.class, kdc::tgt).returnCode()));
    }
}
