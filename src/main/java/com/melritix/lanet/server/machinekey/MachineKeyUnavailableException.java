/*
 * Checked exception thrown by MachineKey.getInstance when the key store cannot be read or the
 * primary key cannot be written; each constructor passes straight to Exception's.
 */
package com.melritix.lanet.server.machinekey;

public class MachineKeyUnavailableException extends Exception {

	public MachineKeyUnavailableException() {
		super();
	}

	public MachineKeyUnavailableException(String message) {
		super(message);
	}

	public MachineKeyUnavailableException(Throwable cause) {
		super(cause);
	}

	public MachineKeyUnavailableException(String message, Throwable cause) {
		super(message, cause);
	}

	public MachineKeyUnavailableException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
