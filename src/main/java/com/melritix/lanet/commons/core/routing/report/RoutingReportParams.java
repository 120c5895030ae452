/*
 * Carries the device and time window for a routing report. The serial-only constructor fills in a
 * last-hour window ending now. The copy constructor and copyFields give fresh Date objects but
 * share the serial, value and range references. getStartTime and getEndTime render only the time
 * of day.
 */
package com.melritix.lanet.commons.core.routing.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RoutingReportParams implements Serializable {

    private String deviceName;
    private DeviceSerial deviceSerial;
    private Date startDate;
    private Date endDate;
    private ReportRange reportRange;
    /**
     * There is no setter; a non-null value only arrives through copyFields from another instance.
     */
    private Object value;
    /**
     * One formatter per instance, producing time of day only, such as 14:05:09.
     */
    private final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm:ss");


    /**
     * Leaves every field null, including the report range.
     */
    public RoutingReportParams() {
    }

    /**
     * With an end of 10:30:00, the start is 3 600 000 ms earlier, at 09:30:00.
     */
    public RoutingReportParams(DeviceSerial deviceSerial) {
        this.deviceSerial = deviceSerial;
        this.reportRange = ReportRange.LAST_HOUR;
        endDate = new Date();
        // one hour before the end date
        startDate = new Date(endDate.getTime() - 3600000L);
    }

    /**
     * The chained constructor sets the last-hour defaults first, and both dates are then
     * overwritten. A null argument yields a null date, not the default, and the range stays
     * LAST_HOUR even for a custom window.
     */
    public RoutingReportParams(DeviceSerial deviceSerial, Date startDate, Date endDate) {
        this(deviceSerial);
        this.startDate = (startDate == null) ? null : new Date(startDate.getTime());
        this.endDate = (endDate == null) ? null : new Date(endDate.getTime());
    }

    public RoutingReportParams(RoutingReportParams routingReportParams) {
        copyFields(routingReportParams);
    }

    public RoutingReportParams copy() {
        return new RoutingReportParams(this);
    }

    /**
     * Rejects a null source. Dates are copied so later changes to the source's Date objects do not
     * leak in, but the serial and value are the same objects.
     */
    public void copyFields(RoutingReportParams routingReportParams) {
        ValidationUtils.checkNull(routingReportParams);
        this.deviceName = routingReportParams.deviceName;
        this.deviceSerial = routingReportParams.deviceSerial;
        if (routingReportParams.startDate == null) {
            this.startDate = null;
        } else {
            this.startDate = new Date(routingReportParams.startDate.getTime());
        }
        if (routingReportParams.endDate == null) {
            this.endDate = null;
        } else {
            this.endDate = new Date(routingReportParams.endDate.getTime());
        }
        this.value = routingReportParams.value;
        this.reportRange = routingReportParams.reportRange;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceSerial(DeviceSerial deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    /**
     * Unlike the constructors, this stores the caller's Date object itself.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Drops the date part, so windows crossing midnight show only clock times. It returns null
     * when no start date is set.
     */
    public String getStartTime() {
        if (startDate != null) {
            return TIME_FORMATTER.format(startDate);
        }
        return null;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getEndTime() {
        if (endDate != null) {
            return TIME_FORMATTER.format(endDate);
        }
        return null;
    }

    public Object getValue() {
        return value;
    }

    public ReportRange getReportRange() {
        return reportRange;
    }

    public void setReportRange(ReportRange reportRange) {
        this.reportRange = reportRange;
    }
}
