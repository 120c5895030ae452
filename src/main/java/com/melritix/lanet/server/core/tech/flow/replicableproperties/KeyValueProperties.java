package com.melritix.lanet.server.core.tech.flow.replicableproperties;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Key-value store whose changes are applied as a list of ReplicablePropertyChangeOp, the same type
 * a ReplicablePropertiesChangeEvent carries.
 */
public interface KeyValueProperties<K, V> {

    Set<K> getAllKeys();

    Map<K,V> getAllProperties();

    void performChanges(List<ReplicablePropertyChangeOp> changes);

    /**
     * Add a change listener.
     */
    void addChangeListener(ReplicableEventChangeListener l);

    /**
     * Remove a change listener.
     */
    void removeChangeListener(ReplicableEventChangeListener l);

    void loadFile(InputStream fileInputStream);

    /**
     * Clean and purge the properties.
     */
    void shutdown();
}
