// Stands in for the maker's runtime DER class com.ibm.security.util.DerOutputStream: writes DER values.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * Appends each value to this stream's own buffer as tag, shortest definite length and content;
 * putSequence encodes the elements into a separate stream first, so the outer length is known
 * before it is written.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    /** Writes tag, definite length and content. */
    public void write(byte tag, byte[] content) {
        write(tag);
        int len = content.length;
        if (len < 0x80) {
            write(len);
        } else {
            int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
            write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                write(len >>> (8 * i));
            }
        }
        write(content, 0, len);
    }

    public void putDerValue(DerValue v) {
        write(v.getTag(), v.getValue());
    }

    public void putInteger(BigInteger i) {
        write(DerValue.tag_Integer, i.toByteArray());
    }

    public void putInteger(long i) {
        putInteger(BigInteger.valueOf(i));
    }

    public void putEnumerated(BigInteger i) {
        write(DerValue.tag_Enumerated, i.toByteArray());
    }

    public void putOctetString(byte[] b) {
        write(DerValue.tag_OctetString, b);
    }

    /** A BIT STRING with no unused bits. */
    public void putBitString(byte[] bits) {
        byte[] b = new byte[bits.length + 1];
        System.arraycopy(bits, 0, b, 1, bits.length);
        write(DerValue.tag_BitString, b);
    }

    public void putGeneralString(String s) {
        write(DerValue.tag_GeneralString, s.getBytes(StandardCharsets.UTF_8));
    }

    /** A GeneralizedTime in whole seconds, YYYYMMDDHHMMSSZ. */
    public void putGeneralizedTime(Date d) {
        String s = DerValue.TIME.format(Instant.ofEpochMilli(d.getTime()).atOffset(ZoneOffset.UTC)) + "Z";
        write(DerValue.tag_GeneralizedTime, s.getBytes(StandardCharsets.US_ASCII));
    }

    public void putOID(ObjectIdentifier oid) {
        write(DerValue.tag_ObjectId, oid.encoding());
    }

    public void putSequence(DerValue[] seq) {
        DerOutputStream out = new DerOutputStream();
        for (DerValue v : seq) {
            out.putDerValue(v);
        }
        write(DerValue.tag_Sequence, out.toByteArray());
    }
}
