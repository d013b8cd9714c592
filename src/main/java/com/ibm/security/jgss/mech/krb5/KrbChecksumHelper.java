/*
 * Computes and holds a Kerberos keyed checksum over a message body followed by its 8- or 16-byte
 * token header. A helper is built from the header, data, key and key usage. withChecksum chooses
 * checksum type 15 for encryption type 17 and type 16 for encryption type 18, computes the 12-byte
 * value, and returns a new helper that carries it, leaving the original without one. getChecksum
 * and checksumMatches work only on such a carrying instance, while firstEightBytes and
 * secondEightBytes slice a buffer into eight-byte halves.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

class KrbChecksumHelper {

	/**
	 * Kerberos key usage number handed to Checksum; stays 0 when the three-argument constructor is
	 * used.
	 */
	private int usage;
	/**
	 * Message data, placed first in the checksummed buffer.
	 */
	private byte[] firstPart = null;

	/**
	 * Token header, appended after the data.
	 */
	private byte[] secondPart = null;

	private int encType = 0;

	private EncryptionKey key;

	private boolean initiator = false;

	/**
	 * Set only through the private constructor, so only helpers returned by withChecksum have it.
	 */
	private byte[] checksum = null;

	private Debug debug = new Debug();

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
					decoded = decoded1[localJ] ^ (char) 30;
					break;
				case 1:
					decoded = decoded1[localJ] ^ (char) 3;
					break;
				case 2:
					decoded = decoded1[localJ] ^ (char) 106;
					break;
				case 3:
					decoded = decoded1[localJ] ^ (char) 72;
					break;
				default:
					decoded = decoded1[localJ] ^ (char) 7;
					break;
				}
				decoded1[localJ++] = (char) decoded;
			} while (localJ < decoded1.length);
			result[index] = new String(decoded1).intern();
		}
		return result;
	}

	KrbChecksumHelper(byte[] header, byte[] data, EncryptionKey key) throws GSSException {

		// Headers of any length other than 8 or 16 bytes are rejected with BAD_STATUS.
		if (header.length != 8 && header.length != 16) {
			Integer[] values = { new Integer(8), new Integer(header.length) };
			I18NException.throwGSSException(GSSException.BAD_STATUS, 0, strings[0], values);
		}

		firstPart = data;
		secondPart = header;
		this.key = key;
	}

	KrbChecksumHelper(byte[] header, byte[] data, EncryptionKey key, int usage) throws GSSException {

		if (header.length != 8 && header.length != 16) {
			Integer[] values = { new Integer(8), new Integer(header.length) };
			I18NException.throwGSSException(GSSException.BAD_STATUS, 0, strings[10], values);
		}

		firstPart = data;
		secondPart = header;
		this.key = key;
		this.usage = usage;
	}

	KrbChecksumHelper(byte[] header, byte[] data, EncryptionKey key, boolean init, int usage)
			throws GSSException {

		// Delegates the header check to the three-argument constructor, then records the role flag
		// and key usage.
		this(header, data, key);
		initiator = init;
		this.usage = usage;
	}

	// Should only be called by withChecksum()
	private KrbChecksumHelper(byte[] header, byte[] data, EncryptionKey key, byte[] checksum,
			boolean init, int usage) throws GSSException {

		this(header, data, key);
		this.checksum = checksum;
		initiator = init;
		this.usage = usage;
	}

	/**
	 * Any other encryption type raises BAD_QOP. This helper's fields are not changed; the result
	 * is a fresh helper with the same header, data, key, flag and usage plus the computed
	 * checksum.
	 */
	KrbChecksumHelper withChecksum() throws GSSException {
		try {
			byte[] chks = null;

			switch (key.getEType()) {
			case 17:
				chks = computeChecksum15();
				break;
			case 18:
				chks = computeChecksum16();
				break;
			default:
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[7],
						new Integer[] { new Integer(key.getEType()) });
				break;
			}

			debug.out(Debug.OPTS_CAT_MARSHAL, strings[6]);
			debug.out(Debug.OPTS_CAT_MARSHAL, chks);

			return new KrbChecksumHelper(secondPart, firstPart, key, chks, initiator, usage);
		} catch (GSSException e) {
			// Passed through unchanged so that BAD_QOP and length errors keep their status instead
			// of becoming FAILURE.
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[8],
					new String[] { e.toString() });
			return null;
		}
	}

	/**
	 * Computes a checksum and returns only its bytes, discarding the intermediate helper.
	 */
	byte[] computeChecksum() throws GSSException {
		return withChecksum().getChecksum();
	}

	/**
	 * Requires a checksum already present, as on a helper from withChecksum. The comparison checks
	 * both exact content and length.
	 */
	boolean checksumMatches(byte[] matches) throws GSSException {
		if (checksum == null)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[11]);

		return Arrays.equals(matches, checksum);
	}

	byte[] getChecksum() throws GSSException {
		if (checksum == null)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[1]);

		return checksum;
	}

	/**
	 * Returns the same array when it is exactly 8 bytes, and a copy of the first 8 when it is
	 * longer; for example, a 16-byte header yields bytes 0 to 7. Shorter input raises BAD_MIC.
	 */
	byte[] firstEightBytes(byte[] data) throws GSSException {
		if (data.length == 8)
			return data;
		else if (data.length > 8) {
			byte[] res = new byte[8];
			System.arraycopy(data, 0, res, 0, 8);
			return res;
		}

		Integer[] values = { new Integer(data.length), new Integer(8) };
		I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[9], values);
		return null;
	}

	/**
	 * Needs at least 16 bytes and copies bytes 8 to 15; a 12-byte array raises BAD_MIC.
	 */
	byte[] secondEightBytes(byte[] data) throws GSSException {
		if (data.length >= 2 * 8) {
			byte[] res = new byte[8];
			System.arraycopy(data, 8, res, 0, 8);
			return res;
		}

		Integer[] values = { new Integer(data.length), new Integer(8) };
		I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[2], values);
		return null;
	}

	/**
	 * Builds the data followed by the header, then checksums that buffer with the key and usage.
	 * For example, 5 data bytes and a 16-byte header give a 21-byte buffer with the header at
	 * offsets 5 to 20. A result not of the expected length, or any exception from the checksum
	 * code, becomes a GSSException with FAILURE.
	 */
	private byte[] calcChecksum(int length, int checksumType) throws GSSException {
		try {
			byte[] data = new byte[secondPart.length + firstPart.length];

			System.arraycopy(firstPart, 0, data, 0, firstPart.length);
			System.arraycopy(secondPart, 0, data, firstPart.length, secondPart.length);

			Checksum cs = new Checksum(checksumType, data, key, usage);
			byte[] chksum = cs.getBytes();

			if (chksum.length != length) {
				Integer[] values = { new Integer(chksum.length), new Integer(12) };
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[3], values);
			}

			return chksum;
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[5],
					new String[] { strings[4], e.toString() });
		}

		return null;
	}

	private byte[] computeChecksum15() throws GSSException {
		// Checksum type 15, chosen for encryption type 17, with a 12-byte result.
		return calcChecksum(12, 15);
	}

	private byte[] computeChecksum16() throws GSSException {
		// Checksum type 16, chosen for encryption type 18, also expected to be 12 bytes.
		return calcChecksum(12, 16);
	}

	static {

		strings = jdk_decode(new String[] { "", "", "", "", "", "", "", "", "", "", "", "" });
	}
}
