/*
 * Builds the fixed set of ready-made routing reports: one adjacency-changes report and one
 * adjacency-neighbors report. Both are titled with their type's display name and share the start
 * date, end date and parameters given to the constructor.
 */
package com.melritix.lanet.client.ui.routing;

import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReportParams;
import com.melritix.lanet.commons.core.routing.report.RoutingReportType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class RoutingReportsCollection {

    /**
     * Start of the report window, taken from the constructor's startDate; the field name puts no
     * limit on the value.
     */
    private final Date yesterday;
    private final Date now;
    private final RoutingReportParams routingReportParams;

    public RoutingReportsCollection(Date startDate, Date endDate, RoutingReportParams routingReportParams) {
        this.yesterday = startDate;
        this.now = endDate;
        this.routingReportParams = routingReportParams;
    }

    /**
     * Returns a new list on each call, with the changes report first and the neighbors report
     * second. Both reports hold the same date objects and the same params instance.
     */
    public Collection<CustomReport> getAllCannedRoutingReports() {
        Collection<CustomReport> reports = new ArrayList<>();
        RoutingReport routingChangesReport = new RoutingReport(RoutingReportType.ADJACENCY_CHANGES, RoutingReportType.ADJACENCY_CHANGES.getDisplayName(), yesterday, now, routingReportParams);
        reports.add(routingChangesReport);
        RoutingReport routingAdjacenciesReport = new RoutingReport(RoutingReportType.ADJACENCY_NEIGHBORS, RoutingReportType.ADJACENCY_NEIGHBORS.getDisplayName(), yesterday, now, routingReportParams);
        reports.add(routingAdjacenciesReport);
        return reports;
    }

}
