/*
 * Static helpers that wire QoS reporting into the Swing client. invokeReport builds the report
 * window: it fills the tree with the canned reports from QosReportsCollection and the custom
 * reports from the QoS report service, attaches the save, save-as, remove, print and export
 * actions, registers a config listener for the window's lifetime, selects a report and shows the
 * frame. drillDownToReport calls invokeReport and then runs the selected report at once. The other
 * helpers add a flow drill-down menu item, show a chart's error stack trace in a dialog and read
 * the chosen device from a combo box.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.qos.reporting.action.QosExportReportAction;
import com.melritix.lanet.client.ui.qos.reporting.action.QosPrintReportAction;
import com.melritix.lanet.client.ui.qos.reporting.action.QosRemoveReportAction;
import com.melritix.lanet.client.ui.qos.reporting.action.QosSaveAsReportAction;
import com.melritix.lanet.client.ui.qos.reporting.action.QosSaveReportAction;
import com.melritix.lanet.client.ui.reporting.QosCustomReportListener;
import com.melritix.lanet.client.ui.util.ExpandableDetailsDialog;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public final class QosReportUtils {

  private QosReportUtils() {
    // Not allowed
  }

  /**
   * Adds a "Show Flows" item only when historical flows are licensed; otherwise the popup is left
   * unchanged. startTime and endTime are epoch milliseconds, since they go straight into
   * Date(long).
   */
  public static void addShowFlowsReportMenuItem(JPopupMenu popup, final ClientServices clientServices, final DeviceSerial serial, final String interfaceName, final long startTime, final long endTime, final InterfaceDirection direction) {
    ValidationUtils.checkNull(popup);
    ValidationUtils.checkNull(clientServices);
    ValidationUtils.checkNull(serial);
    ValidationUtils.checkNull(interfaceName);
    ValidationUtils.checkNull(direction);

    // Null license features count as no support, so the null check has to run before
    // isHistoricalFlowSupported is called.
    if ((clientServices.getClientLicensePropertiesService().getLicenseFeatures() != null) && clientServices.getClientLicensePropertiesService().getLicenseFeatures().isHistoricalFlowSupported()) {
      JMenuItem showFlowsMenuItem = new JMenuItem("Show Flows");
      showFlowsMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
          // The report definition is looked up on each click, not when the menu is built, and is
          // always the combined-application report of the applications group.
          ReportConfigurationManager configurationManager = new ReportConfigurationManager();
          ReportDefinition reportDefinition = configurationManager.getReport(ReportGroup.APPLICATIONS, ReportTypeDto.COMBINED_APPLICATION);

          NetFlowReportParameters parameters = new NetFlowReportParameters(serial, new Date(startTime), new Date(endTime));
          parameters.setInterfaceName(interfaceName);
          DataDirection dataDirection = DataDirection.INBOUND_AND_OUTBOUND;
          // Maps the interface direction onto a flow direction: INPUT becomes INBOUND, OUTPUT
          // becomes OUTBOUND, and any other value keeps the default of both directions.
          switch (direction) {
          case INPUT:
            dataDirection = DataDirection.INBOUND;
            break;
          case OUTPUT:
            dataDirection = DataDirection.OUTBOUND;
            break;
          default:
            break;
          }
          parameters.setDirection(dataDirection);
          parameters.setChartType(ChartType.TIME_SERIES);

          ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportDefinition, parameters);
        }
      });

      popup.add(showFlowsMenuItem);
    }
  }

  /**
   * Builds, configures and shows a QoS report window, then returns it. The canned reports are
   * added to the tree before the custom reports from the service, and every action is given this
   * same frame.
   */
  public static QosReportingFrame invokeReport(ClientServices clientServices, DeviceSerial deviceSerial, Date startDate, Date endDate, QosReportParams qosReportParams, ComparisonReportParams comparisonParams, String reportNameToSelect) {

    QosReportPanelFactory qosReportingPanelFactory = new QosReportPanelFactory(clientServices);
    final QosReportingFrame reportFrame = new QosReportingFrame(clientServices, qosReportingPanelFactory);
    QosReportsCollection qosReportsCollection = new QosReportsCollection(startDate, endDate, qosReportParams, comparisonParams);
    // The canned reports go into a separate list because the same collection feeds both the tree
    // and the name search below.
    Collection<CustomReport> cannedReports = new ArrayList<CustomReport>();
    cannedReports.addAll(qosReportsCollection.getAllCannedQosReports());
    Collection<CustomReport> customReports = clientServices.getCSPQosReportService().getCustomReports();
    reportFrame.addCannedReports(cannedReports);
    reportFrame.addCustomReports(customReports);
    reportFrame.configureSearchField();
    reportFrame.setSaveAction(new QosSaveReportAction(clientServices, reportFrame));
    reportFrame.setSaveAsAction(new QosSaveAsReportAction(clientServices, reportFrame));
    reportFrame.setRemoveAction(new QosRemoveReportAction(clientServices, reportFrame));
    reportFrame.setPrintAction(new QosPrintReportAction(clientServices, reportFrame));
    reportFrame.setExportAction(new QosExportReportAction(clientServices, reportFrame));

    // The listener is removed again in windowClosing, so the config manager does not keep
    // notifying a frame that has closed.
    final QosCustomReportListener listener = new QosCustomReportListener(reportFrame);
    clientServices.getSdfConfigManager().addSdfConfigListener(listener);

    // With a name given, the last canned QosReport whose name equals it is chosen, and if none
    // matches, null is passed to selectReport. Without a name, element zero is selected, which is
    // the device CPU and memory usage report because QosReportsCollection always puts it first.
    CustomReport selectReport = null;
    if (reportNameToSelect != null) {
      for (CustomReport cannedReport : cannedReports) {
        if ((cannedReport instanceof QosReport) && cannedReport.getName().equals(reportNameToSelect)) {
          selectReport = cannedReport;
        }
      }
      reportFrame.selectReport(selectReport);
    } else {
      reportFrame.selectReport((CustomReport) cannedReports.toArray()[0]);
    }

    reportFrame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        clientServices.getSdfConfigManager().removeSdfConfigListener(listener);
      }
    });

    reportFrame.setTitle("QoS Reports");
    reportFrame.setLocationRelativeTo(clientServices.getClientActions().getMainFrame());
    reportFrame.setVisible(true);

    return reportFrame;
  }

  /**
   * Returns a fully saturated, full-brightness color whose hue is index/numColors, shifted by -1
   * for even indexes and +1 for odd ones. Color.getHSBColor uses only the fractional part of the
   * hue: index 2 of 8 gives -0.75, read as hue 0.25, and index 3 of 8 gives 1.375, read as 0.375.
   */
  public static Color makeColor(int index, float numColors) {
    float value;
    if ((index % 2) == 0) {
      value = -1f;
    } else {
      value = 1f;
    }

    return Color.getHSBColor((float) (index) / numColors + value, 1.0f, 1.0f);
  }

  /**
   * Opens the window exactly as invokeReport does. When the shown panel is a QoS report panel, it
   * applies qosReportParams to that panel's report and presses execute, so results load without
   * the user acting.
   */
  public static void drillDownToReport(ClientServices clientServices, DeviceSerial deviceSerial, Date startDate, Date endDate, QosReportParams qosReportParams, ComparisonReportParams comparisonParams, String reportNameToSelect) {
    QosReportingFrame reportFrame = invokeReport(clientServices, deviceSerial, startDate, endDate, qosReportParams, comparisonParams, reportNameToSelect);
    if (reportFrame.getReportPanel() instanceof QosBaseReportPanel) {
      @SuppressWarnings("unchecked")
      QosBaseReportPanel<QosReport> panel = (QosBaseReportPanel<QosReport>) reportFrame.getReportPanel();
      panel.getReport().setQosReportParams(qosReportParams);
      panel.clickExecuteButton();
    }
  }

  /**
   * Shows a dialog only when the chart result carries a throwable. The full stack trace is printed
   * into a string and offered as the expandable details, while the main message stays generic.
   */
  public static void handleErrorWarning(QosHistoricalChartDto ifDto, Window parent) {
    if (ifDto.hasThrowable()) {
      Throwable throwable = ifDto.getThrowable();
      String msg = "An error occurred while processing: \n";
      msg = msg + "Check the details for more information.";
      StringWriter detailBuffer = new StringWriter();
      PrintWriter detailPrintWriter = new PrintWriter(detailBuffer);
      throwable.printStackTrace(detailPrintWriter);
      // Closing the PrintWriter flushes it, so the buffer holds the whole trace before toString is
      // called.
      detailPrintWriter.close();
      String details = detailBuffer.toString();
      Icon icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/error.png");
      ExpandableDetailsDialog.showDetailsDlg(parent, "Exception while procesing", msg, details, icon);
    }
  }

  /**
   * Returns the selected device, falling back to the first entry when nothing is selected and to
   * null when the combo is empty. Items must be HistoricalDeviceInfo2, or the cast throws
   * ClassCastException.
   */
  public static HistoricalDeviceInfo2 getDeviceInfoFromComboBox(JComboBox<?> deviceCombo) {
    ValidationUtils.checkNull(deviceCombo);

    HistoricalDeviceInfo2 deviceInfo = null;
    Object selectedItem = deviceCombo.getSelectedItem();
    if (selectedItem == null) {
      if (deviceCombo.getItemCount() > 0) {
        deviceInfo = (HistoricalDeviceInfo2) deviceCombo.getItemAt(0);
      }
    } else {
      deviceInfo = (HistoricalDeviceInfo2) selectedItem;
    }
    return deviceInfo;
  }
}
