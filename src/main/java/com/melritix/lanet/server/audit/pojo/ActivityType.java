/*
 * Defines four audit activity categories, each with a display label. A static map, filled once
 * during class initialisation, turns a label back into its constant.
 */
package com.melritix.lanet.server.audit.pojo;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum ActivityType implements Labeled, Serializable {
    SESSION("Session"),
    DEVICE("Device"),
    USER("User"),
    SYSTEM_CONFIGURATION("System Configuration");

    private final String displayName;
    private static final Map<String, ActivityType> stringToEnumMap;

    static {
        // The static block runs after every constant has been constructed, so values() is complete
        // here. If two constants shared a label, the later one would overwrite the earlier in the
        // map.
        stringToEnumMap = new HashMap<>();
        for (ActivityType type: values()) {
            stringToEnumMap.put(type.getDisplayName(), type);
        }
    }

    ActivityType(String displayName) {
        ValidationUtils.checkNull(displayName);
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The lookup is exact and case-sensitive: "Session" gives SESSION, while "SESSION", "session",
     * an unknown label or null give null.
     */
    public static ActivityType getEnumFromString(String sessionType) {
        return stringToEnumMap.get(sessionType);
    }
}
