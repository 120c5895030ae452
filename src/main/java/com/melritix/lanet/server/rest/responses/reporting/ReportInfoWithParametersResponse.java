package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;

/**
 * A report of a queued or scheduled job: the report's description, the parameters it runs with
 * (in the report category's order), and the name and description the user gave it, which are
 * left out while null.
 */
public class ReportInfoWithParametersResponse {

    private ReportInfoResponse reportInfo;
    private LinkedHashMap<String, String> parameters;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String reportName;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String reportDescription;

    public ReportInfoWithParametersResponse() {
        this.parameters = new LinkedHashMap<>();
    }

    public ReportInfoWithParametersResponse(ReportInfoResponse reportInfo, LinkedHashMap<String, String> parameters, String reportName,
                                            String reportDescription) {
        this.reportInfo = reportInfo;
        // Copied so later changes to the caller's map do not affect this response.
        this.parameters = parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters);
        this.reportName = reportName;
        this.reportDescription = reportDescription;
    }

    public ReportInfoResponse getReportInfo() {
        return reportInfo;
    }

    public void setReportInfo(ReportInfoResponse reportInfo) {
        this.reportInfo = reportInfo;
    }

    public LinkedHashMap<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(LinkedHashMap<String, String> parameters) {
        this.parameters = parameters;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportDescription() {
        return reportDescription;
    }

    public void setReportDescription(String reportDescription) {
        this.reportDescription = reportDescription;
    }
}
