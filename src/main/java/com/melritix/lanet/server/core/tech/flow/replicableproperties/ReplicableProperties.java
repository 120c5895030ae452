package com.melritix.lanet.server.core.tech.flow.replicableproperties;

import java.util.List;

/**
 * Properties whose changes are replicated through listeners: single changes go through
 * performChanges, and the full state goes through fireState.
 */
@SuppressWarnings("javadoc")
public interface ReplicableProperties {

    /**
     * Add a change listener.
     */
    void addChangeListener(ReplicableEventChangeListener listener);

    /**
     * Remove a change listener.
     */
    void removeChangeListener(ReplicableEventChangeListener listener);

    /**
     * perform the changes fired from a ReplicablePropertiesChangeEvent.
     */
    void performChanges(List<ReplicablePropertyChangeOp> changes);

    /**
     * fire a replicablePropertiesState event.
     */
    void fireState();
}
