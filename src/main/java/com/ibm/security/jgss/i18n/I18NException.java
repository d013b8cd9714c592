/*
 * Throws exceptions whose message comes from the shared exception bundle: each method looks up the
 * key, formats it with any arguments and throws at once, so none of them returns normally.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;

import org.ietf.jgss.GSSException;

/**
 * Throws the named exception with its message looked up in the exception bundle.
 */
public final class I18NException {
    /**
     * Only static helpers, so no instances are made.
     */
    private I18NException() {
    }

    /**
     * A key the bundle lacks becomes the message itself, and null args leave the text unformatted.
     */
    private static String text(String key, Object[] args) {
        return PropertyResource.getExceptionInstance().getFormattedString(key, args);
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    /**
     * The major and minor codes pass unchanged into the GSSException; only the message is looked
     * up.
     */
    public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
        throw new GSSException(major, minor, text(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(text(key, args));
    }

    public static void throwIllegalStateException(String key) {
        throwIllegalStateException(key, null);
    }

    public static void throwIllegalStateException(String key, Object[] args) {
        throw new IllegalStateException(text(key, args));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(text(key, null));
    }

    public static void throwIOException(String key) throws IOException {
        throw new IOException(text(key, null));
    }
}
