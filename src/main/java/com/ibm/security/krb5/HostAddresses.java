/*
 * Converts a list of host addresses between DER and objects, keeping their order; the decoding is
 * done one item at a time by HostAddress.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** HostAddresses (RFC 4120 5.2.5): SEQUENCE OF HostAddress. */
public class HostAddresses {
    private final HostAddress[] addresses;

    public HostAddresses(HostAddress[] addresses) {
        // A copy of the array only; the HostAddress objects themselves are shared.
        this.addresses = addresses.clone();
    }

    public HostAddresses(DerValue v) throws Asn1Exception, IOException {
        DerValue[] items = Krb5.items(v);
        addresses = new HostAddress[items.length];
        for (int i = 0; i < items.length; i++) {
            addresses[i] = new HostAddress(items[i]);
        }
    }

    public HostAddress[] getAddresses() {
        return addresses.clone();
    }

    public byte[] asn1Encode() throws IOException {
        List<byte[]> l = new ArrayList<>();
        for (HostAddress a : addresses) {
            l.add(a.asn1Encode());
        }
        // Each address encodes itself, and the encodings are wrapped, in the same order, as a
        // SEQUENCE OF.
        return Krb5.seqOf(l);
    }
}
