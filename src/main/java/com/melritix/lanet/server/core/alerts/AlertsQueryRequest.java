/*
 * Carries one alerts query: the dashboard request, which supplies the alert technology and
 * interval, device serials, alert filters, trigger ids and two time ranges. AlertsQuery uses
 * startTime and endTime for the custom-interval period count and its cancellation log messages,
 * and initialStartTime and initialEndTime to lay out expected interval end times and the reported
 * range. Only the public seven-argument constructor lets the two ranges differ; every other path
 * sets them equal. All fields are final, and list arguments pass through
 * CollectionUtils.toImmutableList.
 */
package com.melritix.lanet.server.core.alerts;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertTechnology;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.remote.request.JobRequest;
import com.melritix.lanet.commons.syslog.SyslogSeverity;
import com.melritix.lanet.server.core.alerts.dashboard.AlertsDashboardRequest;

import java.util.ArrayList;
import java.util.List;

public class AlertsQueryRequest extends JobRequest {
    private final AlertsDashboardRequest alertsDashboardRequest;
    private final List<DeviceSerial> deviceSerials;
    private final long startTime;
    private final long endTime;
    private final boolean includePositiveAlerts;
    private final boolean includeNegativeAlerts;
    private final SyslogSeverity severity;
    private final boolean includeHigherSeverityLevels;
    private final List<String> triggerIds;
    /**
     * Equal to startTime and endTime unless set through the seven-argument constructor.
     */
    private final long initialStartTime;
    private final long initialEndTime;

    /**
     * Full constructor, visible only within the package; rejects null serials or a null dashboard
     * request and sets the initial range to the given start and end.
     */
    AlertsQueryRequest(
        List<DeviceSerial> deviceSerials,
        AlertsDashboardRequest alertsDashboardRequest,
        long startTime,
        long endTime,
        boolean includePositiveAlerts,
        boolean includeNegativeAlerts,
        SyslogSeverity severity,
        boolean includeHigherSeverityLevels,
        List<String> triggerIds) {
        super("");

        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(alertsDashboardRequest);

        this.deviceSerials = CollectionUtils.toImmutableList(deviceSerials);
        this.alertsDashboardRequest = alertsDashboardRequest;
        this.startTime = startTime;
        this.endTime = endTime;
        this.includePositiveAlerts = includePositiveAlerts;
        this.includeNegativeAlerts = includeNegativeAlerts;
        this.severity = severity;
        this.includeHigherSeverityLevels = includeHigherSeverityLevels;
        this.triggerIds = CollectionUtils.toImmutableList(triggerIds);

        this.initialStartTime = startTime;
        this.initialEndTime = endTime;
    }

    /**
     * Sets the two ranges independently and fixes the filters to defaults: positive alerts
     * included, negative excluded, no severity and no higher severity levels.
     */
    public AlertsQueryRequest(
        List<DeviceSerial> deviceSerials,
        AlertsDashboardRequest alertsDashboardRequest,
        long startTime,
        long endTime,
        long initialStartTime,
        long initialEndTime,
        List<String> triggerIds) {

        super("");

        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(alertsDashboardRequest);

        this.deviceSerials = CollectionUtils.toImmutableList(deviceSerials);
        this.alertsDashboardRequest = alertsDashboardRequest;
        this.startTime = startTime;
        this.endTime = endTime;
        this.includePositiveAlerts = true;
        this.includeNegativeAlerts = false;
        this.severity = null;
        this.includeHigherSeverityLevels = false;
        this.triggerIds = CollectionUtils.toImmutableList(triggerIds);

        this.initialStartTime = initialStartTime;
        this.initialEndTime = initialEndTime;
    }

    public AlertsQueryRequest(
        List<DeviceSerial> deviceSerials,
        AlertsDashboardRequest alertsDashboardRequest,
        long startTime,
        long endTime) {
        // Same defaults as the seven-argument constructor, with an empty trigger list.
        this(deviceSerials, alertsDashboardRequest, startTime, endTime, true, false, null, false, new ArrayList<String>());
    }

    public AlertsQueryRequest(
            List<DeviceSerial> deviceSerials,
            AlertsDashboardRequest alertsDashboardRequest,
            long startTime,
            long endTime,
            List<String> triggerIds) {
            // A null trigger list is replaced by an empty one before delegating.
            this(deviceSerials, alertsDashboardRequest, startTime, endTime, true, false, null, false,
                triggerIds != null ? triggerIds : new ArrayList<String>());
    }

    public List<DeviceSerial> getDeviceSerials() {
        return deviceSerials;
    }

    /**
     * Technology and interval are read through from the dashboard request rather than stored here,
     * so they always match what the cache is queried with.
     */
    public AlertTechnology getAlertTechnology() {
        return alertsDashboardRequest.getAlertTechnology();
    }

    public Interval getInterval() {
        return alertsDashboardRequest.getInterval();
    }

    public AlertsDashboardRequest getAlertsDashboardRequest() {
        return alertsDashboardRequest;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getInitialStartTime() {
        return initialStartTime;
    }
    
    public long getInitialEndTime() {
        return initialEndTime;
    }
    
    public boolean isIncludePositiveAlerts() {
        return includePositiveAlerts;
    }

    public boolean isIncludeNegativeAlerts() {
        return includeNegativeAlerts;
    }

    public SyslogSeverity getSeverity() {
        return severity;
    }

    public boolean isIncludeHigherSeverityLevels() {
        return includeHigherSeverityLevels;
    }

    public List<String> getTriggerIds() {
        return triggerIds;
    }
}
