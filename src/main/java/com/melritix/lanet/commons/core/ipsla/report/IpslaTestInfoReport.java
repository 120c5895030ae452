/*
 * TEST_INFO report that adds no fields of its own; it takes dates or a preset range, uses the
 * type's display name as its name, and copies only base state.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import java.util.Date;

public class IpslaTestInfoReport extends IpslaReport {

    public IpslaTestInfoReport(Date start, Date end) {
        super(IpslaReportType.TEST_INFO, IpslaReportType.TEST_INFO.getDisplayName(), start, end);
    }

    public IpslaTestInfoReport(ReportRange reportRange) {
        super(IpslaReportType.TEST_INFO, IpslaReportType.TEST_INFO.getDisplayName(), reportRange);
    }

    public IpslaTestInfoReport(IpslaTestInfoReport report) {
        super(report);
    }

    @Override
    public IpslaReport copy() {
        return new IpslaTestInfoReport(this);
    }

}
