/*
 * Video-operation time-series report for an optional device serial, charted according to an
 * IpslaChartByFilter. Export writes "serial" when present and always writes "chartBy" as the enum
 * name. importNode reads both back, using valueOf for the filter, and passes them on to the report
 * params.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.common.domain.device.DeviceSerial;

public class IpslaVideoOperationTSReport extends IpslaReport {

    private DeviceSerial serial;
    private IpslaChartByFilter chartByFilter;

    public IpslaVideoOperationTSReport(ReportRange reportRange) {
        super(IpslaReportType.VIDEO_OPERATION_TIME_SERIES, IpslaReportType.VIDEO_OPERATION_TIME_SERIES.getDisplayName(), reportRange);
    }

    public IpslaVideoOperationTSReport(IpslaVideoOperationTSReport report) {
        super(report);
        this.serial = report.serial;
        this.chartByFilter = report.chartByFilter;
    }

    public IpslaVideoOperationTSReport(PropNode node) {
        super(IpslaReportType.VIDEO_OPERATION_TIME_SERIES);
        this.setName(node.getName());
        this.importNode(node);
    }

    @Override
    public IpslaReport copy() {
        return new IpslaVideoOperationTSReport(this);
    }

    @Override
    public PropNode export(PropNode node) {
        final PropNode reportNode = super.export(node);

        if (serial != null) {
            reportNode.putString("serial", serial.getSerialString());
        }

        // chartByFilter is dereferenced here, so it must be set before export; the range
        // constructor leaves it null.
        reportNode.putString("chartBy", chartByFilter.name());

        return reportNode;
    }

    @Override
    public void importNode(PropNode node) {
        super.importNode(node);

        if (node.hasString("serial")) {
            this.serial = new DeviceSerial(node.getString("serial"));
        }
        // Enum.valueOf throws IllegalArgumentException for a name that matches no constant and
        // NullPointerException for a null name; a node written by export holds name(), which
        // valueOf accepts.
        this.chartByFilter = IpslaChartByFilter.valueOf(node.getString("chartBy"));

        // get params
        this.getReportParams().setDeviceSerial(this.serial);
        // The params always reflect the fields after import, including a null serial when the node
        // had none.
        this.getReportParams().setChartBy(this.chartByFilter);
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public void setSerial(DeviceSerial serial) {
        this.serial = serial;
    }

    public IpslaChartByFilter getChartByFilter() {
        return chartByFilter;
    }


    public void setChartByFilter(IpslaChartByFilter chartByFilter) {
        this.chartByFilter = chartByFilter;
    }

}
