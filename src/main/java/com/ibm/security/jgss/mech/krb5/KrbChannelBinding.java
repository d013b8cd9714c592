/*
 * Wraps a GSS channel binding in the Kerberos mechanism's own form. The constructor turns the
 * initiator and acceptor InetAddresses into HostAddress objects and copies the application data.
 * encodeBindings serialises these three fields into one byte array, and computeDigest hashes that
 * array into a 16-byte value. Both results are cached in fields, so encodeBindings must run before
 * computeDigest; checkDigest builds them lazily, and matchesDigest is the static entry that also
 * lets a null binding match any digest. emptyDigest supplies an all-zero value of the same 16-byte
 * size.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

class KrbChannelBinding extends ChannelBinding {
	
	/**
	 * Serialised form from the last encodeBindings call; null until then, and computeDigest
	 * refuses to run while it is null.
	 */
	private byte[] encodedBinding = null;

	/**
	 * Cached hash of encodedBinding; checkDigest fills it on first use and reuses it afterwards.
	 */
	private byte[] digest = null;

	HostAddress initiatorAddress = null, acceptorAddress = null;

	byte[] applicationData = null;

	/**
	 * Four zero bytes written in place of an absent type, length or value field, so the encoding
	 * keeps a fixed layout when a part is missing.
	 */
	static final byte[] zeroAddress;

	private static Debug debug;

	private static final String[] strings;

	// Each character is XORed with a key that cycles every five positions
	private static String[] jdk_decode(String[] encoded) {
		String[] result = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] decoded1 = encoded[index].toCharArray();
			int localJ = 0;
			if (decoded1.length > 0) do {
				int mod5 = localJ % 5;
				int decoded = 0;
				switch (mod5) {
				case 0:
					decoded = decoded1[localJ] ^ (char) 20;
					break;
				case 1:
					decoded = decoded1[localJ] ^ (char) 112;
					break;
				case 2:
					decoded = decoded1[localJ] ^ (char) 22;
					break;
				case 3:
					decoded = decoded1[localJ] ^ (char) 61;
					break;
				default:
					decoded = decoded1[localJ] ^ (char) 88;
					break;
				}
				decoded1[localJ++] = (char) decoded;
			} while (localJ < decoded1.length);
			result[index] = new String(decoded1).intern();
		}
		return result;
	}

	KrbChannelBinding(ChannelBinding bindings) {
		// The superclass keeps the original values, while the fields below hold HostAddress forms
		// and a private copy of the application data.
		super(bindings.getInitiatorAddress(), bindings.getAcceptorAddress(), bindings.getApplicationData());

		InetAddress init = bindings.getInitiatorAddress();
		InetAddress accep = bindings.getAcceptorAddress();
		byte[] application = bindings.getApplicationData();

		if (init != null)
			initiatorAddress = new HostAddress(init);

		if (accep != null)
			acceptorAddress = new HostAddress(accep);

		if (application != null) {
			// Copied so that later changes to the caller's array cannot alter what gets encoded
			// and hashed.
			applicationData = new byte[application.length];
			System.arraycopy(application, 0, applicationData, 0, application.length);
		}

	}

	/**
	 * Each address is written as a four-byte type, a four-byte length and the raw bytes. A missing
	 * address becomes two zero words, and the application data is a four-byte length plus its
	 * bytes, or one zero word. For example, a 4-byte initiator address, no acceptor and 3 bytes of
	 * application data give 4+4+4 + 8 + 4+3 = 27 bytes. The result is also stored for
	 * computeDigest.
	 */
	byte[] encodeBindings() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] intBytes;

		if (initiatorAddress != null) {

			intBytes = Krb5TokenBase.intToFourBytes(initiatorAddress.addrType);
			os.write(intBytes, 0, intBytes.length);

			// An address with a type but no bytes gets a single zero word for the length and no
			// value.
			if (initiatorAddress.address != null) {
				intBytes = Krb5TokenBase.intToFourBytes(initiatorAddress.address.length);
				os.write(intBytes, 0, intBytes.length);
				os.write(initiatorAddress.address, 0, initiatorAddress.address.length);
			} else
				os.write(zeroAddress, 0, zeroAddress.length);
		} else {
			os.write(zeroAddress, 0, zeroAddress.length);
			os.write(zeroAddress, 0, zeroAddress.length);
		}

		if (acceptorAddress != null) {
			intBytes = Krb5TokenBase.intToFourBytes(acceptorAddress.addrType);
			os.write(intBytes, 0, intBytes.length);

			if (acceptorAddress.address != null) {
				intBytes = Krb5TokenBase.intToFourBytes(acceptorAddress.address.length);
				os.write(intBytes, 0, intBytes.length);
				os.write(acceptorAddress.address, 0, acceptorAddress.address.length);
			} else
				os.write(zeroAddress, 0, zeroAddress.length);
		} else {
			os.write(zeroAddress, 0, zeroAddress.length);
			os.write(zeroAddress, 0, zeroAddress.length);
		}

		if (applicationData != null) {
			intBytes = Krb5TokenBase.intToFourBytes(applicationData.length);
			os.write(intBytes, 0, intBytes.length);
			os.write(applicationData, 0, applicationData.length);
		} else
			os.write(zeroAddress, 0, zeroAddress.length);

		encodedBinding = os.toByteArray();

		debug.out(Debug.OPTS_CAT_MARSHAL, strings[6]);
		debug.out(Debug.OPTS_CAT_MARSHAL, encodedBinding);

		return encodedBinding;
	}

	/**
	 * Hashes the cached encoding, so encodeBindings must have run first. A digest whose length is
	 * not 16 is rejected, and any other failure, such as an unavailable algorithm, is rethrown as
	 * a GSSException with FAILURE.
	 */
	byte[] computeDigest() throws GSSException {
		if (encodedBinding == null)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[3]);

		try {
			MessageDigest crypto = MessageDigest.getInstance(strings[2]);

			crypto.update(encodedBinding);
			digest = crypto.digest();

			if (digest.length != 16) {
				digest = null;
				Integer[] values = { new Integer(digest.length), new Integer(16) };
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0], values);
			}

			debug.out(Debug.OPTS_CAT_MARSHAL, strings[4]);
			debug.out(Debug.OPTS_CAT_MARSHAL, digest);
			return digest;
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1], new String[] { e.toString() });
			return null;
		}
	}

	/**
	 * Java already zeroes new arrays, so the loop only makes the all-zero content explicit.
	 */
	static byte[] emptyDigest() {
		byte[] zeroed = new byte[16];
		for (int i = 0; i < zeroed.length; i++)
			zeroed[i] = 0x00;
		debug.out(Debug.OPTS_CAT_MARSHAL, strings[5]);
		return zeroed;
	}

	/**
	 * A null check value is an error rather than a mismatch. Otherwise the encoding and digest are
	 * built on demand and compared byte by byte.
	 */
	private boolean checkDigest(byte[] check) throws GSSException {
		if (check == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[7]);

		if (encodedBinding == null)
			encodeBindings();
		if (digest == null)
			computeDigest();

		return Arrays.equals(digest, check);
	}

	protected static boolean matchesDigest(KrbChannelBinding krbCB, byte[] check) throws GSSException {
		// NULL bindings match everything
		if (krbCB == null)
			return true;

		// Delegates to checkDigest, which may compute and cache the encoding and digest on this
		// binding.
		return krbCB.checkDigest(check);
	}

	@Override
	public boolean equals(Object o) {
		try {
			// Null and other object types fall back to the superclass comparison.
			if (o == null || !(o instanceof ChannelBinding))
				return super.equals(o);

			KrbChannelBinding krbCB = (KrbChannelBinding) o;
			if (!java.util.Arrays.equals(applicationData, krbCB.applicationData))
				return false;

			// Addresses match when both are null, or when both are set and equal; one null and one
			// set is a mismatch.
			if ((initiatorAddress != null || krbCB.initiatorAddress != null)
					&& (initiatorAddress == null || !initiatorAddress.equals(krbCB.initiatorAddress)))
				return false;

			if ((acceptorAddress != null || krbCB.acceptorAddress != null)
					&& (acceptorAddress == null || !acceptorAddress.equals(krbCB.acceptorAddress)))
				return false;

			return true;
		} catch (Exception exc) {
			return false;
		}
	}

	HostAddress getInitiatorHostAddress() {
		return initiatorAddress;
	}

	static {

		strings = jdk_decode(new String[] { "", "", "", "", "", "", "", "" });

		zeroAddress = new byte[] { 0, 0, 0, 0 };

		debug = new Debug();
	}
}
