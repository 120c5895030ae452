/*
 * Opens a drilldown flow report when a dashboard chart's title header is clicked, using the
 * chart's drilldown report type and the window passed with the click. Its parameter creator is
 * built with the report-type flag off, so the base search string follows the chart's own report
 * type.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;

public class Pfrv3DashboardChartPanelListener implements DashboardChartPanelListener {

    private final ClientServices services;
    private final ReportConfigurationManager reportConfigurationManager;
    private final Pfrv3DashboardDrilldownParameterCreator creator;

    /**
     * Only services is checked, inside the creator; a null direction vendor or search generator is
     * allowed.
     */
    public Pfrv3DashboardChartPanelListener(ClientServices services, NFDataDirectionVendor directionVendor, NFFlexSearch flexSearch) {
        this.services = services;
        this.reportConfigurationManager = new ReportConfigurationManager();
        creator = new Pfrv3DashboardDrilldownParameterCreator(services, directionVendor, flexSearch, false);
    }

    @Override
    public void titleHeaderClicked(DashboardChartConfiguration chartConfig, String title, long startTime, long endTime) {
        ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(chartConfig.getDrilldownReportType());
        TotalDataSortBy drilldownSortBy = chartConfig.getDrilldownSortBy();
        // Applied before parameters are created, since the creator reads its sort from the
        // definition.
        if (drilldownSortBy != null) {
            reportDefinition.setDefaultTotalDataSortBy(drilldownSortBy);
        }
        ClientNetFlowReportUtils.drillDownToFlexReport(services, reportDefinition, creator.createDefaultParameters(startTime, endTime, chartConfig, reportDefinition));
    }

}
