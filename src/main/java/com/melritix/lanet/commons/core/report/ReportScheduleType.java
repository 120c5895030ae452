/*
 * Pairs each report schedule period with a display name and finds a period from that name.
 */
package com.melritix.lanet.commons.core.report;

import com.melritix.commons.util.ValidationUtils;

public enum ReportScheduleType {

    HOURLY("Hourly"), DAILY("Daily"), WEEKLY("Weekly"), MONTHLY("Monthly");


    private final String reportType;


    private ReportScheduleType(final String reportType) {
        this.reportType = reportType;
    }


    public String getDisplayName() {
        return this.reportType;
    }


    /**
     * Scans the values in declaration order and returns the first whose display name matches
     * ignoring case, so "weekly" gives WEEKLY. A name matching none, such as "Yearly", ends in an
     * IllegalArgumentException.
     */
    public static ReportScheduleType getReportScheduleTypeFromDisplayName(final String displayName) {

        ValidationUtils.checkNull(displayName);

        for (final ReportScheduleType type : ReportScheduleType.values()) {
            if (type.reportType.equalsIgnoreCase(displayName)) {
                return type;
            }
        }

        throw new IllegalArgumentException("Unsupported report schedule type: " + displayName);
    }

}
