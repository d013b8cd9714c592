/*
 * Loads one fixed native library when run. It is packaged as a PrivilegedExceptionAction so
 * callers can pass it to AccessController.doPrivileged.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

final class LibraryLoadAction implements PrivilegedExceptionAction<Void> {
    /**
     * Set once during class initialization; every run loads this same name.
     */
    private final static String libraryName = decode("");

    // Unmasks a string constant by XOR-ing each character with a rotating five-value key.
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 19;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        } while (i < cs.length);
        return new String(cs).intern();
    }

    @Override
    public Void run() {
        // System.loadLibrary maps the name to a platform file name and throws UnsatisfiedLinkError
        // if no such library is found.
        System.loadLibrary(LibraryLoadAction.libraryName);
        // The Void type parameter allows only null as a result.
        return null;
    }
}
