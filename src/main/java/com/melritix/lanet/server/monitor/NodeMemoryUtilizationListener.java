package com.melritix.lanet.server.monitor;

/**
 *
 * Interface to push memory metrics UI after a given interval
 *
 */
@FunctionalInterface
public interface NodeMemoryUtilizationListener {

    /**
     * report memory utilization
     * 
     * @param stats NodeUtilizationStats
     */
    public void nodeMemoryUtilizationChanged(NodeUtilizationStats stats);
}
