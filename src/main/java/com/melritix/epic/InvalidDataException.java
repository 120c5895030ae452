package com.melritix.epic;

/**
 * Checked exception for store files whose content fails a format, checksum or consistency check.
 */
public class InvalidDataException extends Exception {

	public InvalidDataException() {
		super();
	}

	public InvalidDataException(String m) {
		super(m);
	}

	public InvalidDataException(Throwable t) {
		super(t);
	}

	public InvalidDataException(String m, Throwable t) {
		super(m, t);
	}
}
