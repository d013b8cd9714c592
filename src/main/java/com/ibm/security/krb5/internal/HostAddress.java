/*
 * Holds one host address as its type and raw octets, built from an InetAddress, from explicit
 * values or by decoding, and compares by content. Equal instances hash alike, since both methods
 * use the type and the array contents.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

/** HostAddress (RFC 4120 5.2.5): addr-type 2 (IPv4) or 24 (IPv6) and the address octets. */
public class HostAddress {
    public int addrType;
    public byte[] address;

    public HostAddress(InetAddress addr) {
        // Any address that is not an Inet6Address gets type 2; getAddress gives 4 octets for IPv4
        // and 16 for IPv6.
        this(addr instanceof Inet6Address ? 24 : 2, addr.getAddress());
    }

    public HostAddress(int addrType, byte[] address) {
        this.addrType = addrType;
        this.address = address;
    }

    public HostAddress(DerValue v) throws Asn1Exception, IOException {
        DerValue[] f = Krb5.fields(v, -1);
        this.addrType = Krb5.need(f, 0).getInteger();
        this.address = Krb5.need(f, 1).getOctetString();
    }

    public byte[] asn1Encode() throws IOException {
        return Krb5.seq(-1, Krb5.integer(addrType), Krb5.octets(address));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostAddress && ((HostAddress) o).addrType == addrType
                && Arrays.equals(((HostAddress) o).address, address);
    }

    @Override
    public int hashCode() {
        return 31 * addrType + Arrays.hashCode(address);
    }
}
