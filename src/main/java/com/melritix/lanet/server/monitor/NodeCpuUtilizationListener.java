package com.melritix.lanet.server.monitor;

/**
 *
 * Interface to push CPU metrics UI after a given interval
 *
 */
@FunctionalInterface
public interface NodeCpuUtilizationListener {
    /**
     * report cpu utilization
     * 
     * @param stats NodeUtilizationStats
     */
    public void nodeCpuUtilizationChanged(NodeUtilizationStats stats);
}
