/*
 * Base class of a credential cache that keeps a default principal and a list of credential
 * entries. readCache fills it from a CacheReader, sending configuration entries to addListener and
 * credentials to the list. The abstract methods leave the storage of configuration entries, lookup
 * and writing to subclasses, and getConfigEntry searches whatever getListeners returns.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/** A credential cache: a default principal, its credentials and its configuration entries. */
public abstract class CredentialsCache {
    protected PrincipalName principal;
    /**
     * readCache fills it in file order; subclasses read and change it.
     */
    protected Vector<CredentialEntry> credentials = new Vector<>();

    /** Reads the principal (kept if one is set already), then every entry to the end. */
    void readCache(CacheReader reader) throws KrbException, IOException {
        PrincipalName name = reader.readPrincipal();
        // A principal already set takes precedence over the one in the file, which is still read
        // to keep the stream in step.
        if (this.principal == null) {
            this.principal = name;
        }
        Object entry;
        // Reads until readEntry returns null at the end of the stream, so entries keep their file
        // order.
        while ((entry = reader.readEntry()) != null) {
            if (entry instanceof ConfigEntry) {
                addListener((ConfigEntry) entry);
            } else {
                this.credentials.addElement((CredentialEntry) entry);
            }
        }
    }

    /** The configuration entry of the given key; an empty or null key matches nothing. */
    public ConfigEntry getConfigEntry(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        for (ConfigEntry entry : getListeners()) {
            // If several entries share the key, the first one wins.
            if (key.equals(entry.getKey())) {
                return entry;
            }
        }
        return null;
    }

    public abstract void addCredential(CredentialEntry entry);

    public abstract PrincipalName getPrincipal();

    public abstract void writeCache() throws IOException, KrbException;

    public abstract CredentialEntry[] getCredentials();

    public abstract CredentialEntry lookupCredential(LoginOptions options, PrincipalName name);

    public abstract void addListener(ConfigEntry listener);

    public abstract List<ConfigEntry> getListeners();

    public abstract CredentialEntry lookupByName(PrincipalName name);

    public abstract Credentials getDefaultCredentials();

    public abstract CredentialEntry getTgt();

    public abstract void clear();
}
