/*
 * Holds every field of a request body and encodes it in RFC 4120 order, passing null for absent
 * optional parts. cname may be null, and realm has no field of its own: it is taken from the
 * principals at encode time.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** KDC-REQ-BODY (RFC 4120 5.4.1); realm is the server's (sname's, else cname's). */
public class KDCReqBody {
    public final KDCOptions kdcOptions;
    public final PrincipalName cname;
    public final PrincipalName sname;
    public final KerberosTime from, till, rtime;
    public final int nonce;
    public final int[] eType;
    public final HostAddresses addresses;
    public final EncryptedData encAuthorizationData;
    public final Ticket[] additionalTickets;

    public KDCReqBody(KDCOptions kdcOptions, PrincipalName cname, PrincipalName sname, KerberosTime from,
            KerberosTime till, KerberosTime rtime, int nonce, int[] eType, HostAddresses addresses,
            EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        this.kdcOptions = kdcOptions;
        this.cname = cname;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        this.eType = eType;
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public byte[] asn1Encode() throws IOException {
        List<byte[]> et = new ArrayList<>();
        // eType is iterated unconditionally, so it must not be null; an empty array encodes an
        // empty SEQUENCE OF.
        for (int e : eType) {
            et.add(Krb5.integer(e));
        }
        List<byte[]> t = new ArrayList<>();
        // A null additionalTickets leaves the field out entirely, while an empty array encodes an
        // empty SEQUENCE OF.
        for (int i = 0; additionalTickets != null && i < additionalTickets.length; i++) {
            t.add(additionalTickets[i].asn1Encode());
        }
        // If both sname and cname are null, this throws NullPointerException.
        Realm realm = sname != null ? sname.getRealm() : cname.getRealm();
        // Field order runs from kdc-options [0] to additional-tickets [11]. from and rtime go
        // through Krb5.time, till is required, and the nonce is widened as unsigned, so -2 is sent
        // as 4294967294.
        return Krb5.seq(-1, kdcOptions.asn1Encode(), cname == null ? null : cname.asn1Encode(), realm.asn1Encode(),
                sname == null ? null : sname.asn1Encode(), Krb5.time(from), till.asn1Encode(), Krb5.time(rtime),
                Krb5.integer(nonce & 0xFFFFFFFFL), Krb5.seqOf(et), addresses == null ? null : addresses.asn1Encode(),
                encAuthorizationData == null ? null : encAuthorizationData.asn1Encode(),
                additionalTickets == null ? null : Krb5.seqOf(t));
    }
}
