/*
 * Builds a bandwidth chart panel for the top-N interfaces of a site result. All the work happens
 * in the constructor: it creates the panel, sets the chart type from the report direction, feeds
 * it the top-N data and report params, sets the minimum interval from the date span and shows the
 * panel. Callers then read the finished panel through getChartsPanel.
 */
package com.melritix.lanet.client.core.qos.report;

import com.melritix.lanet.client.ui.qos.reporting.QosDestinationReportBandwidthChartPanel;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;
import com.melritix.lanet.commons.remote.service.TimeService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SiteChartGenerator {
    private QosDestinationReportBandwidthChartPanel chartsPanel;
    private QosChartType chartType;
    private List<QosHistoricalChartDto> chartDatas;
    List<QosHistoricalChartDto> results;

    public SiteChartGenerator(QosSiteBwChartResolvedDto results, QosReportParams reportParams,
            String selectedDestination, HierarchyMonitorModel hierarchyModel, SdfConfigManager configManager,
            ClientPreferences preferences, TimeService timeService, UserDefinedEntityProperties userDefinedProperties,
            CapacityService capacityService, HistoricalDeviceInfoService historicalDeviceInfoService,
            boolean showLegend) {

        // Only the top-N list is charted. Other entries in the result are ignored here.
        this.results = results.getTopNDto();
        this.chartDatas = new ArrayList<>();
        InterfaceDirection direction = reportParams.getDirection();
        // The chartType field is still null when the panel is created, and the real type is set on
        // the panel by the switch below.
        chartsPanel = new QosDestinationReportBandwidthChartPanel(userDefinedProperties, capacityService,
                hierarchyModel, configManager, preferences, timeService, chartType, "", "", "Avg Kbps",
                selectedDestination, false, historicalDeviceInfoService, showLegend);
        // INPUT maps to IN_INTERFACE and OUTPUT to OUT_INTERFACE. Any other direction throws
        // before any data reaches the panel.
        switch (direction) {
            case INPUT:
                this.chartType = QosChartType.IN_INTERFACE;
                chartsPanel.setChartType(chartType);
                break;
            case OUTPUT:
                this.chartType = QosChartType.OUT_INTERFACE;
                chartsPanel.setChartType(chartType);
                break;
            default:
                throw new IllegalArgumentException("Invalid direction: " + direction);
        }
        // Both dates must be non-null because the span below dereferences them.
        // QosSiteReportTemplater copies them into the params first.
        Date startDate = reportParams.getStartDate();
        Date endDate = reportParams.getEndDate();
        chartDatas.clear();
        chartDatas.addAll(this.results);
        chartsPanel.updateReportParams(reportParams);
        chartsPanel.dataFired(chartDatas, direction);
        // The span is in milliseconds: a one-hour report from 0 to 3,600,000 passes 3,600,000.
        chartsPanel.establishMinimumInterval(endDate.getTime() - startDate.getTime());
        chartsPanel.updateChartPanel(results);
        chartsPanel.setVisible(true);

    }

    public QosDestinationReportBandwidthChartPanel getChartsPanel() {
        return chartsPanel;
    }

}
