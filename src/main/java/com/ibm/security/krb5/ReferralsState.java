/*
 * Keeps one piece of state for a builder's referral handling. Every query returns a fixed false
 * except refreshComm, which is true only on its first call, and the builder argument is unused.
 */
package com.ibm.security.krb5;

/**
 * Referral handling of a KrbAsReqBuilder. The builder always sends to its client realm's KDCs (it builds
 * KdcComm from the client name, which is immutable), so a WRONG_REALM referral could not move it: referrals
 * stay off, no canonicalize flag is sent, and every KDC error goes back to the caller.
 */
final class ReferralsState {
    private boolean first = true;

    ReferralsState(KrbAsReqBuilder builder) {
    }

    boolean isEnabled() {
        return false;
    }

    boolean sendCanonicalize() {
        return false;
    }

    /** True once, when the builder must open its KdcComm. */
    boolean refreshComm() {
        // Reads first and then clears it, so every later call returns false.
        final boolean refresh = first;
        first = false;
        return refresh;
    }

    /** False: the error ends the exchange. */
    boolean handleError(KrbException ke) {
        return false;
    }
}
