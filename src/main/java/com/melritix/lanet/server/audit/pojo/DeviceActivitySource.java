/*
 * Lists three origins of a device activity, each with a display label. A static map, built once at
 * class initialisation, turns a label back into its constant.
 */
package com.melritix.lanet.server.audit.pojo;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum DeviceActivitySource implements Labeled, Serializable {
    SERVER("Java Server"),
    JAVA_MANAGEMENT_CONSOLE("Java Management Console"),
    USER("User");

    private final String displayName;
    private static final Map<String, DeviceActivitySource> stringToEnumMap;

    static {
        // This runs after every constant exists, so the map holds all three labels. A duplicate
        // label would silently replace the earlier constant.
        stringToEnumMap = new HashMap<>();
        for (DeviceActivitySource type: values()) {
            stringToEnumMap.put(type.getDisplayName(), type);
        }
    }

    DeviceActivitySource(String displayName) {
        ValidationUtils.checkNull(displayName);
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The key is the display label, not the constant name: "Java Server" gives SERVER, but
     * "SERVER" gives null.
     */
    public static DeviceActivitySource getEnumFromString(String sessionType) {
        return stringToEnumMap.get(sessionType);
    }
}
