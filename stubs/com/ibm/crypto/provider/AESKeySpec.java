/*
 * Stand-in for the maker's crypto provider class com.ibm.crypto.provider.AESKeySpec:
 * a key specification that holds the raw bytes of an AES key.
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec {
    private final byte[] key;

    public AESKeySpec(byte[] key) {
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }
}
