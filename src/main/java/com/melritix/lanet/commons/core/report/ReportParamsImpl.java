/*
 * Holds report inputs in final fields and copies the start and end dates on the way in, so later
 * changes to the caller's Date objects do not reach this object. One constructor takes the values
 * directly; the other copies any ReportParams.
 */
package com.melritix.lanet.commons.core.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;

import java.util.Date;

public class ReportParamsImpl implements ReportParams {

    private final ReportRange reportRange;
    private final DeviceSerial deviceSerial;
    private final String direction;
    private final Date start;
    private final Date end;

    public ReportParamsImpl(final ReportRange reportRange,
                            final DeviceSerial deviceSerial,
                            final String direction,
                            final Date start,
                            final Date end) {
        // Only the range and the direction must be non-null; the device serial and both dates may
        // be null.
        ValidationUtils.checkNull(reportRange);
        ValidationUtils.checkNull(direction);
        this.reportRange = reportRange;
        this.deviceSerial = deviceSerial;
        this.direction = direction;
        // Copies each Date and keeps null as null.
        this.start = start == null ? null : new Date(start.getTime());
        this.end = end == null ? null : new Date(end.getTime());
    }

    public ReportParamsImpl(final ReportParams reportParams) {
        // Here only the source object is checked for null; its range and direction are taken as
        // returned.
        ValidationUtils.checkNull(reportParams);
        reportRange = reportParams.getReportRange();
        deviceSerial = reportParams.getDeviceSerial();
        direction = reportParams.getDirection();
        // Calls each date getter twice, once for the null test and once for the copy.
        start = reportParams.getStartDate() == null ? null : new Date(reportParams.getStartDate().getTime());
        end = reportParams.getEndDate() == null ? null : new Date(reportParams.getEndDate().getTime());
    }

    @Override
    public ReportRange getReportRange() {
        return reportRange;
    }

    @Override
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public String getDirection() {
        return direction;
    }

    @Override
    public Date getStartDate() {
        // Returns the held Date itself, not a copy.
        return start;
    }

    @Override
    public Date getEndDate() {
        return end;
    }
}
