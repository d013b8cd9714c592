/*
 * Checks that KDC service lookups for the test realm yield null, and that SrvRecord parses
 * SRV-style text and sorts by priority.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KrbServiceLocatorTest {

    @Test
    void lookupsAnswerNull() {
        assertNull(KrbServiceLocator.getKerberosService("EXAMPLE.COM"));
        assertNull(KrbServiceLocator.getKerberosService("_udp", "EXAMPLE.COM"));
    }

    @Test
    void srvRecordsSortByPriority() {
        // Each string reads priority, weight, port, target; sorting puts priority 0 (kdc1, weight
        // 5) ahead of priority 10.
        SrvRecord[] recs = { new SrvRecord("10 60 88 kdc2.example.com."),
            new SrvRecord("0 5 750 kdc1.example.com.") };
        Arrays.sort(recs);
        assertEquals("kdc1.example.com.", recs[0].hostname);
        assertEquals(5, recs[0].weight);
        assertEquals(10, recs[1].priority);
    }
}
