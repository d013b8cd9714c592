/*
 * Stand-in for the maker's runtime class com.ibm.security.util.Password: reads a
 * password from the console, or from the stream when there is none. Hands on to
 * the JDK's own reader.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.io.InputStream;

public class Password {
    public static char[] readPassword(InputStream in) throws IOException {
        return sun.security.util.Password.readPassword(in);
    }
}
