/*
 * Parses a credential cache stream in the order it is laid out. The constructor consumes the
 * version and header, readPrincipal must come next for the default principal, and readEntry is
 * then called until it returns null. Each entry becomes a CredentialEntry, or a ConfigEntry when
 * its server realm is the configuration realm. Integers are big-endian through DataInputStream,
 * and byte strings are a 32-bit length followed by the bytes.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.util.DerValue;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads an MIT file credential cache (versions 0x0503 and 0x0504). */
class CacheReader {
    static final String CONF_REALM = "X-CACHECONF:";
    private final DataInputStream in;
    private final int version;

    CacheReader(InputStream stream) throws KrbException, IOException {
        this.in = new DataInputStream(stream);
        // Only 0x0504 has a header: a 16-bit length followed by that many bytes, read and
        // discarded here. Version 0x0503 goes straight to the principal.
        this.version = in.readUnsignedShort();
        if (version == 0x0504) {
            in.readFully(new byte[in.readUnsignedShort()]);
        } else if (version != 0x0503) {
            throw new IOException("Unsupported credential cache version 0x" + Integer.toHexString(version));
        }
    }

    void close() throws IOException {
        in.close();
    }

    PrincipalName readPrincipal() throws KrbException, IOException {
        return toPrincipal(readNameParts(in.readInt()));
    }

    /** The next entry (a CredentialEntry or a ConfigEntry), or null at the end of the cache. */
    Object readEntry() throws KrbException, IOException {
        int type;
        try {
            // An EOF exactly at an entry boundary ends the cache; an EOF later within the entry
            // propagates as an error.
            type = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        String[] client = readNameParts(type);
        String[] server = readNameParts(in.readInt());
        int etype = in.readUnsignedShort();
        if (version == 0x0503) {
            // Version 0x0503 has one more 16-bit value after the etype, which is read and
            // discarded.
            in.readUnsignedShort();
        }
        byte[] keyBytes = readData();
        KerberosTime authtime = readTime();
        KerberosTime starttime = readTime();
        KerberosTime endtime = readTime();
        KerberosTime renewTill = readTime();
        boolean isSKey = in.readByte() != 0;
        int flags = in.readInt();
        HostAddress[] addresses = new HostAddress[in.readInt()];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = new HostAddress(in.readUnsignedShort(), readData());
        }
        // Authorization data entries are read and dropped, which keeps the stream aligned for the
        // next field.
        for (int count = in.readInt(); count > 0; count--) {
            in.readUnsignedShort();
            readData();
        }
        byte[] ticket = readData();
        byte[] secondTicket = readData();
        // server holds the type, the realm, then the components, so index 1 is the realm. As
        // CacheWriter writes them, index 3 is the key and index 4 the optional principal.
        if (CONF_REALM.equals(server[1])) {
            return new ConfigEntry(server.length > 3 ? server[3] : null,
                    server.length > 4 ? server[4] : null, ticket);
        }
        return new CredentialEntry(toPrincipal(client), toPrincipal(server),
                new EncryptionKey(keyBytes, etype, null), authtime, starttime, endtime, renewTill,
                isSKey, new TicketFlags(flags), addresses.length == 0 ? null : new HostAddresses(addresses),
                toTicket(ticket), toTicket(secondTicket));
    }

    /** Name type, realm, then the components. */
    private String[] readNameParts(int type) throws IOException {
        int count = in.readInt();
        // Two extra slots hold the name type and realm ahead of the components, e.g. count 2 gives
        // {type, realm, c1, c2}.
        String[] parts = new String[count + 2];
        parts[0] = Integer.toString(type);
        for (int i = 1; i < parts.length; i++) {
            parts[i] = new String(readData(), StandardCharsets.UTF_8);
        }
        return parts;
    }

    private static PrincipalName toPrincipal(String[] parts) throws KrbException, IOException {
        // Example: {"1", "R", "a", "b"} gives components {"a", "b"}, type 1 and realm "R".
        String[] names = new String[parts.length - 2];
        System.arraycopy(parts, 2, names, 0, names.length);
        return new PrincipalName(names, Integer.parseInt(parts[0]), parts[1]);
    }

    private static Ticket toTicket(byte[] der) throws KrbException, IOException {
        // An empty byte string stands for no ticket, as with an absent second ticket.
        return der.length == 0 ? null : new Ticket(new DerValue(der));
    }

    private KerberosTime readTime() throws IOException {
        // The time is an unsigned 32-bit count of seconds, so the mask keeps values past 2^31
        // positive; 0 means unset and gives null.
        long seconds = in.readInt() & 0xffffffffL;
        return seconds == 0 ? null : new KerberosTime(seconds * 1000);
    }

    private byte[] readData() throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }
}
