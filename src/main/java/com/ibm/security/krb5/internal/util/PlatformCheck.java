/*
 * Both checks always return false, so callers' platform-specific charset branches never run here.
 */
package com.ibm.security.krb5.internal.util;

/**
 * Tells whether the JVM runs on a platform with its own default charset.
 * An ordinary JVM is not such a platform.
 */
public class PlatformCheck {
    public static boolean isPlatform() {
        return false;
    }

    public static boolean usesAlternateCharset() {
        return false;
    }
}
