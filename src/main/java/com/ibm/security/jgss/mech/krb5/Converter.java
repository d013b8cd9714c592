/*
 * Turns an int into an 8-byte big-endian array and back; only the low four bytes carry the value.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * RFC 4121 sequence numbers: 8 bytes, big-endian.
 */
class Converter {

    byte[] toBytes(int value) {
        byte[] bytes = new byte[8];
        // Fills bytes 7 down to 4 and leaves 0 to 3 zero, so 0x01020304 becomes 00 00 00 00 01 02
        // 03 04.
        for (int i = 7; i >= 4; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }

    byte[] intToBytes(int value) {
        return toBytes(value);
    }

    int toInt(byte[] bytes) {
        int value = 0;
        // Reads the last four bytes, whatever the array length; the array must hold at least four
        // bytes.
        for (int i = bytes.length - 4; i < bytes.length; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    int bytesToInt(byte[] bytes) {
        return toInt(bytes);
    }
}
