/*
 * Checked exception declared by QueryFuser.addQueryIterator; it extends Exception directly, not
 * EpicStoreException, so catching store exceptions does not catch it.
 */
package com.melritix.epic;

public class NotFusableException extends Exception {

	public NotFusableException() {
		super();
	}

	public NotFusableException(String m) {
		super(m);
	}

	public NotFusableException(Throwable t) {
		super(t);
	}

	public NotFusableException(String m, Throwable t) {
		super(m, t);
	}

	/**
	 * Passes the suppression and writable stack trace flags through to Exception.
	 */
	public NotFusableException(String m, Throwable t, boolean enableSuppression, boolean writableStackTrace) {
		super(m, t, enableSuppression, writableStackTrace);
	}
}
