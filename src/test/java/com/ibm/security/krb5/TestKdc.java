/*
 * Starts one Apache Kerby KDC per JVM and points this library's configuration at it, so tests
 * share a realm with a password user and a service. The constructor picks a free TCP port, then
 * configures and initialises the server. It creates both principals, exports the user's keys to a
 * keytab and starts serving. Last, it writes a krb5.conf naming the port and sets
 * java.security.krb5.conf to it. tgt and serviceCreds run real AS and TGS exchanges, and
 * serviceKey reads the service's key straight from the KDC's store.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;

/** An in-process Apache Kerby KDC (TCP on a free loopback port, AES only, pre-auth required) for the tests. */
public final class TestKdc {
    public static final String REALM = "EXAMPLE.COM";
    public static final String USER = "alice@EXAMPLE.COM";
    public static final String PASSWORD = "alice-secret";
    public static final String SERVICE = "host/server.example.com@EXAMPLE.COM";
    /**
     * Created lazily by get and never reset, so the conf property it sets stays in force for the
     * JVM; tests that swap the conf must restore it.
     */
    private static TestKdc instance;
    private final SimpleKdcServer kdc;
    private final File keytab;

    private TestKdc() throws Exception {
        final File dir = Files.createTempDirectory("testkdc").toFile();
        dir.deleteOnExit();
        int port;
        // Binding port 0 lets the OS pick a free loopback port; the socket is closed right away
        // and only the number is kept for the KDC.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm(REALM);
        // With UDP off, the KDC listens on TCP only, at the port chosen above.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        // Only AES256 and AES128 keys are made, so every principal key and session key is etype 18
        // or 17.
        kdc.getKdcConfig().setString(KdcConfigKey.ENCRYPTION_TYPES, "aes256-cts-hmac-sha1-96 aes128-cts-hmac-sha1-96");
        // Requiring pre-authentication makes a plain AS request fail first, which exercises the
        // client's pre-auth handling.
        kdc.getKdcConfig().setBoolean(KdcConfigKey.PREAUTH_REQUIRED, true);
        kdc.init();
        kdc.createPrincipal(USER, PASSWORD);
        // The service gets no password, so its keys exist only in the KDC's store, where
        // serviceKey reads them.
        kdc.createPrincipal(SERVICE);
        keytab = new File(dir, "alice.keytab");
        // The keytab is exported before start and holds the user's keys for both AES etypes.
        kdc.exportPrincipal(USER, keytab);
        kdc.start();
        final File conf = new File(dir, "krb5.conf");
        // The conf names REALM as the default and lists the KDC at the chosen port; Config.refresh
        // then makes the library read it.
        Files.writeString(conf.toPath(), "[libdefaults]\n default_realm = " + REALM
            + "\n[realms]\n " + REALM
            + " = {\n  kdc = 127.0.0.1:" + port + "\n }\n");
        System.setProperty("java.security.krb5.conf", conf.getPath());
        Config.refresh();
    }

    /**
     * synchronized so that concurrent callers still build only one KDC.
     */
    public static synchronized TestKdc get() throws Exception {
        if (instance == null) {
            instance = new TestKdc();
        }
        return instance;
    }

    /** A keytab file holding USER's keys. */
    public File keytab() {
        return keytab;
    }

    /** USER's TGT, got with PASSWORD through KrbAsReqBuilder. */
    public Credentials tgt() throws Exception {
        return new KrbAsReqBuilder(new PrincipalName(USER), PASSWORD.toCharArray()).action().getCreds();
    }

    /** A service ticket for SERVICE, got from tgt() through KrbTgsReq. */
    public Credentials serviceCreds() throws Exception {
        return new KrbTgsReq(tgt(), new PrincipalName(SERVICE)).getCreds();
    }

    /** SERVICE's long-term key of the given etype (17 or 18), as the KDC holds it. */
    public EncryptionKey serviceKey(int etype) throws Exception {
        final org.apache.kerby.kerberos.kerb.type.base.EncryptionKey k =
            kdc.getIdentityService().getIdentity(SERVICE).getKey(EncryptionType.fromValue(etype));
        // Rewraps the KDC's key bytes and kvno as this library's EncryptionKey, tagged with the
        // requested etype.
        return new EncryptionKey(k.getKeyData(), etype, k.getKvno());
    }
}
