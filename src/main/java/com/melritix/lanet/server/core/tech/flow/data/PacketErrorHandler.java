package com.melritix.lanet.server.core.tech.flow.data;

import com.melritix.commons.util.ValidationUtils;

/**
 * Handler for errors raised while parsing individual packets.
 */
public interface PacketErrorHandler {
	/**
	 * Returns the shared DefaultPacketErrorHandler.INSTANCE field and does not create a handler.
	 */
	static PacketErrorHandler getDefault() {
		return DefaultPacketErrorHandler.INSTANCE;
	}

	/**
	 * Reports an error with the message and no exception.
	 *
	 * @param error     Message describing packet error condition. Should not be
	 *                  null.
	 */
	default void handleError(final String error) {
		// Rejects a null message here, before delegating with a null exception.
		ValidationUtils.checkNull(error);
		handleError(error, null);
	}

	/**
	 * Reports an error with the message and exception.
	 *
	 * @param error     Message describing packet error condition. Should not be
	 *                  null.
	 * @param exception The exception related to the error condition. May be null.
	 */
	void handleError(String error, Exception exception);
}
