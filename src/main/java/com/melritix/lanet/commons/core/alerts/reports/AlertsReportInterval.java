/*
 * Defines the fixed time spans an alerts report can cover, each with a display name and the
 * numbers a query needs: a period length, a count of periods and their product as the total span.
 * The six fixed constants all use one-minute periods and differ only in the count. CUSTOM instead
 * marks a user-defined span and returns Integer.MAX_VALUE for every number. getEnumFromDisplayName
 * maps a label back to its constant.
 */
package com.melritix.lanet.commons.core.alerts.reports;

import com.melritix.commons.util.Labeled;
import com.melritix.lanet.commons.core.report.Interval;

/**
 * Class used to define the interval for which to build a report for.
 */
public enum AlertsReportInterval implements Interval, Labeled {
    /**
     * The query period is 60 * 1000, one minute in milliseconds given the label; the interval is
     * that times getNumPeriods, so 60000 × 15 = 900000 ms for fifteen minutes.
     */
    FIFTEEN_MINUTES("15 minutes") {
        @Override
        public int getQueryInterval() {
            return 60 * 1000 * this.getNumPeriods();
        }

        @Override
        public int getQueryPeriod() {
            return 60 * 1000;
        }

        @Override
        public int getNumPeriods() {
            return 15;
        }

        @Override
        public boolean isCustomInterval() {
            return false;
        }
    },

    THIRTY_MINUTES("30 minutes") {
        @Override
        public int getQueryInterval() {
            return 60 * 1000 * this.getNumPeriods();
        }

        @Override
        public int getQueryPeriod() {
            return 60 * 1000;
        }

        @Override
        public int getNumPeriods() {
            return 30;
        }

        @Override
        public boolean isCustomInterval() {
            return false;
        }
    },

    ONE_HOUR("1 hour") {
        @Override
        public int getQueryInterval() {
            return 60 * 1000 * this.getNumPeriods();
        }

        @Override
        public int getQueryPeriod() {
            return 60 * 1000;
        }

        @Override
        public int getNumPeriods() {
            return 60;
        }

        @Override
        public boolean isCustomInterval() {
            return false;
        }
    },

    FOUR_HOURS("4 hours") {
        @Override
        public int getQueryInterval() {
            return 60 * 1000 * this.getNumPeriods();
        }

        @Override
        public int getQueryPeriod() {
            return 60 * 1000;
        }

        @Override
        public int getNumPeriods() {
            return 240;
        }

        @Override
        public boolean isCustomInterval() {
            return false;
        }
    },

    SIX_HOURS("6 hours") {
        @Override
        public int getQueryInterval() {
            return 60 * 1000 * this.getNumPeriods();
        }

        @Override
        public int getQueryPeriod() {
            return 60 * 1000;
        }

        @Override
        public int getNumPeriods() {
            return 360;
        }

        @Override
        public boolean isCustomInterval() {
            return false;
        }
    },

    /**
     * The largest fixed span: 60000 × 1440 = 86,400,000 ms, well inside int range, so none of the
     * int products here overflow.
     */
    ONE_DAY("1 day") {
        @Override
        public int getQueryInterval() {
            return 60 * 1000 * this.getNumPeriods();
        }

        @Override
        public int getQueryPeriod() {
            return 60 * 1000;
        }

        @Override
        public int getNumPeriods() {
            return 1440;
        }

        @Override
        public boolean isCustomInterval() {
            return false;
        }
    },

    /**
     * MAX_VALUE here is a marker, not a duration; isCustomInterval returning true is the only flag
     * that separates this constant from the fixed ones.
     */
    CUSTOM("Custom") {
        @Override
        public int getQueryInterval() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int getQueryPeriod() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int getNumPeriods() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isCustomInterval() {
            return true;
        }
    };

    private final String displayName;

    private AlertsReportInterval(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the AlertsReport Enum specified by the display string.
     *
     * @param displayName the display string.
     * @return Returns the AlertsReport Enum specified by the display string.
     * @throws IllegalArgumentException if the passed displayName is invalid.
     */
    public static AlertsReportInterval getEnumFromDisplayName(String displayName) throws IllegalArgumentException {
        // Linear scan over all constants with a case-insensitive match, so "1 HOUR" and "1 hour"
        // both give ONE_HOUR.
        for (AlertsReportInterval interval : AlertsReportInterval.values()) {
            if (interval.getDisplayName().equalsIgnoreCase(displayName)) {
                return interval;
            }
        }

        // Reached for any unmatched label, including null, since equalsIgnoreCase(null) returns
        // false; the message then ends in "null".
        final String msg = "Cannot get AlertsReportInterval enum from display string: " + displayName;
        throw new IllegalArgumentException(msg);
    }
}
