/*
 * Turns a decrypted KDC reply into a CredentialEntry: the client name and ticket come from the
 * reply itself, and every other field comes from its decrypted part.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.Ticket;

/** A cache entry made from a KDC reply (AS-REP or TGS-REP) whose encrypted part has been decrypted. */
public class CachedCredentials extends CredentialEntry {

    public CachedCredentials(KDCRep rep, Ticket secondTicket) {
        // Delegates with the decrypted part fetched once, so every field below comes from the same
        // part.
        this(rep, rep.encKDCRepPart, secondTicket);
    }

    private CachedCredentials(KDCRep rep, EncKDCRepPart part, Ticket secondTicket) {
        // isSKey is true exactly when a second ticket is given.
        super(rep.cname, part.sname, part.key, part.authtime, part.starttime, part.endtime, part.renewTill,
                secondTicket != null, part.flags, part.caddr, rep.ticket, secondTicket);
    }
}
