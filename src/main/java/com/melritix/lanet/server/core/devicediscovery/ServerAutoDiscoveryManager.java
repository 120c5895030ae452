/*
 * Listener for completed auto-discovery runs that also has a close operation.
 */
package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.lanet.commons.core.discovery.AutoDiscoveryCompletedListener;

public interface ServerAutoDiscoveryManager extends AutoDiscoveryCompletedListener {
    void close();
}
