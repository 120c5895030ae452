/*
 * Lists the generic node kinds, each with a display label and the shape it starts with. A lookup
 * from constant name to value uses a map built once when the class loads.
 */
package com.melritix.lanet.commons.core.topology;

import com.melritix.commons.util.Labeled;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum GenericNetworkObjectType implements Labeled {
    ANNOTATION("Annotation only", GenericNetworkObjectShapeType.GENERIC_CIRCLE),
    IP_END_POINT("IP address end point", GenericNetworkObjectShapeType.GENERIC_SQUARE),
    MERGED_CLOUDS("Merged clouds", GenericNetworkObjectShapeType.NETWORK_CLOUD_BLUE);

    private final String displayName;
    private final GenericNetworkObjectShapeType defaultShapeType;

    GenericNetworkObjectType(final String displayName, final GenericNetworkObjectShapeType defaultShapeType) {
        this.displayName = displayName;
        this.defaultShapeType = defaultShapeType;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public GenericNetworkObjectShapeType getDefaultShapeType() {
        return defaultShapeType;
    }

    private static final Map<String, GenericNetworkObjectType> stringToEnumMap;

    static {
        // The map is keyed by name(), not by display label, so "MERGED_CLOUDS" resolves but
        // "Merged clouds" does not. It is filled after all constants exist and is then wrapped
        // read-only.
        final Map<String, GenericNetworkObjectType> stringToEnumMapLocal = new HashMap<>();
        for (final GenericNetworkObjectType type : GenericNetworkObjectType.values()) {
            stringToEnumMapLocal.put(type.name(), type);
        }
        stringToEnumMap = Collections.unmodifiableMap(stringToEnumMapLocal);
    }

    /**
     * Returns null rather than throwing for an unknown name, and also for a null name, because
     * HashMap.get accepts a null key.
     */
    public static GenericNetworkObjectType getEnumFromString(final String name) {
        return stringToEnumMap.get(name);
    }
}
