package com.melritix.lanet.server.core.advisory;

/**
 * Defines the modes for delivery of messages to recipients.
 */
public enum DeliveryMode {
	IMMEDIATE,
	DURABLE,
	/**
	 * AdvisoryManagerImpl sends advisories in this mode as DURABLE.
	 */
	PERSISTENT,
	DURABLE_REPEATING
}
