/*
 * Keeps only four ticket-option bits of a flag word and tests whether one option set covers
 * another.
 */
package com.ibm.security.krb5.internal;

/**
 * The ticket options a credential was got with, as RFC 4120 flag bits in a 32-bit
 * word (bit 0 is the most significant): forwardable, proxiable, may-postdate, renewable.
 */
public class LoginOptions {
    static final int MASK = 0x40000000 | 0x10000000 | 0x04000000 | 0x00800000;
    private final int options;

    public LoginOptions(int flags) {
        // Other flag bits are dropped here, so they never affect match.
        this.options = flags & MASK;
    }

    /** True when every option asked for in {@code wanted} is held here. */
    public boolean match(LoginOptions wanted) {
        // Example: with forwardable and renewable held (0x40800000), wanting forwardable gives
        // 0x40000000 & ~0x40800000 = 0, so true; an empty wanted set always matches and null never
        // does.
        return wanted != null && (wanted.options & ~this.options) == 0;
    }
}
