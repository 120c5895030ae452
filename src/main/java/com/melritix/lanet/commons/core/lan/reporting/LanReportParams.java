/*
 * Params for LanReport: range, device serial, direction and optional start and end dates, all held
 * by ReportParamsImpl. The shorter constructors fill in defaults.
 */
package com.melritix.lanet.commons.core.lan.reporting;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.report.ReportParamsImpl;

import java.util.Date;

public class LanReportParams extends ReportParamsImpl implements BaseLanReportParams {

    public LanReportParams(ReportRange reportRange, DeviceSerial deviceSerial, String direction,
            Date start, Date end) {
        super(reportRange, deviceSerial, direction, start, end);
    }

    public LanReportParams(ReportRange reportRange, DeviceSerial deviceSerial, String direction) {
        super(reportRange, deviceSerial, direction, null, null);
    }

    public LanReportParams(DeviceSerial deviceSerial) {
        // Defaults to the last hour, the "Inbound" direction and no explicit dates. The no-arg
        // constructor also leaves the device null, which LanReport.getGroupName treats as
        // system-wide.
        super(ReportRange.LAST_HOUR, deviceSerial, "Inbound", null, null);
    }

    public LanReportParams() {
        super(ReportRange.LAST_HOUR, null, "Inbound", null, null);
    }

    public LanReportParams(LanReportParams reportParams) {
        super(reportParams);
    }

    @Override
    public DeviceSerial getDeviceToQuery() {
        // The device to query is the stored device serial, or null when none was chosen.
        return getDeviceSerial();
    }

    @Override
    public String toString() {
        String msg = "LanReportParams=[deviceSerial=" + getDeviceSerial();
        msg += ", reportRange=" + getReportRange();
        msg += ", direction=" + getDirection() + "]";
        return msg;
    }

    @Override
    public BaseLanReportParams copy() {
        // Goes through the copy constructor, so the result is a LanReportParams returned as the
        // base type.
        return new LanReportParams(this);
    }
}
