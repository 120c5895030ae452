/*
 * Holds an optional device serial and an IPSLA type, stored as "serial" and "type" and pushed into
 * the report params on import, in the same shape as the single-type health report. It is also
 * created under the SINGLE_TYPE_HEALTH report type, so that value alone does not tell the two
 * classes apart. Unlike that class, it has no date-based constructor.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

public class IpslaSingleTypeHealthSnmpReport extends IpslaReport {

    private DeviceSerial serial;
    private IpSla.Type ipslaType;

    public IpslaSingleTypeHealthSnmpReport(ReportRange reportRange) {
        super(IpslaReportType.SINGLE_TYPE_HEALTH, IpslaReportType.SINGLE_TYPE_HEALTH.getDisplayName(), reportRange);
    }

    public IpslaSingleTypeHealthSnmpReport(IpslaSingleTypeHealthSnmpReport report) {
        super(report);
        this.serial = report.serial;
        this.ipslaType = report.ipslaType;
    }

    /**
     * The name is taken from the node before importNode fills the serial, the type and the params.
     */
    public IpslaSingleTypeHealthSnmpReport(PropNode node) {
        super(IpslaReportType.SINGLE_TYPE_HEALTH);
        this.setName(node.getName());
        importNode(node);

    }

    @Override
    public IpslaSingleTypeHealthSnmpReport copy() {
        return new IpslaSingleTypeHealthSnmpReport(this);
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

        if (serial != null) {
            reportNode.putString("serial", serial.getSerialString());
        }
        // The type is written unconditionally and must be non-null, while the serial is optional.
        reportNode.putString("type", ipslaType.name());

        return reportNode;
    }

    @Override
    public void importNode(PropNode node) {
        super.importNode(node);

        // A node without "serial" leaves the field null on a freshly constructed report.
        if (node.hasString("serial")) {
            this.serial = new DeviceSerial(node.getString("serial"));
        }
        this.ipslaType = IpSla.Type.getEnumForName(node.getString("type"));

        // get params
        this.getReportParams().setDeviceSerial(this.serial);
        // After import, the params always carry the current serial, possibly null, and the
        // protocol type.
        this.getReportParams().setIpslaProtocolType(this.ipslaType);
    }
}
