/*
 * Writes a credential cache stream in the layout CacheReader parses. writePrincipal must be called
 * first, because only it emits the version and header; any number of writeCredential or
 * writeConfigEntry calls then follow, and each call flushes the stream. Names, byte strings and
 * times use the encodings the reader expects.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes an MIT file credential cache, version 0x0504 with an empty header. */
class CacheWriter {
    private final DataOutputStream out;
    private boolean started;

    CacheWriter(OutputStream stream) {
        this.out = new DataOutputStream(stream);
    }

    /** Writes the version and header first, then the default principal. */
    void writePrincipal(PrincipalName name) throws KrbException, IOException {
        if (!started) {
            out.writeShort(0x0504);
            // The header length is 0, so the 0x0504 header carries no tags.
            out.writeShort(0);
            started = true;
        }
        writeName(name.getNameType(), name.getRealmString(), name.getNameStrings());
        out.flush();
    }

    void writeCredential(CredentialEntry entry) throws KrbException, IOException {
        writeName(entry.client.getNameType(), entry.client.getRealmString(), entry.client.getNameStrings());
        writeName(entry.server.getNameType(), entry.server.getRealmString(), entry.server.getNameStrings());
        EncryptionKey key = entry.key;
        // No extra 16-bit value follows the etype, since version 0x0504 has none.
        out.writeShort(key.getEType());
        writeData(key.getBytes());
        writeTime(entry.authtime);
        writeTime(entry.starttime);
        writeTime(entry.endtime);
        writeTime(entry.renewTill);
        out.writeByte(entry.isSKey ? 1 : 0);
        // flagBits turns the TicketFlags into the file's 32-bit word.
        out.writeInt(entry.flagBits());
        HostAddress[] addresses = entry.addresses == null ? new HostAddress[0] : entry.addresses.getAddresses();
        out.writeInt(addresses.length);
        for (HostAddress address : addresses) {
            out.writeShort(address.addrType);
            writeData(address.address);
        }
        // The authorization data count is always 0, because the entry keeps none.
        out.writeInt(0);
        writeTicket(entry.ticket);
        writeTicket(entry.secondTicket);
        out.flush();
    }

    /** A configuration entry: a credential in MIT's configuration realm holding the data as its ticket. */
    void writeConfigEntry(PrincipalName client, ConfigEntry entry) throws KrbException, IOException {
        writeName(client.getNameType(), client.getRealmString(), client.getNameStrings());
        String[] names = entry.getPrincipal() == null
                ? new String[] {"krb5_ccache_conf_data", entry.getKey()}
                : new String[] {"krb5_ccache_conf_data", entry.getKey(), entry.getPrincipal()};
        // Name type 0 with the configuration realm marks the entry for CacheReader; the components
        // put the key at index 3 and the principal at index 4 of the reader's name array.
        writeName(0, CacheReader.CONF_REALM, names);
        // The key etype is 0.
        out.writeShort(0);
        // The zero block covers, in order, the key length (4), the four times (16), the skey byte
        // (1), the flags (4), the address count (4) and the authorization data count (4), so every
        // one of them reads back empty.
        out.write(new byte[4 + 16 + 1 + 4 + 4 + 4]);
        // The data is written where the ticket goes, and the second ticket is left empty.
        writeData(entry.getData());
        writeData(new byte[0]);
        out.flush();
    }

    private void writeName(int type, String realm, String[] names) throws IOException {
        out.writeInt(type);
        // The count covers only the components; the realm is written after it.
        out.writeInt(names.length);
        writeData(realm.getBytes(StandardCharsets.UTF_8));
        for (String name : names) {
            writeData(name.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writeTicket(Ticket ticket) throws KrbException, IOException {
        writeData(ticket == null ? new byte[0] : ticket.asn1Encode());
    }

    private void writeTime(KerberosTime time) throws IOException {
        // Milliseconds become seconds. The int cast keeps the low 32 bits, which the reader's
        // unsigned read restores up to 2^32 - 1 seconds; a null time writes 0, which reads back as
        // null.
        out.writeInt(time == null ? 0 : (int) (time.getTime() / 1000));
    }

    private void writeData(byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }
}
