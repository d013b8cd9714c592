/*
 * Adds no behaviour to KerberosFlags; it only calls that class's int constructor with 0.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;

/** KDCOptions (RFC 4120 5.4.1), e.g. bit 1 forwardable, 8 renewable, 15 canonicalize. */
public class KDCOptions extends KerberosFlags {
    public KDCOptions() {
        super(0);
    }
}
