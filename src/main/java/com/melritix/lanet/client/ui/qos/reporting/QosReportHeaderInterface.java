/*
 * Serializable contract for a QoS report header: expose its report and run that report on request.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.lanet.commons.core.qos.report.QosReport;

import java.io.Serializable;

public interface QosReportHeaderInterface extends Serializable {

    public QosReport getReport();

    public void executeReport();
}
