/*
 * Describes one unit of work that ManagedConnection.sendMessage runs against a connection passed
 * to perform. A message whose isAsyncMessage returns true is treated as an AsyncMessage and may
 * finish after perform has returned.
 */
package com.melritix.lanet.commons.core.cli.managed;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;

import java.io.IOException;

public abstract interface Message {
	public abstract boolean isComplete();

	public abstract MessageStatus getStatus();

	public abstract void perform(ManagedConnection paramManagedConnection) throws NotConnectedException,
			IOTimeoutException, UnexpectedModeException, InvalidModeException, UnexpectedResponseException,
			IOException, IncompatibleCliException;

	public abstract void cancelOperation() throws IOException;

	public abstract boolean isAsyncMessage();

	/**
	 * sendMessage accepts only NEW_MESSAGE. InterruptibleReadPollMessage then moves to
	 * IN_PROGRESS, and on to COMPLETED or MESSAGE_ERROR.
	 */
	public static enum MessageStatus {
		NEW_MESSAGE, IN_PROGRESS, COMPLETED, MESSAGE_ERROR;

		private MessageStatus() {
		}
	}
}
