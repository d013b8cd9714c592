/*
 * Turns message keys into text, either plain or formatted with arguments.
 */
package com.ibm.security.jgss.i18n;

/**
 * Looks up the text of a message key.
 */
public interface I18NResource {
    String getString(String key);

    String getFormattedString(String key, Object[] args);
}
