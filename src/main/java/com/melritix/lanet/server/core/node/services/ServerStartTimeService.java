package com.melritix.lanet.server.core.node.services;

/**
 * Service providing the server start time.
 */
public interface ServerStartTimeService {

    /**
     * @return The server start time.
     */
    long getServerStartTime();

}
