/*
 * Pairs a report name with an untyped options payload for one telemetry entry.
 */
package com.melritix.lanet.server.telemetry.reporting;

public class ReportGroupParameters {

    private String reportType;
    /**
     * Declared as Object. FlowReportGroupParametersParser stores a list of
     * RestReportGroupParameters here, holding zero or one element.
     */
    private Object options;

    public ReportGroupParameters() {
    }

    public ReportGroupParameters(String reportType, Object options) {
        this.reportType = reportType;
        this.options = options;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public Object getOptions() {
        return options;
    }

    public void setOptions(Object options) {
        this.options = options;
    }
}
