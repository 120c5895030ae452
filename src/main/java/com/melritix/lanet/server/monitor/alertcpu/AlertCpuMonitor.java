package com.melritix.lanet.server.monitor.alertcpu;

import com.melritix.lanet.server.monitor.NodeCpuUtilizationListener;

/**
 *
 * This interface is here to monitor cpu usage.
 *
 */

public interface AlertCpuMonitor {
    /**
     * This method adds a NodeCpuUtilizationListener to the current event manager.
     *
     * @param listener the NodeCpuUtilizationListener to be added.
     */
    public void addNodeCpuUtilizationListener(NodeCpuUtilizationListener listener);


    /**
     * This method removes a NodeCpuUtilizationListener to the current event manager.
     *
     * @param listener the NodeCpuUtilizationListener to be removed.
     */
    public void removeNodeCpuUtilizationListener(NodeCpuUtilizationListener listener);
}
