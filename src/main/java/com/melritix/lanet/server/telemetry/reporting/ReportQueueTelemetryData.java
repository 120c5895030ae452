/*
 * Telemetry payload for one report queue event: it combines the entry metadata with the group
 * parameters and derives a formatted timestamp when asked.
 */
package com.melritix.lanet.server.telemetry.reporting;

import com.melritix.lanet.server.telemetry.TelemetryUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class ReportQueueTelemetryData {

    private ReportExecutionMetadata entryInfo;
    private ReportGroupParameters reportParameters;
    /**
     * Fixed payload format marker. There is no setter, so every instance reports "3".
     */
    private String version = "3";

    public ReportQueueTelemetryData() {
    }

    public ReportQueueTelemetryData(ReportExecutionMetadata entryInfo, ReportGroupParameters reportParameters) {
        this.entryInfo = entryInfo;
        this.reportParameters = reportParameters;
    }

    public ReportExecutionMetadata getEntryInfo() {
        return entryInfo;
    }

    public void setEntryInfo(ReportExecutionMetadata entryInfo) {
        this.entryInfo = entryInfo;
    }

    public ReportGroupParameters getReportParameters() {
        return reportParameters;
    }

    public void setReportParameters(ReportGroupParameters reportParameters) {
        this.reportParameters = reportParameters;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Computed on each call rather than stored. With a null entryInfo or an epoch of 0 it uses
     * ZonedDateTime.now(), so two calls on the same object can return different values; otherwise
     * the stored instant is rendered in the JVM's default zone.
     */
    public String getTimestamp() {
        ZonedDateTime zonedDateTime = (entryInfo != null && entryInfo.getEpochTimeMillis() != 0) ? ZonedDateTime.ofInstant(Instant.ofEpochMilli(entryInfo.getEpochTimeMillis()), ZoneId.systemDefault()) : ZonedDateTime.now();
        return TelemetryUtils.formatDateTime(zonedDateTime);
    }
}
