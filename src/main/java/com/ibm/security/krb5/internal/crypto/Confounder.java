/*
 * Returns new arrays of the requested length, filled from one SecureRandom that every caller
 * shares.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

public final class Confounder {
    private static final SecureRandom random = new SecureRandom();

    private Confounder() {
    }

    public static byte[] bytes(int size) {
        byte[] data = new byte[size];
        random.nextBytes(data);
        return data;
    }
}
