package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.discovery.AutoDiscoveryCompletedListener;

import java.util.List;
import java.util.UUID;

/**
 * A class that implements this interface provides device discovery services.
 */
public interface NodeAutoDiscoveryManager {

    /**
     * Adds the specified devices to discover.
     */
    void addToDiscover(List<Ipv4Address> addresses);

    /**
     * Adds an auto-discovery completed listener to be notified when auto-discovery is completed.
     */
    void addAutoDiscoveryCompletedListener(AutoDiscoveryCompletedListener listener);

    /**
     * Removes the specified auto-discovery completed listener.
     */
    void removeAutoDiscoveryCompletedListener(AutoDiscoveryCompletedListener listener);

    /**
     * Cancel a specific job
     */
    void cancelJob(UUID jobId);
}
