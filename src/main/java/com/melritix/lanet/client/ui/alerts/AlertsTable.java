/*
 * Shows alerts from an AlertsTableModel in a sortable Swing table with sized columns, formatted
 * times, detail tooltips and keyboard or menu removal of the selected rows. A right-click builds a
 * popup for the clicked alert. It looks up the alert's device by IP address, fills QoS, NetFlow,
 * routing and spanning-tree report parameters for a window from 30 minutes before to 30 minutes
 * after the alert, and adds an Open Report item and flow drilldown items chosen by the alert's
 * trigger. setClientServices must be called before right-clicks do anything, because both the
 * services and the drilldown manager it creates are needed to build the popup.
 */
package com.melritix.lanet.client.ui.alerts;

import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ui.ActionBean;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.dashboard.AlertsTableModel;
import com.melritix.lanet.client.ui.layer2.reporting.LanReportingUtils;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexDrilldownBasicPopupFactory;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexDrilldownOptions;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexFlowDrilldownManager;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.client.ui.routing.reporting.RoutingReportingUtils;
import com.melritix.lanet.client.ui.table.CharacterLimitingTableCellRenderer;
import com.melritix.lanet.client.ui.topology.system.NoLicenseForTechnologyUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.alert.AlertField;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.lan.reporting.LanReportParams;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;
import com.melritix.lanet.commons.core.lan.reporting.StpStateReportParams;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.qos.QosClassQueryType;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.routing.report.RoutingReportParams;
import com.melritix.lanet.commons.core.routing.report.RoutingReportType;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * View rows can differ from model rows once the table is sorted or filtered, so every lookup into
 * tableModel first maps the view row to a model row.
 */
public class AlertsTable extends SortableTable {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The model given to the superclass is kept here so that alerts can be read by model row
     * through getValueAt(row) and removed through removeAlerts.
     */
    private AlertsTableModel tableModel;
    /**
     * Stays null until setClientServices runs, and the right-click handler returns early while it
     * is null.
     */
    private ClientServices clientServices;
    private FileLocations fileLocations;
    /**
     * A new popup is built on every right-click, replacing the previous one, so menu items never
     * carry over between alerts.
     */
    private JPopupMenu popup;
    /**
     * Used inside the Open Report action when the item is clicked. Popup building uses its own
     * local ReportConfigurationManager for the report-group lists.
     */
    private ReportConfigurationManager reportManager;
    /**
     * Set while the popup is built when the alert has a Test ID field, and read later when Open
     * Report is clicked for an IP SLA trigger. Because it is a field, the click reads whatever
     * value it holds at that moment.
     */
    private String testId = "";
    private IpSla.Type errorType;
    /**
     * A single formatter shared by every Time cell the renderer paints.
     */
    private SimpleDateFormat formatter;
    private QuickTableFilterField filter;
    /**
     * Created in setClientServices, so it is null until then. It is reconfigured with the allowed
     * reports and current parameters each time a flow popup is built.
     */
    private FlexFlowDrilldownManager flowDrilldownManager;

    /**
     * JTable.getColumn looks columns up by identifier and throws IllegalArgumentException when
     * none matches, so the model must expose columns identified as Time, Severity, Group and
     * Details.
     */
    public AlertsTable(AlertsTableModel tableModel, FileLocations fileLocations, QuickTableFilterField filter) {
        super(tableModel);
        this.tableModel = tableModel;
        this.fileLocations = fileLocations;
        this.filter = filter;
        this.reportManager = new ReportConfigurationManager();
        // Keeping columns in fixed positions lets the tooltip code test a fixed column index.
        getTableHeader().setReorderingAllowed(false);
        setShowGrid(false);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setRowSelectionAllowed(true);
        // Sorting is by one column at a time, with no sort-order numbers drawn in the header.
        setMultiColumnSortable(false);
        setShowSortOrderNumber(false);

        setSortingEnabled(true);
        setModel(tableModel);
        // Resizing is off while fixed widths are applied, then switched to subsequent-columns mode
        // once the widths are set.
        setAutoResizeMode(AUTO_RESIZE_OFF);

        // The time column starts at 150 pixels and can grow to at most 190. Severity gets 75 and
        // at most 90.
        getColumn("Time").setPreferredWidth(150);
        getColumn("Time").setMaxWidth(190);
        getColumn("Severity").setPreferredWidth(75);
        getColumn("Severity").setMaxWidth(90);

        // size the group column to fit the longest group name
        int groupWidth = calculateMaxGroupColumnPixelWidth();
        // Using the measured width as both maximum and preferred width keeps the column just wide
        // enough for the widest group name.
        getColumn("Group").setMaxWidth(groupWidth);
        getColumn("Group").setPreferredWidth(groupWidth);

        getColumn("Details").setPreferredWidth(250);
        setAutoResizeMode(AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        // A 12-hour clock with an AM/PM marker, so a time three seconds after 14:05 renders as
        // "02:05:03 PM" after the date part.
        formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a");
        // The Time renderer reads the formatter field each time it paints, so the renderers are
        // installed after the formatter is created.
        applyRenderers();

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent mouseEvent) {
                // Defensive checks: a null event or a null point ends handling before any row
                // lookup.
                if (mouseEvent == null) {
                    return;
                }
                if (mouseEvent.getPoint() == null) {
                    return;
                }

                // Only right-clicks are handled here. Other clicks keep the table's normal
                // selection behaviour.
                if (SwingUtilities.isRightMouseButton(mouseEvent)) {
                    if (clientServices == null) {
                        // client services are set later through setClientServices()
                        return;
                    }
                    // originalRowAtPoint gives the row under the pointer and getActualRowAt maps
                    // it to the model row. The result is -1 when the click lands below the last
                    // row, and then no popup appears.
                    int row = getActualRowAt(originalRowAtPoint(mouseEvent.getPoint()));
                    if (row != -1) {
                        Alert selectedAlert = AlertsTable.this.tableModel.getValueAt(row);
                        // The popup is built for this alert first, then shown at the click
                        // position relative to the table.
                        createRightClickPopup(selectedAlert);
                        popup.show(AlertsTable.this, mouseEvent.getX(), mouseEvent.getY());
                    }
                }
            }
        });

        // The table starts sorted by its first column.
        sortColumn(0);

        // don't start editing cells on key strokes
        putClientProperty("JTable.autoStartsEdit", false);

        // The action is a field with an initializer, and field initializers run before the
        // constructor body, so it is already built when it is registered here.
        getActionMap().put("delete-selected", removeSelectedAlertsAction);

        // Alerts table should respond to the delete key regardless of focus
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete-selected");
        // With the binding in the focused-window, focused and ancestor maps, Delete removes the
        // selected alerts wherever focus sits in the window.
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete-selected");
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete-selected");
    }

    /**
     * Measures every TriggerGroup display name in the table font and adds 8 pixels of padding. For
     * example, names 92 and 110 pixels wide give max(100, 118) = 118. With no groups the result is
     * 0.
     */
    private int calculateMaxGroupColumnPixelWidth() {
        FontMetrics fontMetrics = getFontMetrics(getFont());
        int maxWidth = 0;

        for (TriggerGroup group : TriggerGroup.values()) {
            maxWidth = Math.max(maxWidth, fontMetrics.stringWidth(group.getDisplayName()) + 8);
        }
        return maxWidth;
    }

    /**
     * this will create the correct report links on right-click based on available parameters
     */
    private void createRightClickPopup(final Alert selectedAlert) {
        // The previous popup is discarded. Items are added to this fresh menu in order: Open
        // Report, drilldowns, separator, and finally the remove item.
        popup = new JPopupMenu();
        IpAddress alertIp = null;
        try {
            // A missing Device address field throws NoSuchObjectException, which is ignored.
            // alertIp then stays null, and the whole report section is skipped.
            alertIp = (IpAddress) selectedAlert.getFieldValue("Device address");
        } catch (NoSuchObjectException e1) {
        }

        // Without an address, only the final trigger switch and the remove item apply, so the
        // popup holds just the remove item.
        if (alertIp != null) {
            ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> globalDeviceInfo = clientServices.getHistoricalDeviceInfoService()
                    .getAllHistoricalDevicesInfoMap();

            DeviceSerial findSerial = null;
            // The whole device map is scanned without stopping. When several devices share the
            // address, the serial of the last matching entry in iteration order is kept.
            for (Map.Entry<DeviceSerial, HistoricalDeviceInfo2> entry : globalDeviceInfo.entrySet()) {
                if (entry.getValue().getDeviceAddress().equals(alertIp.getIpv4Address())) {
                    findSerial = entry.getValue().getDeviceSerial();
                }
            }

            // Returns with only the remove item added, so the popup the caller shows holds no
            // report items.
            if (findSerial == null) {
                // The message dialog is modal, so it must be dismissed before the caller shows the
                // popup.
                JOptionPane.showMessageDialog(this, "Unable to find a device serial for ip: " + alertIp.getIpv4Address().format());
                popup.add(new JMenuItem(removeSelectedAlertsAction));
                return;
            }

            // A final copy lets the anonymous Open Report action capture the serial.
            final DeviceSerial deviceSerial = findSerial;

            // report period spans 30 minutes before and after the alert time
            long alertTime = selectedAlert.getTime();
            // The window is 1,800,000 ms on each side. An alert at 12:00:00 gives a report range
            // from 11:30:00 to 12:30:00.
            long alertStart = alertTime - (TimeUnit.MINUTES.toMillis(30));
            long alertEnd = alertTime + (TimeUnit.MINUTES.toMillis(30));
            final Date alertStartDate = new Date(alertStart);
            final Date alertEndDate = new Date(alertEnd);

            String interfaceName = null;
            InterfaceDirection interfaceDirection = null;
            // Supplies the report-group lists used while the popup is built. Click-time report
            // lookups go through the reportManager field instead.
            ReportConfigurationManager rcm = new ReportConfigurationManager();

            // The loop stops at the first Interface name field. A Test ID field is read only if it
            // comes before that point. interfaceName stays null when the alert has no interface.
            for (AlertField field : selectedAlert.getFields()) {
                if (field.getName().equals("Interface name")) {
                    interfaceName = selectedAlert.getFieldValueAsString("Interface name");
                    break;
                }
                if (field.getName().equals("Test ID")) {
                    testId = selectedAlert.getFieldValueAsString("Test ID");
                }
            }

            // The QoS, comparison, NetFlow and routing parameter objects all share the same serial
            // and window and use the CUSTOM range, so every report opened from this popup covers
            // the same hour.
            final QosReportParams qosParams = new QosReportParams(deviceSerial);
            qosParams.setStartDate(alertStartDate);
            qosParams.setEndDate(alertEndDate);
            qosParams.setDeviceSerial(deviceSerial);
            qosParams.setReportRange(ReportRange.CUSTOM);
            qosParams.setDeviceInterface(interfaceName);

            // Any Interface direction value whose text matches the INPUT display name, ignoring
            // case, selects INPUT. Any other value selects OUTPUT. With no such field,
            // interfaceDirection stays null.
            for (AlertField field : selectedAlert.getFields()) {
                if (field.getName().equals("Interface direction")) {
                    if (selectedAlert.getFieldValue("Interface direction").toString().toLowerCase()
                            .equals(InterfaceDirection.INPUT.getDisplayName().toLowerCase())) {
                        qosParams.setDirection(InterfaceDirection.INPUT);
                        interfaceDirection = InterfaceDirection.INPUT;
                    } else {
                        qosParams.setDirection(InterfaceDirection.OUTPUT);
                        interfaceDirection = InterfaceDirection.OUTPUT;
                    }
                }
            }
            // The comparison parameters receive the direction found above, which is null when the
            // alert has no Interface direction field.
            final ComparisonReportParams qosComparisonParams = new ComparisonReportParams(deviceSerial);
            qosComparisonParams.setStartDate(alertStartDate);
            qosComparisonParams.setEndDate(alertEndDate);
            qosComparisonParams.setDeviceSerial(deviceSerial);
            qosComparisonParams.setReportRange(ReportRange.CUSTOM);
            qosComparisonParams.setDirection(interfaceDirection);

            // This one object is changed twice: by the build-time trigger switch below, and again
            // by the Open Report action when it is clicked. The action therefore sees any
            // direction or technology set at build time.
            final NetFlowReportParameters netFlowReportParams = new NetFlowReportParameters(deviceSerial);
            netFlowReportParams.setStartDate(alertStartDate);
            netFlowReportParams.setEndDate(alertEndDate);
            netFlowReportParams.setDeviceSerial(deviceSerial);
            netFlowReportParams.setReportRange(ReportRange.CUSTOM);
            netFlowReportParams.setInterfaceName(interfaceName);

            final RoutingReportParams routingReportParams = new RoutingReportParams();
            routingReportParams.setStartDate(alertStartDate);
            routingReportParams.setEndDate(alertEndDate);
            routingReportParams.setDeviceSerial(deviceSerial);
            routingReportParams.setReportRange(ReportRange.CUSTOM);

            // A null direction counts as not INPUT, so an alert without an Interface direction
            // gets "Outbound".
            LanReportParams lanReportParams = new LanReportParams(ReportRange.CUSTOM, deviceSerial,
                    (interfaceDirection == InterfaceDirection.INPUT ? "Inbound" : "Outbound"), alertStartDate, alertEndDate);

            final StpStateReportParams stpReportParams = new StpStateReportParams(false, alertTime, null, null);

            // Without historical flow support in the license, no Open Report item, drilldowns or
            // separator are added, and the popup holds only the remove item.
            LicenseFeatures licenseFeatures = clientServices.getClientLicensePropertiesService().getLicenseFeatures();

            if (NoLicenseForTechnologyUtils.isHistoricalFlowSupported(licenseFeatures)) {
                // The body runs only when the item is clicked. It looks up the trigger again and
                // uses the parameter objects captured at build time, so changes made at build time
                // are still present.
                popup.add(new AbstractAction("Open Report") {
                    public void actionPerformed(ActionEvent ae) {
                        // Each trigger maps to one report type, and related triggers share a case.
                        // A trigger with no case here falls to default.
                        switch (Triggers.getTrigger(selectedAlert.getTriggerDescriptor().getId())) {
                        case QOS_HIGH_CPU:
                            QosReportUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate, qosParams,
                                    qosComparisonParams, QosReportType.DEVICE_CPU_MEMORY_USAGE.getDisplayName());
                            break;
                        case QOS_HIGH_MEMORY:
                            QosReportUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate, qosParams,
                                    qosComparisonParams, QosReportType.DEVICE_CPU_MEMORY_USAGE.getDisplayName());
                            break;
                        case QOS_INTERFACE_DROPS_RATE:
                        case INTERFACE:
                            QosReportUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate, qosParams,
                                    qosComparisonParams, QosReportType.INTERFACE.getDisplayName());
                            break;
                        case QOS_CLASS_DROPS_RATE:
                        case QOS_CLASS_DEFAULT_DROPS_RATE:
                        case QOS_CLASS_DROPS_CONTEXT:
                            // The class query type is set on the shared qosParams at click time,
                            // so it stays set for later clicks on the same popup.
                            qosParams.setClassQueryType(QosClassQueryType.DROPPED);

                            QosReportUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate, qosParams,
                                    qosComparisonParams, QosReportType.CLASS_DROP.getDisplayName());
                            break;
                        case QOS_CLASS_PRE:
                            qosParams.setClassQueryType(QosClassQueryType.PRE_POLICY);

                            QosReportUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate, qosParams,
                                    qosComparisonParams, QosReportType.CLASS.getDisplayName());
                            break;
                        case QOS_CLASS_POST:
                            qosParams.setClassQueryType(QosClassQueryType.POST_POLICY);
                            QosReportUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate, qosParams,
                                    qosComparisonParams, QosReportType.CLASS.getDisplayName());
                            break;
                        case NBAR:
                            QosReportUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate, qosParams,
                                    qosComparisonParams, QosReportType.NBAR.getDisplayName());
                            break;
                        case IPSLA_VOICE_LOW_MOS:
                        case IPSLA_HIGH_RTT:
                        case IPSLA_VOICE_JITTER_PACKET_LOSS_RATE:
                        case IPSLA_ERROR_RATE:
                        case IPSLA_VOICE_ERROR_RATE:
                        case IPSLA_VO_HIGH_ONE_WAY_AVG_LATENCY:
                        case IPSLA_VO_IA_JITTER:
                        case IPSLA_VO_PACKET_LOSS_SD_RATE:
                            // The IP SLA report gets the testId field as it stands at click time,
                            // with the test type passed as UNKNOWN.
                            ClientIpslaReportUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate,
                                    IpslaReportType.SINGLE_TEST_TIME_SERIES.getDisplayName(), testId, IpSla.Type.UNKNOWN);
                            break;
                        case NETFLOW_BLACKLISTED_ADDRESS:
                            netFlowReportParams.setSortBy(TotalDataSortBy.FLOW);
                            netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                            // Blacklisted-address alerts open the top conversations report with
                            // the parameters sorted by flow count as a time series.
                            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices,
                                    reportManager.getReportDefinition(ReportTypeDto.TOP_CONVERSATIONS), netFlowReportParams);
                            break;
                        case NETFLOW_PERFMON_EVENT_LOSS_COUNT:
                            netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.MEDIANET);
                            netFlowReportParams.setSortBy(TotalDataSortBy.LOSS_EVENT_COUNT);
                            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices,
                                    reportManager.getReportDefinition(ReportTypeDto.PERFMON_SSRC_JITTER_LOSS), netFlowReportParams);
                            break;
                        case NETFLOW_PERFMON_JITTER_MIN:
                        case NETFLOW_PERFMON_JITTER_MAX:
                        case NETFLOW_PERFMON_JITTER_MEAN:
                            netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.MEDIANET);
                            netFlowReportParams.setSortBy(TotalDataSortBy.JITTER_MEAN);
                            netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices,
                                    reportManager.getReportDefinition(ReportTypeDto.PERFMON_SSRC_JITTER_LOSS), netFlowReportParams);
                            break;
                        case NETFLOW_PERFMON_MEDIA_BIT_RATE:
                            netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.MEDIANET);
                            netFlowReportParams.setSortBy(TotalDataSortBy.BIT_RATE);
                            netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices,
                                    reportManager.getReportDefinition(ReportTypeDto.NETWORK_PAIR), netFlowReportParams);
                            break;
                        case NETFLOW_PERFMON_MEDIA_PACKET_RATE:
                            netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.MEDIANET);
                            netFlowReportParams.setSortBy(TotalDataSortBy.PACKET_RATE);
                            netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices,
                                    reportManager.getReportDefinition(ReportTypeDto.NETWORK_PAIR), netFlowReportParams);
                            break;
                        case NETFLOW_PERFMON_PACKET_LOSS_PERCENTAGE:
                            netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.MEDIANET);
                            netFlowReportParams.setSortBy(TotalDataSortBy.PACKET_RATE);
                            netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices,
                                    reportManager.getReportDefinition(ReportTypeDto.NETWORK_PAIR), netFlowReportParams);
                            break;
                        case NETFLOW_AVC_NETWORK_DELAY:
                            netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.AVC);
                            netFlowReportParams.setSortBy(TotalDataSortBy.AVC_NETWORK_DELAY);
                            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(ReportTypeDto.APP_PERF),
                                    netFlowReportParams);
                            break;
                        case NETFLOW_AVC_RETRANS_COUNT:
                            netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.AVC);
                            netFlowReportParams.setSortBy(TotalDataSortBy.AVC_RETRANS);
                            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(ReportTypeDto.APP_PERF),
                                    netFlowReportParams);
                            break;
                        case NETFLOW_NSEL_DENIED_EVENT:
                            netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.NSEL);
                            netFlowReportParams.setSortBy(TotalDataSortBy.FLOW);
                            netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices,
                                    reportManager.getReportDefinition(ReportTypeDto.FLOW_DENIED_EVENTS), netFlowReportParams);
                            break;
                        case NETFLOW_PFR_OUT_OF_POLICY_EVENT:
                            netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.PFR);
                            netFlowReportParams.setSortBy(TotalDataSortBy.FLOW);
                            netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices,
                                    reportManager.getReportDefinition(ReportTypeDto.PFR_OUT_OF_POLICY_EVENTS), netFlowReportParams);
                            break;
                        case EIGRP_OSPF_ISIS_STATE_CHANGE:
                            RoutingReportingUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate, routingReportParams,
                                    RoutingReportType.ADJACENCY_CHANGES.getDisplayName());
                            break;
                        case STP_TOPOLOGY_CHANGE:
                            LanReportingUtils.drillDownToFlexReport(clientServices, LanReportType.SPANNING_TREE_STATE, stpReportParams);
                            break;
                        case NETFLOW_PFR_TCA_DROP_RATE:
                            // Only the first SITE tag returned by the set's iterator becomes the
                            // "site=" search string. With no site tag, the search string is left
                            // unchanged. The three PFR TCA cases below repeat this step.
                            Set<EntityTag> tagsForEntityId = clientServices.getUserDefinedEntityProperties().getTagsForEntityId(
                                    new DeviceEntityId(deviceSerial), EntityTag.EntityTagType.SITE);
                            if (tagsForEntityId.iterator().hasNext()) {
                                netFlowReportParams.setFlexSearchString("site=" + tagsForEntityId.iterator().next());
                            }

                            netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.PFR);
                            netFlowReportParams.setSortBy(TotalDataSortBy.PFR_TCA_BYTES_LOSS_COUNT);
                            netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices,
                                    reportManager.getReportDefinition(ReportTypeDto.PFR_TCA_BY_SITE_PAIR), netFlowReportParams);
                            break;
                        case NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN:
                            tagsForEntityId = clientServices.getUserDefinedEntityProperties().getTagsForEntityId(new DeviceEntityId(deviceSerial),
                                    EntityTag.EntityTagType.SITE);
                            if (tagsForEntityId.iterator().hasNext()) {
                                netFlowReportParams.setFlexSearchString("site=" + tagsForEntityId.iterator().next());
                            }
                            netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.PFR);
                            netFlowReportParams.setSortBy(TotalDataSortBy.PFR_TCA_JITTER_COUNT);
                            netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices,
                                    reportManager.getReportDefinition(ReportTypeDto.PFR_TCA_BY_SITE_PAIR), netFlowReportParams);
                            break;
                        case NETFLOW_PFR_TCA_ONE_WAY_DELAY:
                            tagsForEntityId = clientServices.getUserDefinedEntityProperties().getTagsForEntityId(new DeviceEntityId(deviceSerial),
                                    EntityTag.EntityTagType.SITE);
                            if (tagsForEntityId.iterator().hasNext()) {
                                netFlowReportParams.setFlexSearchString("site=" + tagsForEntityId.iterator().next());
                            }
                            netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.PFR);
                            netFlowReportParams.setSortBy(TotalDataSortBy.PFR_TCA_DELAY_COUNT);
                            netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices,
                                    reportManager.getReportDefinition(ReportTypeDto.PFR_TCA_BY_SITE_PAIR), netFlowReportParams);
                            break;
                        case NETFLOW_PFR_TCA_TRANS_UNREACHABILITY:
                            tagsForEntityId = clientServices.getUserDefinedEntityProperties().getTagsForEntityId(new DeviceEntityId(deviceSerial),
                                    EntityTag.EntityTagType.SITE);
                            if (tagsForEntityId.iterator().hasNext()) {
                                netFlowReportParams.setFlexSearchString("site=" + tagsForEntityId.iterator().next());
                            }
                            netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.PFR);
                            netFlowReportParams.setSortBy(TotalDataSortBy.PFR_TCA_UNREACH_COUNT);
                            netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices,
                                    reportManager.getReportDefinition(ReportTypeDto.PFR_TCA_BY_SITE_PAIR), netFlowReportParams);
                            break;
                        default:
                            // Inside the anonymous action, setEnabled refers to the action itself,
                            // so a click for an unmapped trigger disables this Open Report item.
                            setEnabled(false);
                            break;
                        }
                    }
                });
                // Restricts which reports the drilldown manager offers. It stays empty for
                // triggers that add no report types.
                List<ReportTypeDto> onlyReportsAvailable = new ArrayList<ReportTypeDto>();
                // This switch runs while the popup is built, before the drilldown options are
                // created. Only NetFlow-family triggers set a sort key here, and the QoS, IP SLA,
                // routing and STP triggers leave the parameters as they are.
                switch (Triggers.getTrigger(selectedAlert.getTriggerDescriptor().getId())) {
                case QOS_HIGH_CPU:
                case QOS_HIGH_MEMORY:
                case QOS_INTERFACE_DROPS_RATE:
                case INTERFACE:
                case QOS_CLASS_DROPS_RATE:
                case QOS_CLASS_DEFAULT_DROPS_RATE:
                case QOS_CLASS_DROPS_CONTEXT:
                case QOS_CLASS_PRE:
                case QOS_CLASS_POST:
                case NBAR:
                case IPSLA_VOICE_LOW_MOS:
                case IPSLA_HIGH_RTT:
                case IPSLA_VOICE_JITTER_PACKET_LOSS_RATE:
                case IPSLA_ERROR_RATE:
                case IPSLA_VOICE_ERROR_RATE:
                case IPSLA_VO_HIGH_ONE_WAY_AVG_LATENCY:
                case IPSLA_VO_IA_JITTER:
                case IPSLA_VO_PACKET_LOSS_SD_RATE:
                    break;
                case NETFLOW_BLACKLISTED_ADDRESS:
                    // The matcher is built from all registered technology definitions plus the
                    // NETFLOW definition. It classifies the alert's own data record, so the flow
                    // technology follows the record rather than a fixed type.
                    FlowTechnologyTypeEntryMatcher techTypeMatcher = new FlowTechnologyTypeEntryMatcher(
                            FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.NETFLOW.getDefinition());
                    FlowTechnologyTypeDefinition type = techTypeMatcher.getType(new FlexDataRecordImpl(selectedAlert.getDataRecord()));
                    netFlowReportParams.setFlowTechnologyType(type.getTechnologyType());
                    netFlowReportParams.setSortBy(TotalDataSortBy.FLOW);
                    netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                    onlyReportsAvailable.addAll(toReportTypes(rcm.getReports(ReportGroup.ADDRESS)));
                    onlyReportsAvailable.add(ReportTypeDto.TOP_ANALYSIS);
                    break;
                case NETFLOW_PERFMON_EVENT_LOSS_COUNT:
                    netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.MEDIANET);
                    netFlowReportParams.setSortBy(TotalDataSortBy.LOSS_EVENT_COUNT);
                    netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                    onlyReportsAvailable.addAll(toReportTypes(rcm.getReports(ReportGroup.MEDIANET)));
                    onlyReportsAvailable.add(ReportTypeDto.TOP_ANALYSIS);
                    break;
                case NETFLOW_PERFMON_JITTER_MIN:
                case NETFLOW_PERFMON_JITTER_MAX:
                case NETFLOW_PERFMON_JITTER_MEAN:
                    netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.MEDIANET);
                    netFlowReportParams.setSortBy(TotalDataSortBy.JITTER_MEAN);
                    netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                    onlyReportsAvailable.addAll(toReportTypes(rcm.getReports(ReportGroup.MEDIANET)));
                    onlyReportsAvailable.add(ReportTypeDto.TOP_ANALYSIS);
                    break;
                case NETFLOW_PERFMON_MEDIA_BIT_RATE:
                case NETFLOW_PERFMON_MEDIA_PACKET_RATE:
                case NETFLOW_PERFMON_COUNTER_PACKETS_DROPPED:
                    netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.MEDIANET);
                    netFlowReportParams.setSortBy(TotalDataSortBy.FLOW);
                    netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                    // Bit-rate, packet-rate and dropped-packet alerts all use the ADDRESS report
                    // group, sorted by flow count.
                    List<ReportDefinition> reports = rcm.getReports(ReportGroup.ADDRESS);
                    onlyReportsAvailable.addAll(toReportTypes(reports));
                    onlyReportsAvailable.add(ReportTypeDto.TOP_ANALYSIS);
                    break;
                case NETFLOW_PERFMON_PACKET_LOSS_PERCENTAGE:
                    netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.MEDIANET);
                    netFlowReportParams.setSortBy(TotalDataSortBy.FLOW);
                    netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                    onlyReportsAvailable.addAll(toReportTypes(rcm.getReports(ReportGroup.ADDRESS)));
                    onlyReportsAvailable.add(ReportTypeDto.TOP_ANALYSIS);
                    break;
                case NETFLOW_AVC_NETWORK_DELAY:
                    // Only the AVC cases set the direction to inbound and outbound. The click-time
                    // action reuses these parameters, so APP_PERF opens with both directions.
                    netFlowReportParams.setDirection(DataDirection.INBOUND_AND_OUTBOUND);
                    netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.AVC);
                    netFlowReportParams.setSortBy(TotalDataSortBy.AVC_NETWORK_DELAY);
                    onlyReportsAvailable.addAll(Arrays.asList(ReportTypeDto.APP_PERF, ReportTypeDto.TOP_ANALYSIS));
                    break;
                case NETFLOW_AVC_RETRANS_COUNT:
                    netFlowReportParams.setDirection(DataDirection.INBOUND_AND_OUTBOUND);
                    netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.AVC);
                    netFlowReportParams.setSortBy(TotalDataSortBy.AVC_RETRANS);
                    onlyReportsAvailable.addAll(Arrays.asList(ReportTypeDto.APP_PERF, ReportTypeDto.TOP_ANALYSIS));
                    break;
                case NETFLOW_NSEL_DENIED_EVENT:
                    netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.NSEL);
                    netFlowReportParams.setSortBy(TotalDataSortBy.FLOW);
                    netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                    onlyReportsAvailable.addAll(toReportTypes(rcm.getReports(ReportGroup.NSEL)));
                    onlyReportsAvailable.add(ReportTypeDto.TOP_ANALYSIS);
                    break;
                case NETFLOW_PFR_OUT_OF_POLICY_EVENT:
                    netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.PFR);
                    netFlowReportParams.setSortBy(TotalDataSortBy.FLOW);
                    netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                    onlyReportsAvailable.addAll(toReportTypes(rcm.getReports(ReportGroup.PFR)));
                    // Out-of-policy PFR alerts may open reports from both the PFR and WAN groups,
                    // followed by TOP_ANALYSIS.
                    onlyReportsAvailable.addAll(toReportTypes(rcm.getReports(ReportGroup.WAN)));
                    onlyReportsAvailable.add(ReportTypeDto.TOP_ANALYSIS);
                    break;
                case EIGRP_OSPF_ISIS_STATE_CHANGE:
                case STP_TOPOLOGY_CHANGE:
                case NETFLOW_PFR_TCA_DROP_RATE:
                case NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN:
                case NETFLOW_PFR_TCA_ONE_WAY_DELAY:
                case NETFLOW_PFR_TCA_TRANS_UNREACHABILITY:
                    break;
                default:
                    break;
                }

                // Drilldown entries appear only when a sort key is set on the parameters, which
                // the NetFlow cases above do for their triggers.
                TotalDataSortBy sortBy = netFlowReportParams.getSortBy();

                if (sortBy != null) {
                    // The allowed reports and current parameters must be set before the options
                    // are created, because createAlertBasedDrilldownOptions reads the manager's
                    // current state.
                    flowDrilldownManager.setOnlyReportsAvailable(onlyReportsAvailable);
                    flowDrilldownManager.setCurrentParameters(netFlowReportParams);

                    // The sort key's info element id is passed to the manager, so the drilldowns
                    // are built around the same metric the alert sorts by.
                    List<FlexDrilldownOptions> ddOptions = flowDrilldownManager.createAlertBasedDrilldownOptions(selectedAlert,
                            sortBy.getInfoElementId());
                    FlexDrilldownBasicPopupFactory.addBasicDrilldownPopups(popup, ddOptions);
                }

                // The separator divides the report items from the remove item that is appended
                // last.
                popup.addSeparator();

            }
        }

        // modify popup menu depending on type of alert
        switch (Triggers.getTrigger(selectedAlert.getTriggerDescriptor().getId())) {
        case QOS_HIGH_CPU:
        case QOS_HIGH_MEMORY:
        case QOS_INTERFACE_DROPS_RATE:
        case INTERFACE:
        case QOS_CLASS_DROPS_RATE:
        case QOS_CLASS_DEFAULT_DROPS_RATE:
        case QOS_CLASS_DROPS_CONTEXT:
        case QOS_CLASS_PRE:
        case QOS_CLASS_POST:
        case NBAR:
        case IPSLA_VOICE_LOW_MOS:
        case IPSLA_HIGH_RTT:
        case IPSLA_VOICE_JITTER_PACKET_LOSS_RATE:
        case IPSLA_ERROR_RATE:
        case IPSLA_VOICE_ERROR_RATE:
        case IPSLA_VO_HIGH_ONE_WAY_AVG_LATENCY:
        case IPSLA_VO_IA_JITTER:
        case IPSLA_VO_PACKET_LOSS_SD_RATE:
        case NETFLOW_BLACKLISTED_ADDRESS:
        case NETFLOW_PERFMON_EVENT_LOSS_COUNT:
        case NETFLOW_PERFMON_JITTER_MIN:
        case NETFLOW_PERFMON_JITTER_MAX:
        case NETFLOW_PERFMON_JITTER_MEAN:
        case NETFLOW_PERFMON_MEDIA_BIT_RATE:
        case NETFLOW_PERFMON_MEDIA_PACKET_RATE:
        case NETFLOW_PERFMON_PACKET_LOSS_PERCENTAGE:
        case NETFLOW_AVC_NETWORK_DELAY:
        case NETFLOW_AVC_RETRANS_COUNT:
        case NETFLOW_NSEL_DENIED_EVENT:
        case NETFLOW_PFR_OUT_OF_POLICY_EVENT:
        case EIGRP_OSPF_ISIS_STATE_CHANGE:
        case STP_TOPOLOGY_CHANGE:
        case NETFLOW_PFR_TCA_DROP_RATE:
        case NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN:
        case NETFLOW_PFR_TCA_ONE_WAY_DELAY:
        case NETFLOW_PFR_TCA_TRANS_UNREACHABILITY:
        case NETFLOW_PERFMON_COUNTER_PACKETS_DROPPED:
            break;
        // Triggers not listed above lose every item added so far, including Open Report and
        // drilldowns. The remove item is then added below as the only entry.
        default:
            popup.removeAll();
            break;
        }

        // Added on every path except the early return for an unknown device, which adds the item
        // itself before returning.
        popup.add(new JMenuItem(removeSelectedAlertsAction));
    }

    /**
     * Preserves the input order, one report type per definition. An empty list gives an empty
     * result.
     */
    private static List<ReportTypeDto> toReportTypes(List<ReportDefinition> reportConfigurations) {
        List<ReportTypeDto> dtos = new ArrayList<ReportTypeDto>();
        for (ReportDefinition rc : reportConfigurations) {
            dtos.add(rc.getReportType());
        }
        return dtos;
    }

    /**
     * One shared action serves the Delete key bindings and every popup's remove item, and each
     * popup wraps it in a new JMenuItem.
     */
    private final Action removeSelectedAlertsAction = new ActionBean().setName("Remove Selected Alerts").setShortDescription("Remove Selected Alerts")
            .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/remove.png"))
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    removeSelectedAlerts();
                }
            });

    private void removeSelectedAlerts() {
        // getSelectedRows returns view indices. These differ from model indices whenever the table
        // is sorted or filtered, so each is mapped to its model row first.
        tableModel.removeAlerts(TableModelWrapperUtils.getActualRowsAt(getModel(), getSelectedRows(), false));
    }

    /**
     * Swing calls this for each hover position. Returning null means no tooltip is shown.
     */
    public String getToolTipText(MouseEvent mouseEvent) {
        int row = getActualRowAt(originalRowAtPoint(mouseEvent.getPoint()));
        int col = originalColumnAtPoint(mouseEvent.getPoint());

        // only the details column gets a tooltip
        if ((row != -1) && (col == 5)) {
            // The row is already mapped to the model, so the details come from the alert under the
            // pointer even when the table is sorted.
            Alert selectedAlert = tableModel.getValueAt(row);
            String text = tableModel.getAlertDetails(selectedAlert);

            // Measuring with the tooltip font sizes the HTML text to the font the tooltip is drawn
            // in.
            Font tooltipFont = (Font) UIManager.get("ToolTip.font");
            FontMetrics fontMetrics = this.getFontMetrics(tooltipFont);

            // The helper receives the details text, "; " as separator, the tooltip font metrics
            // and this table's graphics configuration.
            return AlertUiUtils.getHtmlTextSizedToScreen(text, "; ", fontMetrics, getGraphicsConfiguration());
        }

        return null;
    }

    // the right-click popup works only once the client services are set here
    public void setClientServices(ClientServices clientServices) {
        // Enables the right-click popup, which needs these services for device lookups, license
        // checks and report drilldowns.
        this.clientServices = clientServices;

        // A new drilldown manager is created on each call, bound to the services just set and
        // configured without pivots.
        this.flowDrilldownManager = new FlexFlowDrilldownManager(null, this.clientServices);
        this.flowDrilldownManager.setIncludePivots(false);
    }

    /**
     * Public and able to run again. Each call installs fresh renderers on the Time and Details
     * columns.
     */
    public void applyRenderers() {
        getColumn("Time").setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel cellRendererComponent = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                // Time cell values must be Date instances. Any other type fails this cast.
                Date date = (Date) value;

                cellRendererComponent.setText(formatter.format(date));

                return cellRendererComponent;
            }
        });

        // Details cells use a CharacterLimitingTableCellRenderer built with 600 and an empty
        // string, while the full text stays available through the tooltip.
        getColumn("Details").setCellRenderer(new CharacterLimitingTableCellRenderer(600, ""));
    }
}
