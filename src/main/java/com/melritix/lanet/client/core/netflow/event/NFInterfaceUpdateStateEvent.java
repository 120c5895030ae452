/*
 * Immutable event that carries one interface state change as a pair of snapshots, the state before
 * and the state after, plus a string source. The constructor runs every argument through
 * ValidationUtils before storing it, and the getters return the stored values unchanged.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceStateSnapshot;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

public class NFInterfaceUpdateStateEvent implements ModelEvent {

	private final String source;
	private final NFInterfaceStateSnapshot previousState;
	private final NFInterfaceStateSnapshot newState;

	public NFInterfaceUpdateStateEvent(String source, NFInterfaceStateSnapshot previousState, NFInterfaceStateSnapshot newState) {
		// Validation comes first, so no field is assigned until all three arguments have been
		// checked.
		ValidationUtils.checkEmptyString(source);
		ValidationUtils.checkNull(previousState);
		ValidationUtils.checkNull(newState);

		this.source = source;
		this.previousState = previousState;
		this.newState = newState;
	}

	@Override
	public Object getSource() {
		return source;
	}

	public NFInterfaceStateSnapshot getPreviousState() {
		return previousState;
	}

	public NFInterfaceStateSnapshot getNewState() {
		return newState;
	}
}
