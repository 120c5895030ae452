package com.melritix.lanet.server.monitor.alertmemory;

import com.melritix.lanet.server.monitor.NodeMemoryUtilizationListener;

/**
 *
 * This interface is here to monitor memory usage
 *
 */

public interface AlertMemoryMonitor {
    /**
     * This method adds a NodeMemoryUtilizationListener to the current event manager.
     *
     * @param listener the NodeMemoryUtilizationListener to be added.
     */
    public void addNodeMemoryUtilizationListener(NodeMemoryUtilizationListener listener);


    /**
     * This method removes a NodeMemoryUtilizationListener to the current event manager.
     *
     * @param listener the NodeMemoryUtilizationListener to be removed.
     */
    public void removeNodeMemoryUtilizationListener(NodeMemoryUtilizationListener listener);
}
