/*
 * Names the kinds of SD-WAN policy and converts an API name back to its constant through a lookup
 * map, built once when the enum class loads.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.util.Labeled;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum SdwanPolicyType implements Labeled {
    // The enum defines the corresponding API display names.
    CLI("cli"),
    FEATURE("feature"),
    UNKNOWN("unknown");

    private final static Map<String, SdwanPolicyType> DISPLAY_NAME_TO_ENUM_MAP;

    static {
        Map<String, SdwanPolicyType> mapBuilder = new HashMap<>();

        for (SdwanPolicyType type : SdwanPolicyType.values()) {
            mapBuilder.put(type.getDisplayName(), type);
        }

        DISPLAY_NAME_TO_ENUM_MAP = Collections.unmodifiableMap(mapBuilder);
    }

    private final String displayName;

    SdwanPolicyType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Exact, case-sensitive lookup. An unrecognised or null name returns null, not UNKNOWN, so
     * callers must handle null.
     */
    public static SdwanPolicyType getEnumFromDisplayName(String displayName) {
        return DISPLAY_NAME_TO_ENUM_MAP.get(displayName);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
