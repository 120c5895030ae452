/*
 * Aggregated video-source report holding a device serial and an IpslaReportFilter, with the report
 * type and name supplied by the caller rather than fixed. The date constructor runs checkNull on
 * both fields, while the range constructors check only the filter and allow a null serial. Export
 * writes "filter" as the enum name and writes "serial" only when it is set.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Date;

public class IpslaVideoSrcAggReport extends IpslaReport {
    private DeviceSerial serial;
    private IpslaReportFilter reportFilter;

    public IpslaVideoSrcAggReport(IpslaReportType reportType, String name, Date startDate, Date endDate, DeviceSerial serial, IpslaReportFilter reportFilter) {
        super(reportType, name, startDate, endDate);

        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(reportFilter);

        this.serial = serial;
        this.reportFilter = reportFilter;
    }

    public IpslaVideoSrcAggReport(IpslaReportType reportType, String name, ReportRange reportRange, IpslaReportFilter reportFilter) {
        // Delegates with a null serial; this is allowed because the range constructor checks only
        // the filter.
        this(reportType, name, reportRange, null, reportFilter);
    }

    public IpslaVideoSrcAggReport(IpslaReportType reportType, String name, ReportRange reportRange, DeviceSerial serial, IpslaReportFilter reportFilter) {
        super(reportType, name, reportRange);

        // Only the filter is checked on this path, so the serial may be null.
        ValidationUtils.checkNull(reportFilter);

        this.serial = serial;
        this.reportFilter = reportFilter;
    }

    public IpslaVideoSrcAggReport(IpslaVideoSrcAggReport report) {
        super(report);
        this.serial = report.serial;
        this.reportFilter = report.reportFilter;
    }

    public void setSerial(DeviceSerial serial) {
        // The setter runs checkNull on the serial, so a null serial can come from the range
        // constructors.
        ValidationUtils.checkNull(serial);
        this.serial = serial;
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public void setReportFilter(IpslaReportFilter reportFilter) {
        ValidationUtils.checkNull(reportFilter);
        this.reportFilter = reportFilter;
    }

    public IpslaReportFilter getReportFilter() {
        return reportFilter;
    }

    @Override
    public PropNode export(PropNode node) {
        final PropNode reportNode = super.export(node);
        // serial may be null when built from a report range
        if (serial != null) {
            reportNode.putString("serial", serial.getSerialString());
        }
        // The filter is dereferenced without a check; every constructor path that sets it and its
        // setter pass it through checkNull first.
        reportNode.putString("filter", reportFilter.name());
        return reportNode;
    }

    @Override
    public IpslaReport copy() {
        return new IpslaVideoSrcAggReport(this);
    }

    @Override
    public String toString() {
        // Serial and filter are appended directly after the base string.
        return super.toString()
                + "Serial=" + serial + ", "
                + "Filter=" + reportFilter;
    }
}
