/*
 * Ranks node states by severity for display. Each constant has a priority from 0 to 4, where
 * higher means more severe, and a label. Two lookups turn a QoS node status or a stored priority
 * back into a constant.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.util.Labeled;
import com.melritix.lanet.commons.domain.QosNodeStatus;

@Deprecated
public enum StatusIndicator implements Labeled {

    CRITICAL(4, "Critical"),
    WARNING(3, "Warning"),
    UNAVAILABLE(2, "Unavailable"),
    GOOD(1, "Good"),
    INVALID(0, "N/A");

    private final int priority;
    private final String displayName;

    private StatusIndicator(int priority, String displayName) {
        this.priority = priority;
        this.displayName = displayName;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Down, inactive and loading all become UNAVAILABLE. Any status not listed throws
     * IllegalArgumentException, a null status throws NullPointerException from the switch, and
     * INVALID is never returned.
     */
    public static StatusIndicator getEnumForNodeStatus(QosNodeStatus value) throws IllegalArgumentException {
        switch (value) {
            case CRITICAL:
                return CRITICAL;
            case CONGESTED:
                return WARNING;
            case DOWN:
            case INACTIVE:
            case LOADING:
                return UNAVAILABLE;
            case NORMAL:
                return GOOD;
        }

        throw new IllegalArgumentException("No StatusIndicator with value: " + value);
    }

    /**
     * Scans the constants in order. Priorities are distinct, so at most one matches; for example,
     * 0 gives INVALID and 5 throws.
     */
    public static StatusIndicator getEnumForPriority(int value) throws IllegalArgumentException {
        for (StatusIndicator type : StatusIndicator.values()) {
            if (type.getPriority() == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("No StatusIndicator with value: " + value);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

}
