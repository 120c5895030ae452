/*
 * Video-operation threshold report scoped to an optional device serial, the only field it adds to
 * IpslaReport. The serial is exported under "serial" when set. On import, if present, it is parsed
 * back and then handed to the report params.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.common.domain.device.DeviceSerial;

public class IpslaVideoOperationThresholdReport extends IpslaReport {

    private DeviceSerial serial;

    public IpslaVideoOperationThresholdReport(ReportRange reportRange) {
        super(IpslaReportType.VIDEO_OPERATION_THRESHOLD, IpslaReportType.VIDEO_OPERATION_THRESHOLD.getDisplayName(), reportRange);
    }

    public IpslaVideoOperationThresholdReport(IpslaVideoOperationThresholdReport report) {
        super(report);
        this.serial = report.serial;
    }

    /**
     * The name is set before importNode so that the base import and the serial lookup run on a
     * named report.
     */
    public IpslaVideoOperationThresholdReport(PropNode node) {
        super(IpslaReportType.VIDEO_OPERATION_THRESHOLD);
        this.setName(node.getName());
        importNode(node);
    }

    @Override
    public IpslaReport copy() {
        return new IpslaVideoOperationThresholdReport(this);
    }

    @Override
    public PropNode export(PropNode node) {
        final PropNode reportNode = super.export(node);

        if (serial != null) {
            reportNode.putString("serial", serial.getSerialString());
        }
        return reportNode;
    }

    @Override
    public void importNode(PropNode node) {
        super.importNode(node);

        // With no "serial" key the field stays null, and the params then receive null as the
        // device serial.
        if (node.hasString("serial")) {
            this.serial = new DeviceSerial(node.getString("serial"));
        }
        // get params
        this.getReportParams().setDeviceSerial(this.serial);
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public void setSerial(DeviceSerial serial) {
        this.serial = serial;
    }

}
