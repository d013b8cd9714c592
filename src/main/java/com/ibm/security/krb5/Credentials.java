/*
 * Immutable carrier for what a decrypted KDC reply yields. KrbAsRep builds one after the reply
 * passes its checks. KrbTgsReq reads the session key, client, server and ticket from a TGT
 * instance to build its request. Getters return the stored objects themselves, so callers share
 * them with this instance.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/** A ticket with its session key and the reply's names, flags and times. */
public class Credentials {
    /**
     * Every field is set once in the constructor; only proxy can change later.
     */
    private final Ticket ticket;
    private final PrincipalName client, server;
    private final EncryptionKey sessionKey;
    private final TicketFlags flags;
    private final KerberosTime authTime, startTime, endTime, renewTill;
    private Credentials proxy;

    public Credentials(Ticket ticket, PrincipalName client, PrincipalName clientAlias, PrincipalName server,
            PrincipalName serverAlias, EncryptionKey sessionKey, TicketFlags flags, KerberosTime authTime,
            KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill, HostAddresses cAddr) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public TicketFlags getFlags() {
        return flags;
    }

    public KerberosTime getAuthTime() {
        return authTime;
    }

    public KerberosTime getStartTime() {
        return startTime;
    }

    public KerberosTime getEndTime() {
        return endTime;
    }

    public KerberosTime getRenewTill() {
        return renewTill;
    }

    /** Attaches the credentials this one stands in for (a proxy ticket); returns this. */
    public Credentials setProxy(Credentials proxy) {
        // Returns this, so the call can be chained after the constructor.
        this.proxy = proxy;
        return this;
    }
}
