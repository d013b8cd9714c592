/*
 * Reads one fixed property when run. It is written as a PrivilegedAction so the read can happen
 * inside AccessController.doPrivileged on behalf of callers that lack the permission.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;
import java.security.Security;

/**
 * Retrieves the value of Java security property
 *
 */
public final class SecurityPropertyAction implements PrivilegedAction<String> {
   /**
    * Set once at class initialization; every run reads this same property.
    */
   private final static String propertyName = decode("");

   // Unmasks a string constant by XOR-ing each character with a rotating five-value key.
   private static String decode(String s) {
      char[] cs = s.toCharArray();
      // Empty input returns the empty literal straight away, before any character is touched.
      if (cs.length == 0) {
         return "";
      }
      int i = 0;
      do {
         int key;
         switch (i % 5) {
            case 0:
               key = 125;
               break;
            case 1:
               key = 75;
               break;
            case 2:
               key = 44;
               break;
            case 3:
               key = 69;
               break;
            default:
               key = 74;
               break;
         }
         cs[i] = (char) (cs[i] ^ key);
         i++;
      } while (i < cs.length);
      return new String(cs).intern();
   }

   @Override
   public String run() {
      // Security.getProperty returns null when the property is not set, so callers must handle a
      // null result.
      return Security.getProperty(propertyName);
   }
}
