package com.melritix.lanet.server.core.nodestore;

/**
 * Lifecycle view of the statistics actor: an emptiness check and shutdown.
 */
public interface SystemStatisticsInfoService {

    /**
     * Does Actor have empty collection
     *
     */
    boolean isEmpty();


    /**
     * Shut down the actor
     *
     */
    void shutdown();

}
