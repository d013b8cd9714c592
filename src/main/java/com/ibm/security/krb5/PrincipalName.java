/*
 * Represents a Kerberos principal as name components, a name type and an optional realm, and
 * converts between the "a/b@REALM" text form, DER and objects. Parsing and toString share the same
 * backslash escaping, so components containing '/', '@' or '\' survive the round trip. equals and
 * hashCode ignore the name type, while match also treats a missing realm as a wildcard.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** PrincipalName (RFC 4120 5.2.2) with its realm; written "a/b@REALM", '\' escaping '/', '@' and '\'. */
public class PrincipalName {
    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;

    private final int nameType;
    private final String[] nameStrings;
    private final Realm realm;

    /** Parses name; without "@REALM" the realm is krb5.conf's default_realm (none if unset). */
    public PrincipalName(String name) throws KrbException {
        List<String> parts = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        String realmName = null;
        // A backslash takes the next character literally; a backslash at the very end stays as a
        // literal character. Example: "h\/x/y@R" gives components "h/x" and "y" with realm R.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\\' && i + 1 < name.length()) {
                sb.append(name.charAt(++i));
            } else if (c == '/') {
                parts.add(sb.toString());
                sb.setLength(0);
            } else if (c == '@') {
                // Everything after the first unescaped '@' becomes the realm verbatim, with no
                // unescaping.
                realmName = name.substring(i + 1);
                break;
            } else {
                sb.append(c);
            }
        }
        parts.add(sb.toString());
        // An empty component is rejected with KrbException(60), for example "a//b", "/a", "a/", or
        // "@R", which leaves a single empty component.
        if (parts.contains("")) {
            throw new KrbException(60);
        }
        // Parsed names are always KRB_NT_PRINCIPAL, even when they have service-style components.
        this.nameType = KRB_NT_PRINCIPAL;
        this.nameStrings = parts.toArray(new String[0]);
        if (realmName == null) {
            realmName = Config.getInstance().getDefaultRealm();
        }
        // The realm stays null when neither the string nor the configuration gives one.
        this.realm = realmName == null ? null : new Realm(realmName);
    }

    public PrincipalName(String[] nameStrings, int nameType, String realm) throws RealmException {
        this.nameType = nameType;
        // The array is copied, so the caller's array can change later without affecting this name.
        this.nameStrings = nameStrings.clone();
        this.realm = realm == null ? null : new Realm(realm);
    }

    /** Decodes the DER PrincipalName; the realm travels in a field of its own. */
    public PrincipalName(DerValue v, Realm realm) throws Asn1Exception, IOException {
        DerValue[] f = Krb5.fields(v, -1);
        this.nameType = Krb5.need(f, 0).getInteger();
        // Each element of the name-string SEQUENCE is read as a GeneralString, in order.
        DerValue[] items = Krb5.items(Krb5.need(f, 1));
        this.nameStrings = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            nameStrings[i] = items[i].getGeneralString();
        }
        this.realm = realm;
    }

    public byte[] asn1Encode() throws IOException {
        List<byte[]> l = new ArrayList<>();
        for (String s : nameStrings) {
            l.add(Krb5.string(s));
        }
        return Krb5.seq(-1, Krb5.integer(nameType), Krb5.seqOf(l));
    }

    public int getNameType() {
        return nameType;
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    public Realm getRealm() {
        return realm;
    }

    public String getRealmString() {
        return realm == null ? null : realm.toString();
    }

    public String getRealmAsString() {
        return getRealmString();
    }

    /** The RFC 4120 default salt: the realm followed by the name components. */
    public String getSalt() {
        // Realm first, then the components joined with no separator: a/b in realm R gives "Rab". A
        // missing realm adds nothing.
        StringBuilder sb = new StringBuilder(realm == null ? "" : realm.toString());
        for (String s : nameStrings) {
            sb.append(s);
        }
        return sb.toString();
    }

    /** Same name components, and the same realm unless either has none. */
    public boolean match(PrincipalName other) {
        // Unlike equals, a null realm on either side matches any realm; the name components must
        // still match exactly.
        return other != null && Arrays.equals(nameStrings, other.nameStrings)
                && (realm == null || other.realm == null || realm.equals(other.realm));
    }

    /** Equal names and realms; the name type is a hint and does not count (RFC 4120 6.2). */
    @Override
    public boolean equals(Object o) {
        return o instanceof PrincipalName && Arrays.equals(nameStrings, ((PrincipalName) o).nameStrings)
                && Objects.equals(realm, ((PrincipalName) o).realm);
    }

    @Override
    public int hashCode() {
        // Built from the same fields equals uses, so names that differ only in type hash alike.
        return Arrays.hashCode(nameStrings) * 31 + Objects.hashCode(realm);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nameStrings.length; i++) {
            // Each '/', '@' or '\' inside a component gets a backslash in front, so ["a/b","c"] in
            // realm R prints as "a\/b/c@R". The realm itself is not escaped.
            sb.append(i == 0 ? "" : "/").append(nameStrings[i].replaceAll("([/@\\\\])", "\\\\$1"));
        }
        return realm == null ? sb.toString() : sb.append('@').append(realm).toString();
    }
}
