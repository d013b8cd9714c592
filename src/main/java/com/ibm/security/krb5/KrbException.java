package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

public class KrbException extends Exception {
    private static final long serialVersionUID = 2128533996461728859L;
    private KRBError krbError = null;
    private int returnCode;
    private String message;
    private String className;
    private static final String[] strings;
    
    protected KrbException(final String className, final int returnCode) {
        this(returnCode);
        if (className != null) {
            this.className = className;
        }
    }
    
    protected KrbException(final String className, final String s, final Object[] array) {
        this(s, array);
        if (className != null) {
            this.className = className;
        }
    }
    
    protected KrbException(final String className, final int returnCode, final String s, final Object[] array) {
        this(returnCode, s, array);
        if (className != null) {
            this.className = className;
        }
    }
    
    protected KrbException(final String className, final String message, final boolean b) {
        this(message, b);
        if (className != null) {
            this.className = className;
        }
    }
    
    public KrbException(final String message, final Object[] array) {
        this.className = strings[3];
        if (message != null) {
            final PropertyResource exceptionInstance = PropertyResource.getExceptionInstance();
            if (array != null) {
                this.message = exceptionInstance.getFormattedString(message, array);
            }
            else {
                this.message = exceptionInstance.getString(message);
            }
        }
    }
    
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
    
    public KrbException(final int returnCode, final String s, final Object[] array) {
        this(s, array);
        this.returnCode = returnCode;
    }
    
    public KrbException(final int returnCode, final String s, final boolean b) {
        this.className = strings[0];
        if (b) {
            this.message = s;
        }
        else {
            this.message = PropertyResource.getExceptionInstance().getString(s);
        }
        this.returnCode = returnCode;
    }
    
    public KrbException(final String s, final boolean b) {
        this.className = strings[4];
        if (b) {
            this.message = s;
        }
        else {
            this.message = PropertyResource.getExceptionInstance().getString(s);
        }
    }
    
    public KrbException(final String message, final Object[] array, final I18NResource i18NResource) {
        this.className = strings[1];
        if (message != null && i18NResource != null) {
            if (array != null) {
                this.message = i18NResource.getFormattedString(message, array);
            }
            else {
                this.message = i18NResource.getString(message);
            }
        }
    }
    
    public KrbException(final int returnCode, final String s, final Object[] array, final I18NResource i18NResource) {
        this(s, array, i18NResource);
        this.returnCode = returnCode;
    }
    
    protected KrbException(final String className, final int returnCode, final String s) {
        this(returnCode);
        if (className != null) {
            this.className = className;
        }
        final StringBuffer sb = new StringBuffer();
        sb.append(this.message);
        sb.append(" ");
        sb.append(s);
        this.message = sb.toString();
        this.returnCode = returnCode;
    }
    
    public KrbException(final Throwable t) {
        super(t);
        this.className = strings[2];
    }
    
    public int returnCode() {
        return this.returnCode;
    }
    
    public String returnCodeMessage() {
        return errorMessage(this.returnCode);
    }
    
    public static String errorMessage(final int n) {
        final PropertyResource exceptionInstance = PropertyResource.getExceptionInstance();
        final String errorMessageKey = Krb5.getErrorMessageKey(n);
        if (errorMessageKey != null) {
            return exceptionInstance.getString(errorMessageKey);
        }
        return null;
    }
    
    @Override
    public String toString() {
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
        int n = 17;
        n = 37 * n + this.returnCode;
        if (this.krbError != null) {
            n = 37 * n + this.krbError.hashCode();
        }
        return n;
    }
    
    @Override
    public boolean equals(final Object o) {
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
        final String[] encoded = { "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; ++n) {
            strings[n] = decode(encoded[n]);
        }
    }
}
