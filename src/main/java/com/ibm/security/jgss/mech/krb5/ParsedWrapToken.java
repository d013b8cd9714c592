/*
 * Holds the fields of a received older wrap token for the unwrap code to check in turn. The
 * constructor stores the given arrays without copying, so the getters return those same arrays and
 * any change made through them is shared with the parser's buffers.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received wrap token (02 01), as Krb5MessageToken.parseToken
 * finds them.
 */
class ParsedWrapToken {

    private final int signAlgorithm;
    private final int sealAlgorithm;
    private final byte[] header;
    private final byte[] encryptedSequenceNumber;
    private final byte[] checksum;
    private final byte[] encryptedData;

    ParsedWrapToken(int signAlgorithm, int sealAlgorithm, byte[] header,
                    byte[] encryptedSequenceNumber, byte[] checksum,
                    byte[] encryptedData) {
        // The two algorithm values are already decoded types, as WrapAlgorithm's parse methods
        // produce, not raw header bytes.
        this.signAlgorithm = signAlgorithm;
        this.sealAlgorithm = sealAlgorithm;
        this.header = header;
        this.encryptedSequenceNumber = encryptedSequenceNumber;
        this.checksum = checksum;
        this.encryptedData = encryptedData;
    }

    int getSignAlgorithm() {
        return signAlgorithm;
    }

    int getSealAlgorithm() {
        return sealAlgorithm;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getEncryptedSequenceNumber() {
        return encryptedSequenceNumber;
    }

    byte[] getChecksum() {
        return checksum;
    }

    byte[] getEncryptedData() {
        return encryptedData;
    }
}
