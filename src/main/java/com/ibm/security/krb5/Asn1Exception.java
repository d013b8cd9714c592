package com.ibm.security.krb5;

/*
 *
 * Class Asn1Exception.java
 *
 */
public class Asn1Exception extends KrbException {

	private static final long serialVersionUID = -1976048972908891791L;

	/**
	 * Constructs an <code>Asn1Exception</code> object.
	 *
	 * @param errCode
	 *            the error code
	 */
	public Asn1Exception(int errCode) {
		super(message, errCode);
	}

	/* The message associated with this exception. */
	private static final String message = "".intern();
}
