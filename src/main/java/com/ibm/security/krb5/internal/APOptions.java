/*
 * Wraps the AP-REQ options bit string: the no-argument constructor starts with every flag clear,
 * and the DerValue one decodes received bits.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/** APOptions (RFC 4120 5.5.1): bit 1 use-session-key, bit 2 mutual-required. */
public class APOptions extends KerberosFlags {
    public APOptions() {
        super(0);
    }

    public APOptions(DerValue v) throws IOException {
        super(v);
    }
}
