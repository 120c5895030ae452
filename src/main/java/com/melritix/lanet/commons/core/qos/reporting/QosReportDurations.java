/*
 * Lists fixed report lengths with display names and works out a report's start time from its
 * length.
 */
package com.melritix.lanet.commons.core.qos.reporting;

import java.util.Date;

public enum QosReportDurations {
    /**
     * Lengths are in milliseconds: 86400000 is 24 × 60 × 60 × 1000.
     */
    TWENTYFOURHOUR("24 Hour Report", 86400000L),
    FORTYEIGHTHOUR("48 Hour Report", 172800000L),
    QUICK("Current", 10 * 60 * 1000L),
    THIRTY_MINUTES("30 Minutes", 30 * 60 * 1000L);

    private final String reportName;
    private final long reportLength;
    private final Date reportEnd;

    QosReportDurations(String reportName, long reportLength) {
        this.reportName = reportName;
        this.reportLength = reportLength;
        this.reportEnd = null;
    }

    QosReportDurations(String reportName, long reportLength, Date endDate) {
        this.reportName = reportName;
        this.reportLength = reportLength;
        this.reportEnd = endDate;
    }

    public String getReportName() {
        return this.reportName;
    }

    @Override
    public String toString() {
        return this.reportName;
    }

    /**
     * Every constant uses the two-argument constructor, so reportEnd is null and the start is
     * counted back from the current time; THIRTY_MINUTES called at time t gives t minus 1,800,000
     * ms.
     */
    public Date getStart() {
        Date end = this.getEnd() != null ? this.getEnd() : new Date();
        return new Date(end.getTime() - this.reportLength);
    }

    public Date getEnd() {
        return this.reportEnd;
    }

    public long getReportLength() {
        return this.reportLength;
    }

    /**
     * Matches only an exact length: 600000 gives QUICK, and any other value throws
     * IllegalArgumentException.
     */
    public static QosReportDurations getReportType(long time) {
        for (QosReportDurations reportType : QosReportDurations.values()) {
            if (reportType.getReportLength() == time) {
                return reportType;
            }
        }

        throw new IllegalArgumentException("There is no report type for the specified time: " + time);
    }
}
