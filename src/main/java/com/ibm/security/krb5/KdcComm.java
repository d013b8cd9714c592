/*
 * Sends one encoded KDC request to the realm's configured KDCs, trying each entry in order until
 * one answers. Each attempt opens a new TCP connection, writes a four-byte length and then the
 * request, and reads back one length-prefixed reply. An IOException on one KDC moves on to the
 * next; when every entry fails, or none is configured, a KrbException is thrown with the last I/O
 * error as cause.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

/** Sends a KDC request over TCP (RFC 4120 7.2.2) to the realm's kdc entries of krb5.conf, in order. */
final class KdcComm {
    /**
     * In milliseconds; applied to connecting and, through setSoTimeout, to every read.
     */
    private static final int TIMEOUT = 30000;
    private final String realm;

    KdcComm(String realm) {
        this.realm = realm;
    }

    byte[] send(byte[] request) throws KrbException, IOException {
        final List<String> kdcs = Config.getInstance().getKdcList(realm);
        IOException last = null;
        // Only IOException moves on to the next entry; any other exception ends the loop at once.
        for (String kdc : kdcs) {
            try {
                return send(kdc, request);
            }
            catch (IOException e) {
                last = e;
            }
        }
        // Code 60, with the last I/O error as cause when one exists; an empty KDC list gives no
        // cause.
        final KrbException ke = new KrbException(60, "no KDC of realm " + realm + " answered", true);
        if (last != null) {
            ke.initCause(last);
        }
        throw ke;
    }

    private static byte[] send(String kdc, byte[] request) throws IOException {
        String host = kdc;
        int port = 88;
        final int colon = kdc.lastIndexOf(':');
        // Splits on the colon only when there is exactly one and it is not the first character.
        // Example: "host:750" gives host and port 750, while an entry with several colons keeps
        // the whole string as host and port 88.
        if (colon > 0 && kdc.indexOf(':') == colon) {
            host = kdc.substring(0, colon);
            port = Integer.parseInt(kdc.substring(colon + 1));
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // DataOutputStream writes the length as four big-endian bytes, the TCP framing of RFC
            // 4120 7.2.2.
            out.writeInt(request.length);
            out.write(request);
            out.flush();
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            final int length = in.readInt();
            // A reply length with the top bit set reads as negative and is rejected. A short
            // stream makes readFully throw EOFException, an IOException, so send moves on to the
            // next KDC.
            if (length < 0) {
                throw new IOException("bad reply length from " + kdc);
            }
            final byte[] reply = new byte[length];
            in.readFully(reply);
            return reply;
        }
    }
}
