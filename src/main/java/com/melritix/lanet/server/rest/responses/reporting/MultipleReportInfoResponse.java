/*
 * Wraps a list of report infos in a metadata response; the list is created once and never replaced
 * afterwards.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.ArrayList;
import java.util.List;

public class MultipleReportInfoResponse extends MetadataWrappedResponse {
    private List<ReportInfoResponse> reports;

    public MultipleReportInfoResponse() {
        reports = new ArrayList<>();
    }

    public MultipleReportInfoResponse(List<ReportInfoResponse> infoResponses) {
        this();
        // Copies the given elements into the owned list; a null argument makes addAll throw.
        this.reports.addAll(infoResponses);
    }

    public List<ReportInfoResponse> getReports() {
        return reports;
    }

    /**
     * Refills the existing list rather than assigning a new one, so a list obtained earlier from
     * getReports sees the new contents.
     */
    public void setReports(List<ReportInfoResponse> infoResponses) {
        this.reports.clear();
        this.reports.addAll(infoResponses);
    }
}
