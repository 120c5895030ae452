/*
 * Lists the allowed report time range limits, each with the label that getDisplayName returns for
 * display.
 */
package com.melritix.lanet.server.core.timeRangeRestriction;

import com.melritix.commons.util.Labeled;

public enum TimeRangeRestriction implements Labeled {
    ONE_HOUR("1 Hour"),
    ONE_DAY("1 Day"),
    NO_LIMIT("No Limit");
    private final String displayName;

    TimeRangeRestriction(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
