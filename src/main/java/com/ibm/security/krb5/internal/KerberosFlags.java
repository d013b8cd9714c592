/*
 * Keeps up to 32 flags in one int, numbered from the top bit, and converts them to and from a DER
 * BIT STRING. Equality needs the same concrete class, so an APOptions never equals a TicketFlags
 * with the same bits.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** KerberosFlags (RFC 4120 5.2.8): a 32-bit BIT STRING; bit 0 is the most significant. */
public class KerberosFlags {
    private int bits;

    public KerberosFlags(int bits) {
        this.bits = bits;
    }

    public KerberosFlags(DerValue v) throws IOException {
        byte[] b = v.getBitString();
        for (int i = 0; i < 4 && i < b.length; i++) {
            // Only the first four bytes count, and a shorter string leaves the low bits clear; for
            // example, a single byte 0x40 sets only bit 1.
            bits |= (b[i] & 0xFF) << (24 - 8 * i);
        }
    }

    public void set(int bit, boolean on) {
        // Bit n maps to 1 << (31 - n), so bit 2 is 0x20000000 and is written as first byte 0x20.
        bits = on ? bits | (1 << (31 - bit)) : bits & ~(1 << (31 - bit));
    }

    public boolean get(int bit) {
        return (bits & (1 << (31 - bit))) != 0;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putBitString(new byte[] {(byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits});
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((KerberosFlags) o).bits == bits;
    }

    @Override
    public int hashCode() {
        return bits;
    }
}
