package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This enumeration represents all the possible Dot3 Aggregation Port Link Types with their var-bind integer values and
 * their text representation.
 */
public enum Dot3AggPortLinkType implements Labeled, Serializable {
    /**
     * The int and the "true"/"false" text are the values carried over SNMP. The last argument is
     * the label shown in the UI.
     */
    AGGREGATE(1, "true", "Aggregate"),
    INDIVIDUAL(2, "false", "Individual");

    /**
     * The lookup maps are filled in the static block, which runs after all constants exist, so
     * values() is complete there.
     */
    private static final Map<Integer, Dot3AggPortLinkType> INT_TO_ENUM_MAP;
    /**
     * Keyed by the UI label, not by the SNMP text, so looking up "true" returns null.
     */
    private static final Map<String, Dot3AggPortLinkType> DISPLAY_NAME_TO_ENUM_MAP;

    static {
        final Map<Integer, Dot3AggPortLinkType> intToEnumMap = new HashMap<>();
        final Map<String, Dot3AggPortLinkType> displayNameToEnumMap = new HashMap<>();

        for (final Dot3AggPortLinkType dot3AggPortLinkType : values()) {
            final int dot3AggPortLinkTypeInt = dot3AggPortLinkType.getIntValue();
            // If two constants shared an int value, the later one would silently replace the
            // earlier one in this map.
            intToEnumMap.put(dot3AggPortLinkTypeInt, dot3AggPortLinkType);

            final String displayName = dot3AggPortLinkType.getDisplayName();
            displayNameToEnumMap.put(displayName, dot3AggPortLinkType);
        }

        INT_TO_ENUM_MAP = Collections.unmodifiableMap(intToEnumMap);
        DISPLAY_NAME_TO_ENUM_MAP = Collections.unmodifiableMap(displayNameToEnumMap);
    }

    private final int intValue;
    private final String actualDisplayName;
    private final String displayName;

    Dot3AggPortLinkType(final int intValue, final String actualDisplayName, final String displayName) {
        this.intValue = intValue;
        this.actualDisplayName = actualDisplayName;
        this.displayName = displayName;
    }

    /**
     * Gets the integer value of the link type that is used to pass the value between the device and the snmp manager.
     *
     * @return The integer value of the link type.
     */
    public int getIntValue() {
        return intValue;
    }

    /**
     * Gets the actual link type display name as it is the value passed over SNMP.
     *
     * @return The actual link type as it is passed over SNMP.
     */
    public String getActualDisplayName() {
        return actualDisplayName;
    }

    /**
     * Gets the display name of the link type that is displayed in the UI/report detailing the device info.
     *
     * @return The display name of the link type.
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Gets the DOT3 Aggregation Port Link Type that corresponds to the integer int value.
     *
     * @param intValue The integer value of the aggregation port link type.
     * @return The DOT3 Aggregation Port Link Type enum that corresponds to the int value.
     */
    public static Dot3AggPortLinkType getEnumFromInt(final int intValue) {
        // Returns null for any value without a constant, for example 3.
        return INT_TO_ENUM_MAP.get(intValue);
    }

    /**
     * Gets the DOT3 Aggregation Port Link Type that corresponds to the display name string.
     *
     * @param displayName The display name of the aggregation port link type.
     * @return The DOT3 Aggregation Port Link Type enum that corresponds to the display name string.
     */
    public static Dot3AggPortLinkType getEnumFromDisplayName(final String displayName) {
        // Exact, case-sensitive match on the UI label. Unknown or null input returns null.
        return DISPLAY_NAME_TO_ENUM_MAP.get(displayName);
    }
}
