/*
 * Maps between a token's numeric algorithm pair and the two-byte SGN_ALG and SEAL_ALG fields.
 * getEncoded and getPrivacyBytes write the fields for building tokens; decodeType and parseQop
 * read them back when parsing. Values outside the known ones encode as FF FF and decode to -1,
 * except that FF FF in SEAL_ALG reads as type 9, meaning no sealing.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The algorithm pair of an RFC 1964 / RFC 4757 token: the algorithm type
 * (2 DES MAC MD5, 5 DES3 HMAC SHA1, 4 RC4 HMAC MD5) gives SGN_ALG, the
 * type (6 DES, 8 DES3, 7 RC4, 9 none) gives SEAL_ALG.
 */
class WrapAlgorithm {

    private final int algType;
    private final int type;

    WrapAlgorithm(int algType, int type) {
        this.algType = algType;
        this.type = type;
    }

    int getAlgType() {
        return algType;
    }

    int getType() {
        return type;
    }

    byte[] getEncoded() {
        // For example, type 5 gives 04 00, matching what decodeType maps back to 5.
        switch (algType) {
        case 2:
            return new byte[] {0x00, 0x00};
        case 5:
            return new byte[] {0x04, 0x00};
        case 4:
            return new byte[] {0x11, 0x00};
        default:
            // -1 as a byte is 0xFF, so an unknown type writes FF FF.
            return new byte[] {-1, -1};
        }
    }

    /**
     * Returns the same bytes as getEncoded.
     */
    byte[] getSequenceBytes() {
        return getEncoded();
    }

    byte[] getPrivacyBytes() {
        switch (type) {
        case 6:
            return new byte[] {0x00, 0x00};
        case 8:
            return new byte[] {0x02, 0x00};
        case 7:
            return new byte[] {0x10, 0x00};
        default:
            // Type 9 and any unknown type both give FF FF, so parseQop reads either back as 9.
            return new byte[] {-1, -1};
        }
    }

    /** SGN_ALG to algorithm type; -1 for an unknown one. */
    static int decodeType(byte[] b) {
        // The second byte must be zero; 04 00 gives 5 and 04 01 gives -1.
        if (b[1] == 0) {
            switch (b[0]) {
            case 0x00:
                return 2;
            case 0x04:
                return 5;
            case 0x11:
                return 4;
            }
        }
        return -1;
    }

    static int parseAlgorithm(byte[] b) {
        return decodeType(b);
    }

    /** SEAL_ALG to type; -1 for an unknown one. */
    static int parseQop(byte[] b) {
        // Checked before the zero-second-byte cases, so FF FF reads as type 9, no sealing, rather
        // than -1.
        if (b[0] == -1 && b[1] == -1) {
            return 9;
        }
        if (b[1] == 0) {
            switch (b[0]) {
            case 0x00:
                return 6;
            case 0x02:
                return 8;
            case 0x10:
                return 7;
            }
        }
        // For example, 02 00 gives 8, and 03 00 or 10 01 give -1.
        return -1;
    }

    @Override
    public String toString() {
        return "WrapAlgorithm(" + algType + ", " + type + ")";
    }
}
