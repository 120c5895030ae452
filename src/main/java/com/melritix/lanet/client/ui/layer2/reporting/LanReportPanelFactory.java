/*
 * Chooses and assembles the report panel for a LAN report by its report type. Bandwidth and drops
 * reports get a LanReportPanel. Spanning-tree-state reports get a BaseLanReportPanel built from a
 * params panel, a results panel and an execute action wired to client services. Any other type is
 * rejected with IllegalArgumentException.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.reporting.ReportPanelFactory;
import com.melritix.lanet.commons.core.lan.reporting.AbstractLanReport;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.service.ClientPreferences;

public class LanReportPanelFactory implements ReportPanelFactory {
    
    private final ClientServices services;
    private final ClientPreferences clientPreferences;

    /**
     * services must be non-null; client preferences are read from it once and reused for every
     * results panel.
     */
    public LanReportPanelFactory(final ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
        clientPreferences = services.getClientPreferences();
    }

    @Override
    public ReportPanel<?> getReportPanel(final CustomReport report) {
        ValidationUtils.checkNull(report);
        // The type check runs before the cast, so a report that is not an AbstractLanReport fails
        // here rather than at the cast.
        ValidationUtils.checkType(AbstractLanReport.class, report);
        final AbstractLanReport<?> baseReport = (AbstractLanReport<?>)report;
        final LanReportType reportType = baseReport.getReportType();
        switch (reportType) {
            case BANDWIDTH:
            case DROPS:
                return new LanReportPanel(services, baseReport);
            case SPANNING_TREE_STATE:
                final StpStateReportParamsPanel reportParamsPanel = new StpStateReportParamsPanel(services, new ActionBean().setName("Execute Report"));
                final StpStateReportResultsPanel reportResultsPanel = new StpStateReportResultsPanel(clientPreferences);
                final BaseLanReportPanel reportPanel = new BaseLanReportPanel(reportParamsPanel, reportResultsPanel);
                reportPanel.setReport(baseReport);
                // Set report params...
                if (!baseReport.isCannedReport() && baseReport.hasReportParams()) {
                    reportPanel.setReportParams(baseReport.getReportParams());
                }
                // The panel is passed twice, once in each of the action's first two arguments, so
                // the action can both read params from it and deliver results to it.
                reportPanel.setExecuteReportAction(new StpStateReportExecuteAction(reportPanel, reportPanel, services.getLanController(), services.getHistoricalDeviceInfoService(), services.getNodeManager()));
                return reportPanel;
            default:
                throw new IllegalArgumentException(reportType + " is not a currrently supported report type");
        }
    }

    @Override
    public void closeReportPanel(final ReportPanel reportPanel) {
        // Closing is delegated to the panel itself; a null panel is rejected first.
        ValidationUtils.checkNull(reportPanel);
        reportPanel.close();
    }

    public void shutDown() {
    }
}
