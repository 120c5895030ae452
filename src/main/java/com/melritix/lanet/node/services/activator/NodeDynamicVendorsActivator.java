/*
 * Keeps the node's dynamic vendor map in step with vendor file changes. On start it fetches file
 * locations and discovery settings, throwing if either is null, and fills a new DynamicVendorMap
 * from the directory that DynamicVendorFileUtils returns. It then subscribes an inner listener
 * before registering the map. The listener reloads that same map whenever a settings change
 * reports vendor files updated or deleted. The map and settings fields are shared by start, stop
 * and the listener, and stop nulls them so a late notification returns without reloading.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorFileUtils;
import com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorMap;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.node.settings.NodeDeviceDiscoverySettingsService;
import com.melritix.lanet.node.settings.NodeDeviceDiscoverySettingsServiceImpl;
import com.melritix.lanet.server.core.settings.DeviceDiscoverySettingsChangeListener;

import java.util.List;
import java.util.Map;

public class NodeDynamicVendorsActivator extends AutoBundleActivator {
    /**
     * Set in doStart and read by the listener. It is null before start and after stop.
     */
    private DynamicVendorMap vendorMapBuilder;
    private NodeDeviceDiscoverySettingsListener listener;
    private NodeDeviceDiscoverySettingsService nodeDeviceDiscoverySettingsService;
    /**
     * Kept in a field so the listener can look up the vendor directory again on each reload.
     */
    private FileLocations fileLocations;

    public NodeDynamicVendorsActivator() {
        super(sids(NodeServicesSids.NODE_DEVICE_DISCOVERY_SETTINGS_SERVICE_SID, NodeServicesSids.FILE_LOCATIONS_SID),
                sids(NodeServicesSids.NODE_DYNAMIC_VENDOR_MAP_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
        if (fileLocations == null) {
            throw new IllegalArgumentException("fileLocations is null");
        }
        this.fileLocations = fileLocations;
        NodeDeviceDiscoverySettingsService nodeDeviceDiscoverySettingsService =
                get(NodeServicesSids.NODE_DEVICE_DISCOVERY_SETTINGS_SERVICE_SID);
        if (nodeDeviceDiscoverySettingsService == null) {
            throw new IllegalArgumentException("nodeDeviceDiscoverySettingsService is null");
        }
        this.nodeDeviceDiscoverySettingsService = nodeDeviceDiscoverySettingsService;

        vendorMapBuilder = new DynamicVendorMap();
        // The flag passed to the directory lookup is true when either the server side or the node
        // side of the discovery settings reports an error.
        vendorMapBuilder.initVendorMap(DynamicVendorFileUtils.getAllVspFilesDirectory(fileLocations,
        nodeDeviceDiscoverySettingsService.hasServerError() || nodeDeviceDiscoverySettingsService.hasNodeError()));

        listener = new NodeDeviceDiscoverySettingsListener();
        // The listener is added only after the map is initialized, so any change notification it
        // receives finds a filled map to reload.
        nodeDeviceDiscoverySettingsService.addListener(listener);
        register(vendorMapBuilder, NodeServicesSids.NODE_DYNAMIC_VENDOR_MAP_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        DynamicVendorMap.shutDown();

        vendorMapBuilder = null;
        nodeDeviceDiscoverySettingsService.removeListener(listener);

        listener = null;
        nodeDeviceDiscoverySettingsService = null;
    }

    private class NodeDeviceDiscoverySettingsListener implements DeviceDiscoverySettingsChangeListener {

        @Override
        public void settingsChanged(Map<NodeDeviceDiscoverySettingsServiceImpl.DiscoverySettingsType, List<String>> s) {
            // A change map carrying both keys still triggers just one reload.
            if (s.containsKey(NodeDeviceDiscoverySettingsServiceImpl.DiscoverySettingsType.VENDOR_FILES_UPDATED) ||
                s.containsKey(NodeDeviceDiscoverySettingsServiceImpl.DiscoverySettingsType.VENDOR_FILES_DELETED)) {
                // Each field is read once into a local, so a concurrent doStop nulling the fields
                // between the check and the use cannot cause a NullPointerException.
                DynamicVendorMap map = vendorMapBuilder;
                NodeDeviceDiscoverySettingsService service = nodeDeviceDiscoverySettingsService;
                if (map == null || service == null) {
                    return;
                }
                map.initVendorMap(DynamicVendorFileUtils.getAllVspFilesDirectory(fileLocations,
                        service.hasServerError() || service.hasNodeError()));
            }
        }
    }
}
