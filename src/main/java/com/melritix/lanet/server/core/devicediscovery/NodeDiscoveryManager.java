package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.lanet.commons.core.discovery.DiscoveryCompletedStatusProvider;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;

/**
 * A class that implements this interface provides device discovery services from a Node, using a Discovery Job.
 */
public interface NodeDiscoveryManager extends DiscoveryManager, DiscoveryCompletedStatusProvider {

    /**
     * Cancels all the requests from a specific discovery job
     *
     * @param discoveryJobId the discovery job id
     */
    void cancelRequests(String discoveryJobId);

}
