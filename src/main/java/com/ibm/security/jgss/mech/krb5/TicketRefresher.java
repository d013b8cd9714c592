/*
 * Stores a newly obtained Kerberos ticket in a Subject's private credentials and runs as a
 * privileged action. run locks the private credential set and removes and destroys every ticket
 * for the same client and server whose end time is no later than the new one. It then adds the new
 * ticket. Destroy failures are logged through the KrbContext debug output and do not stop the
 * update.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.security.PrivilegedAction;
import java.util.Iterator;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

class TicketRefresher implements PrivilegedAction<Subject> {

	final Subject subject;
	final KerberosTicket ticket;
	final KrbContext owner;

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
					decoded = decoded1[localJ] ^ (char) 18;
					break;
				case 1:
					decoded = decoded1[localJ] ^ (char) 71;
					break;
				case 2:
					decoded = decoded1[localJ] ^ (char) 54;
					break;
				case 3:
					decoded = decoded1[localJ] ^ (char) 117;
					break;
				default:
					decoded = decoded1[localJ] ^ (char) 116;
					break;
				}
				decoded1[localJ++] = (char) decoded;
			} while (localJ < decoded1.length);
			result[index] = new String(decoded1).intern();
		}
		return result;
	}

	TicketRefresher(KrbContext owner, Subject subject, KerberosTicket ticket) {
		this.owner = owner;
		this.subject = subject;
		this.ticket = ticket;

	}

	@Override
	public Subject run() {
		// Holding the credential set's lock keeps other code that synchronizes on it from seeing
		// the set between the removals and the addition.
		synchronized (subject.getPrivateCredentials()) {
			// Remove obsolete KerberosTickets

			for (Iterator<Object> it = subject.getPrivateCredentials().iterator(); it
					.hasNext();) {
				Object o = it.next();

				if (o instanceof KerberosTicket) {
					KerberosTicket kt = (KerberosTicket) o;

					// Only tickets for the same client and server that expire no later than the
					// new ticket are replaced. Tickets that outlive the new one stay, and nothing
					// is removed from a read-only subject.
					if (kt.getClient().equals(ticket.getClient()) && kt.getServer().equals(ticket.getServer())
							&& kt.getEndTime().getTime() <= ticket.getEndTime().getTime()
							&& !subject.isReadOnly()) {

						// Removed through the iterator so the loop can continue over the same set.
						it.remove();
						try {

							kt.destroy();
						} catch (DestroyFailedException dfexc) {
							KrbContext.getDebug().out(Debug.OPTS_CAT_CREDENTIAL, strings[1]
									+ dfexc);
						}
						KrbContext.getDebug().out(Debug.OPTS_CAT_CREDENTIAL, strings[0]);
					}
				}

			}

			// Add the new KerberosTicket

			subject.getPrivateCredentials().add(ticket);
		}

		// The action produces no value, so callers always get null.
		return null;

	}

	static {
		String[] strArr = new String[] { "", "" };

		strings = jdk_decode(strArr);
	}
}
