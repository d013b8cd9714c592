/*
 * Stores a time as microseconds since the epoch, taken from milliseconds, from the current Instant
 * or from a decoded GeneralizedTime. It gives the time back as milliseconds, as the microseconds
 * within the second, and as a DER GeneralizedTime.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;

/** KerberosTime (RFC 4120 5.2.3): GeneralizedTime in whole seconds, kept here to the microsecond. */
public class KerberosTime {
    private final long micros;

    public KerberosTime(long millis) {
        this.micros = millis * 1000;
    }

    private KerberosTime(Instant i) {
        // Nanoseconds are truncated to microseconds, so now() keeps finer precision than a time
        // built from milliseconds.
        this.micros = i.getEpochSecond() * 1000000L + i.getNano() / 1000;
    }

    public KerberosTime(DerValue v) throws IOException {
        this(v.getGeneralizedTime().getTime());
    }

    public static KerberosTime now() {
        return new KerberosTime(Instant.now());
    }

    /** Milliseconds since the epoch. */
    public long getTime() {
        // Floor division keeps pre-epoch times consistent: -1500 microseconds gives -2 ms, and
        // getMicroSeconds gives 998500.
        return Math.floorDiv(micros, 1000);
    }

    /** The microseconds within the second (cusec/susec). */
    public int getMicroSeconds() {
        return (int) Math.floorMod(micros, 1000000L);
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralizedTime(new Date(getTime()));
        return out.toByteArray();
    }
}
