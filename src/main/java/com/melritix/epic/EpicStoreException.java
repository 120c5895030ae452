package com.melritix.epic;

/**
 * Checked base exception for store operations; BackupFailedException extends it.
 */
public class EpicStoreException extends Exception {

	public EpicStoreException() {
		super();
	}

	public EpicStoreException(String m) {
		super(m);
	}

	public EpicStoreException(Throwable t) {
		super(t);
	}

	public EpicStoreException(String m, Throwable t) {
		super(m, t);
	}
}
