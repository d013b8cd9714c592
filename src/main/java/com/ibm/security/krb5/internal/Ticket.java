/*
 * Holds a ticket as its server principal and encrypted part and converts it to and from DER; the
 * realm is not stored on its own but carried by sname.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** Ticket (RFC 4120 5.3): [APPLICATION 1] tkt-vno, realm, sname, enc-part. */
public class Ticket {
    public final PrincipalName sname;
    public final EncryptedData encPart;

    public Ticket(PrincipalName sname, EncryptedData encPart) {
        this.sname = sname;
        this.encPart = encPart;
    }

    public Ticket(DerValue v) throws KrbException, IOException {
        // The [APPLICATION 1] tag and tkt-vno 5 are checked before any field is read.
        DerValue[] f = Krb5.fields(v, 1);
        Krb5.expect(f, 0, Krb5.PVNO);
        // The realm at [1] is attached to the principal built from sname at [2].
        sname = new PrincipalName(Krb5.need(f, 2), new Realm(Krb5.need(f, 1)));
        encPart = new EncryptedData(Krb5.need(f, 3));
    }

    public byte[] asn1Encode() throws IOException {
        // The realm field is written from sname, which gives back the realm the decoder attached.
        return Krb5.seq(1, Krb5.integer(Krb5.PVNO), sname.getRealm().asn1Encode(), sname.asn1Encode(),
                encPart.asn1Encode());
    }
}
