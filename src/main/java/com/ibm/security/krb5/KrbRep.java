/*
 * Checks that a decrypted KDC reply answers the request that produced it, and throws
 * KrbApErrException(41) on any mismatch. KrbAsRep calls check after filling in rep.encKDCRepPart.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;

/** What the AS and TGS replies share: the checks of a decrypted reply against its request (RFC 4120 3.1.5). */
class KrbRep {
    /** Allowed clock difference for a requested start time (RFC 4120 1.6). */
    private static final long SKEW = 5 * 60 * 1000L;

    KrbRep() {
    }

    /** Throws KrbApErrException(41, modified) when the reply does not answer the request. */
    static void check(boolean isAsReq, KDCReq req, KDCRep rep, EncryptionKey key) throws KrbException {
        final KDCReqBody body = req.getReqBody();
        final EncKDCRepPart part = rep.encKDCRepPart;
        // Every condition below must hold: the nonce matches; the client name matches (AS only);
        // the requested, replied and ticket server names agree; the start time (or authtime if no
        // start time) is within SKEW of the requested from time; the end time is at or before
        // till; and the renew time is at or before rtime. Example: a start time 360,000 ms off
        // exceeds 300,000 and fails.
        if (part.nonce != body.nonce
                || isAsReq && !body.cname.equals(rep.cname)
                || !body.sname.equals(part.sname)
                || !part.sname.equals(rep.ticket.sname)
                || body.from != null && Math.abs(time(part.starttime, part.authtime) - body.from.getTime()) > SKEW
                || !notAfter(part.endtime, body.till)
                || part.renewTill != null && !notAfter(part.renewTill, body.rtime)) {
            throw new KrbApErrException(41);
        }
    }

    private static long time(KerberosTime t, KerberosTime otherwise) {
        // Uses t when present and otherwise falls back to the second argument, as authtime stands
        // in for an absent starttime.
        return (t != null ? t : otherwise).getTime();
    }

    /** t is at or before limit; a limit of 0 (RFC 4120: "no end") holds anything. */
    private static boolean notAfter(KerberosTime t, KerberosTime limit) {
        // A null limit also holds anything, so an absent till or rtime imposes no bound.
        return limit == null || limit.getTime() == 0 || t.getTime() <= limit.getTime();
    }
}
