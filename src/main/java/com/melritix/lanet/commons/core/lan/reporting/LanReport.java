/*
 * Concrete LAN report that works with LanReportParams. The copy constructor and copy() give each
 * copy its own params object. Export adds the range, custom start and end times, the device serial
 * and the direction to the node written by the base class.
 */
package com.melritix.lanet.commons.core.lan.reporting;

import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.lan.LanReportGroupNames;
import com.melritix.lanet.commons.core.report.ReportingConstants;

public class LanReport extends AbstractLanReport<LanReportParams> {

    public LanReport(LanReportType reportType) {
        super(reportType);
    }

    public LanReport(LanReport report) {
        super(report.getReportType());
        // Builds a fresh params object so the copy and the original never share one; a null params
        // value stays null.
        setReportParams(report.hasReportParams() ? new LanReportParams(report.getReportParams()) : null);
    }

    public LanReportGroupNames getGroupName() {
        LanReportParams reportParams = getReportParams();
        // Missing params, a missing device, or the all-devices serial each classify the report as
        // system-wide.
        if (reportParams == null || reportParams.getDeviceSerial() == null || reportParams.getDeviceSerial().equals(ReportingConstants.ALL_DEVICES_SERIAL)) {
            return LanReportGroupNames.SYSTEM;
        }
        return LanReportGroupNames.DEVICE;
    }

    @Override
    public String getName() {
        return super.isCannedReport() ? getReportType().getDisplayName() : super.getName();
    }

    public String getReportTitle() {
        return getReportType().getReportTitle();
    }

    @Override
    public LanReport copy() {
        LanReport copy = new LanReport(this);
        copy.setIsCannedReportFlag(isCannedReport());
        // getName() on a canned original returns the type's display name, so that name is what the
        // copy stores.
        copy.setName(getName());
        return copy;
    }

    @Override
    public PropNode export(PropNode node) {
        PropNode reportNode = super.export(node);

        reportNode.putString("reportType", getReportType().getDisplayName());
        if (getReportParams() != null) {
            LanReportParams reportParams = getReportParams();
            ReportRange range = reportParams.getReportRange();
            reportNode.putString("range", range.name());
            // Only a custom range saves explicit start and end times, as epoch milliseconds; a
            // preset range such as LAST_HOUR is saved by its name alone.
            if (range == ReportRange.CUSTOM) {
                reportNode.putLong("start", reportParams.getStartDate().getTime());
                reportNode.putLong("end", reportParams.getEndDate().getTime());
            }
            // The deviceSerial key is left out when no device is set.
            if (getReportParams().getDeviceSerial() != null) {
                reportNode.putString("deviceSerial", getReportParams().getDeviceSerial().getSerialString());
            }
            reportNode.putString("direction", getReportParams().getDirection());
        }

        return reportNode;
    }

}
