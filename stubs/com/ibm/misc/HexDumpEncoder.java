/*
 * Stand-in for the maker's runtime class com.ibm.misc.HexDumpEncoder: the
 * hex dump used by the debug output. Hands on to the JDK's own encoder.
 */
package com.ibm.misc;

public class HexDumpEncoder {
    private final sun.security.util.HexDumpEncoder encoder = new sun.security.util.HexDumpEncoder();

    public String encode(byte[] bytes) {
        return encoder.encode(bytes);
    }

    public String encodeBuffer(byte[] bytes) {
        return encoder.encodeBuffer(bytes);
    }
}
