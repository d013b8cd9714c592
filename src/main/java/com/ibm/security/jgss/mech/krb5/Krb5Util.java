/*
 * Converts keys from a javax KeyTab into this library's EncryptionKey form for a given principal.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

public final class Krb5Util {
    private Krb5Util() {
    }

    /** The keys of principal held in keyTab (empty if none). */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
        // The principal is passed by its string form; KeyTab.getKeys gives an empty array when it
        // holds no key for that name.
        final KerberosKey[] keys = keyTab.getKeys(new KerberosPrincipal(principal.toString()));
        final EncryptionKey[] result = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Each key's encoded bytes, key type and version number go into a new EncryptionKey,
            // and the order of the keytab is kept.
            result[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(), keys[i].getVersionNumber());
        }
        return result;
    }
}
