/*
 * Handles mouse events on QoS burstable-rate dashboard tables and opens QoS reports for the
 * clicked row. Clicking a row, either with a left double-click or through the popup opened by a
 * right-click, stores that row's device serial and trimmed interface name in fields of the
 * listener. The inner report action reads these fields only when it runs, so a row must be
 * resolved before any action executes. A header click skips the row lookup and opens the WAN site
 * report for all devices over the table's time range.
 */
package com.melritix.lanet.client.ui.dashboard.combined.qos;

import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.DashboardTablePanelListener;
import com.melritix.lanet.client.ui.dashboard.combined.FlexEntryTableModel;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTable;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTreeTable;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultStringValue;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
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

public class QosBurstableRateMouseListener extends MouseAdapter implements DashboardTablePanelListener {
    private ClientServices services;
    /**
     * Built once from services and used to look up the "ALL" template, where the interface-name
     * field is found.
     */
    private FlexFlowTemplateConfigurationManager manager;
    /**
     * Written by each row click and read by QosBurstableReportAction.executeAction when it runs. A
     * popup action therefore uses the row that was clicked last before it was chosen.
     */
    private DeviceSerial serial;
    private String interfaceName;
    /**
     * Passed to the report as its destination; no method shown assigns it, so it stays null.
     */
    private String siteName;

    public QosBurstableRateMouseListener(ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
        this.manager = new ClientFlexFlowTemplateConfigurationManager(this.services);
    }

    @Override
    public void mouseClicked(MouseEvent event) {

        if (!SwingUtilities.isLeftMouseButton(event) && !SwingUtilities.isRightMouseButton(event)) {
            return;
        }

        if (!(event.getSource() instanceof FlexTable)) {
            return;
        }
        FlexTable table = (FlexTable) event.getSource();

        if (SwingUtilities.isRightMouseButton(event)) {
            this.showPopup(event, table);
        } else if (SwingUtilities.isLeftMouseButton(event)) {
            if (event.getClickCount() == 2) {
                launchInterfaceUtilizationReport(event, table);
            }
        }
    }

    @Override
    public void tableHeaderClicked(DashboardTableConfiguration tableConfig, FlexEntryTableModel tableModel, String title) {
        final QosReportParams params = new QosReportParams(ReportingConstants.ALL_DEVICES_SERIAL, null, InterfaceDirection.OUTPUT,
                new Date(tableModel.getDataStartTime()), new Date(tableModel.getDataEndTime()));
        params.setReportRange(ReportRange.CUSTOM);

        final ComparisonReportParams qosComparisonParams = new ComparisonReportParams(params.getDeviceSerial());
        qosComparisonParams.setStartDate(params.getStartDate());
        qosComparisonParams.setEndDate(params.getEndDate());
        qosComparisonParams.setDeviceSerial(params.getDeviceSerial());
        qosComparisonParams.setReportRange(ReportRange.CUSTOM);
        qosComparisonParams.setDirection(params.getDirection());
        qosComparisonParams.setClassQueryType(params.getClassQueryType());

        QosReportUtils.drillDownToReport(services, ReportingConstants.ALL_DEVICES_SERIAL, params.getStartDate(), params.getEndDate(), params, qosComparisonParams, QosReportType.WAN_SITE.getDisplayName());
    }

    /**
     * rowAtPoint gives a negative index for a point below the last row, which stops the launch.
     * getActualRowAt maps the view row to the model row so that sorting does not pick the wrong
     * entry.
     */
    private void launchInterfaceUtilizationReport(MouseEvent event, FlexTable table) {
        int rowIndex = table.rowAtPoint(event.getPoint());
        if (rowIndex < 0) {
            return;
        }
        int modelIndex = table.getActualRowAt(rowIndex);

        // Get the target entry
        SortableTableModel sortableModel = (SortableTableModel) table.getModel();
        TableModel model = sortableModel.getActualModel();
        if (model instanceof FlexEntryTableModel) {
            FlexEntryTableModel flexModel = (FlexEntryTableModel) model;
            SystemFlexEntry entry = flexModel.getEntryAt(modelIndex);
            serial = entry.getAggregateEntry().getDeviceSerial();

            FlexFlowTemplateConfiguration template = manager.getFlexFlowTemplateConfiguration("ALL");
            FlexFlowTemplateField interfaceField = template.getFlexFlowTemplateField(SnmpInfoElements.INTERFACE_NAME.getId());

            // The interface value is expected to be an FFDefaultStringValue; it is trimmed before
            // being stored as the report interface.
            FFDefaultStringValue interValue = ((FFDefaultStringValue) FlexEntryUtil.getValueAtLegacy(interfaceField, entry.getAggregateEntry(), null));
            interfaceName = (interValue.getObjectValue()).trim();

            Date startTime = new Date(flexModel.getDataStartTime());
            Date endTime = new Date(flexModel.getDataEndTime());

            // Launch the interface utilization report
            QosBurstableReportAction launchInterfaceUtilizationAction = new QosBurstableReportAction(services, QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION.getDisplayName(), startTime, endTime);
            // Runs at once with the table as parent, instead of waiting for a menu choice.
            launchInterfaceUtilizationAction.executeAction(table);
        }
    }

    /**
     * Resolves the row the same way as the double-click path. It then offers bandwidth-utilization
     * and CPU/memory reports for that row at the click position.
     */
    private void showPopup(MouseEvent event, FlexTable table) {
        int rowIndex = table.rowAtPoint(event.getPoint());
        if (rowIndex < 0) {
            return;
        }
        int modelIndex = table.getActualRowAt(rowIndex);

        // Get the target entry
        SortableTableModel sortableModel = (SortableTableModel) table.getModel();
        TableModel model = sortableModel.getActualModel();
        if (model instanceof FlexEntryTableModel) {
            FlexEntryTableModel flexModel = (FlexEntryTableModel) model;
            SystemFlexEntry entry = flexModel.getEntryAt(modelIndex);
            serial = entry.getAggregateEntry().getDeviceSerial();

            FlexFlowTemplateConfiguration template = manager.getFlexFlowTemplateConfiguration("ALL");
            FlexFlowTemplateField interfaceField = template.getFlexFlowTemplateField(SnmpInfoElements.INTERFACE_NAME.getId());

            FFDefaultStringValue interValue = ((FFDefaultStringValue) FlexEntryUtil.getValueAtLegacy(interfaceField, entry.getAggregateEntry(), null));
            interfaceName = (interValue.getObjectValue()).trim();

            Date startTime = new Date(flexModel.getDataStartTime());
            Date endTime = new Date(flexModel.getDataEndTime());

            // Create actions for each report
            QosBurstableReportAction interfaceBandwidthAction = new QosBurstableReportAction(services, QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION.getDisplayName(), startTime, endTime);
            QosBurstableReportAction cpuMemoryAction = new QosBurstableReportAction(services, QosReportType.DEVICE_CPU_MEMORY_USAGE.getDisplayName(), startTime, endTime);

            // Show the popup menu
            JPopupMenu popup = new JPopupMenu();
            popup.add(interfaceBandwidthAction);
            popup.add(cpuMemoryAction);
            popup.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    @Override
    public void tableRightClicked(MouseEvent event, DashboardTableConfiguration tableConfig, FlexTable table) {
        this.showPopup(event, table);
    }

    @Override
    public void treeTableRightClicked(MouseEvent event, DashboardTableConfiguration tableConfig, FlexTreeTable treeTable) {
        // Nothing to do
    }


    /**
     * Popup menu item and direct launcher for one named report; its label is the report name
     * followed by " Report". The time window is fixed at creation, but the device, interface and
     * site come from the outer listener when the action runs.
     */
    class QosBurstableReportAction extends AbstractAction {
        private final ClientServices services;
        private final String reportName;
        private final Date startTime;
        private final Date endTime;

        public QosBurstableReportAction(ClientServices services, String reportName, Date startTime, Date endTime) {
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
            JComponent parent = null;

            if (e.getSource() instanceof JComponent) {
                parent = (JComponent) e.getSource();
            }

            executeAction(parent);
        }


        /**
         * Stops with an information dialog when no historical devices are known. Otherwise it
         * drills into the named report for the stored serial and interface, with the default class
         * excluded, a custom date range and input direction. The comparison parameters carry only
         * the serial.
         */
        public void executeAction(JComponent parent) {

            Map<DeviceSerial, HistoricalDeviceInfo2> globalDeviceInfoMap = services.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap();
            if (globalDeviceInfoMap.isEmpty()) {
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parent),
                        "No devices have been added to the application.", "Unable to launch QoS Reports", JOptionPane.INFORMATION_MESSAGE
                );
                return;
            }
            final QosReportParams qosReportParams = new QosReportParams(serial);
            qosReportParams.setDeviceInterface(interfaceName);
            qosReportParams.setDestination(siteName);
            qosReportParams.setExcludeDefaultClass(true);
            qosReportParams.setReportRange(ReportRange.CUSTOM);
            qosReportParams.setStartDate(startTime);
            qosReportParams.setEndDate(endTime);

            final ComparisonReportParams comparisonParams = new ComparisonReportParams(serial);

            qosReportParams.setDirection(InterfaceDirection.INPUT);

            QosReportUtils.drillDownToReport(services, serial, startTime, endTime, qosReportParams, comparisonParams, reportName);
        }
    }
}
