/*
 * Reports packet errors as WARN messages through a single throttled logger that all instances
 * share, with a one-minute interval. Each message fills three slots: exporter, error text and the
 * exception's message. The stack trace is not logged.
 */
package com.melritix.lanet.server.core.tech.flow.data;

import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.time.Duration;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements {@link PacketErrorHandler} to manage
 * packet error handling.
 */
@ThreadSafe
public class PacketErrorHandlerImpl implements PacketErrorHandler {
	/**
	 * This is the throttle interval in milliseconds that is passed to the throttled logger: one
	 * minute gives 60000.
	 */
	private static final long PACKET_ERROR_THROTTLE_INTERVAL_MILLIS =
			Duration.ofMinutes(1).toMillis();

	private static final Logger LOGGER = LogManager.getLogger();

	// Used to throttle noisy packet error conditions (typically from exporters
	// sending malformed packets).
	private static final MsgLogger THROTTLED_LOGGER =
			Log4jMsgLoggers.createThrottled(
					LOGGER,
					Level.WARN,
					"exporterID=%s, message=%s, exception=%s",
					PACKET_ERROR_THROTTLE_INTERVAL_MILLIS);

	/**
	 * Constructs {@link PacketErrorHandler} with
	 * logging support.
	 */
	public PacketErrorHandlerImpl() {
	}

	@Override
	public void handleError(final String error, final Exception exception) {
		// No exporter is known here, so an empty string fills the exporter slot. A null exception
		// becomes an empty string rather than being dereferenced.
		THROTTLED_LOGGER.log(
				"",
				error,
				exception == null ? "" : exception.getMessage());
	}

	public void handleError(final ExporterId exporterId, final String error, final Exception exception) {
		// This works like the two-argument form but puts the given ExporterId into the first slot.
		THROTTLED_LOGGER.log(
				exporterId,
				error,
				exception == null ? "" : exception.getMessage());
	}
}
