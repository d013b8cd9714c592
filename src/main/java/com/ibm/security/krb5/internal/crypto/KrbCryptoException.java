/*
 * A KrbException subtype; EncTypeConfig.unsupported uses it, and both constructors pass their
 * arguments straight to the superclass.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException {
    private static final long serialVersionUID = 6151412326567187536L;

    public KrbCryptoException(String message, Object[] args) {
        super(message, args);
    }

    public KrbCryptoException(String message, boolean literal) {
        super(message, literal);
    }
}
