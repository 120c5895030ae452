/*
 * Holds the ReportRange for a dashboard query, fixed at construction, plus a requery flag that can
 * be changed later; it is Serializable, so it can be carried as a whole.
 */
package com.melritix.lanet.commons.remote.ipsla.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;

import java.io.Serializable;

public class IpslaDashboardRequest implements Serializable {

    private final ReportRange reportRange;

    /**
     * Starts false and is changed only through setShouldRequery, unlike the range, which cannot
     * change after construction.
     */
    private boolean shouldRequery = false;

    public IpslaDashboardRequest(ReportRange reportRange) {
        // The range goes through ValidationUtils.checkNull before being stored; the field is
        // final, so this is the only place it is set.
        ValidationUtils.checkNull(reportRange);
        this.reportRange = reportRange;
    }

    public ReportRange getReportRange() {
        return reportRange;
    }

    public boolean shouldRequery() {
        return shouldRequery;
    }

    public void setShouldRequery(boolean shouldRequery) {
        this.shouldRequery = shouldRequery;
    }
}
