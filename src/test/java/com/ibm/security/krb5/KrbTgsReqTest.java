/*
 * Gets a service ticket from the shared KDC with the user's TGT through KrbTgsReq. It checks the
 * names, the etype and that the ticket opens with the service key, and that an unknown service is
 * refused with the KDC's code.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class KrbTgsReqTest {
    private final TestKdc kdc = TestKdc.get();

    KrbTgsReqTest() throws Exception {
    }

    @Test
    void serviceTicketFromTgt() throws Exception {
        final Credentials creds = kdc.serviceCreds();
        assertEquals(new PrincipalName(TestKdc.SERVICE), creds.getServer());
        assertEquals(new PrincipalName(TestKdc.USER), creds.getClient());
        assertEquals(18, creds.getSessionKey().getEType());
        // the ticket opens with the service's own key (usage 2)
        final EncryptedData encPart = creds.getTicket().encPart;
        // The service key is looked up by the ticket's own etype, so the check holds whichever AES
        // etype the KDC chose.
        assertTrue(encPart.decrypt(kdc.serviceKey(encPart.getEType()), 2).length > 0);
    }

    @Test
    void unknownServiceGivesKdcCode() throws Exception {
        final KrbTgsReq req = new KrbTgsReq(kdc.tgt(), new PrincipalName("host/nowhere.example.com@EXAMPLE.COM"));
        // Code 7 is KDC_ERR_S_PRINCIPAL_UNKNOWN in RFC 4120; the error is raised by getCreds, not
        // by the constructor.
        assertEquals(7, assertThrows(KrbException.class, req::getCreds).returnCode());
    }
}
