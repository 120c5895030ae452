/*
 * Builds the dynamic vendor map from VSP files and publishes it. doStart checks that both required
 * services are present and asks DynamicVendorFileUtils for the VSP file directory, passing whether
 * device discovery configuration has an error. It then loads the map from that directory and
 * registers it. doStop calls the static DynamicVendorMap.shutDown and drops the instance.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorFileUtils;
import com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorMap;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryConfigurationManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class ServerDynamicVendorsActivator extends AutoBundleActivator {

    private DynamicVendorMap vendorMapBuilder;

    public ServerDynamicVendorsActivator() {
        super(sids(ServerServicesSids.DEVICE_DISCOVERY_CONFIGURATION_MANAGER_SID, ServerServicesSids.FILE_LOCATIONS_SID),
                sids(ServerServicesSids.SERVER_DYNAMIC_VENDOR_MAP_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        // A null from get stops startup here with IllegalArgumentException, before any map is
        // created.
        if (fileLocations == null) {
            throw new IllegalArgumentException("fileLocations is null");
        }
        final DeviceDiscoveryConfigurationManager deviceDiscoveryConfigurationManager = get(ServerServicesSids.DEVICE_DISCOVERY_CONFIGURATION_MANAGER_SID);
        if (deviceDiscoveryConfigurationManager == null) {
            throw new IllegalArgumentException("deviceDiscoveryConfigurationManager is null");
        }
        vendorMapBuilder = new DynamicVendorMap();
        // The configuration-error flag goes into the directory lookup, so which directory is read
        // can depend on it; the map is filled before register, so it is never published empty.
        vendorMapBuilder.initVendorMap(DynamicVendorFileUtils.getAllVspFilesDirectory(fileLocations, deviceDiscoveryConfigurationManager.hasConfigurationError()));

        register(vendorMapBuilder, ServerServicesSids.SERVER_DYNAMIC_VENDOR_MAP_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // shutDown is static and called on the class, not on the held instance.
        DynamicVendorMap.shutDown();
        vendorMapBuilder = null;
    }
}
