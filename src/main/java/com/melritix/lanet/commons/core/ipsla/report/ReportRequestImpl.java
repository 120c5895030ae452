/*
 * Wraps a CustomReport as a ReportRequest; the report passes checkNull at construction and is
 * final, so getReport returns the same instance each time.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.remote.reporting.request.ReportRequest;

public class ReportRequestImpl implements ReportRequest {

    private final CustomReport report;

    public ReportRequestImpl(CustomReport report) {
        ValidationUtils.checkNull(report);
        this.report = report;
    }

    @Override
    public CustomReport getReport() {
        return report;
    }
}
