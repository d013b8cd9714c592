/*
 * Changes only the low bit of eight key bytes, in place; the caller must make sure offset+8 does
 * not run past the end of the array.
 */
package com.ibm.security.krb5.internal.crypto;

public final class DesKeyParity {
    private DesKeyParity() {
    }

    // Sets the low bit of each of the 8 bytes at offset so that the byte has odd parity.
    public static void setParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int b = key[i] & 0xfe;
            key[i] = (byte) ((Integer.bitCount(b) & 1) == 0 ? b | 1 : b);
        }
    }
}
