/*
 * Builds a TGS-REQ from a TGT and sends it to the KDC of the TGT's realm. The constructor encodes
 * the body, takes a keyed checksum of it under the TGT session key, and wraps that in an
 * authenticator inside an AP-REQ carried as padata type 1. getCreds sends this request at most
 * once, keeps the resulting KrbTgsRep, and returns its credentials; getCCreds reuses the same
 * reply.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.ccache.CachedCredentials;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.EncTypeConfig;

import java.io.IOException;

/**
 * A TGS exchange (RFC 4120 3.3): asks the KDC of the TGT's realm for a ticket to a service. The PA-TGS-REQ
 * authenticator (usage 7, no subkey) carries the keyed checksum of the request body (usage 6).
 */
public final class KrbTgsReq {
    /** The key of the reply's encrypted part: the TGT's session key (no subkey is sent). */
    final EncryptionKey key;
    private final PrincipalName princName;
    private final PrincipalName servName;
    private final String kdcRealm;
    private final TGSReq tgsReq;
    private KrbTgsRep rep;

    public KrbTgsReq(Credentials tgt, PrincipalName service) throws KrbException, IOException {
        this.key = tgt.getSessionKey();
        this.princName = tgt.getClient();
        this.servName = service;
        final String[] tgs = tgt.getServer().getNameStrings();
        // A two-component TGT server name (krbtgt/X) gives X as the target realm, so a TGT for
        // krbtgt/B@A is sent to realm B; other names use the server's realm.
        this.kdcRealm = tgs.length == 2 ? tgs[1] : tgt.getServer().getRealmString();
        final KerberosTime now = KerberosTime.now();
        // No client name in the body; till is one day from now, the nonce is made non-negative as
        // in KrbAsReq, and etypes come from the default list.
        final KDCReqBody body = new KDCReqBody(new KDCOptions(), null, service, null,
                new KerberosTime(now.getTime() + KrbAsReq.DAY), null, KrbAsReq.RANDOM.nextInt() & 0x7fffffff,
                EncTypeConfig.getDefaultEtypes(null), null, null, null);
        // The body is encoded here and again when the request is sent, so both encodings must
        // match for the checksum to verify. The Checksum constructor accepts only types 15 and 16,
        // so session keys whose etype maps to other types throw KrbException(15).
        final Checksum cksum = new Checksum(EncTypeConfig.getInstance(key.getEType()).checksumType(),
                body.asn1Encode(), key, Des3EType.KD_TGS_REQ_AUTH_CKSUM);
        final Authenticator authenticator = new Authenticator(princName, cksum, now.getMicroSeconds(), now,
                null, null, null);
        // The authenticator is encrypted under the TGT session key with the TGS-REQ authenticator
        // key usage.
        final APReq apReq = new APReq(new APOptions(), tgt.getTicket(),
                new EncryptedData(key, authenticator.asn1Encode(), Des3EType.KD_TGS_REQ_AUTH));
        this.tgsReq = new TGSReq(new PAData[] { new PAData(1, apReq.asn1Encode()) }, body);
    }

    /** Sends the request (once) and returns the service ticket's credentials. */
    public Credentials getCreds() throws KrbException, IOException {
        // A failed send leaves rep null, so the next call tries again; a successful reply is
        // reused afterwards.
        if (rep == null) {
            rep = new KrbTgsRep(new KdcComm(kdcRealm).send(tgsReq.asn1Encode()), this);
        }
        return rep.getCreds();
    }

    /** The service ticket as a cache entry. */
    public CachedCredentials getCCreds() throws KrbException, IOException {
        // Called for its side effect: it makes sure rep is set before it is used.
        getCreds();
        return rep.toCredentialCache();
    }

    TGSReq getTgsReq() {
        return tgsReq;
    }

    /**
     * These fixed answers say no subkey, no aliases and no additional ticket are part of this
     * request.
     */
    boolean usesSubKey() {
        return false;
    }

    PrincipalName getServerAlias() {
        return null;
    }

    PrincipalName getClientAlias() {
        return null;
    }

    /** The additional ticket (user-to-user): none. */
    Ticket getTicket() {
        return null;
    }

    PrincipalName getPrincName() {
        return princName;
    }

    PrincipalName getServName() {
        return servName;
    }
}
