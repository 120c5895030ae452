/*
 * Read-only access to device discovery configuration: default, user and interface lookup settings
 * as strings, vendor settings objects, and a server error flag.
 */
package com.melritix.lanet.server.core.settings;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.server.core.discoverymanager.DeviceDiscoveryVendorSettingsObject;

public interface DeviceDiscoverySettingsService {

    String getDefaultConfigSettings();

    String getUserConfigSettings();

    String getInterfaceLookupSettings();

    ImmutableList<DeviceDiscoveryVendorSettingsObject> getFileList();

    boolean hasServerError();
}
