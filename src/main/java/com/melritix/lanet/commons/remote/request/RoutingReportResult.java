package com.melritix.lanet.commons.remote.request;

import com.melritix.lanet.commons.remote.reporting.request.ReportResult;

/**
 * Marker for the results of routing report requests.
 */
public interface RoutingReportResult extends ReportResult {
}
