package com.melritix.lanet.server.core.settings;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.server.core.discoverymanager.DeviceDiscoveryVendorSettingsObject;

/**
 * Allows the Device Discovery server settings to be saved to the node service.
 */
public interface DeviceDiscoverySettingsSetter {
    /**
     * Takes the same five values, in the same order, as the DeviceDiscoverySettingsServiceImpl
     * constructor.
     */
    void setNetFerretSettings(final String defaultConfigSettings,
                              final String userConfigSettings,
                              final String interfaceLookupSettings,
                              final ImmutableList<DeviceDiscoveryVendorSettingsObject> vendorFilesList,
                              final boolean hasServerError);
}
