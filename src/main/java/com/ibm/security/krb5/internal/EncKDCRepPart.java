/*
 * Decodes the decrypted part of a KDC reply into its session key, nonce, flags, times, server name
 * and addresses; last-req [1] and key-expiration [3] are not read.
 */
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
    public final TicketFlags flags;
    public final KerberosTime authtime, starttime, endtime, renewTill;
    public final PrincipalName sname;
    public final HostAddresses caddr;

    public EncKDCRepPart(DerValue v) throws KrbException, IOException {
        // 0x79 is the constructed application tag 25 (0x60 + 25), so any other tag, including 26,
        // is decoded as an EncTGSRepPart.
        DerValue[] f = Krb5.fields(v, v.getTag() == 0x79 ? 25 : 26);
        key = new EncryptionKey(Krb5.need(f, 0));
        nonce = Krb5.need(f, 2).getInteger();
        flags = new TicketFlags(Krb5.need(f, 4));
        authtime = new KerberosTime(Krb5.need(f, 5));
        starttime = f[6] == null ? null : new KerberosTime(f[6]);
        endtime = new KerberosTime(Krb5.need(f, 7));
        renewTill = f[8] == null ? null : new KerberosTime(f[8]);
        // srealm [9] and sname [10] are joined into one PrincipalName; starttime, renew-till and
        // caddr stay null when absent.
        sname = new PrincipalName(Krb5.need(f, 10), new Realm(Krb5.need(f, 9)));
        caddr = f[11] == null ? null : new HostAddresses(f[11]);
    }
}
