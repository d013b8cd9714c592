/*
 * Holds a realm name as an immutable string and rejects null or empty input. It converts the name
 * back into its ASN.1 form, and equality and hashing use the exact, case-sensitive string.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** A Kerberos realm name (RFC 4120 5.2.2). */
public class Realm {
    private final String name;

    public Realm(String name) throws RealmException {
        if (name == null || name.isEmpty()) {
            throw new RealmException(60);
        }
        this.name = name;
    }

    public Realm(DerValue v) throws RealmException, IOException {
        // Decodes the GeneralString and passes it through the other constructor, so a decoded
        // empty realm is rejected the same way.
        this(v.getGeneralString());
    }

    public byte[] asn1Encode() {
        return Krb5.string(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Realm && ((Realm) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
