/*
 * Checked exception for failures while obtaining or accepting a Kerberos service ticket.
 */
package com.melritix.lanet.client.util;

public class KerberosServiceTicketException extends Exception {

	public KerberosServiceTicketException(String message) {
		super(message);
	}

	public KerberosServiceTicketException(String message, Throwable cause) {
		super(message, cause);
	}

}
