/*
 * Holds an AP-REQ that is either built from its three parts for sending or decoded from bytes, and
 * encodes it back with pvno and message type 14 added in front.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** AP-REQ (RFC 4120 5.5.1): [APPLICATION 14] options, ticket, encrypted authenticator. */
public class APReq {
    public final APOptions apOptions;
    public final Ticket ticket;
    public final EncryptedData authenticator;

    public APReq(APOptions apOptions, Ticket ticket, EncryptedData authenticator) {
        this.apOptions = apOptions;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    public APReq(byte[] encoding) throws KrbException, IOException {
        this(new DerValue(encoding));
    }

    public APReq(DerValue v) throws KrbException, IOException {
        // The application tag, pvno and msg-type are all checked before any field is decoded, so a
        // different message fails early; options, ticket and authenticator are all required.
        DerValue[] f = Krb5.fields(v, 14);
        Krb5.expect(f, 0, Krb5.PVNO);
        Krb5.expect(f, 1, 14);
        apOptions = new APOptions(Krb5.need(f, 2));
        ticket = new Ticket(Krb5.need(f, 3));
        authenticator = new EncryptedData(Krb5.need(f, 4));
    }

    public byte[] asn1Encode() throws IOException {
        return Krb5.seq(14, Krb5.integer(Krb5.PVNO), Krb5.integer(14), apOptions.asn1Encode(), ticket.asn1Encode(),
                authenticator.asn1Encode());
    }
}
