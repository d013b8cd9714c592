/*
 * Serves message texts from two bundles, one general and one for exceptions. Each is loaded once
 * when the class loads and shared by every caller.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts from a resource bundle. A key the bundle does not hold
 * (unknown, empty or null) answers with the key itself.
 */
public class PropertyResource implements I18NResource {
    /**
     * Both instances are created during class initialisation, so a missing bundle is found then,
     * not at lookup time.
     */
    private static final PropertyResource general = new PropertyResource("com.ibm.security.jgss.i18n.general");
    private static final PropertyResource exception = new PropertyResource("com.ibm.security.jgss.i18n.exception");
    private final ResourceBundle bundle;

    /**
     * When getBundle throws, bundle stays null and getString falls back to the key for every
     * lookup.
     */
    private PropertyResource(String name) {
        ResourceBundle found = null;
        try {
            found = ResourceBundle.getBundle(name);
        } catch (MissingResourceException e) {
            // no texts: every key answers with itself
        }
        this.bundle = found;
    }

    public static PropertyResource getGeneralInstance() {
        return general;
    }

    public static PropertyResource getExceptionInstance() {
        return exception;
    }

    @Override
    public String getString(String key) {
        if (key == null || key.isEmpty() || bundle == null || !bundle.containsKey(key)) {
            return key;
        }
        return bundle.getString(key);
    }

    @Override
    public String getFormattedString(String key, Object[] args) {
        String text = getString(key);
        // MessageFormat fills numbered places, so "{0} failed" with args {"x"} becomes "x failed";
        // with null args the raw text, braces included, is returned.
        return (text == null || args == null) ? text : MessageFormat.format(text, args);
    }
}
