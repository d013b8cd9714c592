/*
 * Reads and writes the outer framing that wraps every mechanism token. The stream constructor
 * checks the 0x60 tag, reads the DER total length, then the OID tag and length. It rebuilds the
 * OID's DER bytes, reads them, and treats whatever the total length leaves over as the inner
 * token. asn1Encode does the reverse: it writes 0x60, the DER length of OID plus inner token, the
 * OID and the inner token. The readLength and writeLength helpers keep both directions to lengths
 * of at most three length bytes.
 */
package com.ibm.security.jgss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanism-independent token framing of RFC 2743 section 3.1:
 * 0x60, the DER length, the mechanism OID (0x06 length value), then the inner token.
 */
public class TokenHeader {
    private final Oid mechanism;
    private final byte[] mechToken;

    /**
     * Stores both references as given, so later changes to the caller's array show through
     * getMechToken and asn1Encode.
     */
    public TokenHeader(Oid mechanism, byte[] mechToken) {
        this.mechanism = mechanism;
        this.mechToken = mechToken;
    }

    public TokenHeader(byte[] token, boolean readMechToken) throws GSSException {
        this(new ByteArrayInputStream(token), readMechToken);
    }

    /** Reads one framed token (callers pass readMechToken true). */
    public TokenHeader(InputStream in, boolean readMechToken) throws GSSException {
        // Any IOException from the helpers, such as a truncated token or a bad length byte, is
        // turned into a DEFECTIVE_TOKEN GSSException in the catch below.
        try {
            if (in.read() != 0x60) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "not an RFC 2743 token");
            }
            // The total covers the OID's tag, length and value plus the inner token, but not the
            // 0x60 tag or this length field.
            int total = readLength(in);
            if (in.read() != 0x06) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "no mechanism OID");
            }
            int oidLength = readLength(in);
            // The Oid constructor wants complete DER, so the tag and the single length byte are
            // put back in front of the OID bytes that are read next.
            byte[] der = new byte[oidLength + 2];
            der[0] = 0x06;
            der[1] = (byte) oidLength;
            readFully(in, der, 2, oidLength);
            mechanism = new Oid(der);
            // Two bytes are subtracted for the OID tag and its length byte; for example, a total
            // of 20 with a 9-byte OID leaves 9 bytes of inner token.
            int rest = total - 2 - oidLength;
            if (oidLength > 127 || rest < 0) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "bad token length");
            }
            mechToken = new byte[rest];
            readFully(in, mechToken, 0, mechToken.length);
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    /**
     * Short form: a first byte below 0x80 is the length itself. Long form: 0x81 to 0x83 give the
     * count of big-endian bytes that follow, so 82 01 2C reads as 300. 0x80 and counts above three
     * are refused, which keeps the result a non-negative int.
     */
    private static int readLength(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) {
            throw new IOException("token truncated");
        }
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7f;
        if (count == 0 || count > 3) {
            throw new IOException("bad DER length");
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("token truncated");
            }
            length = (length << 8) | b;
        }
        return length;
    }

    /**
     * A single read may return fewer bytes than asked for, so this loops until len is used up; end
     * of stream before that ends the read as truncated.
     */
    private static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0) {
                throw new IOException("token truncated");
            }
            off += n;
            len -= n;
        }
    }

    /**
     * Mirrors readLength: 300 is written as 82 01 2C. ByteArrayOutputStream.write keeps only the
     * low eight bits of its argument, so the shifts need no masking.
     */
    private static void writeLength(ByteArrayOutputStream out, int length) {
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else if (length < 0x10000) {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length);
        } else {
            out.write(0x83);
            out.write(length >> 16);
            out.write(length >> 8);
            out.write(length);
        }
    }

    /**
     * getDER returns the OID with its tag and length, so the outer length is the OID's full DER
     * size plus the inner token size.
     */
    public byte[] asn1Encode() throws GSSException {
        byte[] oid = mechanism.getDER();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x60);
        writeLength(out, oid.length + mechToken.length);
        out.write(oid, 0, oid.length);
        out.write(mechToken, 0, mechToken.length);
        return out.toByteArray();
    }

    public Oid getMechanism() {
        return mechanism;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public byte[] getMechToken() {
        return mechToken;
    }
}
