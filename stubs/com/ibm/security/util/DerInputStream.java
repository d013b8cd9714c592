// Stands in for the maker's runtime DER class com.ibm.security.util.DerInputStream: reads DER values in turn.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses DER from one byte array by moving a single read position forward; getDerValue consumes
 * one whole tag, length and content, and getSequence and the typed getters are built on it, so a
 * value that fails to parse leaves the position partway through it.
 */
public class DerInputStream {
    private final byte[] buf;
    private int pos;

    public DerInputStream(byte[] data) {
        this.buf = data;
    }

    public int available() {
        return buf.length - pos;
    }

    private int read() throws IOException {
        if (pos >= buf.length) {
            throw new IOException("DER data truncated");
        }
        return buf[pos++] & 0xFF;
    }

    /** Reads the next value; definite lengths only, up to 4 length octets. */
    public DerValue getDerValue() throws IOException {
        byte tag = (byte) read();
        if ((tag & 0x1F) == 0x1F) {
            throw new IOException("DER high tag numbers not supported");
        }
        int len = read();
        if (len > 0x80 && len <= 0x84) {
            int n = len - 0x80;
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | read();
            }
            if (len < 0) {
                throw new IOException("DER length too large");
            }
        } else if (len >= 0x80) {
            throw new IOException("DER length form not supported: " + len);
        }
        if (len > available()) {
            throw new IOException("DER length " + len + " beyond data");
        }
        byte[] value = new byte[len];
        System.arraycopy(buf, pos, value, 0, len);
        pos += len;
        return new DerValue(tag, value);
    }

    /** Reads a SEQUENCE and returns its elements. */
    public DerValue[] getSequence(int sizeHint) throws IOException {
        DerValue seq = getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new IOException("DER SEQUENCE expected");
        }
        DerInputStream in = seq.getData();
        List<DerValue> list = new ArrayList<>(sizeHint);
        while (in.available() > 0) {
            list.add(in.getDerValue());
        }
        return list.toArray(new DerValue[0]);
    }

    public BigInteger getEnumerated() throws IOException {
        return getDerValue().getEnumerated();
    }

    public ObjectIdentifier getOID() throws IOException {
        return getDerValue().getOID();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }
}
