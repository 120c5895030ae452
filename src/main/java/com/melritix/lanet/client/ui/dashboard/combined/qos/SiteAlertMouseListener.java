/*
 * Offers a single site alert detail drill-down from a right click on a dashboard flex table. The
 * popup does not depend on the clicked row: showPopup only takes the time window of the underlying
 * FlexEntryTableModel and hands it to a DrilldownReportAction. When chosen, that action opens the
 * report for all devices over the window. Header clicks and tree table clicks do nothing.
 */
package com.melritix.lanet.client.ui.dashboard.combined.qos;

import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.DashboardTablePanelListener;
import com.melritix.lanet.client.ui.dashboard.combined.FlexEntryTableModel;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTable;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTreeTable;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

public class SiteAlertMouseListener extends MouseAdapter implements DashboardTablePanelListener {

    /**
     * Client services passed to each drill-down action; the constructor runs it through
     * ValidationUtils.checkNull before storing it.
     */
    private ClientServices services;

    public SiteAlertMouseListener(ClientServices services) {

        ValidationUtils.checkNull(services);
        this.services = services;
    }

    @Override
    public void mouseClicked(MouseEvent e) {

        // Only right clicks whose source is a FlexTable open the menu.
        if (!SwingUtilities.isRightMouseButton(e)) {
            return;
        }

        if (!(e.getSource() instanceof FlexTable)) {
            return;
        }

        FlexTable table = (FlexTable) e.getSource();
        showPopup(e, table);
    }

    /**
     * Header clicks open no report from this listener.
     */
    @Override
    public void tableHeaderClicked(DashboardTableConfiguration tableConfig, FlexEntryTableModel tableModel, String title) {

    }

    /**
     * The table's model must be a SortableTableModel, or the cast throws ClassCastException; when
     * the unwrapped model is not a FlexEntryTableModel, no popup appears.
     */
    private void showPopup(MouseEvent event, FlexTable table) {
        SortableTableModel sortableModel = (SortableTableModel) table.getModel();
        TableModel model = sortableModel.getActualModel();

        if (model instanceof FlexEntryTableModel) {
            // The only menu item is labelled with the site alert detail display name plus "
            // Report" and carries the model's data start and end times.
            DrilldownReportAction action1 = new DrilldownReportAction(services,
                                                                      QosReportType.SITE_ALERT_DETAIL.getDisplayName(),
                                                                      new Date(((FlexEntryTableModel) model).getDataStartTime()),
                                                                      new Date(((FlexEntryTableModel) model).getDataEndTime()));

            JPopupMenu popup = new JPopupMenu();
            popup.add(action1);

            // The popup opens at the click point, relative to the component that received the
            // event.
            popup.show(event.getComponent(), event.getX(), event.getY());
        }
    }


    @Override
    public void tableRightClicked(MouseEvent event, DashboardTableConfiguration tableConfig, FlexTable table) {

        showPopup(event, table);
    }

    /**
     * Tree tables get no popup from this listener.
     */
    @Override
    public void treeTableRightClicked(MouseEvent event, DashboardTableConfiguration tableConfig, FlexTreeTable treeTable) {

    }

    /**
     * Menu item that opens a named QoS report for all devices; services and report name are
     * null-checked, while the times are stored as given.
     */
    class DrilldownReportAction extends AbstractAction {
        private final ClientServices services;
        private final String reportName;
        private final Date startTime;
        private final Date endTime;

        public DrilldownReportAction(ClientServices services, String reportName, Date startTime, Date endTime) {
            super(reportName + " Report");
            ValidationUtils.checkNull(services);
            ValidationUtils.checkNull(reportName);
            this.services = services;
            this.reportName = reportName;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // When no historical device info exists, an information dialog appears over the window
            // containing the event source and the report is skipped.
            Map<DeviceSerial, HistoricalDeviceInfo2> globalDeviceInfoMap = services.getHistoricalDeviceInfoService()
                                                                                    .getAllHistoricalDevicesInfoMap();
            if (globalDeviceInfoMap.isEmpty()) {
                JComponent parent = null;
                if (e.getSource() instanceof JComponent) {
                    parent = (JComponent) e.getSource();
                }
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parent),
                                              "No devices have been added to the application.",
                                              "Unable to launch QoS Reports",
                                              JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The report always covers all devices with INPUT direction and a CUSTOM range over
            // the stored window; the comparison params carry only the serial.
            DeviceSerial serial = ReportingConstants.ALL_DEVICES_SERIAL;
            QosReportParams qosReportParams = new QosReportParams(serial);
            ComparisonReportParams comparisonParams = new ComparisonReportParams(serial);
            qosReportParams.setDirection(InterfaceDirection.INPUT);
            qosReportParams.setStartDate(startTime);
            qosReportParams.setEndDate(endTime);
            qosReportParams.setReportRange(ReportRange.CUSTOM);
            QosReportUtils.drillDownToReport(services, serial, startTime, endTime, qosReportParams, comparisonParams, reportName);
        }
    }
}
