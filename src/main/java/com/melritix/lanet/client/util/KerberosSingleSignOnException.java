/*
 * Checked exception for a failed Kerberos single sign-on of the current Windows user.
 */
package com.melritix.lanet.client.util;

public class KerberosSingleSignOnException extends Exception {

	public KerberosSingleSignOnException(String message) {
		super(message);
	}

	public KerberosSingleSignOnException(String message, Throwable cause) {
		super(message, cause);
	}
}
