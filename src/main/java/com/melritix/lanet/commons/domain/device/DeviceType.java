package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.Labeled;

import java.util.Arrays;
import java.util.function.Function;

public enum DeviceType implements Labeled {
    ROUTER("Router"),
    SWITCH("Switch"),
    NON_SNMP("Non-SNMP"),
    OTHER("Other"),
    UNKNOWN("Unknown");

    private final String displayName;

    DeviceType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Keys are the lowercased display names, so names must stay distinct ignoring case. The map is
     * filled after all constants exist, because enum statics initialize after them.
     */
    private static ImmutableMap<String, DeviceType> DISPLAY_NAME_TO_DEVICE_TYPE_MAP = Arrays.stream(DeviceType.values())
            .collect(ImmutableCollectors.toImmutableMap(deviceType -> deviceType.getDisplayName().toLowerCase(),
                    Function.identity()));

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * @param displayName The display name
     * @return The associated DeviceType enum from display name, or null if it does not exist
     */
    public static DeviceType getEnumFromDisplayName(String displayName) {
        if (displayName != null) {
            // The lookup trims and lowercases its input, so " ROUTER " and "non-snmp" both match.
            // Null or unmatched input gives null.
            DeviceType deviceType = DISPLAY_NAME_TO_DEVICE_TYPE_MAP.get(displayName.trim().toLowerCase());
            if (deviceType != null) {
                return deviceType;
            }
        }
        return null;
    }

    /**
     * @param displayName The display name
     * @return The associated DeviceType enum from display name, or unknown if it does not exist
     */
    public static DeviceType getEnumFromDisplayNameOrUnknown(String displayName) {
        // Null, blank or unmatched input gives UNKNOWN, and "Unknown" itself also maps to UNKNOWN.
        if (displayName != null) {
            DeviceType deviceType = getEnumFromDisplayName(displayName);
            if (deviceType != null) {
                return deviceType;
            }
        }
        return UNKNOWN;
    }
}
