/*
 * Keeps one Debug instance per class load, shared by every caller of getDebug.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

/**
 * The Kerberos GSS context; only its debug channel is part of the project.
 */
class KrbContext {

    private static final Debug debug = new Debug();

    static Debug getDebug() {
        return debug;
    }
}
