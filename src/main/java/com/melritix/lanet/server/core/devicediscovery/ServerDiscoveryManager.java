/*
 * Joins the DiscoveryManager and DiscoveryCompletedStatusProvider contracts into one type for
 * server-side discovery managers.
 */
package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.lanet.commons.core.discovery.DiscoveryCompletedStatusProvider;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;

public interface ServerDiscoveryManager extends DiscoveryManager, DiscoveryCompletedStatusProvider {
}
