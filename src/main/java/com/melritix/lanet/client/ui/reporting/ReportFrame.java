/*
 * Contract for a reporting window, used by the QoS and routing listeners. It holds canned and
 * custom reports and tracks the selected one. It accepts the save, save-as, remove, print and
 * export actions from outside. It also exposes the current data rows, chart, print bean, report
 * tree and panel.
 */
package com.melritix.lanet.client.ui.reporting;

import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.netflow.reporting.data.NFReportDataRow;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.JTree;

import org.jfree.chart.JFreeChart;

public interface ReportFrame {

    void selectReport(CustomReport report);

    /**
     * Canned reports arrive only as a batch, while custom ones arrive singly or in bulk. The
     * listeners here use only the single add, edit, remove and select calls.
     */
    void addCannedReports(Collection<CustomReport> reports);

    void addCustomReport(CustomReport report);

    void addCustomReports(Collection<CustomReport> reports);

    void editCustomReport(CustomReport report);

    void removeCustomReport(CustomReport report);

    CustomReport getSelectedReport();

    boolean isShowingReport();

    void setSaveAction(Action action);

    void setSaveAsAction(Action action);

    void setRemoveAction(Action action);

    void setPrintAction(Action action);

    void setExportAction(Action action);

    List<NFReportDataRow> getData();

    JFreeChart getDataChart();

    ReportPrintBean getPrintReport();

    JTree getReportsTree();

    void updateCustomReport(CustomReport report);

    ReportPanel getReportPanel();
}
