/*
 * Wraps ticket flags in KerberosFlags, built either from an int bit word or from a DER value.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/** TicketFlags (RFC 4120 5.3). */
public class TicketFlags extends KerberosFlags {
    public TicketFlags(int bits) {
        super(bits);
    }

    public TicketFlags(DerValue v) throws IOException {
        super(v);
    }
}
