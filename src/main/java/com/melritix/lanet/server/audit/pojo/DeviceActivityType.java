/*
 * Defines the two device activity kinds, added and removed, each with a display label. A static
 * label-to-constant map is filled during class initialisation.
 */
package com.melritix.lanet.server.audit.pojo;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum DeviceActivityType implements Labeled, Serializable {
    DEVICE_ADDED("Device Added"),
    DEVICE_REMOVED("Device Removed");

    private final String displayName;
    private static final Map<String, DeviceActivityType> stringToEnumMap;

    static {
        // Built after both constants are constructed, so both labels are present.
        stringToEnumMap = new HashMap<>();
        for (DeviceActivityType type: values()) {
            stringToEnumMap.put(type.getDisplayName(), type);
        }
    }

    DeviceActivityType(String displayName) {
        ValidationUtils.checkNull(displayName);
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Exact, case-sensitive match on the label: "Device Added" gives DEVICE_ADDED, while "device
     * added" or any unknown string gives null.
     */
    public static DeviceActivityType getEnumFromString(String sessionType) {
        return stringToEnumMap.get(sessionType);
    }
}
