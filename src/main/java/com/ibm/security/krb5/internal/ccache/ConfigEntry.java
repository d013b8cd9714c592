/*
 * Holds one configuration entry as it is read from or written to a cache.
 */
package com.ibm.security.krb5.internal.ccache;

/**
 * A cache configuration entry (MIT "X-CACHECONF:" realm): a key, an optional
 * principal name and the data held in the ticket field.
 */
public class ConfigEntry {
    private final String key;
    private final String principal;
    private final byte[] data;

    public ConfigEntry(String key, String principal, byte[] data) {
        this.key = key;
        this.principal = principal;
        // data must not be null. The array is copied here and again in getData, so neither the
        // caller's array nor the stored one can change the other.
        this.data = data.clone();
    }

    public String getKey() {
        return this.key;
    }

    public String getPrincipal() {
        return this.principal;
    }

    public byte[] getData() {
        return this.data.clone();
    }
}
