/*
 * Checked exception for failed backups; it extends EpicStoreException, so handlers for that base
 * type also catch it.
 */
package com.melritix.epic;

public class BackupFailedException extends EpicStoreException {

	public BackupFailedException() {
		super();
	}

	public BackupFailedException(String m) {
		super(m);
	}

	public BackupFailedException(Throwable t) {
		super(t);
	}

	public BackupFailedException(String m, Throwable t) {
		super(m, t);
	}
}
