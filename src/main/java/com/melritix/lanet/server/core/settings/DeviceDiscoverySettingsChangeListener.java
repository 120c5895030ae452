/*
 * Callback that receives changed discovery settings as a map from each discovery settings type to
 * a list of strings.
 */
package com.melritix.lanet.server.core.settings;

import com.melritix.lanet.node.settings.NodeDeviceDiscoverySettingsServiceImpl;

import java.util.List;
import java.util.Map;

public interface DeviceDiscoverySettingsChangeListener {
    void settingsChanged(Map<NodeDeviceDiscoverySettingsServiceImpl.DiscoverySettingsType, List<String>> settings);
}
