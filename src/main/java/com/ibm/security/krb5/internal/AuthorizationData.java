/*
 * Decodes an authorization-data list into two parallel arrays, where the type at index i goes with
 * the data at index i, and encodes them back as a SEQUENCE OF two-field sequences.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** AuthorizationData (RFC 4120 5.2.6): SEQUENCE OF { ad-type, ad-data }. */
public class AuthorizationData {
    public final int[] adType;
    public final byte[][] adData;

    public AuthorizationData(DerValue v) throws Asn1Exception, IOException {
        DerValue[] items = Krb5.items(v);
        adType = new int[items.length];
        adData = new byte[items.length][];
        for (int i = 0; i < items.length; i++) {
            // Each entry is a plain sequence with ad-type [0] and ad-data [1]; an empty list gives
            // two empty arrays.
            DerValue[] f = Krb5.fields(items[i], -1);
            adType[i] = Krb5.need(f, 0).getInteger();
            adData[i] = Krb5.need(f, 1).getOctetString();
        }
    }

    public byte[] asn1Encode() throws IOException {
        List<byte[]> l = new ArrayList<>();
        for (int i = 0; i < adType.length; i++) {
            l.add(Krb5.seq(-1, Krb5.integer(adType[i]), Krb5.octets(adData[i])));
        }
        return Krb5.seqOf(l);
    }
}
