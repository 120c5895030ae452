/*
 * TEST_STATUS report with an optional IPSLA type filter that cannot change after construction. It
 * defines no PropNode export or import of its own, so those come unchanged from IpslaReport.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.util.Date;

public class IpslaTestStatusReport extends IpslaReport {

    private final IpSla.Type ipslaType;

    public IpslaTestStatusReport(ReportRange reportRange) {
        super(IpslaReportType.TEST_STATUS, IpslaReportType.TEST_STATUS.getDisplayName(), reportRange);
        // The final field must be assigned on every constructor path; a range-built report has no
        // type, so getIpslaType returns null.
        this.ipslaType = null;
    }

    public IpslaTestStatusReport(IpSla.Type type, Date startDate, Date endDate) {
        super(IpslaReportType.TEST_STATUS, IpslaReportType.TEST_STATUS.getDisplayName(), startDate, endDate);
        this.ipslaType = type;
    }

    public IpslaTestStatusReport(IpslaTestStatusReport report) {
        super(report);
        this.ipslaType = report.ipslaType;
    }

    public IpSla.Type getIpslaType() {
        return ipslaType;
    }

    @Override
    public IpslaTestStatusReport copy() {
        return new IpslaTestStatusReport(this);
    }

}
