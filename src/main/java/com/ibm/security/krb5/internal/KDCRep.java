/*
 * Decodes the outer KDC reply shared by AS-REP and TGS-REP. It checks the tag, pvno and message
 * type and keeps the ticket and enc-part still encrypted. The caller decrypts enc-part and stores
 * the result in encKDCRepPart, which stays null until then.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** KDC-REP (RFC 4120 5.4.2): AS-REP [APPLICATION 11] or TGS-REP [APPLICATION 13]; encKDCRepPart is set once decrypted. */
public class KDCRep {
    public final PAData[] pAData;
    public final PrincipalName cname;
    public final Ticket ticket;
    public final EncryptedData encPart;
    public EncKDCRepPart encKDCRepPart;

    /** Throws Asn1Exception when v is not this message type (e.g. a KRB-ERROR). */
    public KDCRep(DerValue v, int msgType) throws KrbException, IOException {
        DerValue[] f = Krb5.fields(v, msgType);
        Krb5.expect(f, 0, Krb5.PVNO);
        Krb5.expect(f, 1, msgType);
        // padata [2] is optional; crealm [3] and cname [4] become one PrincipalName.
        pAData = f[2] == null ? null : PAData.list(f[2]);
        cname = new PrincipalName(Krb5.need(f, 4), new Realm(Krb5.need(f, 3)));
        ticket = new Ticket(Krb5.need(f, 5));
        encPart = new EncryptedData(Krb5.need(f, 6));
    }
}
