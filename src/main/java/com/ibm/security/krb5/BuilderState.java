/*
 * Plain enum with no behaviour; only the three constant names are defined here.
 */
package com.ibm.security.krb5;

/** The steps of a KrbAsReqBuilder. */
enum BuilderState {
    INIT, REQ_OK, DESTROYED
}
