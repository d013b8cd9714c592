/*
 * Passes a KRB_AP_ERR code, optionally with a message key and its arguments, to KrbException;
 * AesEType throws code 31 when a check fails.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/** An RFC 4120 KRB_AP_ERR_* condition, such as 31 (integrity check failed). */
public class KrbApErrException extends KrbException {
    private static final long serialVersionUID = 1L;

    public KrbApErrException(int code) {
        super(code);
    }

    public KrbApErrException(int code, String key, Object[] args) {
        super(code, key, args);
    }
}
