/*
 * Holds a credential message as its tickets and still-encrypted enc-part. It is built from parts
 * or decoded from bytes after checking pvno and message type 22, and it is encoded back with those
 * two fields regenerated.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** KRB-CRED (RFC 4120 5.8): [APPLICATION 22] tickets and the encrypted EncKrbCredPart. */
public class KRBCred {
    public final Ticket[] tickets;
    public final EncryptedData encPart;

    public KRBCred(Ticket[] tickets, EncryptedData encPart) {
        this.tickets = tickets;
        this.encPart = encPart;
    }

    public KRBCred(byte[] encoding) throws KrbException, IOException {
        DerValue[] f = Krb5.fields(new DerValue(encoding), 22);
        Krb5.expect(f, 0, Krb5.PVNO);
        Krb5.expect(f, 1, 22);
        // tickets [2] is a SEQUENCE OF, decoded in order into an array of the same length; an
        // empty sequence gives an empty array.
        DerValue[] items = Krb5.items(Krb5.need(f, 2));
        tickets = new Ticket[items.length];
        for (int i = 0; i < items.length; i++) {
            tickets[i] = new Ticket(items[i]);
        }
        encPart = new EncryptedData(Krb5.need(f, 3));
    }

    public byte[] asn1Encode() throws KrbException, IOException {
        List<byte[]> l = new ArrayList<>();
        for (Ticket t : tickets) {
            l.add(t.asn1Encode());
        }
        return Krb5.seq(22, Krb5.integer(Krb5.PVNO), Krb5.integer(22), Krb5.seqOf(l), encPart.asn1Encode());
    }
}
