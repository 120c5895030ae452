/*
 * Sends one command after switching the connection into a list of context modes, and stores the
 * CLI's reply. doPerform calls enterMode before send, so the reply is read only after the context
 * is entered. getResponse and toString expose the result.
 */
package com.melritix.lanet.commons.core.cli.managed;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.managed.context.ContextMode;

import java.io.IOException;
import java.util.List;

/**
 * Send a command in the given context and gets the response.
 */
public class ContextMessage extends AbstractMessage {

	protected final List<ContextMode> context;
	protected final String message;
	protected String response;

	public ContextMessage(List<ContextMode> context, String message) {
		super();
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		this.context = context;
		this.message = message;
	}

	protected void doPerform(ManagedConnection connection)
			throws NotConnectedException, IOTimeoutException, UnexpectedModeException,
			InvalidModeException, UnexpectedResponseException, IOException, IncompatibleCliException {
		boolean success = false;
		try {
			connection.enterMode(this.context);
			// A null message only enters the context. The response then stays null and the status
			// still becomes COMPLETED.
			if (this.message != null) {
				this.response = connection.getConnection().send(this.message);
			}
			success = true;
		} finally {
			// Runs on return and on any exception, so a failure in enterMode or send leaves
			// MESSAGE_ERROR rather than IN_PROGRESS.
			this.status = success ? MessageStatus.COMPLETED : MessageStatus.MESSAGE_ERROR;
		}
	}

	public String getResponse() {
		return this.response;
	}

	protected List<ContextMode> getContext() {
		return this.context;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[context=" + this.context + ", "
				+ "message=" + this.message + ", response=" + this.response + "]";
	}

}
