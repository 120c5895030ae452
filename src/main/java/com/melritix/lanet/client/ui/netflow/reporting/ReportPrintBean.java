/*
 * Carries what a printout of one report needs: the report itself, a chart or a list of charts,
 * table headers and rows, and for an IpslaReport the threshold settings. Each constructor fills
 * only the fields of one report kind, so the other kinds' fields stay null and callers must pick
 * getters by report kind. Lists and charts are stored as passed, not copied. The bean is read-only
 * apart from the report-name export flag.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.lanet.client.ui.ipsla.reporting.data.IpslaReportDataRow;
import com.melritix.lanet.client.ui.netflow.reporting.data.NFReportDataRow;
import com.melritix.lanet.common.core.netflow.report.NetFlowTimeSeriesReport;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;

import java.util.List;

import org.jfree.chart.JFreeChart;

/**
 * Bean holding the data needed to print the various report types.
 */
public class ReportPrintBean {

    private NetFlowTimeSeriesReport netflowReport;
    private IpslaReport ipslaReport;
    private QosReport qosReport;
    private RoutingReport routingReport;
    private JFreeChart chart;
    /**
     * Final and assigned by every constructor, so headers are the one table part all report kinds
     * share.
     */
    private final List<String> tableHeaders;
    private List<NFReportDataRow> tableRows;
    private List<IpslaReportDataRow> ipslaTableRows;
    private List<List<String>> qosDataRows;
    private List<List<String>> routingDataRows;
    private IpslaThresholdSettings thresholdSettings;
    private List<JFreeChart> charts;
    /**
     * Defaults to true; only setExportReportName changes it after construction.
     */
    private boolean exportReportName = true;

    /**
     * Single-chart IpslaReport variant; the last constructor takes a list of charts instead, and
     * each leaves the other chart field null.
     */
    public ReportPrintBean(IpslaReport ipslaReport, JFreeChart chart, List<String> headers, List<IpslaReportDataRow> rows,
                           IpslaThresholdSettings thresholdSettings) {
        this.ipslaReport = ipslaReport;
        this.chart = chart;
        this.tableHeaders = headers;
        this.ipslaTableRows = rows;
        this.thresholdSettings = thresholdSettings;
    }

    /**
     * Qos and routing rows share the same List<List<String>> shape, so the first argument's type
     * picks the constructor and thereby which row field is filled.
     */
    public ReportPrintBean(QosReport qosReport, List<String> headers, List<List<String>> rows) {
        this.qosReport = qosReport;
        this.tableHeaders = headers;
        this.qosDataRows = rows;
    }

    public ReportPrintBean(RoutingReport routingReport, List<String> headers, List<List<String>> rows) {
        this.routingReport = routingReport;
        this.tableHeaders = headers;
        this.routingDataRows = rows;
    }

    public ReportPrintBean(IpslaReport ipslaReport, List<JFreeChart> charts, List<String> headers, List<IpslaReportDataRow> rows,
                           IpslaThresholdSettings thresholdSettings) {
        this.ipslaReport = ipslaReport;
        this.charts = charts;
        this.tableHeaders = headers;
        this.ipslaTableRows = rows;
        this.thresholdSettings = thresholdSettings;
    }

    public NetFlowTimeSeriesReport getReport() {
        return netflowReport;
    }

    public QosReport getQosReport() {
        return qosReport;
    }

    public IpslaReport getIpslaReport() {
        return ipslaReport;
    }

    public JFreeChart getChart() {
        return chart;
    }

    public List<String> getTableHeaders() {
        return tableHeaders;
    }

    public List<NFReportDataRow> getTableRows() {
        return tableRows;
    }

    public List<IpslaReportDataRow> getIpslaTableRows() {
        return ipslaTableRows;
    }

    public List<List<String>> getQosTableRows() {
        return qosDataRows;
    }

    public List<List<String>> getRoutingTableRows() {
        return routingDataRows;
    }

    public IpslaThresholdSettings getThresholdSettings() {
        return thresholdSettings;
    }

    public List<JFreeChart> getCharts() {
        return charts;
    }

    public boolean shouldExportReportName() {
        return exportReportName;
    }

    public void setExportReportName(boolean exportReportName) {
        this.exportReportName = exportReportName;
    }

}
