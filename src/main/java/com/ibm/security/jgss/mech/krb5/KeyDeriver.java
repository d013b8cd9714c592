/*
 * Derives a per-use key in two HMAC-MD5 steps: first the base key over the encoded usage, then
 * that result as key over the salt.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

/**
 * The RC4 key of RFC 4757 7.3: HMAC-MD5(HMAC-MD5(K, usage as int32), salt).
 */
class KeyDeriver {

    private final EncryptionKey key;
    private final byte[] salt;
    private final int usage;

    KeyDeriver(EncryptionKey kLocal, byte[] salt, int usage) {
        this.key = kLocal;
        this.salt = salt;
        this.usage = usage;
    }

    byte[] derive() throws GeneralSecurityException {
        // One Mac instance serves both steps; CryptoUtil.mac is handed the key for each step.
        Mac mac = Mac.getInstance("HmacMD5");
        byte[] usageKey = CryptoUtil.mac(mac, key.getBytes(),
                                         CryptoUtil.toBytes(usage));
        return CryptoUtil.mac(mac, usageKey, salt);
    }
}
