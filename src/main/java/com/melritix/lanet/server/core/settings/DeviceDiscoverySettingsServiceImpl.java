/*
 * Holds device discovery settings that are fixed at construction and returns them unchanged
 * through the service getters. The five values are set once in the constructor, and the object
 * offers no way to change them afterwards. The default settings, the user settings and the vendor
 * list are checked for null before any field is assigned. The interface lookup settings string is
 * stored without that check and may be returned as null. The server error flag is stored as given.
 */
package com.melritix.lanet.server.core.settings;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.discoverymanager.DeviceDiscoveryVendorSettingsObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of the node service that provides configuration data for device discovery.
 */
public class DeviceDiscoverySettingsServiceImpl implements DeviceDiscoverySettingsService {
    private static final Logger LOGGER = LogManager.getLogger();

    private final String defaultConfigSettings;
    private final String userConfigSettings;
    private final String interfaceLookupSettings;
    private final ImmutableList<DeviceDiscoveryVendorSettingsObject> vendorFilesList;
    private final boolean hasServerError;

    public DeviceDiscoverySettingsServiceImpl(final String defaultConfigSettings,
                                              final String userConfigSettings,
                                              final String interfaceLookupSettings,
                                              final ImmutableList<DeviceDiscoveryVendorSettingsObject> vendorFilesList,
                                              final boolean hasServerError) {
        // Each check runs before any assignment, so a rejected argument leaves no partly built
        // instance behind.
        ValidationUtils.checkNull(defaultConfigSettings);
        ValidationUtils.checkNull(userConfigSettings);
        ValidationUtils.checkNull(vendorFilesList);

        this.defaultConfigSettings = defaultConfigSettings;
        this.userConfigSettings = userConfigSettings;
        this.interfaceLookupSettings = interfaceLookupSettings;
        this.vendorFilesList = vendorFilesList;
        this.hasServerError = hasServerError;

        // The log line is written only once all three checks have passed and every field has been
        // set.
        LOGGER.info("Initializing device discovery server to node settings service.");
    }

    @Override
    public String getDefaultConfigSettings() {
        return defaultConfigSettings;
    }

    @Override
    public String getUserConfigSettings() {
        return userConfigSettings;
    }

    @Override
    public String getInterfaceLookupSettings() {
        return interfaceLookupSettings;
    }

    @Override
    public ImmutableList<DeviceDiscoveryVendorSettingsObject> getFileList() {
        return vendorFilesList;
    }

    @Override
    public boolean hasServerError() {
        return hasServerError;
    }
}
