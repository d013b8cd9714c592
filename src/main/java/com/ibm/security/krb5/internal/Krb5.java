/*
 * Builds and takes apart the DER encodings shared by the Kerberos message classes. Encoders return
 * finished TLV byte arrays, and seq nests them as [i] EXPLICIT fields by their position in its
 * argument list, so a null slot leaves that tag number out. Decoding goes the other way: fields
 * unwraps the optional application tag and the SEQUENCE into an array indexed by context tag, and
 * need and expect then pull required fields from it. Every decoding failure is reported as an
 * Asn1Exception carrying ASN1_BAD_ID or ASN1_MISSING_FIELD.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.List;

/** RFC 4120 constants, error message keys, and the DER helpers the message types share. */
public class Krb5 {
    public static final int PVNO = 5;
    public static final int ASN1_MISSING_FIELD = 901;
    public static final int ASN1_BAD_ID = 906;

    /** The resource key of an RFC 4120 (7.5.9) error code: "krb5.err." + code; null for other codes. */
    public static String getErrorMessageKey(int code) {
        // Example: 31 gives "krb5.err.31"; 77 or -1 give null.
        return code >= 0 && code <= 76 ? "krb5.err." + code : null;
    }

    /** [APPLICATION app] (none if app < 0) SEQUENCE of [i] EXPLICIT f[i]; null fields are left out. */
    public static byte[] seq(int app, byte[]... f) {
        DerOutputStream out = new DerOutputStream();
        // The array index becomes the context tag number, so seq(-1, null, a, b) encodes a as [1]
        // and b as [2], with no [0].
        for (int i = 0; i < f.length; i++) {
            if (f[i] != null) {
                out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) i), f[i]);
            }
        }
        byte[] s = new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
        // A negative app yields the bare SEQUENCE; otherwise the SEQUENCE is wrapped once more,
        // e.g. app 1 gives the [APPLICATION 1] wrapper that Ticket uses.
        return app < 0 ? s : new DerValue(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) app), s).toByteArray();
    }

    /** SEQUENCE OF the given encodings. */
    public static byte[] seqOf(List<byte[]> items) {
        DerOutputStream out = new DerOutputStream();
        // The items are copied as they are, so each must already be a complete DER encoding.
        for (byte[] b : items) {
            out.write(b, 0, b.length);
        }
        return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
    }

    public static byte[] integer(long n) {
        DerOutputStream out = new DerOutputStream();
        out.putInteger(n);
        return out.toByteArray();
    }

    public static byte[] string(String s) {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralString(s);
        return out.toByteArray();
    }

    public static byte[] octets(byte[] b) {
        DerOutputStream out = new DerOutputStream();
        out.putOctetString(b);
        return out.toByteArray();
    }

    public static byte[] time(KerberosTime t) throws IOException {
        // A null time returns null so the result can go straight into seq as an absent optional
        // field.
        return t == null ? null : t.asn1Encode();
    }

    /** The fields of [APPLICATION app] SEQUENCE { [i] EXPLICIT ... }, indexed by i; absent ones are null. */
    public static DerValue[] fields(DerValue v, int app) throws Asn1Exception, IOException {
        // A negative app skips the application tag check, as PA-DATA needs.
        if (app >= 0) {
            if (v.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) app)) {
                throw new Asn1Exception(ASN1_BAD_ID);
            }
            v = v.getInner();
        }
        if (v.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(ASN1_BAD_ID);
        }
        DerValue[] f = new DerValue[31];
        DerInputStream in = v.getData();
        while (in.available() > 0) {
            DerValue t = in.getDerValue();
            // The low five bits are the context tag number; e.g. 0xA2 gives 2.
            int n = t.getTag() & 0x1F;
            // Masking with 0xE0 keeps the class and constructed bits, which must be
            // context-specific and constructed; a tag number seen twice is rejected rather than
            // overwriting the first.
            if ((t.getTag() & 0xE0) != 0xA0 || f[n] != null) {
                throw new Asn1Exception(ASN1_BAD_ID);
            }
            f[n] = t.getInner();
        }
        return f;
    }

    /** The elements of a SEQUENCE OF. */
    public static DerValue[] items(DerValue v) throws IOException {
        return new DerInputStream(v.toByteArray()).getSequence(4);
    }

    /** A field that must be present. */
    public static DerValue need(DerValue[] f, int i) throws Asn1Exception {
        // Optional fields stay null in the array, so callers reach required ones only through
        // here.
        if (f[i] == null) {
            throw new Asn1Exception(ASN1_MISSING_FIELD);
        }
        return f[i];
    }

    /** Throws unless field i holds the INTEGER n (pvno, msg-type). */
    static void expect(DerValue[] f, int i, int n) throws Asn1Exception, IOException {
        // Used for fixed values such as tkt-vno 5; any other integer counts as a bad ID.
        if (need(f, i).getInteger() != n) {
            throw new Asn1Exception(ASN1_BAD_ID);
        }
    }
}
