/*
 * Base for CLI messages run over a ManagedConnection. perform stores the connection, marks the
 * message IN_PROGRESS and hands off to the subclass's doPerform, and the subclasses shown set
 * COMPLETED or MESSAGE_ERROR there. isComplete checks for COMPLETED, and cancelOperation uses the
 * connection that perform stored.
 */
package com.melritix.lanet.commons.core.cli.managed;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;

import java.io.IOException;

abstract class AbstractMessage implements Message {

	protected MessageStatus status = MessageStatus.NEW_MESSAGE;

	protected ManagedConnection connection;

	protected AbstractMessage() {
		// nothing to do
	}

	public boolean isComplete() {
		return this.status == MessageStatus.COMPLETED;
	}

	public MessageStatus getStatus() {
		return this.status;
	}

	
	/**
	 * Final, so every message gets the same bookkeeping before doPerform. If doPerform returns or
	 * throws without setting a status, the status stays IN_PROGRESS.
	 */
	public final void perform(ManagedConnection connection)
			throws NotConnectedException, IOTimeoutException, UnexpectedModeException,
			InvalidModeException, UnexpectedResponseException, IOException, IncompatibleCliException {
		this.connection = connection;
		this.status = MessageStatus.IN_PROGRESS;
		doPerform(connection);
	}

	protected abstract void doPerform(ManagedConnection connection)
			throws NotConnectedException, IOTimeoutException, UnexpectedModeException,
			InvalidModeException, UnexpectedResponseException, IOException, IncompatibleCliException;

	/**
	 * Needs perform to have run first, because the connection is only set there. Once the message
	 * is COMPLETED, this does nothing.
	 */
	public void cancelOperation() throws IOException {
		if (this.status != MessageStatus.COMPLETED) {
			this.connection.cancelOperation();
		}
	}

	public boolean isAsyncMessage() {
		return false;
	}
	
}
