/*
 * Tests FileCredentialsCache writing and reading the MIT credentials cache layout through streams.
 * One test fills a cache with real TGT and service credentials from the shared KDC plus a config
 * entry, writes it and reads it back. Another reads hand-built version 3 and 4 caches. The rest
 * cover how addCredential keeps one entry per server and how null streams are refused. handMade,
 * name and data write the binary layout field by field, big-endian, through DataOutputStream.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbTgsReq;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FileCredentialsCacheTest {
    /**
     * This is the same string as TestKdc.SERVICE, so the KDC can issue a ticket for it.
     */
    private static final String SERVICE = "host/server.example.com@EXAMPLE.COM";

    @Test
    void writesKdcCredentialsAndReadsThemBack() throws Exception {
        // Called for its side effect of starting the KDC and pointing the conf property at it.
        TestKdc.get();
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName(TestKdc.USER), TestKdc.PASSWORD.toCharArray());
        builder.action();
        KrbTgsReq tgsReq = new KrbTgsReq(builder.getCreds(), new PrincipalName(SERVICE));
        Credentials service = tgsReq.getCreds();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileCredentialsCache cache = new FileCredentialsCache(new PrincipalName(TestKdc.USER), out);
        // The TGT goes in first and the service ticket second; the reads below pick the service
        // entry by index 1.
        cache.addCredential(builder.getCCreds());
        cache.addCredential(tgsReq.getCCreds());
        cache.addListener(new ConfigEntry("pa_type", "krbtgt/EXAMPLE.COM@EXAMPLE.COM", new byte[] {'2'}));
        cache.writeCache();

        // With a null principal, the reader takes the principal from the stream's default
        // principal.
        FileCredentialsCache read = new FileCredentialsCache(null, new ByteArrayInputStream(out.toByteArray()));
        assertEquals(new PrincipalName(TestKdc.USER), read.getPrincipal());
        assertEquals(2, read.getCredentials().length);
        PrincipalName tgs = new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM");
        assertEquals(tgs, read.getTgt().getServer());
        // assertSame shows that getTgt and lookupByName return the same stored object.
        assertSame(read.getTgt(), read.lookupByName(tgs));
        assertEquals(tgs, read.getDefaultCredentials().getServer());
        // lookupByName finds only names whose second component is the realm
        CredentialEntry entry = read.getCredentials()[1];
        assertEquals(new PrincipalName(SERVICE), entry.getServer());
        Credentials back = entry.toCredentials();
        assertEquals(service.getClient(), back.getClient());
        // The session key bytes and etype, the ticket encoding and the flags must survive the
        // round trip unchanged.
        assertArrayEquals(service.getSessionKey().getBytes(), back.getSessionKey().getBytes());
        assertEquals(service.getSessionKey().getEType(), back.getSessionKey().getEType());
        assertArrayEquals(service.getTicket().asn1Encode(), back.getTicket().asn1Encode());
        assertEquals(service.getFlags(), back.getFlags());
        // The cache stores times as whole seconds, so both sides drop the milliseconds before
        // comparing.
        assertEquals(service.getEndTime().getTime() / 1000, back.getEndTime().getTime() / 1000);
        assertArrayEquals(new byte[] {'2'}, read.getConfigEntry("pa_type").getData());
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", read.getConfigEntry("pa_type").getPrincipal());
        // Only the name that was written is found; an unknown name gives null.
        assertNull(read.getConfigEntry(""));
    }

    @Test
    void addCredentialKeepsTheNewerEntryForAServer() throws Exception {
        FileCredentialsCache cache = new FileCredentialsCache(new PrincipalName(TestKdc.USER), new ByteArrayOutputStream());
        // entry(n) makes a ticket for the same server that starts at n seconds and ends at 2n, so
        // 2000 is later than both 1000 and 1500 on both times.
        CredentialEntry older = entry(1000);
        CredentialEntry newer = entry(2000);
        cache.addCredential(older);
        cache.addCredential(newer);
        cache.addCredential(entry(1500));
        // The newer entry replaced the older one, and the 1500 entry, added after it, was not
        // taken.
        assertEquals(1, cache.getCredentials().length);
        assertSame(newer, cache.getCredentials()[0]);
    }

    @Test
    void refusesNullStreams() throws Exception {
        PrincipalName name = new PrincipalName(TestKdc.USER);
        // A null input stream is refused; the InputStream cast selects the reading constructor.
        assertThrows(IllegalArgumentException.class, () -> new FileCredentialsCache(name, (InputStream) null));
        InputStream in = new ByteArrayInputStream(handMade(0x0504));
        // The three-argument form needs both streams, so a null output stream is refused as well.
        assertThrows(IllegalArgumentException.class, () -> new FileCredentialsCache(name, in, null));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With both streams, the cache read from one is written to the other, and the copy still
        // holds its single credential.
        new FileCredentialsCache(name, new ByteArrayInputStream(handMade(0x0504)), out).writeCache();
        assertEquals(1, new FileCredentialsCache(null, new ByteArrayInputStream(out.toByteArray())).getCredentials().length);
    }

    @Test
    void readsVersions3And4() throws Exception {
        // 0x0503 and 0x0504 are MIT ccache formats 3 and 4; both must give the same principal,
        // key, times, address and options.
        for (int version : new int[] {0x0503, 0x0504}) {
            FileCredentialsCache cache = new FileCredentialsCache(null, new ByteArrayInputStream(handMade(version)));
            assertEquals(new PrincipalName(TestKdc.USER), cache.getPrincipal());
            CredentialEntry entry = cache.getCredentials()[0];
            assertEquals(new PrincipalName(SERVICE), entry.getServer());
            assertEquals(17, entry.key.getEType());
            assertEquals(16, entry.key.getBytes().length);
            // The third time written, 2000 seconds, is the end time, read back as 2,000,000
            // milliseconds.
            assertEquals(2000000L, entry.endtime.getTime());
            assertArrayEquals(new byte[] {127, 0, 0, 1}, entry.addresses.getAddresses()[0].address);
            assertTrue(entry.loginOptions.match(new LoginOptions(0x40000000)));
            // The only ticket is for the host service, not krbtgt, so there is no TGT.
            assertNull(cache.getTgt());
        }
        // Version 0x0502 is not accepted and raises IOException.
        assertThrows(IOException.class,
                () -> new FileCredentialsCache(null, new ByteArrayInputStream(new byte[] {5, 2, 0, 0})));
    }

    private static CredentialEntry entry(long startSeconds) throws Exception {
        // The start time is startSeconds in milliseconds and the end time is twice that; the key
        // is 16 bytes with etype 17.
        return new CredentialEntry(new PrincipalName(TestKdc.USER), new PrincipalName(SERVICE),
                new EncryptionKey(new byte[16], 17, null), null, new KerberosTime(startSeconds * 1000),
                new KerberosTime(startSeconds * 2000), null, false, new TicketFlags(0), null, null, null);
    }

    /** A cache as MIT writes it: alice's ticket for SERVICE, with one address and one authdata element. */
    private static byte[] handMade(int version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The stream opens with the 16-bit version, and only version 4 carries the header-tag
        // block after it.
        out.writeShort(version);
        if (version == 0x0504) {
            // Header length 12 covers one tag: 2 bytes of tag 1 (the time offset), 2 bytes of
            // length 8, and an 8-byte value that writeLong fills with 0 seconds and 5
            // microseconds.
            out.writeShort(12);
            out.writeShort(1);
            out.writeShort(8);
            out.writeLong(5);
        }
        // The default principal comes first, then the credential's client, then its server.
        name(out, "alice");
        name(out, "alice");
        name(out, "host", "server.example.com");
        out.writeShort(17);
        // Version 3 repeats the 16-bit key type, so it is written twice there.
        if (version == 0x0503) {
            out.writeShort(17);
        }
        // The key is a length prefix and 16 bytes, the size for AES128 (etype 17).
        data(out, new byte[16]);
        // These are authtime, starttime, endtime and renew-till, each in 32-bit seconds; 2000 is
        // the end time the test checks.
        for (int time : new int[] {1000, 1000, 2000, 0}) {
            out.writeInt(time);
        }
        // The is_skey flag 0 is followed by the 32-bit ticket flags.
        out.writeByte(0);
        out.writeInt(0x40800000);
        // One address of type 2 (IPv4) holds the four loopback bytes.
        out.writeInt(1);
        out.writeShort(2);
        data(out, new byte[] {127, 0, 0, 1});
        // One authdata element of type 1 holds three zero bytes.
        out.writeInt(1);
        out.writeShort(1);
        data(out, new byte[3]);
        // An empty ticket and an empty second ticket close the credential.
        data(out, new byte[0]);
        data(out, new byte[0]);
        return bytes.toByteArray();
    }

    private static void name(DataOutputStream out, String... names) throws IOException {
        // Name type 1, the component count, the realm and then each component, with every string
        // length-prefixed; all names are in EXAMPLE.COM.
        out.writeInt(1);
        out.writeInt(names.length);
        data(out, "EXAMPLE.COM".getBytes(StandardCharsets.UTF_8));
        for (String name : names) {
            data(out, name.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void data(DataOutputStream out, byte[] data) throws IOException {
        // Every string or byte block is a 32-bit length followed by its bytes.
        out.writeInt(data.length);
        out.write(data);
    }
}
