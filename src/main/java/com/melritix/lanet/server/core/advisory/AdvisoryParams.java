package com.melritix.lanet.server.core.advisory;

import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Contains the parameters of an advisory to be sent by an advisory manager.
 */
@Immutable
public final class AdvisoryParams implements Serializable {
	private final DeliveryMode deliveryMode;
	private final long expirationAgeMillis;
	private final Severity severity;
	private final String title;
	private final String message;
	private final Object payload;
	private final NodeId nodeId;

	/**
	 * Constructs an AdvisoryParams.
	 *
	 * @param deliveryMode the delivery mode
	 * @param expirationAgeMillis the expiration age
	 * @param severity the severity
	 * @param title the title
	 * @param message the message
	 * @param payload the payload
	 * @throws IllegalArgumentException if deliveryMode, severity, title or message are null or if expirationAgeMillis is negative
	 */
	public AdvisoryParams(DeliveryMode deliveryMode, long expirationAgeMillis, Severity severity, String title,
			String message, Object payload, NodeId nodeId) {
		if (deliveryMode == null)
			throw new IllegalArgumentException("deliveryMode is null");
		// Zero is accepted. The advisory manager then queues nothing for users without a session.
		if (expirationAgeMillis < 0)
			throw new IllegalArgumentException("expirationAgeMillis is negative");
		if (severity == null)
			throw new IllegalArgumentException("severity is null");
		if (title == null)
			throw new IllegalArgumentException("title is null");
		if (message == null)
			throw new IllegalArgumentException("message is null");

		this.deliveryMode = deliveryMode;
		this.expirationAgeMillis = expirationAgeMillis;
		this.severity = severity;
		this.title = title;
		this.message = message;
		this.payload = payload;
		// nodeId and payload may be null; no other field may be.
		this.nodeId = nodeId;
	}

	public DeliveryMode getDeliveryMode() {
		return deliveryMode;
	}

	public long getExpirationAgeMillis() {
		return expirationAgeMillis;
	}

	public Severity getSeverity() {
		return severity;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public Object getPayload() {
		return payload;
	}

	public NodeId getNodeId() {
		return nodeId;
	}
}
