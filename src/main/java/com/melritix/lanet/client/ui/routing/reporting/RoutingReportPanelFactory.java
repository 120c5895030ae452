/*
 * Creates the panel for a routing report and carries canned report parameters from one panel to
 * the next. getReportPanel applies any parameters saved from a closed canned report before
 * choosing the panel by report type. closeReportPanel saves a canned report's parameters and then
 * closes the panel, so the next canned report opened starts from the last settings.
 */
package com.melritix.lanet.client.ui.routing.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.reporting.ReportPanelFactory;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReportParams;

public class RoutingReportPanelFactory implements ReportPanelFactory {

    private final ClientServices services;
    /**
     * One slot shared by all canned reports: whichever canned report closed last supplies the
     * parameters for the next canned report opened, whatever report that is.
     */
    private RoutingReportParams savedParams = null;

    public RoutingReportPanelFactory(ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
    }

    @Override
    public ReportPanel getReportPanel(CustomReport report) {

        // Also rejects null, since instanceof is false for null.
        if (!(report instanceof RoutingReport)) {
            throw new IllegalArgumentException("Unsupported report: " + report);
        }

        RoutingReport routingReport = (RoutingReport) report;

        // Canned reports take the saved parameters when there are any. Other reports copy the
        // range and dates from their own parameters onto the report object.
        if (savedParams != null && routingReport.isCannedReport()) {
            routingReport.setRoutingReportParams(savedParams);
        }
        else if (!routingReport.isCannedReport()) {
            routingReport.setReportRange(routingReport.getRoutingReportParams().getReportRange());
            routingReport.setStartDate(routingReport.getRoutingReportParams().getStartDate());
            routingReport.setEndDate(routingReport.getRoutingReportParams().getEndDate());
        }

        // ADJACENCY_CHANGES opens a NeighborsReportPanel and ADJACENCY_NEIGHBORS opens an
        // AdjacencyReportPanel; any other type throws.
        switch (routingReport.getReportType()) {
            case ADJACENCY_CHANGES:
                return new NeighborsReportPanel(services, routingReport);
            case ADJACENCY_NEIGHBORS:
                return new AdjacencyReportPanel(services, routingReport);
            default:
                throw new IllegalArgumentException("Unsupported report: " + report);
        }
    }

    @Override
    public void closeReportPanel(ReportPanel reportPanel) {
        // An AdjacencyReportPanel yields its report through its header, and a NeighborsReportPanel
        // yields it directly. Any other panel is closed without saving parameters.
        RoutingReport report = null;

        if (reportPanel instanceof AdjacencyReportPanel) {
            RoutingReportHeader header = ((AdjacencyReportPanel) reportPanel).getRoutingReportHeader();
            report = header.getReport();
        }
        else if (reportPanel instanceof NeighborsReportPanel) {
            report = ((NeighborsReportPanel) reportPanel).getReport();
        }

        // Parameters are saved only for canned reports and are taken before the panel's close is
        // called.
        if (report != null && report.isCannedReport()) {
            savedParams = report.getRoutingReportParams();
        }
        reportPanel.close();
    }
}
