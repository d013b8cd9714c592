// Stands in for the maker's runtime DER class com.ibm.security.util.DerValue: one DER tag-length-value.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DerValue {
    public static final byte TAG_APPLICATION = 0x40;
    public static final byte TAG_CONTEXT = (byte) 0x80;
    public static final byte tag_Integer = 0x02, tag_BitString = 0x03, tag_OctetString = 0x04,
            tag_ObjectId = 0x06, tag_Enumerated = 0x0A, tag_UTF8String = 0x0C, tag_IA5String = 0x16,
            tag_GeneralizedTime = 0x18, tag_GeneralString = 0x1B, tag_Sequence = 0x30;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final byte tag;
    private final byte[] value;

    public DerValue(byte tag, byte[] value) {
        this.tag = tag;
        this.value = value.clone();
    }

    /** Decodes the first DER value in encoding; bytes after it are ignored. */
    public DerValue(byte[] encoding) throws IOException {
        this(new DerInputStream(encoding).getDerValue());
    }

    private DerValue(DerValue v) {
        this.tag = v.tag;
        this.value = v.value;
    }

    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
    }

    public byte getTag() {
        return tag;
    }

    /** The content octets as a stream. */
    public DerInputStream getData() {
        return new DerInputStream(value);
    }

    public byte[] getValue() {
        return value.clone();
    }

    /** For an explicitly tagged value, the one value inside it. */
    public DerValue getInner() throws IOException {
        return new DerValue(value);
    }

    private byte[] content(byte expected) throws IOException {
        if (tag != expected) {
            throw new IOException("DER tag " + (tag & 0xFF) + ", expected " + expected);
        }
        return value;
    }

    public BigInteger getBigInteger() throws IOException {
        return new BigInteger(content(tag_Integer));
    }

    /** An INTEGER as int; values up to 2^32-1 (UInt32) keep their low 32 bits. */
    public int getInteger() throws IOException {
        // This stub cuts any INTEGER to its low 32 bits, so 4294967295 comes back as -1 and 2^40
        // as 0, whereas the runtime class throws when the value does not fit an int.
        return getBigInteger().intValue();
    }

    public BigInteger getEnumerated() throws IOException {
        return new BigInteger(content(tag_Enumerated));
    }

    public byte[] getOctetString() throws IOException {
        return content(tag_OctetString).clone();
    }

    /** The bits of a BIT STRING, without the unused-bits octet. */
    public byte[] getBitString() throws IOException {
        byte[] b = content(tag_BitString);
        if (b.length == 0) {
            throw new IOException("empty BIT STRING");
        }
        byte[] bits = new byte[b.length - 1];
        System.arraycopy(b, 1, bits, 0, bits.length);
        return bits;
    }

    /** A GeneralString (KerberosString), UTF8String or IA5String. */
    public String getGeneralString() throws IOException {
        if (tag != tag_UTF8String && tag != tag_IA5String) {
            content(tag_GeneralString);
        }
        return new String(value, StandardCharsets.UTF_8);
    }

    /** A GeneralizedTime YYYYMMDDHHMMSS[.f]Z. */
    public Date getGeneralizedTime() throws IOException {
        String s = new String(content(tag_GeneralizedTime), StandardCharsets.US_ASCII);
        try {
            if (!s.endsWith("Z") || s.length() < 15) {
                throw new IllegalArgumentException();
            }
            long ms = LocalDateTime.parse(s.substring(0, 14), TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
            if (s.length() > 15) {
                ms += (long) (Double.parseDouble("0" + s.substring(14, s.length() - 1)) * 1000);
            }
            return new Date(ms);
        } catch (RuntimeException e) {
            throw new IOException("bad GeneralizedTime " + s);
        }
    }

    public ObjectIdentifier getOID() throws IOException {
        return new ObjectIdentifier(content(tag_ObjectId));
    }

    /** The whole encoding: tag, length, content. */
    public byte[] toByteArray() {
        DerOutputStream out = new DerOutputStream();
        out.write(tag, value);
        return out.toByteArray();
    }
}
