/*
 * Immutable event naming the store that was written, a timestamp, the device info stored and the
 * per-device interface lists stored. The constructor takes copies and wraps them as unmodifiable
 * maps and lists. It uses empty maps for null or empty input, so the getters never return null.
 * Later changes to the caller's maps or lists do not show through, although the info objects
 * inside them are shared.
 */
package com.melritix.lanet.server.core.devicestore;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Event describing stored Historical Device Info (device serials and device interface info).
 * <p>
 * Note: these maps are immutable, so events can be safely shared across threads.
 */
@Immutable
public class HistoricalDataStoredEvent {

    private final DbStoreId storeId;
    private final long timestamp;
    private final Map<DeviceSerial, HistoricalDeviceInfo2> deviceSerialToInfoMap;
    private final Map<DeviceSerial, List<HistoricalInterfaceInfo>> deviceSerialToIfInfoMap;

    public HistoricalDataStoredEvent(DbStoreId storeId, long timestamp,
            Map<DeviceSerial, HistoricalDeviceInfo2> deviceSerialToInfoMap,
            Map<DeviceSerial, List<HistoricalInterfaceInfo>> deviceSerialToIfInfoMap) {

        // validate parameters
        ValidationUtils.checkNull(storeId);

        this.storeId = storeId;
        this.timestamp = timestamp;

        // Null and empty inputs both become the shared empty map.
        if (deviceSerialToInfoMap != null && !deviceSerialToInfoMap.isEmpty()) {
            // The LinkedHashMap copy keeps the caller's iteration order; the HistoricalDeviceInfo2
            // values themselves are shared, not copied.
            this.deviceSerialToInfoMap = Collections.unmodifiableMap(new LinkedHashMap<>(deviceSerialToInfoMap));
        } else {
            this.deviceSerialToInfoMap = Collections.emptyMap();
        }

        if (deviceSerialToIfInfoMap != null && !deviceSerialToIfInfoMap.isEmpty()) {
            // copy the map and each interface list into unmodifiable collections
            Map<DeviceSerial, List<HistoricalInterfaceInfo>> deviceSerialToIfInfoMapCopy = new LinkedHashMap<>(deviceSerialToIfInfoMap.size());
            for (Map.Entry<DeviceSerial, List<HistoricalInterfaceInfo>> entry : deviceSerialToIfInfoMap.entrySet()) {
                DeviceSerial deviceSerial = entry.getKey();
                List<HistoricalInterfaceInfo> interfaces = entry.getValue();
                // Each list is copied as well, so mutating the caller's list later has no effect;
                // a null list value makes the ArrayList copy throw NullPointerException.
                deviceSerialToIfInfoMapCopy.put(deviceSerial, Collections.unmodifiableList(new ArrayList<>(interfaces)));
            }
            this.deviceSerialToIfInfoMap = Collections.unmodifiableMap(deviceSerialToIfInfoMapCopy);
        } else {
            this.deviceSerialToIfInfoMap = Collections.emptyMap();
        }
    }

    public DbStoreId getStoreId() {
        return storeId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<DeviceSerial, HistoricalDeviceInfo2> getDeviceSerialToInfoMap() {
        return deviceSerialToInfoMap;
    }

    public Map<DeviceSerial, List<HistoricalInterfaceInfo>> getDeviceSerialToIfInfoMap() {
        return deviceSerialToIfInfoMap;
    }
}
