/*
 * Drives AS exchanges against the shared TestKdc through KrbAsReqBuilder. It covers password and
 * keytab logins, a rejected password, keys from getKeys compared with the KDC's keys, the
 * builder's single-use rule, and a reply checked against a request it was not sent for. The KDC
 * offers only etypes 17 (AES128) and 18 (AES256), so the credential checks expect one of those.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.keytab.KeytabEntry;
import org.junit.jupiter.api.Test;

class KrbAsReqBuilderTest {
    private final TestKdc kdc = TestKdc.get();

    KrbAsReqBuilderTest() throws Exception {
    }

    @Test
    void passwordGetsTgtAfterPreauthRetry() throws Exception {
        // The KDC requires pre-authentication, so a TGT only comes back if the builder answers the
        // KDC's demand for it; 18 is AES256, the stronger of the two configured etypes.
        final Credentials tgt = kdc.tgt();
        assertEquals(new PrincipalName(TestKdc.USER), tgt.getClient());
        assertEquals(new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM"), tgt.getServer());
        assertEquals(18, tgt.getSessionKey().getEType());
    }

    @Test
    void keytabGetsTgtWithEitherAesKey() throws Exception {
        final Keytab full = Keytab.loadKeytab(kdc.keytab());
        final org.apache.kerby.kerberos.kerb.type.base.PrincipalName user =
            new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(TestKdc.USER);
        // Runs once per AES etype: 17 is AES128 and 18 is AES256 (RFC 3962).
        for (int etype : new int[] { 17, 18 }) {
            final Keytab one = new Keytab();
            // Copies just the user's key of the current etype into a one-entry keytab, so the
            // login has no other key to use.
            for (KeytabEntry entry : full.getKeytabEntries(user)) {
                if (entry.getKey().getKeyType().getValue() == etype) {
                    one.addEntry(entry);
                }
            }
            final File file = File.createTempFile("aes" + etype, ".keytab");
            file.deleteOnExit();
            one.store(file);
            // the request offers only the keytab's etype, so the reply is encrypted in it
            final Credentials tgt = new KrbAsReqBuilder(new PrincipalName(TestKdc.USER), KeyTab.getInstance(file))
                .action().getCreds();
            assertEquals(new PrincipalName(TestKdc.USER), tgt.getClient());
            assertEquals(etype, tgt.getSessionKey().getEType());
        }
    }

    @Test
    void wrongPasswordRefusedWithKdcCode() throws Exception {
        final KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName(TestKdc.USER), "wrong".toCharArray());
        final KrbException e = assertThrows(KrbException.class, builder::action);
        // Kerby answers a bad PA-ENC-TIMESTAMP with 31 (bad integrity) where MIT says 24 (pre-auth failed)
        assertEquals(31, e.returnCode());
        // The exception carries the KDC's KRB-ERROR, and that error's own code agrees with
        // returnCode.
        assertEquals(31, e.getError().errorCode);
    }

    @Test
    void getKeysMatchTheKdcKeys() throws Exception {
        // getKeys(false) returns keys built from the password given to the builder; the keytab
        // holds the KDC's keys for the same user, so each of the two keys (one per configured
        // etype) must match one by type and bytes.
        final EncryptionKey[] keys = new KrbAsReqBuilder(new PrincipalName(TestKdc.USER),
                TestKdc.PASSWORD.toCharArray()).getKeys(false);
        final KerberosKey[] kdcKeys = KeyTab.getInstance(kdc.keytab()).getKeys(new KerberosPrincipal(TestKdc.USER));
        assertEquals(2, keys.length);
        for (EncryptionKey key : keys) {
            assertTrue(Arrays.stream(kdcKeys).anyMatch(k -> k.getKeyType() == key.getEType()
                    && Arrays.equals(k.getEncoded(), key.getBytes())), "etype " + key.getEType());
        }
    }

    @Test
    void actionTwiceRefused() throws Exception {
        final KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName(TestKdc.USER),
                TestKdc.PASSWORD.toCharArray());
        builder.action();
        // A builder serves a single exchange; a second action call throws IllegalStateException.
        assertThrows(IllegalStateException.class, builder::action);
    }

    @Test
    void replyToAnotherRequestRefused() throws Exception {
        final PrincipalName user = new PrincipalName(TestKdc.USER);
        final char[] password = TestKdc.PASSWORD.toCharArray();
        // The AES256 key is derived once and shared by both requests, so they differ only in what
        // each request generates itself.
        final EncryptionKey key = EncryptionKey.acquireSecretKey(password, user.getSalt(), 18, null);
        final KrbAsReq sent = new KrbAsReq(key, new KDCOptions(), user, null, null, null, null, new int[] { 18 }, null, null);
        final KrbAsReq other = new KrbAsReq(key, new KDCOptions(), user, null, null, null, null, new int[] { 18 }, null, null);
        // Sends the raw request bytes through KdcComm directly, without the builder, and parses
        // the answer as an AS-REP.
        final KrbAsRep reply = new KrbAsRep(new KdcComm(TestKdc.REALM).send(sent.encoding()));
        // the other request's nonce differs: the reply is taken for modified (RFC 4120 3.1.5)
        assertEquals(41, assertThrows(KrbException.class, () -> reply.decryptUsingPassword(password, other, user)).returnCode());
        // Decrypting against the request that was actually sent passes the check and yields
        // credentials for the user.
        reply.decryptUsingPassword(password, sent, user);
        assertEquals(user, reply.getCreds().getClient());
    }
}
