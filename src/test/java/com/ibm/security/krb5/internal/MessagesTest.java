/*
 * Round-trips Kerberos ASN.1 messages between this library's encoders and Apache Kerby's, in both
 * directions. An AP-REQ built here re-encodes byte for byte and is read by Kerby, and an AS-REQ
 * built here is read by Kerby. A KRB-ERROR built by Kerby is read here, including its pre-auth
 * hints. The last test pins DER details: negative INTEGER form, long length bytes, GeneralizedTime
 * parsing and output, rejection of indefinite lengths, and trimming of trailing padding.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.EtypeInfo2;
import org.apache.kerby.kerberos.kerb.type.base.EtypeInfo2Entry;
import org.apache.kerby.kerberos.kerb.type.base.KrbError;
import org.apache.kerby.kerberos.kerb.type.base.MethodData;
import org.apache.kerby.kerberos.kerb.type.base.NameType;
import org.apache.kerby.kerberos.kerb.type.kdc.AsReq;
import org.apache.kerby.kerberos.kerb.type.pa.PaDataEntry;
import org.apache.kerby.kerberos.kerb.type.pa.PaDataType;
import org.junit.jupiter.api.Test;

class MessagesTest {
    /**
     * 32 bytes is the key size for etype 18 (AES256); only its length matters to these tests.
     */
    private static final byte[] KEY32 = new byte[32];

    @Test
    void apReqWithEncryptedAuthenticatorRoundTrips() throws Exception {
        EncryptionKey session = new EncryptionKey(KEY32, 18, null);
        PrincipalName client = new PrincipalName(new String[] {"alice"}, 1, "EXAMPLE.COM");
        KerberosTime ctime = KerberosTime.now();
        EncryptionKey subkey = new EncryptionKey(new byte[16], 17, null);
        // A 24-byte body for checksum type 0x8003, the GSS-API checksum of RFC 4121; its first
        // byte, 16, is the low byte of the little-endian channel-binding length.
        byte[] gss = new byte[24];
        gss[0] = 16;
        // Sequence number 0xFFFFFFF0 has its top bit set; the check below compares it through
        // intValue, that is, as a 32-bit int.
        Authenticator auth = new Authenticator(client, new Checksum(gss, 0x8003), ctime.getMicroSeconds(), ctime,
                subkey, 0xFFFFFFF0, null);
        PrincipalName service = new PrincipalName(new String[] {"host", "server.example.com"}, 2, "EXAMPLE.COM");
        // A 70,000-byte cipher forces a three-byte DER length (70000 is 0x011170), past what two
        // length bytes can hold.
        Ticket ticket = new Ticket(service, new EncryptedData(18, 3, new byte[70000]));
        APOptions options = new APOptions();
        // Bit 2 of the AP options is mutual-required in RFC 4120; the test checks it survives
        // while bit 1 stays clear.
        options.set(2, true);
        // The authenticator is encrypted with the session key under key usage 11, the RFC 4120
        // usage for AP-REQ authenticators, so decryption below must use the same key and usage.
        byte[] der = new APReq(options, ticket, new EncryptedData(session, auth.asn1Encode(), 11)).asn1Encode();

        APReq got = new APReq(der);
        // Decoding and then re-encoding must reproduce the exact bytes, so no field is dropped or
        // reordered.
        assertArrayEquals(der, got.asn1Encode());
        assertTrue(got.apOptions.get(2));
        assertFalse(got.apOptions.get(1));
        assertEquals(service, got.ticket.sname);
        assertEquals(70000, got.ticket.encPart.getBytes().length);
        Authenticator a = new Authenticator(new DerValue(got.authenticator.decrypt(session, 11)));
        assertEquals(client, a.cname);
        assertEquals(0x8003, a.cksum.getType());
        assertArrayEquals(gss, a.cksum.getBytes());
        assertEquals(0xFFFFFFF0, a.seqNumber.intValue());
        // KerberosTime carries whole seconds on the wire; the microseconds travel separately in
        // cusec, which is checked next.
        assertEquals(ctime.getTime() / 1000, a.ctime.getTime() / 1000);
        assertEquals(ctime.getMicroSeconds(), a.cusec);
        assertArrayEquals(subkey.getBytes(), a.subKey.getBytes());

        ApReq kerby = new ApReq();
        // Kerby decoding the same bytes shows that an independent decoder reads the encoding,
        // large ticket included.
        kerby.decode(der);
        assertEquals("host/server.example.com", kerby.getTicket().getSname().getName());
        assertEquals(70000, kerby.getTicket().getEncryptedEncPart().getCipher().length);
        // Dropping the last byte leaves the outer length larger than the data, which must raise
        // IOException.
        assertThrows(IOException.class, () -> new APReq(Arrays.copyOf(der, der.length - 1)));
    }

    @Test
    void asReqIsReadByAnotherDecoder() throws Exception {
        PrincipalName client = new PrincipalName(new String[] {"alice"}, 1, "EXAMPLE.COM");
        PrincipalName tgs = new PrincipalName(new String[] {"krbtgt", "EXAMPLE.COM"}, 2, "EXAMPLE.COM");
        KDCOptions options = new KDCOptions();
        options.set(15, true);
        KerberosTime till = new KerberosTime(1893456000000L);
        // The nonce 0xF0000001 has its top bit set, and the etypes are listed 18 then 17; Kerby
        // must see that order as AES256 then AES128.
        KDCReqBody body = new KDCReqBody(options, client, tgs, null, till, null, 0xF0000001, new int[] {18, 17},
                null, null, null);
        // The ENC-TIMESTAMP pre-auth element is made with the AES256 key; Kerby only checks its
        // type here.
        byte[] der = new ASReq(new PAData[] {PAData.encTimestamp(new EncryptionKey(KEY32, 18, null))}, body)
                .asn1Encode();

        AsReq kerby = new AsReq();
        kerby.decode(der);
        assertEquals("alice", kerby.getReqBody().getCname().getName());
        assertEquals("krbtgt/EXAMPLE.COM", kerby.getReqBody().getSname().getName());
        assertEquals("EXAMPLE.COM", kerby.getReqBody().getRealm());
        assertEquals(Arrays.asList(EncryptionType.AES256_CTS_HMAC_SHA1_96, EncryptionType.AES128_CTS_HMAC_SHA1_96),
                kerby.getReqBody().getEtypes());
        // Compared in milliseconds; till is built on a whole second, so no fraction can be lost in
        // the encoding.
        assertEquals(till.getTime(), kerby.getReqBody().getTill().getTime());
        assertEquals(PaDataType.ENC_TIMESTAMP, kerby.getPaData().getElements().get(0).getPaDataType());
    }

    @Test
    void krbErrorGivesCodeTextAndPaList() throws Exception {
        // The e-data is a METHOD-DATA with two entries: an empty ENC-TIMESTAMP marker, and an
        // ETYPE-INFO2 listing RC4 without a salt and AES256 with a salt and s2kparams.
        EtypeInfo2Entry rc4 = new EtypeInfo2Entry();
        rc4.setEtype(EncryptionType.RC4_HMAC);
        EtypeInfo2Entry aes = new EtypeInfo2Entry();
        aes.setEtype(EncryptionType.AES256_CTS_HMAC_SHA1_96);
        aes.setSalt("EXAMPLE.COMalice");
        aes.setS2kParams(new byte[] {0, 0, 16, 0});
        EtypeInfo2 info = new EtypeInfo2();
        info.add(rc4);
        info.add(aes);
        MethodData md = new MethodData();
        md.add(new PaDataEntry(PaDataType.ENC_TIMESTAMP, new byte[0]));
        md.add(new PaDataEntry(PaDataType.ETYPE_INFO2, info.encode()));
        KrbError e = new KrbError();
        e.setStime(new org.apache.kerby.kerberos.kerb.type.KerberosTime(1700000000000L));
        e.setErrorCode(KrbErrorCode.KDC_ERR_PREAUTH_REQUIRED);
        e.setRealm("EXAMPLE.COM");
        e.setSname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName("krbtgt/EXAMPLE.COM", NameType.NT_SRV_INST));
        e.setEtext("NEEDED_PREAUTH");
        e.setEdata(md.encode());
        byte[] der = e.encode();

        KRBError err = new KRBError(der);
        // Kerby's PREAUTH_REQUIRED arrives as code 25.
        assertEquals(25, err.errorCode);
        assertEquals("NEEDED_PREAUTH", err.eText);
        PAData[] pa = err.getPA();
        assertEquals(2, pa.length);
        // With the ETYPE-INFO2 present, the AES256 entry is returned instead of the fallback 17,
        // and RC4, though listed first, is passed over.
        assertEquals(18, PAData.getPreferredEType(pa, 17));
        PAData.SaltAndParams snp = PAData.getSaltAndParams(18, pa);
        assertEquals("EXAMPLE.COMalice", snp.salt);
        assertArrayEquals(new byte[] {0, 0, 16, 0}, snp.params);
        // No ETYPE-INFO2 entry exists for 17, so there is no salt to report.
        assertNull(PAData.getSaltAndParams(17, pa));
        // Given only the ENC-TIMESTAMP element, with no etype hints, the fallback 17 comes back.
        assertEquals(17, PAData.getPreferredEType(new PAData[] {pa[0]}, 17));
        // A KRB-ERROR's outer tag is not a TGS-REP's, so parsing it as one fails with
        // Asn1Exception.
        assertThrows(Asn1Exception.class, () -> new TGSRep(new DerValue(der)));
    }

    @Test
    void derEdgeRules() throws Exception {
        // In minimal two's complement, -129 is 0xFF7F, so the INTEGER is 02 02 ff 7f; element 1 of
        // Krb5.fields is the context-tag-1 field holding the type.
        byte[] neg = new PAData(-129, new byte[0]).asn1Encode();
        assertEquals(-129, Krb5.fields(new DerValue(neg), -1)[1].getInteger());
        assertTrue(hex(neg).contains("0202ff7f"));
        // A 200-byte address needs the long length form: 0x81 says one length byte follows, and
        // 0xc8 is 200.
        assertTrue(hex(new HostAddress(2, new byte[200]).asn1Encode()).contains("0481c8"));

        // Tag 0x18 is GeneralizedTime, and 0x11 is its 17-character length, including a .5
        // fraction of a second.
        DerValue t = new DerValue(new byte[] {0x18, 0x11, '2', '0', '2', '4', '0', '1', '0', '2', '0', '3', '0', '4',
            '0', '5', '.', '5', 'Z'});
        KerberosTime time = new KerberosTime(t);
        // The .5 fraction is read as 500 milliseconds.
        assertEquals(Instant.parse("2024-01-02T03:04:05.500Z").toEpochMilli(), time.getTime());
        // The output is read after the tag and length bytes and is 15 characters: the fraction is
        // dropped and Z is kept.
        assertEquals("20240102030405Z", new String(time.asn1Encode(), 2, 15, StandardCharsets.US_ASCII));
        // The first 16 bytes keep the tag, the length and 14 digits; setting the length to 14
        // leaves a time with no Z, which must be refused.
        byte[] noZone = Arrays.copyOf(t.toByteArray(), 16);
        noZone[1] = 14;
        assertThrows(IOException.class, () -> new KerberosTime(new DerValue(noZone)));
        // 0x80 is the indefinite length form, which DER does not allow.
        assertThrows(IOException.class, () -> new DerValue(new byte[] {0x30, (byte) 0x80, 0, 0}));

        // The 17-byte time encoding is padded with seven zero bytes; reset with true trims the
        // result back to the DER value's own 17 bytes.
        byte[] padded = Arrays.copyOf(time.asn1Encode(), 24);
        assertEquals(17, new EncryptedData(18, null, new byte[0]).reset(padded, true).length);
    }

    /**
     * Writes lower-case hex, two digits per byte, so tests can look for byte runs with contains.
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
