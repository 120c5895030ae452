/*
 * Adds QoS report drill-downs to a dashboard table of WAN sites. A right click on a flex table
 * row, whether it arrives through mouseClicked or tableRightClicked, runs showPopup. showPopup
 * stores the clicked entry's device serial, interface name and site name in this listener's fields
 * and offers three report actions over the table's time window. Each QosWanSiteReportAction is an
 * inner class that reads those fields only when its menu item is chosen, so the values come from
 * the row of the most recent popup. A header click instead opens the WAN site report across all
 * devices for the same window.
 */
package com.melritix.lanet.client.ui.dashboard.combined.qos;

import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.collection.ImmutableMap;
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

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

public class QosWanSiteMouseListener extends MouseAdapter implements DashboardTablePanelListener {

    /**
     * Client services passed to every report drill-down and to each menu action; the constructor
     * runs it through ValidationUtils.checkNull before storing it.
     */
    private ClientServices services;

    /**
     * Source of the template used to find the interface and site fields of a clicked row; built
     * once from the services in the constructor.
     */
    private FlexFlowTemplateConfigurationManager manager;

    /**
     * Serial, interface and site of the last right-clicked row. showPopup writes them before it
     * creates any action, and QosWanSiteReportAction.actionPerformed reads them later, so a second
     * popup replaces the values seen by the menu items of the first.
     */
    private DeviceSerial serial;
    private String interfaceName;
    private String siteName;

    public QosWanSiteMouseListener(ClientServices services) {

        ValidationUtils.checkNull(services);
        this.services = services;
        manager = new ClientFlexFlowTemplateConfigurationManager(services);
    }


    @Override
    public void mouseClicked(MouseEvent e) {

        // Only right clicks whose source is a FlexTable open the menu; other buttons and other
        // components are ignored.
        if (!SwingUtilities.isRightMouseButton(e)) {
            return;
        }

        if (!(e.getSource() instanceof FlexTable)) {
            return;
        }

        FlexTable table = (FlexTable) e.getSource();
        showPopup(e, table);
    }

    @Override
    public void tableHeaderClicked(DashboardTableConfiguration tableConfig, FlexEntryTableModel tableModel, String title) {

        // Builds the WAN site report for all devices with OUTPUT direction over the table model's
        // data start and end times, marked CUSTOM to match those explicit dates.
        QosReportParams params = new QosReportParams(ReportingConstants.ALL_DEVICES_SERIAL,
                                                     null,
                                                     InterfaceDirection.OUTPUT,
                                                     new Date(tableModel.getDataStartTime()),
                                                     new Date(tableModel.getDataEndTime()));
        params.setReportRange(ReportRange.CUSTOM);
        // The comparison params copy the serial, dates, direction and class query type from the
        // primary params, so both describe the same all-device window.
        ComparisonReportParams qosComparisonParams = new ComparisonReportParams(params.getDeviceSerial());
        qosComparisonParams.setStartDate(params.getStartDate());
        qosComparisonParams.setEndDate(params.getEndDate());
        qosComparisonParams.setDeviceSerial(params.getDeviceSerial());
        qosComparisonParams.setReportRange(ReportRange.CUSTOM);
        qosComparisonParams.setDirection(params.getDirection());
        qosComparisonParams.setClassQueryType(params.getClassQueryType());
        QosReportUtils.drillDownToReport(services,
                                         ReportingConstants.ALL_DEVICES_SERIAL,
                                         params.getStartDate(),
                                         params.getEndDate(),
                                         params,
                                         qosComparisonParams,
                                         QosReportType.WAN_SITE.getDisplayName());
    }

    /**
     * Builds the popup for the row under the pointer. The table's model must be a
     * SortableTableModel, or the cast throws ClassCastException; when the unwrapped model is not a
     * FlexEntryTableModel, no popup appears and the stored fields keep their old values.
     */
    private void showPopup(MouseEvent event, FlexTable table) {
        // We need the model index because we apply sorting to the flex table
        int rowIndex = table.rowAtPoint(event.getPoint());
        int modelIndex = table.getActualRowAt(rowIndex);

        // Unwraps the sorting model to reach the underlying table model
        SortableTableModel sortableModel = (SortableTableModel) table.getModel();
        TableModel model = sortableModel.getActualModel();

        if (model instanceof FlexEntryTableModel) {
            FlexEntryTableModel flexModel = (FlexEntryTableModel) model;
            // Reading the entry by model index keeps the chosen entry matched to the visible row
            // even after the view has been re-sorted.
            SystemFlexEntry entry = flexModel.getEntryAt(modelIndex);

            // retrieving the serial of the device
            serial = entry.getAggregateEntry().getDeviceSerial();

            // Both field lookups below use this one template, and the row's aggregate entry
            // supplies the values for both fields.
            FlexFlowTemplateConfiguration template = manager.getFlexFlowTemplateConfiguration("ALL");

            // retrieving the interface field for the site device to display later on the report.
            FlexFlowTemplateField interfaceField = template.getFlexFlowTemplateField(SnmpInfoElements.INTERFACE_NAME.getId());
            // The value must be an FFDefaultStringValue, or the cast throws ClassCastException; it
            // is trimmed so surrounding spaces do not reach the report's interface parameter.
            FFDefaultStringValue interValue = (FFDefaultStringValue) FlexEntryUtil.getValueAtLegacy(interfaceField,
                                                                                                    entry.getAggregateEntry(),
                                                                                                    null);
            interfaceName = interValue.getObjectValue().trim();

            // retrieving the site name for the site device to display later on the report.
            FlexFlowTemplateField siteField = template.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId());
            FFDefaultStringValue siteValue = (FFDefaultStringValue) FlexEntryUtil.getValueAtLegacy(siteField,
                                                                                                   entry.getAggregateEntry(),
                                                                                                   null);
            // The trimmed site name later becomes the report's destination parameter.
            siteName = siteValue.getObjectValue().trim();

            // The model's data window is turned into Dates once, and all three actions receive the
            // same start and end.
            Date startTime = new Date(flexModel.getDataStartTime());
            Date endTime = new Date(flexModel.getDataEndTime());

            // The three actions differ only in report type; each menu label is the type's display
            // name followed by " Report".
            QosWanSiteReportAction action1 = new QosWanSiteReportAction(services, QosReportType.SITE.getDisplayName(), startTime, endTime);
            QosWanSiteReportAction action2 = new QosWanSiteReportAction(services,
                                                                        QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION.getDisplayName(),
                                                                        startTime,
                                                                        endTime);
            QosWanSiteReportAction action3 = new QosWanSiteReportAction(services,
                                                                        QosReportType.DEVICE_CPU_MEMORY_USAGE.getDisplayName(),
                                                                        startTime,
                                                                        endTime);

            JPopupMenu popup = new JPopupMenu();
            popup.add(action1);
            popup.add(action2);
            popup.add(action3);

            // The popup opens at the click point, in coordinates relative to the component that
            // received the event.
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
     * Menu item that opens one named QoS report for the stored row; services and report name are
     * null-checked, while the start and end times are stored as given.
     */
    class QosWanSiteReportAction extends AbstractAction {
        private final ClientServices services;
        private final String reportName;
        private final Date startTime;
        private final Date endTime;

        public QosWanSiteReportAction(ClientServices services, String reportName, Date startTime, Date endTime) {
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

            // When the historical device info map is empty, an information dialog appears over the
            // window containing the event source and no report is opened.
            ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> globalDeviceInfoMap = services.getHistoricalDeviceInfoService()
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
            // The report targets the stored serial, with the interface, the site as destination,
            // the default class excluded, INPUT direction and a CUSTOM range over the stored
            // window; the comparison params carry only the serial.
            QosReportParams qosReportParams = new QosReportParams(serial);
            qosReportParams.setDeviceInterface(interfaceName);
            qosReportParams.setDestination(siteName);
            qosReportParams.setExcludeDefaultClass(true);
            qosReportParams.setReportRange(ReportRange.CUSTOM);
            qosReportParams.setStartDate(startTime);
            qosReportParams.setEndDate(endTime);
            ComparisonReportParams comparisonParams = new ComparisonReportParams(serial);
            qosReportParams.setDirection(InterfaceDirection.INPUT);
            QosReportUtils.drillDownToReport(services, serial, startTime, endTime, qosReportParams, comparisonParams, reportName);
        }
    }
}
