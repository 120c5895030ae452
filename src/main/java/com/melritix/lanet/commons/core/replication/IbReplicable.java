package com.melritix.lanet.commons.core.replication;

/**
 * <p>
 * This interface provides methods for manage the "in-band" replication of an object.  A replicable has the following properties:
 * <ol>
 * 		<li>It may receive update events to it, when acting as a leader.</li> 
 * 		<li>It may transmit update events to followers, when acting as a leader.</li>
 * 		<li>It can be remotely requested for a replication of the replicable state (and only as this, as much as it may allow updates from remote clients).</li>  
 * </ol>
 * It is not the intention that this interface absolutely dictate the mechanism for transporting the data between the 
 * implementing replicate and the replicable.  Instead, it only dictates the required operations to support that data transfer.  Asynchronous
 * or synchronous mechanisms may be employed as required.
 * </p><p>
 * This interface is the generic replication interface used for "in-band" replication utilities.  It may be used by any replicate 
 * that requires the ability to issue state and receive updates.
 * </p>
 *
 * @see AbstractIbReplicate a utility implementation of a replicate for an "in-band" replicable
 */
public interface IbReplicable<S, U> {

	/**
	 * Add a listener for both the state and the events associated with a replicate.  This method is generally only relevant when acting
	 * as a leader.
	 * 
	 * @param listener
	 */
	void addIbReplicableListener(ReplicableListener<S, U> listener);
	
	/**
	 * Remove a previously added ReplicableListener.
	 * 
	 * @param listener
	 */
	void removeIbReplicableListener(ReplicableListener<S, U> listener);
	
	/**
	 * Request that the currently leader process replication of its state.  This method will initiate a full replication of the state
	 * on the leader instance, and transport that state to the listening replicate.
	 */
	void requestIbReplicableState();

	/**
	 * <p>
	 * Request that the currently leader process replication of its state and register the supplied listener to receive state and subsequent
	 * events that occur as a result of updates to the state.  This method is effectively the same as a combination of {@link #addIbReplicableListener}
	 * and {@link #requestIbReplicableState}.
	 * </p>
	 * 
	 * @param listener
	 */
	void requestIbReplicableState(ReplicableListener<S, U> listener);
	
}
