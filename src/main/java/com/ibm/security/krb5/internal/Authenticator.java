/*
 * Holds an authenticator that is either built from parts for sending or decoded from a DerValue,
 * and encodes it in field order, passing absent optional fields as null. The client realm has no
 * field of its own here: decoding folds crealm into cname, and encoding takes it back out of
 * cname.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** Authenticator (RFC 4120 5.5.1): [APPLICATION 2]. */
public class Authenticator {
    public final PrincipalName cname;
    public final Checksum cksum;
    public final int cusec;
    public final KerberosTime ctime;
    public final EncryptionKey subKey;
    public final Integer seqNumber;
    public final AuthorizationData authorizationData;

    public Authenticator(PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime,
            EncryptionKey subKey, Integer seqNumber, AuthorizationData authorizationData) {
        this.cname = cname;
        this.cksum = cksum;
        this.cusec = cusec;
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
        this.authorizationData = authorizationData;
    }

    public Authenticator(DerValue v) throws KrbException, IOException {
        DerValue[] f = Krb5.fields(v, 2);
        Krb5.expect(f, 0, Krb5.PVNO);
        // crealm [1] and cname [2] are combined into one PrincipalName.
        cname = new PrincipalName(Krb5.need(f, 2), new Realm(Krb5.need(f, 1)));
        cksum = f[3] == null ? null : new Checksum(f[3]);
        cusec = Krb5.need(f, 4).getInteger();
        ctime = new KerberosTime(Krb5.need(f, 5));
        subKey = f[6] == null ? null : new EncryptionKey(f[6]);
        // Optional fields [3], [6], [7] and [8] become null when absent, and asn1Encode passes
        // null for them again.
        seqNumber = f[7] == null ? null : f[7].getInteger();
        authorizationData = f[8] == null ? null : new AuthorizationData(f[8]);
    }

    public byte[] asn1Encode() throws IOException {
        // seqNumber is widened as unsigned before encoding, so a stored -1 is written as
        // 4294967295.
        return Krb5.seq(2, Krb5.integer(Krb5.PVNO), cname.getRealm().asn1Encode(), cname.asn1Encode(),
                cksum == null ? null : cksum.asn1Encode(), Krb5.integer(cusec), ctime.asn1Encode(),
                subKey == null ? null : subKey.asn1Encode(), seqNumber == null ? null : Krb5.integer(seqNumber & 0xFFFFFFFFL),
                authorizationData == null ? null : authorizationData.asn1Encode());
    }
}
