/*
 * Decodes the encrypted AS-REP part; all field handling is in EncKDCRepPart, which accepts either
 * application tag.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** EncASRepPart (RFC 4120 5.4.2): [APPLICATION 25] EncKDCRepPart. */
public class EncASRepPart extends EncKDCRepPart {
    public EncASRepPart(DerValue v) throws KrbException, IOException {
        super(v);
    }
}
