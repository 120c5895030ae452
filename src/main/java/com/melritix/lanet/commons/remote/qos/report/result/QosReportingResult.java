package com.melritix.lanet.commons.remote.qos.report.result;

import com.melritix.lanet.commons.remote.reporting.request.ReportResult;

/**
 * Marker for the results of QoS report requests.
 */
public interface QosReportingResult extends ReportResult {
}
