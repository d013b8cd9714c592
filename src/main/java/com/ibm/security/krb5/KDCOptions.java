package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** KDCOptions (RFC 4120 5.4.1), e.g. bit 1 forwardable, 8 renewable, 15 canonicalize. */
public class KDCOptions extends KerberosFlags {
    public KDCOptions() {
        super(0);
    }

    public KDCOptions(DerValue v) throws IOException {
        super(v);
    }
}
