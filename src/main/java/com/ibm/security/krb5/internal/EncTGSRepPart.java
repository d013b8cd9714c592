/*
 * Decodes the encrypted TGS-REP part; all field handling is in EncKDCRepPart, which accepts either
 * application tag.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** EncTGSRepPart (RFC 4120 5.4.2): [APPLICATION 26] EncKDCRepPart. */
public class EncTGSRepPart extends EncKDCRepPart {
    public EncTGSRepPart(DerValue v) throws KrbException, IOException {
        super(v);
    }
}
