/*
 * Defines the two interface directions and maps each lowercase display name back to its constant
 * through a lookup table built once, when the enum class loads.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.util.Labeled;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum InterfaceDirection implements Labeled {
    IN("in"),
    OUT("out");

    private final String displayName;

    InterfaceDirection(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Filled from values() in the static block and wrapped unmodifiable, so lookups cannot change
     * it.
     */
    private static final Map<String, InterfaceDirection> DISPLAY_NAME_TO_ENUM_MAP;

    static {
        Map<String, InterfaceDirection> displayNameToEnumMap = new HashMap<>();

        for (InterfaceDirection interfaceDirection : InterfaceDirection.values()) {
            displayNameToEnumMap.put(interfaceDirection.getDisplayName(), interfaceDirection);
        }

        DISPLAY_NAME_TO_ENUM_MAP = Collections.unmodifiableMap(displayNameToEnumMap);
    }

    /**
     * Exact, case-sensitive lookup: "in" gives IN, while "In", an unknown name or null gives null.
     */
    public static InterfaceDirection getEnumFromDisplayName(String displayName) {
        return DISPLAY_NAME_TO_ENUM_MAP.get(displayName);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
