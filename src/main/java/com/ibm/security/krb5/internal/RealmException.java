/*
 * Reports a realm problem through KrbException with a code, optionally with a message key and its
 * arguments.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/** A realm name that is missing or malformed. */
public class RealmException extends KrbException {
    private static final long serialVersionUID = 1L;

    public RealmException(int code) {
        super(code);
    }

    public RealmException(int code, String key, Object[] args) {
        super(code, key, args);
    }
}
