package com.ibm.security.jgss.mech.krb5;

/**
 * Parts of a received RFC 4121 MIC token (TOK_ID 04 04).
 */
class TokenParts2 {

    private final byte[] checksumBytes;
    private final byte[] sequenceNumber;
    private final byte[] header;
    private final byte[] flags;

    /**
     * @param checksumBytes the 16 header bytes the checksum covers
     * @param header the received 12-byte checksum
     */
    TokenParts2(int etype, byte[] checksumBytes, byte[] sequenceNumber,
            byte[] header, byte[] flags) {
        this.checksumBytes = checksumBytes;
        this.sequenceNumber = sequenceNumber;
        this.header = header;
        this.flags = flags;
    }

    byte[] getSequenceNumber() {
        return sequenceNumber;
    }

    byte[] getChecksum() {
        return checksumBytes;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getFlags() {
        return flags;
    }

    byte[] getTokenBytes() {
        return flags;
    }
}
