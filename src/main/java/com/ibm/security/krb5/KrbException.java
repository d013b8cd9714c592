/*
 * Carries a Kerberos failure as a numeric return code, a message and a class label, optionally
 * with the KRBError received from the KDC. Constructors differ in how the message is obtained:
 * from the return code through Krb5.getErrorMessageKey, from a resource key with or without format
 * arguments, or literally. The protected variants chain to a public constructor and then replace
 * the label with a caller-supplied class name when it is non-null. toString formats label, code
 * and message through the general resource bundle, while equality and hashing use only the return
 * code and the KRBError.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

public class KrbException extends Exception {
    private static final long serialVersionUID = 2128533996461728859L;
    /**
     * Set only by the (int, KRBError) constructor; KrbAsReqBuilder reads its PA data after
     * pre-authentication errors.
     */
    private KRBError krbError = null;
    /**
     * Stays 0 for the constructors that take no code, such as the key-only, text-only and
     * Throwable ones.
     */
    private int returnCode;
    /**
     * May be null, for instance when the key is null or the code has no message key.
     */
    private String message;
    private String className;
    private static final String[] strings;
    
    /**
     * A null className keeps the label set by the chained constructor.
     */
    protected KrbException(final String className, final int returnCode) {
        this(returnCode);
        if (className != null) {
            this.className = className;
        }
    }
    
    protected KrbException(final String className, final String key, final Object[] args) {
        this(key, args);
        if (className != null) {
            this.className = className;
        }
    }
    
    protected KrbException(final String className, final int returnCode, final String key, final Object[] args) {
        this(returnCode, key, args);
        if (className != null) {
            this.className = className;
        }
    }
    
    protected KrbException(final String className, final String text, final boolean literal) {
        this(text, literal);
        if (className != null) {
            this.className = className;
        }
    }
    
    /**
     * With args the resource string is formatted, otherwise it is looked up plainly; a null key
     * leaves message null.
     */
    public KrbException(final String key, final Object[] args) {
        this.className = strings[3];
        if (key != null) {
            final PropertyResource exceptionInstance = PropertyResource.getExceptionInstance();
            if (args != null) {
                this.message = exceptionInstance.getFormattedString(key, args);
            }
            else {
                this.message = exceptionInstance.getString(key);
            }
        }
    }
    
    /**
     * The message follows from the code alone; getKeys uses this with 909, giving that code's
     * text, or null if no key maps to it.
     */
    public KrbException(final int returnCode) {
        this.className = strings[5];
        this.returnCode = returnCode;
        this.message = errorMessage(returnCode);
    }
    
    public KrbException(final int returnCode, final KRBError krbError) {
        this.className = strings[8];
        this.returnCode = returnCode;
        this.message = errorMessage(returnCode);
        this.krbError = krbError;
    }
    
    public KrbException(final int returnCode, final String key, final Object[] args) {
        this(key, args);
        this.returnCode = returnCode;
    }
    
    public KrbException(final int returnCode, final String text, final boolean literal) {
        this.className = strings[0];
        if (literal) {
            this.message = text;
        }
        else {
            this.message = PropertyResource.getExceptionInstance().getString(text);
        }
        this.returnCode = returnCode;
    }
    
    public KrbException(final String text, final boolean literal) {
        this.className = strings[4];
        if (literal) {
            this.message = text;
        }
        else {
            this.message = PropertyResource.getExceptionInstance().getString(text);
        }
    }
    
    public KrbException(final String key, final Object[] args, final I18NResource i18NResource) {
        this.className = strings[1];
        // Both key and resource are needed; otherwise message stays null.
        if (key != null && i18NResource != null) {
            if (args != null) {
                this.message = i18NResource.getFormattedString(key, args);
            }
            else {
                this.message = i18NResource.getString(key);
            }
        }
    }
    
    public KrbException(final int returnCode, final String key, final Object[] args, final I18NResource i18NResource) {
        this(key, args, i18NResource);
        this.returnCode = returnCode;
    }
    
    protected KrbException(final String className, final int returnCode, final String detail) {
        this(returnCode);
        if (className != null) {
            this.className = className;
        }
        // Appends the detail after the code's message with a space, e.g. "X" and "Y" give "X Y";
        // when the code maps to no message, StringBuffer appends the word "null" first.
        final StringBuffer sb = new StringBuffer();
        sb.append(this.message);
        sb.append(" ");
        sb.append(detail);
        this.message = sb.toString();
        this.returnCode = returnCode;
    }
    
    /**
     * The cause is kept, but message stays null and getMessage returns that null rather than the
     * cause's text.
     */
    public KrbException(final Throwable t) {
        super(t);
        this.className = strings[2];
    }
    
    public int returnCode() {
        return this.returnCode;
    }
    
    /**
     * Recomputed from the code, independent of whatever message the constructor chose.
     */
    public String returnCodeMessage() {
        return errorMessage(this.returnCode);
    }
    
    /**
     * Returns null for codes that Krb5 maps to no message key.
     */
    public static String errorMessage(final int code) {
        final PropertyResource exceptionInstance = PropertyResource.getExceptionInstance();
        final String errorMessageKey = Krb5.getErrorMessageKey(code);
        if (errorMessageKey != null) {
            return exceptionInstance.getString(errorMessageKey);
        }
        return null;
    }
    
    @Override
    public String toString() {
        // Two format strings are used, one with and one without the message argument.
        final PropertyResource generalInstance = PropertyResource.getGeneralInstance();
        if (this.message != null) {
            return generalInstance.getFormattedString(strings[6], new Object[] { this.className, new Integer(this.returnCode), this.message });
        }
        return generalInstance.getFormattedString(strings[7], new Object[] { this.className, new Integer(this.returnCode) });
    }
    
    @Override
    public String getMessage() {
        return this.message;
    }
    
    public KRBError getError() {
        return this.krbError;
    }
    
    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal exceptions hash alike, using the usual
        // 17/37 combining.
        int n = 17;
        n = 37 * n + this.returnCode;
        if (this.krbError != null) {
            n = 37 * n + this.krbError.hashCode();
        }
        return n;
    }
    
    @Override
    public boolean equals(final Object o) {
        // Message and class label are ignored, so two exceptions with the same code and no
        // KRBError are equal.
        if (this == o) {
            return true;
        }
        if (!(o instanceof KrbException)) {
            return false;
        }
        final KrbException ex = (KrbException)o;
        return this.returnCode == ex.returnCode && (this.krbError == null ? (ex.krbError == null) : this.krbError.equals(ex.krbError));
    }
    
    // Reverses the XOR masking applied to the string table.
    private static String decode(final String s) {
        // Same scheme as the builder's decoder, XORing by index modulo 5, but with its own five
        // masks.
        final char[] chars = s.toCharArray();
        for (int n = 0; n < chars.length; ++n) {
            final int mask;
            switch (n % 5) {
                case 0:
                    mask = 73;
                    break;
                case 1:
                    mask = 94;
                    break;
                case 2:
                    mask = 46;
                    break;
                case 3:
                    mask = 58;
                    break;
                default:
                    mask = 48;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
    
    static {
        // Decoded once when the class loads; every constructor reads its label from this table.
        final String[] encoded = { "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; ++n) {
            strings[n] = decode(encoded[n]);
        }
    }
}
