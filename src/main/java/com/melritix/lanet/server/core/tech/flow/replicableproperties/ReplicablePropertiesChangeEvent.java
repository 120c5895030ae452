package com.melritix.lanet.server.core.tech.flow.replicableproperties;

import java.util.EventObject;
import java.util.List;

/**
 * Event carrying the change operations together with the instance they came from.
 */
public class ReplicablePropertiesChangeEvent extends EventObject {

	private final List<ReplicablePropertyChangeOp> changes;

	/**
     * Constructor for the class {@code ReplicablePropertiesChangeEvent}.
     *
     * @param replicatedPropertiesInstance Source, eg the KeyValueProperties implementation.
	 * @param changes the change to implements
     * @throws IllegalArgumentException If {@code replicatedPropertiesInstance} is {@code null}.
     */
    public ReplicablePropertiesChangeEvent(Object replicatedPropertiesInstance, List<ReplicablePropertyChangeOp> changes) {
        // EventObject rejects a null source with IllegalArgumentException; the changes list is
        // stored as given, null included.
        super(replicatedPropertiesInstance);
		this.changes = changes;
    }

	public List<ReplicablePropertyChangeOp> getChanges() {
		return changes;
	}
}
