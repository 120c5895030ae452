package com.melritix.lanet.commons.core.cli.managed;

public class AsyncMessageEvent {

	public enum EventType {
		NEW_RX_DATA,
		COMMAND_COMPLETED,
		RX_TIMEOUT,
		ERROR
	}

	private final Message source;

	private final String data;
	private final EventType type;

	protected AsyncMessageEvent(Message source, EventType type, String data) {
		this.source = source;
		this.type = type;
		this.data = data;
	}

	/**
	 * Returns the Message who this event is about.
	 */
	public Message getSource() {
		return this.source;
	}

	public EventType getType() {
		return this.type;
	}

	/**
	 * Get the data that is part of the event.
	 */
	public String getData() {
		return this.data;
	}
}
