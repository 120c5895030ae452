package com.melritix.lanet.commons.core.replication;

/**
 * <p>
 * This interface provides methods for manage the "out-of-band" replication of an object.  A replicable has the following properties:
 * <ol>
 * 		<li>It may receive update events to it, when acting as a leader.</li> 
 * 		<li>It may transmit update events to followers, when acting as a leader.</li>
 * 		<li>It can be requested for a replication of the replicable state.</li>  
 * </ol>
 * It is not the intention that this interface absolutely dictate the mechanism for transporting the data between the 
 * implementing replicate and the replicable.  Instead, it only dictates the required operations to support that data transfer.  Asynchronous
 * or synchronous mechanisms may be employed as required.
 * </p><p>
 * This interface is the generic replication interface used for "out-of-band" replication utilities.  It may be used by any replicate 
 * that requires the ability to obtain state and receive updates.
 * </p>
 *
 * @see AbstractOobReplicate a utility implementation of a replicate for an "out-of-band" replicable
 */
public interface OobReplicable<S, U> {

	/**
	 * Add a listener for both the state and the events associated with a replicate.  This method is generally only relevant when acting
	 * as a leader.
	 * 
	 * @param listener
	 */
	void addOobReplicableListener(ReplicableListener<S, U> listener);
	
	/**
	 * Remove a previously added ReplicableListener.
	 * 
	 * @param listener
	 */
	void removeOobReplicableListener(ReplicableListener<S, U> listener);

	/* replication methods */

	/**
	 * Return a replication of the leader's current state together with its sequence number.
	 */
	ReplicableState<S> getOobReplicableState();

	/**
	 * Return a replication of the leader's current state together with its sequence number, and register the supplied
	 * listener to receive subsequent events.
	 *
	 * @param listener
	 */
	ReplicableState<S> getOobReplicableState(ReplicableListener<S, U> listener);

}
