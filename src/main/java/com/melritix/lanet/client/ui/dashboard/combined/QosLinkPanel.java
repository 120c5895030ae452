/*
 * Builds the dashboard's left-hand link panel for QoS on top of DashboardLinkPanel. It sets the
 * historical-license flag from the QoS monitoring feature, names the tab, and adds a collapsible
 * "QoS Policy" section with a system audit link. Its reports action opens QoS reports for the
 * first viewable device, sorted by system name, over the dashboard's current time window.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.JideBoxLayout;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.qos.audit.QosAuditReportAction;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2SystemNameComparator;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class QosLinkPanel extends DashboardLinkPanel {

  public QosLinkPanel(ClientServices services) {
    super(services);

    historicalLicenseEnabled = services.getClientLicensePropertiesService()
        .getLicenseFeatures().isQosMonitoringEnabled();

    tabName = "Device/QoS Triggers";
  }

  /**
   * Runs the inherited setup first, so the QoS policy pane is added after the base panel's own
   * content.
   */
  @Override
  protected void init() {
    super.init();

    // Build the QoS Policy panel
    add(createQosPolicyPanel(), "fix");
  }

  @Override
  protected AbstractAction createReportsAction(String name) {
    return new AbstractAction(name) {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Until dates are set, the window ends now and spans the selected interval; a query
        // interval of 900000 ms puts the start 15 minutes earlier. Because the fields are assigned
        // here, later clicks reuse these dates until new ones are set.
        if (null == startDate || null == endDate) {
          endDate = new Date();
          startDate = new Date(endDate.getTime() - selectedInterval.getQueryInterval());
        }

        Map<DeviceSerial, HistoricalDeviceInfo2> globalDeviceInfoMap = services.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap();

        // An empty device map and a user with no viewable devices get different dialogs, and
        // either one stops the report.
        if (globalDeviceInfoMap.isEmpty()) {
          JOptionPane.showMessageDialog(getParentWindow(),
              "No devices have been added to the application.",
              "Unable to launch QoS Reports",
              JOptionPane.INFORMATION_MESSAGE);
          return;
        }

        if (UserDeviceUtils.getViewableHistoricalDevices(services).isEmpty()) {
          ClientDialogs.showAllUnauthorizedDeviceAccessWarningDialog(getParentWindow());
          return;
        }

        // Initially set the device as the first device found,
        // sorted by system name.
        List<HistoricalDeviceInfo2> deviceInfos = new ArrayList<HistoricalDeviceInfo2>(UserDeviceUtils.getViewableHistoricalDevices(services));
        Collections.sort(deviceInfos, new HistoricalDeviceInfo2SystemNameComparator());
        DeviceSerial deviceSerial = deviceInfos.get(0).getDeviceSerial();

        QosReportParams qosReportParams = new QosReportParams(deviceSerial);

        // Set the dialog within the start and end dates of the selected range.
        qosReportParams.setReportRange(ReportRange.CUSTOM);
        qosReportParams.setStartDate(startDate);
        qosReportParams.setEndDate(endDate);

        ComparisonReportParams comparisonParams = new ComparisonReportParams(deviceSerial);

        // Set the dialog within the start and end dates of the selected range.
        comparisonParams.setReportRange(ReportRange.CUSTOM);
        comparisonParams.setStartDate(startDate);
        comparisonParams.setEndDate(endDate);

        // Input direction is set on the main report parameters only.
        qosReportParams.setDirection(InterfaceDirection.INPUT);

        QosReportUtils.invokeReport(services, deviceSerial, startDate, endDate, qosReportParams, comparisonParams, null);
      }
    };
  }

  private Component createQosPolicyPanel() {
    JPanel panel = new JPanel();
    panel.setBackground(Color.WHITE);
    // Vertical layout with a 5-pixel gap, holding the audit link and then a 20-pixel filler.
    panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS, 5));
    panel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

    // Add the QoS policy links
    panel.add(createQosAuditLink(), "fix");
    panel.add(createFillerPanel(20), "fix");

    CollapsiblePane pane = new CollapsiblePane("QoS Policy");
    pane.setForeground(Color.BLACK);
    pane.setContentPane(panel);
    return pane;
  }

  private Component createQosAuditLink() {
    return createLink(new AbstractAction("QoS System Audit") {

      @Override
      public void actionPerformed(ActionEvent e) {
        // A new audit action is built on every click and its report is run right away.
        QosAuditReportAction action = new QosAuditReportAction(getParentWindow(), services);
        action.executeBuildReport();
      }
    });
  }
}
