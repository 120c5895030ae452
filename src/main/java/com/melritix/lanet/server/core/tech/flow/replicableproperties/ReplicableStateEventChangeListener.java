package com.melritix.lanet.server.core.tech.flow.replicableproperties;

/**
 * Receives the full state in addition to individual change events.
 */
@SuppressWarnings("javadoc")
public interface ReplicableStateEventChangeListener extends ReplicableEventChangeListener {

    /**
     * Start replication from the current replicableProperties state.
     */
    void stateFired(ReplicablePropertiesStateDto state);
}
