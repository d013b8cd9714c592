/*
 * Stand-in for the maker's crypto provider class com.ibm.crypto.provider.AESKeySpec:
 * a key specification of an AES key (its one caller, Krb5TokenBase.toAesKey, has no caller).
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec {
    /**
     * The key argument is ignored in this stub, unlike the provider class, which keeps the key it
     * is given.
     */
    public AESKeySpec(byte[] key) {
    }
}
