/*
 * Decodes an error reply, keeping the error code, the optional e-text and e-data, and the exact
 * bytes it came from. Equality and re-encoding both use those bytes, so two errors are equal only
 * if their encodings match byte for byte.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/** KRB-ERROR (RFC 4120 5.9.1): [APPLICATION 30]; asn1Encode gives back the encoding it was read from. */
public class KRBError {
    public final int errorCode;
    public final String eText;
    private final byte[] eData;
    private final byte[] encoding;

    public KRBError(byte[] encoding) throws KrbException, IOException {
        this(new DerValue(encoding));
    }

    public KRBError(DerValue v) throws KrbException, IOException {
        DerValue[] f = Krb5.fields(v, 30);
        Krb5.expect(f, 0, Krb5.PVNO);
        Krb5.expect(f, 1, 30);
        // Besides error-code [6], only e-text [11] and e-data [12] are decoded; the times, names
        // and realms stay only inside the saved encoding.
        errorCode = Krb5.need(f, 6).getInteger();
        eText = f[11] == null ? null : f[11].getGeneralString();
        eData = f[12] == null ? null : f[12].getOctetString();
        encoding = v.toByteArray();
    }

    /** The e-data as METHOD-DATA (a PA-DATA list), or null without e-data. */
    public PAData[] getPA() throws KrbException, IOException {
        return eData == null ? null : PAData.list(new DerValue(eData));
    }

    public byte[] asn1Encode() {
        // Returns a copy so that callers cannot alter the saved encoding.
        return encoding.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KRBError && Arrays.equals(encoding, ((KRBError) o).encoding);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoding);
    }
}
