/*
 * Shows QoS reports in the shared reporting frame, with addCannedReports narrowed to QosReport
 * entries only.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.ReportPanelFactory;
import com.melritix.lanet.client.ui.reporting.ReportingFrame;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.util.Collection;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

public class QosReportingFrame extends ReportingFrame {
  private static final long serialVersionUID = 1L;

  public QosReportingFrame(ClientServices services, ReportPanelFactory reportPanelFactory) {
    super(services, reportPanelFactory);
  }

  /**
   * Inserts each QosReport under the reports node at consecutive positions starting from zero, so
   * the reports keep their input order ahead of any existing children. Other report types are
   * skipped and use up no position: for [A, B, C] where only B is not a QosReport, A goes to 0 and
   * C goes to 1.
   */
  @Override
  public void addCannedReports(Collection<CustomReport> reports) {
    DefaultTreeModel model = (DefaultTreeModel) getReportsTree().getModel();
    int reportIndex = 0;

    for (CustomReport report : reports) {
      if (report instanceof QosReport) {
        MutableTreeNode reportNode = new DefaultMutableTreeNode(report);
        model.insertNodeInto(reportNode, getReportsNode(), reportIndex);
        reportIndex++;
      }
    }
  }
}
