/*
 * Reads the fields of a received wrap token straight from its byte array. Each getter works on the
 * held array and returns a fresh array, except isSealed and getChecksumLength, which decode header
 * bytes directly.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * Parts of a received RFC 4121 wrap token (TOK_ID 05 04).
 */
class Krb5TokenHeader {

    private final byte[] token;

    Krb5TokenHeader(byte[] token) {
        this.token = token;
    }

    /** Bytes 0-16 with EC and RRC zeroed, as the sender checksummed them. */
    byte[] getHeader() {
        byte[] header = new byte[16];
        System.arraycopy(token, 0, header, 0, 16);
        // Bytes 4 to 7 are EC and RRC, which the sender set to zero when it computed the checksum.
        header[4] = header[5] = header[6] = header[7] = 0;
        return header;
    }

    byte[] getFlags() {
        return new byte[] { token[2] };
    }

    /** Bytes 16 onward, rotated back by RRC (RFC 4121 4.2.5). */
    byte[] getBody() {
        int n = token.length - 16;
        byte[] body = new byte[n];
        // With 5 body bytes and RRC 2, body[0] is token[18] and body[3] wraps to token[16]. An
        // empty body skips the loop, so the modulo never divides by zero.
        int rrc = (token[6] & 0xff) << 8 | (token[7] & 0xff);
        for (int i = 0; i < n; i++) {
            body[i] = token[16 + (i + rrc) % n];
        }
        return body;
    }

    boolean isSealed() {
        return (token[2] & 0x02) != 0;
    }

    int getChecksumLength() {
        return (token[4] & 0xff) << 8 | (token[5] & 0xff);
    }

    byte[] getSequenceBytes() {
        byte[] seq = new byte[8];
        System.arraycopy(token, 8, seq, 0, 8);
        return seq;
    }
}
