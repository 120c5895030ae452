/*
 * Loads a KeyValueProperties from the first replicated state it receives, then applies each change
 * event to it. Both calls run under one lock, so a change cannot interleave with the initial load.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties;

import com.melritix.commons.util.ValidationUtils;

import java.io.ByteArrayInputStream;

import net.jcip.annotations.GuardedBy;

public class ReplicablePropertiesChangeProcessor implements ReplicableStateEventChangeListener {
    private final KeyValueProperties replicableProperties;
    /**
     * Set once the first state is loaded and never cleared, so any later stateFired call is
     * ignored.
     */
    private boolean isLoaded = false;

    private final Object eventLock = new Object();

    public ReplicablePropertiesChangeProcessor(KeyValueProperties replicableProperties) {

        ValidationUtils.checkNull(replicableProperties);
        this.replicableProperties = replicableProperties;
    }

    @Override
    @GuardedBy("eventLock")
    public void stateFired(ReplicablePropertiesStateDto state) {
        ValidationUtils.checkNull(state);
        synchronized (eventLock) {
            if (!isLoaded) {
                replicableProperties.loadFile(new ByteArrayInputStream(state.getByteArray()));
                this.isLoaded = true;
            }
        }
    }

    @Override
    @GuardedBy("eventLock")
    public void changeEvent(ReplicablePropertiesChangeEvent event) {
        ValidationUtils.checkNull(event);

        synchronized (eventLock) {
            replicableProperties.performChanges(event.getChanges());
        }
    }
}
