/*
 * Lists the ways scheduled reports can be grouped, each with an int value and a display name.
 * Lookups by value or by string go through two unmodifiable maps filled once in the static block,
 * after every constant exists.
 */
package com.melritix.lanet.commons.core.tech.reporting;

import com.melritix.commons.util.Labeled;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum ScheduledReportCollationType implements Labeled {
    ALL(1, "All Reports"),
    TECHHOLOGY(2, "By Technology"),
    CUSTOM(3, "Custom");

    private final int value;
    private final String displayName;

    private static final Map<String, ScheduledReportCollationType> displayStringToEnumMap;

    private static final Map<Integer, ScheduledReportCollationType> valueToEnumMap;

    ScheduledReportCollationType(int value, String displayName) {
        this.value = value;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Keys are constant names, not display names: "ALL" returns ALL, while "All Reports" returns
     * null. Matching is case-sensitive and a missing name gives null.
     */
    public static ScheduledReportCollationType getEnumFromString(String name) {
        return displayStringToEnumMap.get(name);
    }

    /**
     * A value with no constant, such as 4, returns null rather than throwing.
     */
    public static ScheduledReportCollationType getEnumFromValue(int value) {
        return valueToEnumMap.get(value);
    }

    static {
        // Maps are filled in a local HashMap and then wrapped as unmodifiable, so the lookups
        // cannot be changed after class initialization.
        Map<Integer, ScheduledReportCollationType> valueToEnumMapLocal = new HashMap<Integer, ScheduledReportCollationType>();
        for (ScheduledReportCollationType type : ScheduledReportCollationType.values()) {
            valueToEnumMapLocal.put(type.value, type);
        }
        valueToEnumMap = Collections.unmodifiableMap(valueToEnumMapLocal);

        Map<String, ScheduledReportCollationType> stringToEnumMapLocal = new HashMap<String, ScheduledReportCollationType>();
        for (ScheduledReportCollationType type : ScheduledReportCollationType.values()) {
            // name() is used as the key, so TECHHOLOGY is looked up by that exact spelling.
            stringToEnumMapLocal.put(type.name(), type);
        }
        displayStringToEnumMap = Collections.unmodifiableMap(stringToEnumMapLocal);
    }
}
