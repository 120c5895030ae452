package com.melritix.lanet.server.model.hierarchy;

/**
 * Source of hierarchy events. Listeners registered here receive the HierarchyChangeListener
 * callbacks until they are removed.
 */
public interface HierarchyChangeMonitor {
    /**
     * Add a HierarchyChangeListener.
     * 
     * @param listener {@link HierarchyChangeListener} listener to receive hierarchy change notifications.
     */
    public void addHierarchyChangeListener(HierarchyChangeListener listener);


    /**
     * Remove a HierarchyChangeListener.
     * 
     * @param listener {@link HierarchyChangeListener} listener to remove.
     */
    public void removeHierarchyChangeListener(HierarchyChangeListener listener);


    /**
     * Synchronize listeners.
     */
    void syncListeners();
}
