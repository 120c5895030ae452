/*
 * Carries the outcome of one QoS report run: a status starting at NOT_STARTED, two timestamps and
 * optional server resource properties keyed by the three int constants.
 */
package com.melritix.lanet.reporting.model;

import com.melritix.lanet.commons.remote.request.Result;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of a QoS report run, holding its status, dates and resource properties.
 */
public class QosReportResult implements Result {

    /**
     * Both dates default to the epoch milliseconds at construction, so a result whose dates are
     * never set reports its creation time rather than zero.
     */
    private long reportDate = System.currentTimeMillis();
    private long performanceReportDate = System.currentTimeMillis();

    /**
     * Report Status.
     */
    QoSReportResultStatus status = QoSReportResultStatus.NOT_STARTED;

    public final static int REPORT_SERVER_PORT = 0;
    public final static int REPORT_RESOURCE_NAME = 1;
    public final static int REPORT_SERVER_PROTOCOL = 2;

    private Map<Integer, String> resourceProperties = new HashMap<>();

    public QosReportResult() {
    }

    /**
     * Arguments arrive as protocol, port, name but are keyed by constant, so new
     * QosReportResult("tcp", "8080", "srv") gives "8080" for REPORT_SERVER_PORT.
     */
    public QosReportResult(final String protocol, final String port, final String name) {
        resourceProperties.put(REPORT_SERVER_PORT, port);
        resourceProperties.put(REPORT_RESOURCE_NAME, name);
        resourceProperties.put(REPORT_SERVER_PROTOCOL, protocol);
    }

    /**
     * Any key not stored by the three-string constructor throws IllegalArgumentException, so after
     * the no-argument constructor every lookup fails; a null argument still counts as present and
     * comes back as null.
     */
    public String getReportResourceProperty(final int resourceProperty) {
        if (resourceProperties.containsKey(resourceProperty)) {
            return resourceProperties.get(resourceProperty);
        } else {
            throw new IllegalArgumentException("report resource property does not exist");
        }
    }

    public long getReportDate() {
        return this.reportDate;
    }

    public void setReportDate(long date) {
        this.reportDate = date;
    }

    public long getPerformanceReportDate() {
        return performanceReportDate;
    }

    public void setPerformanceReportDate(long performanceReportDate) {
        this.performanceReportDate = performanceReportDate;
    }

    public void setStatus(QoSReportResultStatus status) {
        this.status = status;
    }

    public QoSReportResultStatus getStatus() {
        return this.status;
    }
}
