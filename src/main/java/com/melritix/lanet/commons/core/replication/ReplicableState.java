package com.melritix.lanet.commons.core.replication;

import java.io.Serializable;

/**
 * This is a placeholder class that wraps the replication state and its associated sequence number.  It is generally for OOB replication
 * only.  For IB replication, the state and its sequence number are wrapped in the ReplicableEvent class.
 *
 * @param <S>
 */
public final class ReplicableState<S> implements Serializable {

	/**
	 * The point in the event stream that this state reflects. The out-of-band replicate drops
	 * events numbered at or below it.
	 */
	private final long sequenceNumber;
	
	private final S state;
	
	/**
	 * Nothing is checked, so the state may be null.
	 */
	public ReplicableState(final long sequenceNumber, final S state) {
		this.sequenceNumber = sequenceNumber;
		this.state = state;
	}
		
	public long getSequenceNumber() {
		return sequenceNumber;
	}
	
	public S getState() {
		return state;
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[sequenceNumber=" + getSequenceNumber() + ", state=" + getState() + "]";
	}
	
}
