package com.melritix.lanet.commons.core.replication;

import java.util.EventListener;

/**
 * The replicates shown here only queue the event and return, so the replicable's calling thread is
 * not held.
 */
public interface ReplicableListener<S, U> extends EventListener {

	/**
	 * Broadcast an event from the replicable.  This event itself may be a state event, which implies a subsequent steady stream of
	 * update events after the initial call back for this event.  Or, the event itself may be a full or partial state in itself.  
	 * 
	 * @param event
	 */
	void replicableEvent(ReplicableEvent<S, U> event);
	
}
