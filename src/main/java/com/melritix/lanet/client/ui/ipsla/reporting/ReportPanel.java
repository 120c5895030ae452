/*
 * Contract for a report view panel typed by its CustomReport subtype: it holds the report and its
 * parent window, can be closed, and exposes its rows, chart and print bean.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.netflow.reporting.data.NFReportDataRow;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.awt.Window;
import java.util.List;

import org.jfree.chart.JFreeChart;

public interface ReportPanel<R extends CustomReport> {

    void setReport(R report);

    R getReport();

    void setParent(Window parent);

    void close();

    List<NFReportDataRow> getData();

    JFreeChart getDataChart();

    ReportPrintBean getPrintReport();

}
