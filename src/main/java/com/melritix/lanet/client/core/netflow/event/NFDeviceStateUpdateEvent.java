/*
 * Announces a device state change by carrying the previous and new snapshots along with a String
 * source. All three are validated, the source through checkEmptyString rather than checkNull.
 * getSource returns that string directly instead of going through a BasicPublishedEvent.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.device.NFDeviceStateSnapshot;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

public class NFDeviceStateUpdateEvent implements ModelEvent {

	/**
	 * Held as a plain String; no BasicPublishedEvent wrapper is used here, unlike most sibling
	 * events.
	 */
	private final String source;

	private final NFDeviceStateSnapshot previousState;

	private final NFDeviceStateSnapshot newState;

	public NFDeviceStateUpdateEvent(final String source, final NFDeviceStateSnapshot previousState,
			final NFDeviceStateSnapshot newState) {
		ValidationUtils.checkEmptyString(source);
		ValidationUtils.checkNull(previousState);
		ValidationUtils.checkNull(newState);

		this.source = source;
		this.previousState = previousState;
		this.newState = newState;
	}

	@Override
	public Object getSource() {
		return this.source;
	}

	public NFDeviceStateSnapshot getPreviousState() {
		return this.previousState;
	}

	public NFDeviceStateSnapshot getNewState() {
		return this.newState;
	}
}
