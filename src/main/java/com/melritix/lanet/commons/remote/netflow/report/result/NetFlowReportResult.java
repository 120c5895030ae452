package com.melritix.lanet.commons.remote.netflow.report.result;

import com.melritix.lanet.commons.remote.reporting.request.ReportResult;

/**
 * Marker for the results of NetFlow report requests.
 */
public interface NetFlowReportResult extends ReportResult {
}
