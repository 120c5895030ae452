/*
 * Wraps a single CustomReport as a ReportRequest; the report is fixed at construction and returned
 * as stored by getReport.
 */
package com.melritix.lanet.commons.core.netflow.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.remote.reporting.request.ReportRequest;

/**
 * A data request for a NetFlow report.
 */
public class NetFlowReportRequest implements ReportRequest {

    private final CustomReport report;

    public NetFlowReportRequest(CustomReport report) {
        // The check runs before assignment, so the final field is only set once the report has
        // passed it.
        ValidationUtils.checkNull(report);
        this.report = report;
    }

    @Override
    public CustomReport getReport() {
        return report;
    }
}
