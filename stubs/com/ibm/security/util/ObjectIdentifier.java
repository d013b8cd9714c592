// Stands in for the maker's runtime DER class com.ibm.security.util.ObjectIdentifier: an OID, dotted or DER.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Keeps an OID both as dotted text and as DER content octets; the string constructor folds the
 * first two arcs into 40*first+second and writes each arc in base-128 groups with the high bit set
 * on all but the last, so 1.2.840 gives 2A 86 48.
 */
public final class ObjectIdentifier {
    private final byte[] encoding;
    private final String dotted;

    public ObjectIdentifier(String oid) throws IOException {
        try {
            String[] parts = oid.split("\\.", -1);
            BigInteger first = new BigInteger(parts[0]);
            if (parts.length < 2 || first.intValue() > 2 || first.signum() < 0) {
                throw new IOException("bad OID " + oid);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 1; i < parts.length; i++) {
                BigInteger arc = new BigInteger(parts[i]);
                if (arc.signum() < 0) {
                    throw new IOException("bad OID " + oid);
                }
                if (i == 1) {
                    arc = arc.add(first.multiply(BigInteger.valueOf(40)));
                }
                int n = Math.max(1, (arc.bitLength() + 6) / 7);
                for (int j = n - 1; j >= 0; j--) {
                    out.write((j > 0 ? 0x80 : 0) | arc.shiftRight(7 * j).intValue() & 0x7F);
                }
            }
            this.encoding = out.toByteArray();
        } catch (NumberFormatException e) {
            throw new IOException("bad OID " + oid);
        }
        this.dotted = oid;
    }

    ObjectIdentifier(byte[] encoding) throws IOException {
        StringBuilder sb = new StringBuilder();
        BigInteger arc = BigInteger.ZERO;
        for (int i = 0; i < encoding.length; i++) {
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(encoding[i] & 0x7F));
            if ((encoding[i] & 0x80) == 0) {
                if (sb.length() == 0) {
                    int first = Math.min(arc.intValue() / 40, 2);
                    arc = arc.subtract(BigInteger.valueOf(40L * first));
                    sb.append(first);
                }
                sb.append('.').append(arc);
                arc = BigInteger.ZERO;
            } else if (i == encoding.length - 1) {
                throw new IOException("truncated OID");
            }
        }
        if (sb.length() == 0) {
            throw new IOException("empty OID");
        }
        this.encoding = encoding.clone();
        this.dotted = sb.toString();
    }

    byte[] encoding() {
        return encoding;
    }

    @Override
    public String toString() {
        return dotted;
    }
}
