/*
 * Enters a list of context modes and sends a command through sendNoResponse, so no output is
 * collected. The response field stays null on success. It is filled only from an
 * UnexpectedResponseException, so callers can read what the device said when the send failed. The
 * finally block sets COMPLETED or MESSAGE_ERROR either way.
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
 * A Message that enters a context and sends the message argument without expecting a response.
 * If the CLI layer reports an unexpected response, that response is kept and can be retrieved
 * through getResponse().
 */
public class ContextNoResponseMessage extends AbstractMessage {

	protected final List<ContextMode> context;
	protected final String message;
	protected String response;

	public ContextNoResponseMessage(List<ContextMode> context, String message) {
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
			try {
				// A null message just leaves the connection in the context, and this counts as
				// success.
				if (this.message != null) {
					connection.getConnection().sendNoResponse(this.message);
				}
			} catch (UnexpectedResponseException ure) {
				// Copies the device output before rethrowing, so getResponse still reports it
				// after the status becomes MESSAGE_ERROR.
				this.response = ure.getResponse();
				throw ure;
			}
			success = true;
		} finally {
			this.status = success ? MessageStatus.COMPLETED : MessageStatus.MESSAGE_ERROR;
		}
	}

	public String getResponse() {
		return this.response;
	}

	protected List<ContextMode> getContext() {
		return this.context;
	}
}
