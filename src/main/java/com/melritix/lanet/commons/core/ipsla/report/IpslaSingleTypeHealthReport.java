/*
 * Describes a health report for one IPSLA operation type, optionally scoped to one device serial,
 * layered on the name and range kept by IpslaReport. An instance can be built from a range, from
 * dates, by copying, or from a PropNode. Export writes the optional serial and the type name.
 * importNode reads both back and copies them into the report params as device serial and protocol
 * type.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.util.Date;

public class IpslaSingleTypeHealthReport extends IpslaReport {

    private DeviceSerial serial;
    private IpSla.Type ipslaType;

    public IpslaSingleTypeHealthReport(ReportRange reportRange) {
        super(IpslaReportType.SINGLE_TYPE_HEALTH, IpslaReportType.SINGLE_TYPE_HEALTH.getDisplayName(), reportRange);
    }

    public IpslaSingleTypeHealthReport(IpslaSingleTypeHealthReport report) {
        super(report);
        this.serial = report.serial;
        this.ipslaType = report.ipslaType;
    }

    public IpslaSingleTypeHealthReport(PropNode node) {
        super(IpslaReportType.SINGLE_TYPE_HEALTH);
        this.setName(node.getName());
        importNode(node);
    }

    public IpslaSingleTypeHealthReport(DeviceSerial deviceSerial, IpSla.Type type, Date startDate, Date endDate) {
        super(IpslaReportType.SINGLE_TYPE_HEALTH, IpslaReportType.SINGLE_TYPE_HEALTH.getDisplayName(), startDate, endDate);
        this.serial = deviceSerial;
        this.ipslaType = type;
    }

    @Override
    public IpslaSingleTypeHealthReport copy() {
        return new IpslaSingleTypeHealthReport(this);
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public void setSerial(DeviceSerial serial) {
        this.serial = serial;
    }

    public IpSla.Type getIpslaType() {
        return ipslaType;
    }

    public void setIpslaType(IpSla.Type ipslaType) {
        this.ipslaType = ipslaType;
    }

    @Override
    public PropNode export(PropNode node) {
        final PropNode reportNode = super.export(node);

        // The serial is optional in stored form: it is written only when set, and importNode reads
        // it only if the key is present.
        if (serial != null) {
            reportNode.putString("serial", serial.getSerialString());
        }
        // ipslaType is dereferenced unconditionally, so it must be set before export.
        reportNode.putString("type", ipslaType.name());

        return reportNode;
    }

    @Override
    public void importNode(PropNode node) {
        super.importNode(node);

        // With no "serial" key the field keeps its earlier value, which is null for a node-built
        // report because nothing sets it before import.
        if (node.hasString("serial")) {
            serial = new DeviceSerial(node.getString("serial"));
        }
        this.ipslaType = IpSla.Type.getEnumForName(node.getString("type"));

        // get params
        this.getReportParams().setDeviceSerial(this.serial);
        // The protocol type in the params mirrors whatever getEnumForName returned for the stored
        // string.
        this.getReportParams().setIpslaProtocolType(this.ipslaType);
    }
}
