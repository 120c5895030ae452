/*
 * Turns a double click on a category chart item into a drilldown flow report. The dashboard passes
 * the current time window in through setTime. On a qualifying click, the listener reads the
 * clicked row and column keys and builds default report parameters for that window through the
 * shared parameter creator. It then appends the search clause that the click handler derives from
 * those keys and opens the report. The window lives in plain fields, so until setTime runs both
 * bounds are zero.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.listener.ChartDoubleClickFlexSearchProcessor;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;

public class Pfrv3DashboardChartMouseClickListener implements ChartMouseListener, DashboardTimeDataListener, DashboardChartPanelListener {

    private final ClientServices services;
    private final ReportConfigurationManager reportConfigurationManager;
    /**
     * Taken from the component configuration at construction; supplies the drilldown report type,
     * sort override, direction and flow technology used on every click.
     */
    private DashboardChartConfiguration chartConfig;
    private long startTime;
    private long endTime;
    /**
     * Built with its report-type flag set to true, so the base search string is generated for the
     * drilldown report type rather than the chart's own report type.
     */
    private final Pfrv3DashboardDrilldownParameterCreator creator;
    private ChartDoubleClickFlexSearchProcessor clickHandler;

    public Pfrv3DashboardChartMouseClickListener(FlexComponentConfiguration chartConfig, ClientServices services,
            NFDataDirectionVendor directionVendor, NFFlexSearch baseFlexSearchGenerator, ChartDoubleClickFlexSearchProcessor clickHandler) {
        // The configuration, services and click handler go through ValidationUtils.checkNull; the
        // direction vendor and base search generator do not, and the parameter creator handles
        // null for both.
        ValidationUtils.checkNull(chartConfig);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(clickHandler);
        this.services = services;
        this.chartConfig = chartConfig.getChartConfiguration();
        this.reportConfigurationManager = new ReportConfigurationManager();
        this.clickHandler = clickHandler;
        this.creator = new Pfrv3DashboardDrilldownParameterCreator(services, directionVendor, baseFlexSearchGenerator, true);
    }

    @Override
    public void setTime(long start, long end) {
        // The creator wraps these values in Date objects, so they are epoch milliseconds and are
        // used unchanged by the next click.
        startTime = start;
        endTime = end;
    }

    @Override
    public void chartMouseClicked(ChartMouseEvent e) {
        ChartEntity entity = e.getEntity();
        // Deal with double clicks only
        if (e.getTrigger().getClickCount() <= 1) {
            return;
        }
        // Clicks on the background, axes or title give null or another entity type and are
        // ignored; only category items carry the row and column keys the handler needs.
        if (entity != null && entity instanceof CategoryItemEntity) {
            CategoryItemEntity item = (CategoryItemEntity) entity;
            Comparable series = item.getRowKey();
            Comparable category = item.getColumnKey();
            ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(chartConfig.getDrilldownReportType());
            TotalDataSortBy drilldownSortBy = chartConfig.getDrilldownSortBy();
            // The sort override must be set on the definition before parameters are built, because
            // the creator copies the definition's default sort into the parameters.
            if (drilldownSortBy != null) {
                reportDefinition.setDefaultTotalDataSortBy(drilldownSortBy);
            }
            NetFlowReportParameters parameters = creator.createDefaultParameters(startTime, endTime, chartConfig, reportDefinition);
            String flexSearchString = parameters.getFlexSearchString();
            // The handler receives the category first and the series second; its clause is joined
            // onto the base search, so base "a" and clause "b" become "a & b".
            String combineFlexSearchString = combineFlexSearchStrings(flexSearchString, clickHandler.processDoubleClick(category.toString(), series.toString()));
            parameters.setFlexSearchString(combineFlexSearchString);
            ClientNetFlowReportUtils.drillDownToFlexReport(services, reportDefinition, parameters);
        }
    }

    @Override
    public void chartMouseMoved(ChartMouseEvent event) {
        // No action on move
    }

    @Override
    public void titleHeaderClicked(DashboardChartConfiguration chartConfig, String title, long startTime, long endTime) {

    }

    /**
     * Treats null or whitespace-only input as absent: ("", "x") gives "x" and ("x", null) gives
     * "x", while two blanks return the new value unchanged, which may itself be null.
     */
    private String combineFlexSearchStrings(String existingFlexSearch, String newFlexSearch) {
        if (existingFlexSearch == null || existingFlexSearch.trim().isEmpty()) {
            return newFlexSearch;
        }
        if (newFlexSearch == null || newFlexSearch.trim().isEmpty()) {
            return existingFlexSearch;
        }
        return existingFlexSearch + " & " + newFlexSearch;
    }
}
