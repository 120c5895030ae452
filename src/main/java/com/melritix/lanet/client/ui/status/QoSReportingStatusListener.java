/*
 * Callback receiving progress events from a running QoS report.
 */
package com.melritix.lanet.client.ui.status;

public interface QoSReportingStatusListener {
    public void qosReportStatusUpdate(QoSReportStatusEvent event);
}
