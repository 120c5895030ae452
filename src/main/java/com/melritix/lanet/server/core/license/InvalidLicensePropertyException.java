/*
 * Checked exception that carries only a message and no cause.
 */
package com.melritix.lanet.server.core.license;

public class InvalidLicensePropertyException extends Exception {
	public InvalidLicensePropertyException(String message) {
		super(message);
	}
}
