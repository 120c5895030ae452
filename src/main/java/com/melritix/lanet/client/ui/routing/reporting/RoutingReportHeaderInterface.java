/*
 * Contract for a report header: return its current routing report and run it.
 */
package com.melritix.lanet.client.ui.routing.reporting;

import com.melritix.lanet.commons.core.routing.report.RoutingReport;

public interface RoutingReportHeaderInterface {

    RoutingReport getReport();

    void executeReport();
}
