package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * EncKDCRepPart (RFC 4120 5.4.2): EncASRepPart [APPLICATION 25] or EncTGSRepPart [APPLICATION 26]; either tag
 * is taken for either reply, as 5.4.2's compatibility note allows.
 */
public class EncKDCRepPart {
    public final EncryptionKey key;
    public final int nonce;
    public final KerberosTime keyExpiration;
    public final TicketFlags flags;
    public final KerberosTime authtime, starttime, endtime, renewTill;
    public final PrincipalName sname;
    public final HostAddresses caddr;
    public final PAData[] pAData;
    private final DerValue lastReq;

    public EncKDCRepPart(DerValue v) throws KrbException, IOException {
        DerValue[] f = Krb5.fields(v, v.getTag() == 0x79 ? 25 : 26);
        key = new EncryptionKey(Krb5.need(f, 0));
        lastReq = Krb5.need(f, 1);
        nonce = Krb5.need(f, 2).getInteger();
        keyExpiration = f[3] == null ? null : new KerberosTime(f[3]);
        flags = new TicketFlags(Krb5.need(f, 4));
        authtime = new KerberosTime(Krb5.need(f, 5));
        starttime = f[6] == null ? null : new KerberosTime(f[6]);
        endtime = new KerberosTime(Krb5.need(f, 7));
        renewTill = f[8] == null ? null : new KerberosTime(f[8]);
        sname = new PrincipalName(Krb5.need(f, 10), new Realm(Krb5.need(f, 9)));
        caddr = f[11] == null ? null : new HostAddresses(f[11]);
        pAData = f[12] == null ? null : PAData.list(f[12]);
    }

    public byte[] asn1Encode(int app) throws IOException {
        return Krb5.seq(app, key.asn1Encode(), lastReq.toByteArray(), Krb5.integer(nonce & 0xFFFFFFFFL),
                Krb5.time(keyExpiration), flags.asn1Encode(), authtime.asn1Encode(), Krb5.time(starttime),
                endtime.asn1Encode(), Krb5.time(renewTill), sname.getRealm().asn1Encode(), sname.asn1Encode(),
                caddr == null ? null : caddr.asn1Encode(), PAData.encode(pAData));
    }
}
