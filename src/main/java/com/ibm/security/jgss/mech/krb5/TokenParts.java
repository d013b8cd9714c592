package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received MIC token (01 01): the algorithm type, the 8-byte
 * header that goes into the checksum, SND_SEQ and the received SGN_CKSUM.
 */
class TokenParts {

    private final int type;
    private final byte[] checksumBytes;
    private final byte[] sequenceBytes;
    private final byte[] data;

    TokenParts(int type, byte[] checksumBytes, byte[] sequenceBytes,
               byte[] data) {
        this.type = type;
        this.checksumBytes = checksumBytes;
        this.sequenceBytes = sequenceBytes;
        this.data = data;
    }

    int getType() {
        return type;
    }

    byte[] getChecksum() {
        return checksumBytes;
    }

    byte[] getSequenceBytes() {
        return sequenceBytes;
    }

    byte[] getData() {
        return data;
    }
}
