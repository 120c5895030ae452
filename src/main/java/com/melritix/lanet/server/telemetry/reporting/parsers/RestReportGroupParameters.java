/*
 * Pairs one REST report's info response with its named parameters for telemetry;
 * RestReportGroupParametersParser builds one per report package, and the QoS parsers pass empty
 * lists of this type.
 */
package com.melritix.lanet.server.telemetry.reporting.parsers;

import com.melritix.lanet.server.rest.responses.reporting.ReportInfoResponse;

import java.util.LinkedHashMap;

/**
 * Holds information on a REST report for telemetry purposes
 */
public class RestReportGroupParameters {
    private ReportInfoResponse reportInfo;
    /**
     * A LinkedHashMap, so the parameters keep their insertion order when iterated.
     */
    private LinkedHashMap<String, String> parameters;

    public RestReportGroupParameters() {}

    public RestReportGroupParameters(ReportInfoResponse response, LinkedHashMap<String, String> reportParameters) {
        this.reportInfo = response;
        this.parameters = reportParameters;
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
}
