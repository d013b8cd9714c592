/*
 * Decodes a TGS-REP by handing the DER value and message type 13 to KDCRep.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** TGS-REP (RFC 4120 5.4.2). */
public class TGSRep extends KDCRep {
    public TGSRep(DerValue v) throws KrbException, IOException {
        super(v, 13);
    }
}
