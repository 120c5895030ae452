/*
 * Lists where a logout came from, each with a display label, and maps a label back to its
 * constant. A static map keyed by display name is filled once when the enum is initialized.
 * Lookups of unmatched text fall back to UNKNOWN.
 */
package com.melritix.lanet.commons.audit.pojo;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum LogoutSource implements Labeled, Serializable {

    SERVER("Server"),
    SELF("Self"),
    OTHER_USER("Other User"),
    IDP("Identity Provider"),
    UNKNOWN("Unknown");

    private final String displayName;

    LogoutSource(String displayName) {
        ValidationUtils.checkNull(displayName);
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The static block fills this map after all constants exist. The labels are distinct, so no
     * entry overwrites another.
     */
    private static final Map<String, LogoutSource> stringToEnumMap = new HashMap<>();

    static {
        for (LogoutSource type : LogoutSource.values()) {
            stringToEnumMap.put(type.getDisplayName(), type);
        }
    }

    /**
     * Matching is exact and case-sensitive on the label: "Other User" gives OTHER_USER, while
     * "OTHER_USER", "other user" or null give UNKNOWN.
     */
    public static LogoutSource getEnumFromString(String sessionType) {
        if (stringToEnumMap.containsKey(sessionType)) {
            return stringToEnumMap.get(sessionType);
        } else {
            return UNKNOWN;
        }
    }
}
