/*
 * Lets callers ask whether device discovery setup failed and fetch the collected title/message
 * advisory pairs.
 */
package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.commons.collection.tuple.ImmutablePair;

import java.util.List;

public interface DeviceDiscoveryConfigurationManager {
    boolean hasConfigurationError();
    List<ImmutablePair<String, String>> getAllAdvisories();
}
