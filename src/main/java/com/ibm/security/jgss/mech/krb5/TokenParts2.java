/*
 * Holds the fields of a received newer checksum token. It stores the given arrays without copying,
 * and the getters return those same arrays.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * Parts of a received RFC 4121 MIC token (TOK_ID 04 04).
 */
class TokenParts2 {

    private final byte[] header;
    private final byte[] sequenceNumber;
    private final byte[] checksum;
    private final byte[] flags;

    /**
     * @param header the 16 header bytes the checksum covers
     * @param checksum the received 12-byte checksum
     */
    TokenParts2(int etype, byte[] header, byte[] sequenceNumber,
            byte[] checksum, byte[] flags) {
        // The etype argument is not stored, so no getter can return it.
        this.header = header;
        this.sequenceNumber = sequenceNumber;
        this.checksum = checksum;
        this.flags = flags;
    }

    byte[] getSequenceNumber() {
        return sequenceNumber;
    }

    byte[] getChecksum() {
        return checksum;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getFlags() {
        return flags;
    }
}
