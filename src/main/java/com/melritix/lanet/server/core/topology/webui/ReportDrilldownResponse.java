package com.melritix.lanet.server.core.topology.webui;

import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;

import java.util.List;

/**
 * The report part of a report drilldown, sent to the web UI as JSON: a name and the reports (with
 * their parameters) the drilldown opens.
 */
public class ReportDrilldownResponse {
    private final String name;
    private final List<SingleReportPojo> reports;

    public ReportDrilldownResponse(String name, List<SingleReportPojo> reports) {
        this.name = name;
        this.reports = reports;
    }

    public String getName() {
        return name;
    }

    public List<SingleReportPojo> getReports() {
        return reports;
    }
}
