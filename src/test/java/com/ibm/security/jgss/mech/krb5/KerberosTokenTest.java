/*
 * Round-trips the AP-REQ token of the Kerberos GSS mechanism with a TestKdc's service credentials.
 * The initiator form is serialized, read back as the acceptor form, and its authenticator is
 * decrypted so the GSS checksum can be inspected. Other tests cover delegated credentials carried
 * in the checksum, and the failures for short checksum data, an unknown token id and channel
 * bindings.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.util.DerValue;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class KerberosTokenTest {

    private static final int FLAGS = 0x32; // mutual, conf, integ

    /** Builds the initiator's AP-REQ token and parses it, and its GSS checksum, as the acceptor. */
    private static KerberosToken sendAndReceive(Credentials creds, KRBCred deleg) throws Exception {
        // Sequence number 5 and FLAGS are read back later from the authenticator and from the
        // checksum.
        byte[] out = new KerberosToken(1, new APOptions(), creds, 5, null, FLAGS, deleg, null).toBytes();
        assertArrayEquals(KerberosToken.AP_REQ_TOKEN_ID, new byte[] { out[0], out[1] });
        // The acceptor-side token is built from the same bytes and duplicated before its AP-REQ is
        // read.
        KerberosToken in = (KerberosToken) new KerberosToken(2, out, 0, out.length).duplicate();
        APReq req = in.getApReq();
        assertArrayEquals(creds.getTicket().asn1Encode(), req.ticket.asn1Encode());
        // 11 is the RFC 4120 key usage for the AP-REQ authenticator.
        Authenticator auth = new Authenticator(new DerValue(req.authenticator.decrypt(creds.getSessionKey(), 11)));
        assertEquals(KerberosToken.GSS_CHECKSUM_TYPE, auth.cksum.getType());
        assertEquals(5, auth.seqNumber);
        in.parseToken(auth.cksum.getBytes());
        assertEquals(FLAGS, in.getContextFlags());
        // With null channel bindings, getToken is expected to be 16 zero bytes.
        assertArrayEquals(new byte[16], in.getToken());
        return in;
    }

    @Test
    void apReqCarriesTicketAndGssChecksum() throws Exception {
        assertNull(sendAndReceive(TestKdc.get().serviceCreds(), null).getKerberosCred());
    }

    @Test
    void delegatedCredentialsTravelInChecksum() throws Exception {
        Credentials creds = TestKdc.get().serviceCreds();
        // The delegated KRB-CRED holds the service ticket and a minimal encrypted part under key
        // usage 14, just enough to compare encodings after the trip.
        KRBCred deleg = new KRBCred(new Ticket[] { creds.getTicket() },
            new EncryptedData(creds.getSessionKey(), new byte[] { 0x30, 0 }, 14));
        assertArrayEquals(deleg.asn1Encode(), sendAndReceive(creds, deleg).getKerberosCred().asn1Encode());
    }

    @Test
    void shortChecksumDataIsDefective() throws Exception {
        KerberosToken t = new KerberosToken(3, (APReq) null);
        // One byte short of the 24 bytes that RFC 4121 sets for the length, the bindings hash and
        // the flags.
        GSSException e = assertThrows(GSSException.class, () -> t.parseToken(new byte[23]));
        assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
    }

    @Test
    void unknownTokenIdIsDefective() {
        // A token id other than AP_REQ_TOKEN_ID, followed by an empty DER SEQUENCE.
        byte[] raw = { 4, 4, 0x30, 0 };
        GSSException e = assertThrows(GSSException.class, () -> new KerberosToken(2, raw, 0, raw.length).duplicate());
        assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
    }

    @Test
    void channelBindingsEndInGssException() throws Exception {
        KrbChannelBinding cb = new KrbChannelBinding(new ChannelBinding(new byte[] { 1, 2 }));
        // Credentials are null here, and the channel binding is the only optional input supplied.
        KerberosToken t = new KerberosToken(1, new APOptions(), null, 0, cb, FLAGS, null, null);
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class, t::toBytes).getMajor());
    }
}
