/*
 * Builds the AS-REQ message for a client, filling in defaults for the service name and end time.
 * When a key is given, a PA-ENC-TIMESTAMP goes first, ahead of any extra pre-auth data. The key is
 * kept so that KrbAsRep can reuse it to decrypt the reply. DAY and RANDOM are shared with
 * KrbTgsReq.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An AS-REQ (RFC 4120 5.4.1); with a key, it carries PA-ENC-TIMESTAMP. */
final class KrbAsReq {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    static final SecureRandom RANDOM = new SecureRandom();
    private final ASReq asReq;
    private final EncryptionKey preAuthKey;

    KrbAsReq(EncryptionKey pakey, KDCOptions options, PrincipalName cname, PrincipalName sname, KerberosTime from,
            KerberosTime till, KerberosTime rtime, int[] eTypes, HostAddresses addresses, PAData[] extraPAs)
            throws KrbException, IOException {
        final String realm = cname.getRealmAsString();
        if (sname == null) {
            // By default the service is krbtgt/REALM@REALM, using the client's realm.
            sname = new PrincipalName(new String[] { "krbtgt", realm }, PrincipalName.KRB_NT_SRV_INST, realm);
        }
        if (till == null) {
            // Default end time is one day from now.
            till = new KerberosTime(System.currentTimeMillis() + DAY);
        }
        final List<PAData> pa = new ArrayList<>();
        if (pakey != null) {
            pa.add(PAData.encTimestamp(pakey));
        }
        if (extraPAs != null) {
            pa.addAll(Arrays.asList(extraPAs));
        }
        final KDCReqBody body = new KDCReqBody(options != null ? options : new KDCOptions(), cname, sname, from, till,
                rtime, RANDOM.nextInt() & 0x7fffffff, eTypes, addresses, null, null);
        // When there is no pre-auth data at all, padata is passed as null, not as an empty array.
        asReq = new ASReq(pa.isEmpty() ? null : pa.toArray(new PAData[0]), body);
        preAuthKey = pakey;
    }

    byte[] encoding() throws IOException {
        return asReq.asn1Encode();
    }

    ASReq getMessage() {
        return asReq;
    }

    /** The key of the PA-ENC-TIMESTAMP, or null. */
    EncryptionKey getPreAuthKey() {
        return preAuthKey;
    }
}
