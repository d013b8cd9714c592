/*
 * Holds the fields of a received RC4 checksum token for decodeToken and processInput. The given
 * arrays are stored and returned without copying, so the header and checksum are the same arrays
 * the parser produced.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received MIC token (01 01): the algorithm type, the 8-byte
 * header that goes into the checksum, SND_SEQ and the received SGN_CKSUM.
 */
class TokenParts {

    private final int type;
    private final byte[] header;
    private final byte[] sequenceBytes;
    private final byte[] checksum;

    TokenParts(int type, byte[] header, byte[] sequenceBytes,
               byte[] checksum) {
        // type is the decoded signing type, compared with 4 by decodeToken, not the raw SGN_ALG
        // bytes.
        this.type = type;
        this.header = header;
        this.sequenceBytes = sequenceBytes;
        this.checksum = checksum;
    }

    int getType() {
        return type;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getSequenceBytes() {
        return sequenceBytes;
    }

    byte[] getChecksum() {
        return checksum;
    }
}
