/*
 * Keeps the Kerberos credential entries of one client principal in memory, loaded once from a
 * cache stream or added one by one through addCredential, and writes them back through a
 * CacheWriter. Writing needs an output stream from the second or third constructor; without one,
 * writeCache fails. getTgt, lookupByName and lookupCredential all scan the snapshot returned by
 * getCredentials, which copies the inherited credentials list. getDefaultCredentials starts from
 * getTgt and may attach proxy credentials, depending on a config entry and a security property.
 * Config entries registered as listeners are written after the credentials.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sun.security.util.SecurityProperties;

public class FileCredentialsCache extends CredentialsCache {
   private Krb5Debug debug;
   /**
    * Stays null until a constructor receives an output stream, and clear resets it to null;
    * writeCache refuses to run while it is null.
    */
   private CacheWriter output;
   /**
    * Config entries in insertion order, exposed read-only by getListeners and written last by
    * writeCache; clear does not empty this list.
    */
   private List<ConfigEntry> listeners;
   /**
    * Message table filled once by the static initializer and read by index throughout the class.
    */
   private static final String[] strings;

   public FileCredentialsCache(PrincipalName name, InputStream stream) throws IOException, KrbException {
      this.debug = new Krb5Debug();
      this.output = null;
      this.listeners = new ArrayList();
      // The principal is assigned before readCache runs, and the reader is closed only after
      // reading succeeds, so a failure inside readCache propagates without reaching close.
      CacheReader reader;
      if (stream != null) {
         reader = new CacheReader(stream);
         this.principal = name;
         this.readCache(reader);
         reader.close();
      } else {
         I18NException.throwIllegalArgumentException(strings[0]);
      }

   }

   /**
    * Builds an empty, write-only cache; both the stream and the principal must be non-null, and
    * the stream is checked first.
    */
   public FileCredentialsCache(PrincipalName name, OutputStream stream) {
      this.debug = new Krb5Debug();
      this.output = null;
      this.listeners = new ArrayList();
      if (stream != null) {
         this.output = new CacheWriter(stream);
      } else {
         I18NException.throwIllegalArgumentException(strings[4]);
      }

      if (name != null) {
         this.principal = name;
      } else {
         I18NException.throwIllegalArgumentException(strings[5]);
      }

   }

   /**
    * Reads the existing cache first, through the input constructor, and only then attaches a
    * writer, so the result can be loaded, changed and rewritten.
    */
   public FileCredentialsCache(PrincipalName name, InputStream stream, OutputStream outStream) throws IOException, KrbException {
      this(name, stream);
      if (outStream == null) {
         I18NException.throwIllegalArgumentException(strings[31]);
      } else {
         this.output = new CacheWriter(outStream);
      }

   }

   @Override
   public void addCredential(CredentialEntry entry) {
      if (entry == null) {
         I18NException.throwIllegalArgumentException(strings[42]);
      }

      // Entries count as the same when their server name components match case-insensitively,
      // using namesEqual, and their realms match case-insensitively. An entry with the same or a
      // later timestamp replaces the old one and moves to the end of the list. An older entry is
      // dropped: with an existing timestamp of 100, a new one at 200 replaces it, while one at 50
      // is ignored.
      if (this.credentials.isEmpty()) {
         this.credentials.addElement(entry);
      } else {
         boolean found = false;

         for(int index = 0; index < this.credentials.size(); ++index) {
            CredentialEntry existing = this.credentials.elementAt(index);
            if (this.namesEqual(entry.server.getNameStrings(), existing.server.getNameStrings()) && entry.server.getRealmString().equalsIgnoreCase(existing.server.getRealmString())) {
               found = true;
               if (entry.timestamp.getTime() >= existing.timestamp.getTime()) {
                  if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                     (new Krb5Debug(strings[39] + Thread.currentThread().getName() + strings[43])).out(Krb5Debug.CCACHE, strings[45]);
                  }

                  this.credentials.removeElementAt(index);
                  this.credentials.addElement(entry);
               }
            }
         }

         // Only an entry with no same-server match is appended; a matched but older entry is
         // neither added nor kept.
         if (!found) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
               (new Krb5Debug(strings[40] + Thread.currentThread().getName() + strings[41])).out(Krb5Debug.CCACHE, strings[44]);
            }

            this.credentials.addElement(entry);
         }

      }
   }

   @Override
   public PrincipalName getPrincipal() {
      return this.principal;
   }

   @Override
   public synchronized void writeCache() throws IOException, KrbException {
      // The write order is principal, then every credential, then every config entry.
      CredentialEntry[] entries;
      if (this.output == null) {
         I18NException.throwIOException(strings[35]);
      }

      this.output.writePrincipal(this.principal);
      entries = this.getCredentials();
      // getCredentials returns null, not an empty array, when nothing is cached.
      if (entries != null) {
         for(int index = 0; index < entries.length; ++index) {
            this.output.writeCredential(entries[index]);
         }
      }

      for (ConfigEntry listener : this.getListeners()) {
         this.output.writeConfigEntry(this.principal, listener);
      }

   }

   /**
    * Both arrays must be non-null. Lengths are compared first, then each component
    * case-insensitively, so ["HTTP","host"] equals ["http","HOST"], but ["a"] and ["a","b"]
    * differ.
    */
   boolean namesEqual(String[] first, String[] second) {
      if (first.length != second.length) {
         return false;
      } else {
         for(int index = 0; index < first.length; ++index) {
            if (!first[index].equalsIgnoreCase(second[index])) {
               return false;
            }
         }

         return true;
      }
   }

   @Override
   public CredentialEntry[] getCredentials() {
      // Returns a fresh array, so callers can iterate it while the list changes; an empty cache
      // yields null.
      if (this.credentials.isEmpty()) {
         return null;
      } else {
         CredentialEntry[] entries = new CredentialEntry[this.credentials.size()];

         for(int index = 0; index < this.credentials.size(); ++index) {
            entries[index] = this.credentials.elementAt(index);
         }

         return entries;
      }
   }

   @Override
   public CredentialEntry lookupCredential(LoginOptions options, PrincipalName name) {
      this.debug.out(Krb5Debug.CCACHE, strings[38]);
      // Without login options the lookup matches on the name alone, through lookupByName.
      if (options == null) {
         return this.lookupByName(name);
      } else {
         CredentialEntry[] entries = this.getCredentials();
         if (entries == null) {
            return null;
         } else {
            // The first entry in list order that matches both the name and the options wins.
            // Entries whose server string has the checked prefix but whose second name component
            // differs from the realm are logged and skipped. For example, components [X, A.COM]
            // under realm B.COM are passed over and the search continues.
            for(int index = 0; index < entries.length; ++index) {
               if (name.match(entries[index].server) && entries[index].loginOptions.match(options)) {
                  if (entries[index].server.toString().startsWith(strings[36])) {
                     String[] nameStrings = entries[index].server.getNameStrings();
                     if (!nameStrings[1].equals(entries[index].server.getRealm().toString())) {
                        this.debug.out(Krb5Debug.CCACHE, strings[37] + entries[index].server.toString());
                        continue;
                     }
                  }

                  return entries[index];
               }
            }

            return null;
         }
      }
   }

   @Override
   public void addListener(ConfigEntry listener) {
      this.listeners.add(listener);
   }

   @Override
   public List<ConfigEntry> getListeners() {
      // Callers get a read-only view; new entries must go through addListener.
      return Collections.unmodifiableList(this.listeners);
   }

   @Override
   public CredentialEntry lookupByName(PrincipalName name) {
      this.debug.out(Krb5Debug.CCACHE, strings[32]);
      CredentialEntry[] entries = this.getCredentials();
      if (entries == null) {
         return null;
      } else {
         // Same prefix-and-realm filter as in lookupCredential, without any check on login
         // options.
         for(int index = 0; index < entries.length; ++index) {
            if (name.match(entries[index].server)) {
               if (entries[index].server.toString().startsWith(strings[33])) {
                  String[] nameStrings = entries[index].server.getNameStrings();
                  if (!nameStrings[1].equals(entries[index].server.getRealm().toString())) {
                     this.debug.out(Krb5Debug.CCACHE, strings[34] + entries[index].server.toString());
                     continue;
                  }
               }

               return entries[index];
            }
         }

         return null;
      }
   }

   @Override
   public Credentials getDefaultCredentials() {
      // Every path below starts from the TGT; with no TGT there are no default credentials.
      CredentialEntry tgt = this.getTgt();
      if (tgt == null) {
         return null;
      } else {
         Credentials creds = tgt.toCredentials();
         ConfigEntry configEntry = this.getConfigEntry(strings[24]);
         if (configEntry == null) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
               (new Krb5Debug(strings[12] + Thread.currentThread().getName() + strings[25])).out(Krb5Debug.CCACHE, strings[17]);
            }

            return creds;
         } else {
            // The mode comes from an overridable security property and falls back to a fixed
            // default when it is unset.
            String mode = SecurityProperties.privilegedGetOverridable(strings[6]);
            if (mode == null) {
               mode = strings[10];
            }

            // When set, a principal mismatch yields null instead of the primary credentials.
            boolean nullOnMismatch = false;
            byte choice = -1;
            // The mode is matched by its hash code and then confirmed with equals, giving choice
            // 0, 1 or 2. Any other value leaves choice at -1 and falls to the default branch,
            // which throws.
            switch(mode.hashCode()) {
            case -1438305945:
               if (mode.equals(strings[20])) {
                  choice = 1;
               }
               break;
            case -222747717:
               if (mode.equals(strings[19])) {
                  choice = 2;
               }
               break;
            case 440640621:
               if (mode.equals(strings[11])) {
                  choice = 0;
               }
            }

            // Choice 0 returns the TGT credentials unchanged. Choices 1 and 2 go on to the proxy
            // check and differ only in what a mismatch or a parse failure returns.
            switch(choice) {
            case 0:
               if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                  (new Krb5Debug(strings[9] + Thread.currentThread().getName() + strings[16])).out(Krb5Debug.CCACHE, strings[21]);
               }
               return creds;
            case 1:
               nullOnMismatch = false;
               break;
            case 2:
               nullOnMismatch = true;
               break;
            default:
               throw new RuntimeException(strings[27]);
            }

            try {
               // The config entry data is read as a UTF-8 principal name; if it cannot be parsed,
               // the KrbException is handled by the catch below.
               PrincipalName configuredName = new PrincipalName(new String(configEntry.getData(), StandardCharsets.UTF_8));
               if (creds.getClient().equals(configuredName)) {
                  PrincipalName cachePrincipal = this.getPrincipal();
                  CredentialEntry match = null;
                  CredentialEntry[] entries = this.getCredentials();
                  // A TGT was found, so getCredentials returned a non-null, non-empty array here.
                  int count = entries.length;

                  for(int index = 0; index < count; ++index) {
                     CredentialEntry candidate = entries[index];
                     // Looks for the first entry issued to the cache principal whose server is the
                     // configured name; that entry becomes the proxy attached to the TGT
                     // credentials.
                     if (candidate.getClient().equals(cachePrincipal) && candidate.getServer().equals(configuredName)) {
                        match = candidate;
                        break;
                     }
                  }

                  if (match == null) {
                     if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                        (new Krb5Debug(strings[18] + Thread.currentThread().getName() + strings[23])).out(Krb5Debug.CCACHE, strings[30]);
                     }
                  } else {
                     if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                        (new Krb5Debug(strings[26] + Thread.currentThread().getName() + strings[28])).out(Krb5Debug.CCACHE, strings[14]);
                     }

                     return creds.setProxy(match.toCredentials());
                  }

                  // With no matching entry, choice 1 returns the plain TGT credentials and choice
                  // 2 returns null.
                  return nullOnMismatch ? null : creds;
               } else {
                  if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                     (new Krb5Debug(strings[13] + Thread.currentThread().getName() + strings[29])).out(Krb5Debug.CCACHE, strings[8]);
                  }

                  return nullOnMismatch ? null : creds;
               }
            } catch (KrbException e) {
               if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                  (new Krb5Debug(strings[15] + Thread.currentThread().getName() + strings[22])).out(Krb5Debug.CCACHE, strings[7]);
               }

               return nullOnMismatch ? null : creds;
            }
         }
      }
   }

   @Override
   public CredentialEntry getTgt() {
      // Scans from the end of the list, so the most recently added match wins; addCredential moves
      // replacements to the end.
      this.debug.out(Krb5Debug.CCACHE, strings[3]);
      CredentialEntry[] entries = this.getCredentials();
      if (entries == null) {
         return null;
      } else {
         for(int index = entries.length - 1; index >= 0; --index) {
            String[] nameStrings;
            if (entries[index].server.toString().startsWith(strings[1])) {
               nameStrings = entries[index].server.getNameStrings();
               // A prefix match alone is not enough: the second name component must equal the
               // server's realm, otherwise the entry is logged and the scan goes on.
               if (nameStrings[1].equals(entries[index].server.getRealm().toString())) {
                  return entries[index];
               }

               this.debug.out(Krb5Debug.CCACHE, strings[2] + entries[index].server.toString());
            }
         }

         return null;
      }
   }

   @Override
   public void clear() {
      // Credentials, principal and writer are dropped, while listeners remain. After this,
      // writeCache throws because the writer is null.
      this.credentials = null;
      this.principal = null;
      this.output = null;
   }

   // Strings are stored XOR-masked with a rotating five-value key.
   private static String decode(String encoded) {
      // Character i is XORed with the mask chosen by i % 5; for example, index 7 gives 7 % 5 = 2
      // and mask 127. Applying the same masks again restores the input, and the result is
      // interned.
      char[] chars = encoded.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int mask;
         switch (index % 5) {
         case 0:
            mask = 23;
            break;
         case 1:
            mask = 46;
            break;
         case 2:
            mask = 127;
            break;
         case 3:
            mask = 105;
            break;
         default:
            mask = 123;
            break;
         }
         chars[index] = (char) (chars[index] ^ mask);
      }
      return new String(chars).intern();
   }

   static {
      // Builds all 46 table entries before publishing them, so strings is assigned exactly once,
      // when class initialization finishes.
      String[] decoded = new String[46];
      decoded[0] = decode("");
      decoded[1] = decode("");
      decoded[2] = decode("");
      decoded[3] = decode("");
      decoded[4] = decode("");
      decoded[5] = decode("");
      decoded[6] = decode("");
      decoded[7] = decode("");
      decoded[8] = decode("");
      decoded[9] = decode("");
      decoded[10] = decode("");
      decoded[11] = decode("");
      decoded[12] = decode("");
      decoded[13] = decode("");
      decoded[14] = decode("");
      decoded[15] = decode("");
      decoded[16] = decode("");
      decoded[17] = decode("");
      decoded[18] = decode("");
      decoded[19] = decode("");
      decoded[20] = decode("");
      decoded[21] = decode("");
      decoded[22] = decode("");
      decoded[23] = decode("");
      decoded[24] = decode("");
      decoded[25] = decode("");
      decoded[26] = decode("");
      decoded[27] = decode("");
      decoded[28] = decode("");
      decoded[29] = decode("");
      decoded[30] = decode("");
      decoded[31] = decode("");
      decoded[32] = decode("");
      decoded[33] = decode("");
      decoded[34] = decode("");
      decoded[35] = decode("");
      decoded[36] = decode("");
      decoded[37] = decode("");
      decoded[38] = decode("");
      decoded[39] = decode("");
      decoded[40] = decode("");
      decoded[41] = decode("");
      decoded[42] = decode("");
      decoded[43] = decode("");
      decoded[44] = decode("");
      decoded[45] = decode("");
      strings = decoded;
   }
}
