/*
 * Keeps an in-memory map from exporter id to a device's host name and address, loaded from the
 * config manager and kept current by its device events. The constructor loads every device the
 * manager reports. Later single and bulk events add, refresh or drop entries, and both adding and
 * removing derive the exporter id from the device serial. A concurrent map lets lookups run while
 * events update it.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AlertingProcessorDeviceCache extends SdfConfigAdapter {

    /**
     * Each value pairs the host name first and the address second.
     */
    private final Map<ExporterId, Pair<String, Ipv4Address>> exporterIdToNameAndAddr = new ConcurrentHashMap<>();

    public AlertingProcessorDeviceCache(SdfConfigManager configManager) {
        initialize(configManager);
    }

    /**
     * Clearing first drops devices the manager no longer reports before the rest are reloaded.
     */
    public void initialize(SdfConfigManager configManager) {
        exporterIdToNameAndAddr.clear();
        List<DeviceSerial> serials = configManager.getDeviceSerials();
        for (DeviceSerial serial : serials) {
            DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
            cacheValue(serial, deviceInfo);
        }
    }

    /**
     * Returns null for an exporter whose device was never cached or has been removed.
     */
    public Pair<String, Ipv4Address> getNameAndAddress(ExporterId exporterId) {
        return exporterIdToNameAndAddr.get(exporterId);
    }

    @Override
    public void deviceConfigEvent(DeviceConfigEvent event) {
        DeviceConfigEvent.Type type = event.getType();
        switch (type) {
            // Added and changed devices share one path; put overwrites any earlier pair for the
            // same exporter id.
            case DEVICE_ADDED:
            case DEVICE_INFO_CHANGED:
                cacheValue(event.getSerial(), event.getDeviceInfo());
                break;
            case DEVICE_REMOVED:
                removeValue(event.getSerial());
                break;
            // Other event types leave the cache untouched.
            default:
                break;
        }
    }

    @Override
    public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
        com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent.Type type = event.getType();
        switch (type) {
            case DEVICE_ADDED:
            case DEVICE_INFO_CHANGED:
                Collection<DeviceSerial> serials = event.getSerials();
                for (DeviceSerial serial : serials) {
                    cacheValue(serial, event.getDeviceInfo(serial));
                }
                break;
            case DEVICE_REMOVED:
                // Reuses the serials variable declared in the previous case, since all cases of a
                // switch share one scope.
                serials = event.getSerials();
                for (DeviceSerial serial : serials) {
                    removeValue(serial);
                }
                break;
            default:
                break;
        }
    }

    private void removeValue(DeviceSerial serial) {
        ExporterId exporterId = ExporterId.fromDeviceSerial(serial);
        exporterIdToNameAndAddr.remove(exporterId);
    }

    /**
     * A null device info is skipped, so any existing entry for that serial stays unchanged rather
     * than being removed.
     */
    private void cacheValue(DeviceSerial serial, DeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            ExporterId exporterId = ExporterId.fromDeviceSerial(serial);
            String hostName = deviceInfo.getHostName();
            Ipv4Address address = deviceInfo.getAddress();
            exporterIdToNameAndAddr.put(exporterId, ImmutablePair.makePair(hostName, address));
        }
    }

}
