/*
 * Loads krb5.conf once into a flat map from dotted keys to every value given for that key, in file
 * order, and answers lookups from it. getInstance picks the file and caches the result under the
 * class lock until refresh clears it. A missing file gives an empty configuration rather than an
 * error.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The krb5.conf settings: file from the java.security.krb5.conf property, else KRB5_CONFIG, else /etc/krb5.conf.
 * Values are kept under "section.name", or "section.subsection.name" inside a { } block.
 */
public class Config {
    private static Config instance;
    private final Map<String, List<String>> entries = new HashMap<>();

    /**
     * A path that is not a regular file, including one that does not exist, leaves entries empty;
     * only a read failure throws, as a KrbException whose cause is the IOException.
     */
    private Config(File file) throws KrbException {
        if (!file.isFile()) {
            return;
        }
        try {
            parse(Files.readAllLines(file.toPath()));
        }
        catch (IOException e) {
            final KrbException ke = new KrbException(e.getMessage(), true);
            ke.initCause(e);
            throw ke;
        }
    }

    public static synchronized Config getInstance() throws KrbException {
        if (instance == null) {
            // The system property wins over the environment variable, and both are read only when
            // no instance is cached.
            String path = System.getProperty("java.security.krb5.conf");
            if (path == null) {
                path = System.getenv("KRB5_CONFIG");
            }
            instance = new Config(new File(path != null ? path : "/etc/krb5.conf"));
        }
        return instance;
    }

    /** Drops the loaded file, so the next getInstance() reads it again. */
    public static synchronized void refresh() {
        instance = null;
    }

    private void parse(List<String> lines) {
        String section = "";
        // Names of the open { } blocks, innermost last; a section header clears it, so an unclosed
        // block does not carry into the next section.
        final List<String> blocks = new ArrayList<>();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                blocks.clear();
                continue;
            }
            // Any line starting with } closes the innermost block, and an extra } with no open
            // block is ignored.
            if (line.startsWith("}")) {
                if (!blocks.isEmpty()) {
                    blocks.remove(blocks.size() - 1);
                }
                continue;
            }
            final int eq = line.indexOf('=');
            // Lines without = or starting with = are skipped.
            if (eq <= 0) {
                continue;
            }
            final String name = line.substring(0, eq).trim();
            final String value = line.substring(eq + 1).trim();
            final StringBuilder key = new StringBuilder(section);
            for (String b : blocks) {
                key.append('.').append(b);
            }
            key.append('.').append(name);
            // For example, in [realms] the line "EXAMPLE.COM = {" opens a block, and a following
            // "kdc = kdc1:88" is stored under realms.EXAMPLE.COM.kdc; a repeated name adds another
            // value to the same list.
            if (value.equals("{")) {
                blocks.add(name);
            }
            else {
                entries.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(value);
            }
        }
    }

    /** The first value of name in section (e.g. "libdefaults", "default_realm"); null if absent or name is empty. */
    public String get(String section, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        final List<String> values = entries.get(section + "." + name);
        return values == null ? null : values.get(0);
    }

    public String getDefaultRealm() {
        return get("libdefaults", "default_realm");
    }

    /** The realm's kdc entries (host[:port]) in file order; empty if none. */
    public List<String> getKdcList(String realm) {
        final List<String> values = entries.get("realms." + realm + ".kdc");
        // Returns a new list each time, so callers may change it without touching the stored
        // entries.
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }
}
