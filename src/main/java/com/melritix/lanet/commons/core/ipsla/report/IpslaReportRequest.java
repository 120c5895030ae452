/*
 * A report request for a CustomReport with one extra flag, showEmptyAttempts, which starts false
 * and is read and set through its accessor pair. All other behavior comes from ReportRequestImpl.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import com.melritix.lanet.commons.core.report.CustomReport;

public class IpslaReportRequest extends ReportRequestImpl {
    private boolean showEmptyAttempts = false;

    public IpslaReportRequest(final CustomReport report) {
        super(report);
    }

    public boolean showEmptyAttempts() {
        return showEmptyAttempts;
    }

    public void setShowEmptyAttempts(final boolean showEmptyAttempts) {
        this.showEmptyAttempts = showEmptyAttempts;
    }
}
