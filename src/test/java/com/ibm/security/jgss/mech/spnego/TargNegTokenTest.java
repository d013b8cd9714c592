/*
 * Round-trips the SPNEGO NegTokenTarg (RFC 4178 NegTokenResp) through encode and the
 * DerInputStream constructor, and compares one full encoding byte for byte. It also checks that an
 * unknown tag is refused and what the useMSInterop system property does to the MIC field.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;

import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class TargNegTokenTest {

    /**
     * Set only around the encodes and decodes that should see it, and cleared in finally so other
     * tests see the default.
     */
    private static final String MS_INTEROP = "com.ibm.security.jgss.useMSInterop";
    private static final byte[] RESP = { 1, 2, 3 };
    private static final byte[] MIC = { 9, 9 };

    private static TargNegToken decode(byte[] der) throws Exception {
        return new TargNegToken(new DerInputStream(der));
    }

    @Test
    void everyFieldRoundTrips() throws Exception {
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        byte[] der = new TargNegToken(TargNegToken.ACCEPT_INCOMPLETE, krb5, RESP, MIC).encode();
        // RFC 4178 4.2.2: SEQUENCE { [0] ENUMERATED, [1] OID, [2] OCTET STRING, [3] OCTET STRING }
        assertArrayEquals(new byte[] { 0x30, 0x1f,
            (byte) 0xa0, 3, 0x0a, 1, 1,
            (byte) 0xa1, 11, 6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x12, 1, 2, 2,
            (byte) 0xa2, 5, 4, 3, 1, 2, 3,
            (byte) 0xa3, 4, 4, 2, 9, 9 }, der);
        TargNegToken t = decode(der);
        assertEquals(TargNegToken.ACCEPT_INCOMPLETE, t.getNegResult());
        assertEquals(krb5, t.getSupportedMech());
        assertArrayEquals(RESP, t.getResponseToken());
        assertArrayEquals(MIC, t.getMechListMIC());
    }

    @Test
    void someFieldsRoundTrip() throws Exception {
        // Optional fields that are absent decode as null.
        TargNegToken t = decode(new TargNegToken(TargNegToken.REJECT, null, null, null).encode());
        assertEquals(TargNegToken.REJECT, t.getNegResult());
        assertNull(t.getSupportedMech());
        assertNull(t.getResponseToken());
        assertNull(t.getMechListMIC());
    }

    @Test
    void unknownTagRefused() {
        // A SEQUENCE holding context tag [4], which RFC 4178 does not define for this token.
        byte[] der = { 0x30, 5, (byte) 0xa4, 3, 4, 1, 0 };
        assertThrows(IOException.class, () -> decode(der));
    }

    @Test
    void msInteropCopiesResponseTokenAndDropsMic() throws Exception {
        byte[] der;
        System.setProperty(MS_INTEROP, "true");
        try {
            // Encoded with the property on and no MIC; decoding it later, with the property off,
            // shows the response token copied into the MIC field.
            der = new TargNegToken(null, null, RESP, null).encode();
            // With the property on, a MIC that was supplied is gone after the round trip.
            assertNull(decode(new TargNegToken(null, null, RESP, MIC).encode()).getMechListMIC());
        } finally {
            System.clearProperty(MS_INTEROP);
        }
        TargNegToken t = decode(der);
        assertArrayEquals(RESP, t.getResponseToken());
        assertArrayEquals(RESP, t.getMechListMIC());
        // With the property cleared, encoding adds no MIC.
        assertNull(decode(new TargNegToken(null, null, RESP, null).encode()).getMechListMIC());
    }
}
