/*
 * Holds one cached credential as plain fields that CacheReader fills and that CacheWriter and
 * other classes of the package read directly. The constructor derives two values from the others:
 * timestamp from the start or auth time, and loginOptions from the flags through flagBits.
 * toCredentials converts the entry into a Credentials for callers outside the cache.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/** One credential of a cache, as the MIT file format holds it (authorization data is not kept). */
public class CredentialEntry {
    PrincipalName client;
    PrincipalName server;
    EncryptionKey key;
    KerberosTime authtime;
    KerberosTime starttime;
    KerberosTime endtime;
    KerberosTime renewTill;
    boolean isSKey;
    TicketFlags flags;
    HostAddresses addresses;
    Ticket ticket;
    Ticket secondTicket;
    /** When the credential was issued (its start time, else its auth time): the newer one wins in a cache. */
    KerberosTime timestamp;
    LoginOptions loginOptions;

    CredentialEntry(PrincipalName client, PrincipalName server, EncryptionKey key, KerberosTime authtime,
            KerberosTime starttime, KerberosTime endtime, KerberosTime renewTill, boolean isSKey,
            TicketFlags flags, HostAddresses addresses, Ticket ticket, Ticket secondTicket) {
        this.client = client;
        this.server = server;
        this.key = key;
        this.authtime = authtime;
        this.starttime = starttime;
        this.endtime = endtime;
        this.renewTill = renewTill;
        this.isSKey = isSKey;
        this.flags = flags;
        this.addresses = addresses;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
        // A null starttime falls back to authtime; if both are null, timestamp stays null.
        this.timestamp = starttime != null ? starttime : authtime;
        // flagBits reads this.flags, so the flags must be set before this line.
        this.loginOptions = new LoginOptions(flagBits());
    }

    public PrincipalName getClient() {
        return this.client;
    }

    public PrincipalName getServer() {
        return this.server;
    }

    public Credentials toCredentials() {
        // isSKey, secondTicket, timestamp and loginOptions are not passed on.
        return new Credentials(this.ticket, this.client, null, this.server, null, this.key, this.flags,
                this.authtime, this.starttime, this.endtime, this.renewTill, this.addresses);
    }

    /** The ticket flags as the 32-bit word of the file (RFC 4120 bit 0 is the most significant). */
    int flagBits() {
        int bits = 0;
        for (int i = 0; i < 32; i++) {
            // Null flags give 0.
            if (this.flags != null && this.flags.get(i)) {
                // Bit i of TicketFlags maps to bit 31 - i of the word; e.g. forwardable, bit 1,
                // becomes 1 << 30 = 0x40000000.
                bits |= 1 << (31 - i);
            }
        }
        return bits;
    }
}
