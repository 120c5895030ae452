/*
 * Callback through which a listener receives each ReplicablePropertiesChangeEvent and its list of
 * change operations.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties;

import java.util.EventListener;

/**
 * Listener for the change event.
 */
public interface ReplicableEventChangeListener extends EventListener {

    void changeEvent(ReplicablePropertiesChangeEvent changeEvent);
}
