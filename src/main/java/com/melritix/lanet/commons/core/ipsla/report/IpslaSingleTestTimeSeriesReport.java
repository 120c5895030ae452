/*
 * Describes a time-series report for one IPSLA test on one device, identified by device serial,
 * test id and IPSLA type, on top of the name and range kept by IpslaReport. An instance can be
 * built from a preset range, from explicit dates, by copying, or from a PropNode. Export adds the
 * three fields to the base node as strings. importNode reads them back and then loads the serial
 * and an id/type pair into the report params.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoPair;

import java.util.Date;

public class IpslaSingleTestTimeSeriesReport extends IpslaReport {

    private DeviceSerial serial;
    /**
     * Defaults to the empty string, so a report built only from a range has a non-null id until
     * setTestId is called.
     */
    private String testId = "";
    private IpSla.Type type;

    public IpslaSingleTestTimeSeriesReport(ReportRange reportRange) {
        super(IpslaReportType.SINGLE_TEST_TIME_SERIES, IpslaReportType.SINGLE_TEST_TIME_SERIES.getDisplayName(), reportRange);
    }

    public IpslaSingleTestTimeSeriesReport(IpslaSingleTestTimeSeriesReport report) {
        super(report);
        serial = report.serial;
        testId = report.testId;
        type = report.type;
    }

    /**
     * The base constructor gets only the type; the name comes from the node, and importNode then
     * fills the fields and params.
     */
    public IpslaSingleTestTimeSeriesReport(PropNode node) {
        super(IpslaReportType.SINGLE_TEST_TIME_SERIES);
        this.setName(node.getName());
        importNode(node);
    }

    public IpslaSingleTestTimeSeriesReport(DeviceSerial deviceSerial, String testId, IpSla.Type type, Date startDate, Date endDate) {
        super(IpslaReportType.SINGLE_TEST_TIME_SERIES, IpslaReportType.SINGLE_TEST_TIME_SERIES.getDisplayName(), startDate, endDate);

        ValidationUtils.checkAllNull(deviceSerial, testId, type);
        this.serial = deviceSerial;
        this.testId = testId;
        this.type = type;
    }

    @Override
    public IpslaReport copy() {
        return new IpslaSingleTestTimeSeriesReport(this);
    }

    @Override
    public PropNode export(PropNode node) {
        final PropNode reportNode = super.export(node);

        // serial and type are dereferenced here without a null check, so both must be set before
        // export, including on range-built reports.
        reportNode.putString("serial", serial.getSerialString());
        reportNode.putString("testId", testId);
        reportNode.putString("type", type.name());

        return reportNode;
    }

    @Override
    public void importNode(PropNode node) {
        super.importNode(node);

        serial = new DeviceSerial(node.getString("serial"));
        testId = node.getString("testId");
        // A node without a "type" property falls back to UNKNOWN.
        if (node.hasProperty("type")) {
            String typeName = node.getString("type");
            this.type = IpSla.Type.getEnumForName(typeName);
        } else {
            type = IpSla.Type.UNKNOWN;
        }
        // get params
        getReportParams().setDeviceSerial(serial);
        // The id/type pair is set only when both values are non-null; otherwise no pair is set
        // here.
        if (testId != null && type != null) {
            getReportParams().setIpslaInfoPair(new IpslaInfoPair(testId, type));
        }
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public void setSerial(DeviceSerial serial) {
        this.serial = serial;
    }

    public String getTestId() {
        return testId;
    }

    public void setTestId(String testId) {
        this.testId = testId;
    }

    public IpSla.Type getType() {
        return type;
    }

    public void setType(IpSla.Type type) {
        // Unlike the other setters, the type goes through ValidationUtils.checkNull before
        // assignment.
        ValidationUtils.checkNull(type);
        this.type = type;
    }
}
