/*
 * Reads the switches that choose mechanism behaviour: one is fixed in code, the other comes from a
 * system property read on every call.
 */
package com.ibm.security.jgss;

/**
 * Behaviour switches of the GSS mechanisms.
 */
public class GSSUtil {
    /** RFC 2478 (SPNEGO's first version) behaviour; this library follows RFC 4757 and RFC 4178. */
    public static boolean is2478Behavior() {
        return false;
    }

    /** Microsoft interoperability of SPNEGO tokens: the system property com.ibm.security.jgss.useMSInterop. */
    public static boolean useMSInterop() {
        // Boolean.getBoolean is true only when the property is set and equals "true", ignoring
        // case, so an absent or misspelt value means false.
        return Boolean.getBoolean("com.ibm.security.jgss.useMSInterop");
    }
}
