package com.melritix.lanet.server.core.advisory;

import com.melritix.lanet.commons.core.advisory.Severity;

import net.jcip.annotations.NotThreadSafe;

/**
 * A fluent builder for {@link AdvisoryParams}.
 *
 * This class is not thread-safe.
 */
@NotThreadSafe
public final class AdvisoryParamsBuilder {
	private static final DeliveryMode DEFAULT_DELIVERY_MODE = DeliveryMode.IMMEDIATE;
	private static final Severity DEFAULT_SEVERITY = Severity.INFO;
	/**
	 * Long.MAX_VALUE is used as an expiration age; the manager clamps now plus this value to
	 * Long.MAX_VALUE.
	 */
	private static final Long DEFAULT_EXPIRATION_TIME_MILLIS = Long.MAX_VALUE;


	private DeliveryMode deliveryMode = DEFAULT_DELIVERY_MODE;
	/**
	 * This value is passed to AdvisoryParams as the expiration age in milliseconds, not as an
	 * absolute time. With 0, DURABLE advisories are not queued for users who have no session.
	 */
	private long expirationTimeMillis = DEFAULT_EXPIRATION_TIME_MILLIS;
	private Severity severity = DEFAULT_SEVERITY;
	private final String title;
	private String message;
	private Object payload;

	/**
	 * Constructs an AdvisoryParamsBuilder.
	 *
	 * @param title the title
	 * @param message the message
	 * @throws IllegalArgumentException if title or message are null
	 */
	private AdvisoryParamsBuilder(String title, String message) {
		if (title == null)
			throw new IllegalArgumentException("title is null");
		if (message == null)
			throw new IllegalArgumentException("message is null");

		this.title = title;
		this.message = message;
	}

	/**
	 * Creates an AdvisoryParamsBuilder. This is the usual way to begin using the builder.
	 *
	 * @param title the title
	 * @param message the message
	 * @throws IllegalArgumentException if title or message are null
	 */
	public static AdvisoryParamsBuilder create(String title, String message) {
		return new AdvisoryParamsBuilder(title, message);
	}

	/**
	 * Sets the message delivery mode.
	 *
	 * @param deliveryMode the delivery mode
	 */
	public AdvisoryParamsBuilder withDeliveryMode(DeliveryMode deliveryMode) {
		// Null is accepted here; finish() then throws IllegalArgumentException.
		this.deliveryMode = deliveryMode;
		return this;
	}

	/**
	 * Sets the message time to live.
	 *
	 * @param expirationTimeMillis the expiration time or 0 if no time to live
	 * @throws IllegalArgumentException if expirationTimeMillis is negative
	 */
	public AdvisoryParamsBuilder withExpiration(long expirationTimeMillis) {
		if (expirationTimeMillis < 0)
			throw new IllegalArgumentException("expirationTimeMillis is negative");
		this.expirationTimeMillis = expirationTimeMillis;
		return this;
	}

	/**
	 * Sets the message severity.
	 *
	 * @param severity the severity
	 */
	public AdvisoryParamsBuilder withSeverity(Severity severity) {
		// Null is accepted here; finish() then throws IllegalArgumentException.
		this.severity = severity;
		return this;
	}

	/**
	 * Sets the message payload.
	 *
	 * @param payload the payload or null
	 */
	public AdvisoryParamsBuilder withPayload(Object payload) {
		this.payload = payload;
		return this;
	}

	/**
	 * Sets the message delivery mode to IMMEDIATE.
	 */
	public AdvisoryParamsBuilder asImmediate() {
		this.deliveryMode = DeliveryMode.IMMEDIATE;
		return this;
	}

	/**
	 * Sets the message delivery mode to DURABLE.
	 */
	public AdvisoryParamsBuilder asDurable() {
		this.deliveryMode = DeliveryMode.DURABLE;
		return this;
	}

	/**
	 * Sets the message delivery mode to DURABLE_REPEATING.
	 */
	public AdvisoryParamsBuilder asDurableRepeating() {
		this.deliveryMode = DeliveryMode.DURABLE_REPEATING;
		return this;
	}

	/**
	 * Sets the message delivery mode to PERSISTENT.
	 */
	public AdvisoryParamsBuilder asPersistent() {
		// AdvisoryManagerImpl logs a warning and sends PERSISTENT advisories as DURABLE.
		this.deliveryMode = DeliveryMode.PERSISTENT;
		return this;
	}

	/**
	 * Sets the message severity to INFO.
	 */
	public AdvisoryParamsBuilder asInfo() {
		this.severity = Severity.INFO;
		return this;
	}

	/**
	 * Sets the message severity to WARNING.
	 */
	public AdvisoryParamsBuilder asWarning() {
		this.severity = Severity.WARNING;
		return this;
	}

	/**
	 * Sets the message severity to ERROR.
	 */
	public AdvisoryParamsBuilder asError() {
		this.severity = Severity.ERROR;
		return this;
	}

	/**
	 * Constructs an {@link AdvisoryParams} instance based on the current state of this builder.
	 *
	 * @throws IllegalArgumentException if the delivery mode or severity is null
	 */
	public AdvisoryParams finish() {
		// The builder has no nodeId setter, so nodeId is always null. Each call builds a new
		// instance from the current state, so the builder can be reused.
		return new AdvisoryParams(deliveryMode, expirationTimeMillis, severity, title, message, payload, null);
	}
}
