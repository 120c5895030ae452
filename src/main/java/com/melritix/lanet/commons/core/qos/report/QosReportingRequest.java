/*
 * Wraps a single CustomReport as a ReportRequest; the constructor rejects null, so getReport
 * returns that same non-null report for the object's whole life.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.remote.reporting.request.ReportRequest;

public class QosReportingRequest implements ReportRequest {

    private static final long serialVersionUID = 1L;

    private final CustomReport report;

    public QosReportingRequest(CustomReport report) {
        ValidationUtils.checkNull(report);
        this.report = report;
    }

    @Override
    public CustomReport getReport() {
        return report;
    }
}
