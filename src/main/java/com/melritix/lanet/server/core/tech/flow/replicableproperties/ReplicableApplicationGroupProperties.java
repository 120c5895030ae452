/*
 * Adds replication to the application group properties. Listeners are kept by the superclass, and
 * those that also handle state events are mirrored into an event dispatcher on the shared serial
 * event executor. fireState reads the mapping file's bytes and sends them to those state
 * listeners. One lock covers both listener changes and state firing, so registration and a fire
 * never overlap.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.io.FileUtils;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;

import java.io.File;
import java.io.IOException;

public class ReplicableApplicationGroupProperties extends ApplicationGroupPropertiesImpl implements ReplicableProperties {
    private final Object eventLock = new Object();
    /**
     * Only ReplicableStateEventChangeListener instances are added to this dispatcher; other
     * listeners get only what the superclass delivers.
     */
    private final EventDispatcher<ReplicableStateEventChangeListener> eventDispatcher = new EventDispatcher<>(ReplicableStateEventChangeListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    public ReplicableApplicationGroupProperties(File previousVersion, File currentVersion) {
        super(previousVersion, currentVersion);
    }

    @Override
    public void addChangeListener(ReplicableEventChangeListener listener) {
        synchronized (eventLock) {
            super.addChangeListener(listener);
            if (listener instanceof ReplicableStateEventChangeListener) {
                this.eventDispatcher.addListener((ReplicableStateEventChangeListener) listener);
            }
        }
    }

    @Override
    public void removeChangeListener(ReplicableEventChangeListener listener) {
        synchronized (eventLock) {
            super.removeChangeListener(listener);
            if (listener instanceof ReplicableStateEventChangeListener) {
                this.eventDispatcher.removeListener((ReplicableStateEventChangeListener) listener);
            }
        }
    }

    @Override
    public void fireState() {
        synchronized (eventLock) {
            try {
                File mappingFile = this.getMappingFile();
                // A missing mapping file is created empty, so the first fire sends a zero-length
                // array instead of failing on the read.
                if (!mappingFile.exists()) {
                    mappingFile.createNewFile();
                }

                byte[] byteArray = FileUtils.readFile(mappingFile);

                ReplicablePropertiesStateDto state = new ReplicablePropertiesStateDto(byteArray);

                this.eventDispatcher.getDispatchingProxy().stateFired(state);
            } catch (IOException e) {
                // IO failures surface unchecked, since fireState declares no checked exception.
                throw new RuntimeException(e);
            }
        }
    }
}
