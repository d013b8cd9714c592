/*
 * Runs an interactive kinit: it reads principal and password through a callback handler, runs the
 * AS exchange, writes the TGT to a new cache file and reads that file back to print it. With a
 * service argument it uses the stored TGT for a TGS exchange and rewrites the file with its old
 * entries plus the new ticket.
 */
package com.ibm.security.krb5.example;

import com.ibm.security.auth.callback.Krb5CallbackHandler;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.KrbTgsReq;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

/**
 * Gets a TGT with a password typed at the console, stores it in an MIT credential cache file, reads the file
 * back and prints the TGT; given a service principal, also gets a ticket for it and adds it to the cache.
 * Usage: Kinit [-c cache-file] [service-principal]. The KDC comes from krb5.conf (java.security.krb5.conf,
 * KRB5_CONFIG or /etc/krb5.conf).
 */
public final class Kinit {

    public static void main(String[] args) throws Exception {
        try {
            run(args);
        }
        catch (KrbException e) {
            // the exception's own text is empty (its format keys are hidden): print the code and its RFC 4120 text
            System.err.println("Kerberos error " + e.returnCode() + ": " + e.getMessage());
            // Exits with status 1 on a KrbException; any other exception leaves main uncaught.
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        String cache = "/tmp/krb5cc_" + System.getProperty("user.name");
        String service = null;
        for (int i = 0; i < args.length; i++) {
            // Every argument except -c and its value becomes the service, so the last one wins; a
            // trailing -c has no value and is taken as the service name "-c".
            if (args[i].equals("-c") && i + 1 < args.length) {
                cache = args[++i];
            }
            else {
                service = args[i];
            }
        }

        if (System.console() == null) {
            // piped input: hand it out a byte at a time, so the handler's reader for the name leaves the password
            System.setIn(new FilterInputStream(System.in) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // Each bulk read returns at most one byte and available() reports nothing
                    // waiting, so a reader gets input no faster than one byte per call.
                    return super.read(b, off, Math.min(len, 1));
                }

                @Override
                public int available() {
                    return 0;
                }
            });
        }
        NameCallback name = new NameCallback("Principal: ");
        PasswordCallback password = new PasswordCallback("Password: ", false);
        new Krb5CallbackHandler().handle(new Callback[] { name, password });
        PrincipalName client = new PrincipalName(name.getName().trim());

        KrbAsReqBuilder builder = new KrbAsReqBuilder(client, password.getPassword());
        // getPassword returned a copy, so this wipes only the callback's own array; the builder
        // keeps the copy it was given.
        password.clearPassword();
        // The exchange runs before the cache file is opened, so a failed login leaves an existing
        // cache untouched.
        builder.action();
        try (OutputStream out = new FileOutputStream(cache)) {
            FileCredentialsCache ccache = new FileCredentialsCache(client, out);
            ccache.addCredential(builder.getCCreds());
            ccache.writeCache();
        }
        // Called only after getCCreds has been written out, because the cached credentials come
        // from the builder.
        builder.destroy();

        FileCredentialsCache ccache;
        // Parses the cache back from disk, so what is printed is what the file holds.
        try (InputStream in = new FileInputStream(cache)) {
            ccache = new FileCredentialsCache(client, in);
        }
        System.out.println("Credential cache " + cache + ", default principal " + ccache.getPrincipal());
        Credentials tgt = ccache.getTgt().toCredentials();
        print("TGT", tgt);

        if (service != null) {
            KrbTgsReq tgsReq = new KrbTgsReq(tgt, new PrincipalName(service));
            print("Service ticket", tgsReq.getCreds());
            // The file is read into memory first because opening a FileOutputStream on the same
            // path truncates it, and the old entries would be lost.
            byte[] old = Files.readAllBytes(Paths.get(cache));
            try (OutputStream out = new FileOutputStream(cache)) {
                // Old entries come from the in-memory bytes, and writeCache writes them together
                // with the service ticket to the emptied file.
                FileCredentialsCache updated = new FileCredentialsCache(client, new ByteArrayInputStream(old), out);
                updated.addCredential(tgsReq.getCCreds());
                updated.writeCache();
            }
            System.out.println("Service ticket added to " + cache);
        }
    }

    private static void print(String title, Credentials creds) throws Exception {
        System.out.println(title + ":");
        System.out.println("  client:  " + creds.getClient());
        System.out.println("  server:  " + creds.getServer());
        System.out.println("  key etype: " + creds.getSessionKey().getEType());
        System.out.println("  auth time:  " + time(creds.getAuthTime()));
        System.out.println("  start time: " + time(creds.getStartTime()));
        System.out.println("  end time:   " + time(creds.getEndTime()));
        // Renew-till prints only when present; other missing times show "-" through time().
        if (creds.getRenewTill() != null) {
            System.out.println("  renew till: " + time(creds.getRenewTill()));
        }
    }

    private static String time(KerberosTime t) {
        return t == null ? "-" : new Date(t.getTime()).toString();
    }
}
