/*
 * Checks that TicketRefresher, run with a fresh ticket, replaces the subject's older ticket for
 * the same client and server, destroys the one it replaced, and keeps tickets for other servers.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.junit.jupiter.api.Test;

class TicketRefresherTest {

    private static KerberosTicket ticket(String server, long end) {
        // Only the server name and the end time differ between tickets; all other fields are
        // fixed.
        return new KerberosTicket(new byte[] { 0x61, 0 }, new KerberosPrincipal("alice@EXAMPLE.COM"),
            new KerberosPrincipal(server), new byte[16], 17, new boolean[32], new Date(0), new Date(0),
            new Date(end), null, null);
    }

    @Test
    void keepsOneTicketPerClientAndServer() {
        KerberosTicket old = ticket("host/a@EXAMPLE.COM", 1000);
        KerberosTicket other = ticket("host/b@EXAMPLE.COM", 1000);
        KerberosTicket fresh = ticket("host/a@EXAMPLE.COM", 2000);
        Subject subject = new Subject();
        subject.getPrivateCredentials().add(old);
        subject.getPrivateCredentials().add(other);
        // run() is called directly on the test thread, not scheduled.
        new TicketRefresher(null, subject, fresh).run();
        Set<KerberosTicket> left = subject.getPrivateCredentials(KerberosTicket.class);
        assertEquals(2, left.size());
        assertTrue(left.contains(fresh) && left.contains(other));
        assertTrue(old.isDestroyed());
    }
}
