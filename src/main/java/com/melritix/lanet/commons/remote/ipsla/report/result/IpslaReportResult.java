/*
 * Base report result carrying a start and end date and a growing list of report advisories, with
 * subclasses adding the report-specific payload. Both dates go through ValidationUtils.checkNull
 * in the constructor and are final, while advisories are only ever appended.
 */
package com.melritix.lanet.commons.remote.ipsla.report.result;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.remote.reporting.request.ReportResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IpslaReportResult implements ReportResult, NodeResult {

    private final Date startDate;
    private final Date endDate;
    private List<ReportAdvisory> reportAdvisories = new ArrayList<>();

    public IpslaReportResult(Date startDate, Date endDate) {
        ValidationUtils.checkNull(startDate);
        ValidationUtils.checkNull(endDate);
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public void addReportAdvisory(ReportAdvisory reportAdvisory) {
        this.reportAdvisories.add(reportAdvisory);
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Returns the live list, so callers see later additions and changes they make show up here.
     */
    public List<ReportAdvisory> getReportAdvisories() {
        return reportAdvisories;
    }
}
