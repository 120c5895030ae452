/*
 * Shows historical alerts in a sortable Swing table whose rows pass through a quick filter field,
 * and builds a new context menu for the alert under each right-click. The menu builder finds the
 * alert's device serial from its address. It then prepares QoS, flow, routing, layer 2 and
 * spanning tree report parameters for a window around the alert, and adds an Open Report action
 * chosen by trigger plus flow drilldown entries. Menus that reach the end of the builder finish
 * with Export Data, which asks for a CSV file through saveData and hands it to the table model.
 * The details column also gets a tooltip sized to the screen.
 */
package com.melritix.lanet.client.ui.alerts;

import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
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
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.lan.reporting.LanReportParams;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;
import com.melritix.lanet.commons.core.lan.reporting.StpStateReportParams;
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
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.GenericFileFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Alert table that owns its right-click menu. The popup field is replaced on each right-click,
 * while testId changes only when the clicked alert carries a "Test ID" field.
 */
public class AlertHistoricalTable extends SortableTable {

    private final static Logger LOGGER = LogManager.getLogger();


    private static final long serialVersionUID = 4262150427440432460L;

    /**
     * Unfiltered model behind the filter field. Row indices from getActualRowAt index into it, and
     * it both supplies Alert objects and writes the CSV export.
     */
    private final AlertHistoricalTableModel tableModel;

    /**
     * Owner window for the message shown when no device serial matches the alert's address.
     */
    private final Window parent;

    /**
     * Rebuilt by createRightClickPopup on every right-click and shown by the mouse listener
     * straight after, so it always holds the menu for the last alert clicked.
     */
    protected JPopupMenu popup;

    /**
     * Supplies the application data directory where the export file chooser starts.
     */
    private FileLocations fileLocations;
    private ClientServices clientServices;

    private QuickTableFilterField filter;

    /**
     * Looked up by the Open Report action when it runs; menu building uses a separate manager
     * created per popup (rcm) for report groups.
     */
    private ReportConfigurationManager reportManager;
    /**
     * Written while a popup is built and read later by the IP SLA branch of Open Report when the
     * user clicks.
     */
    private String testId;

    /**
     * Shared by the Time column renderer; "hh" gives a 12-hour clock and "a" appends the AM/PM
     * marker.
     */
    private SimpleDateFormat formatter;

    // Flow File Drilldown
    private FlexFlowDrilldownManager flowDrilldownManager;

    public AlertHistoricalTable(Window parent,
                                AlertHistoricalTableModel tableModel,
                                QuickTableFilterField filter,
                                FileLocations fileLocations,
                                ClientServices clientServices) {
        // The filter argument is not checked here, but it is used directly below, so it must be
        // non-null as well.
        super(tableModel);
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(tableModel);
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(clientServices);

        this.parent = parent;
        this.tableModel = tableModel;
        this.fileLocations = fileLocations;
        this.clientServices = clientServices;
        // Pivot options are excluded, so only the basic drilldown options from
        // createAlertBasedDrilldownOptions reach the menu.
        flowDrilldownManager = new FlexFlowDrilldownManager(null, clientServices);
        flowDrilldownManager.setIncludePivots(false);

        this.filter = filter;

        this.reportManager = new ReportConfigurationManager();

        // The order matters: the filter wraps tableModel and learns this table before the table
        // switches to the filter's display model. From then on view rows are filtered and sorted,
        // which is why every row lookup in this class goes through getActualRowAt.
        this.filter.setTableModel(tableModel);
        this.filter.setTable(this);
        this.setModel(this.filter.getDisplayTableModel());

        // Single selection matches the menu, which is built for exactly one alert.
        this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        this.setFillsViewportHeight(true);
        this.setBackground(Color.white);
        this.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        this.getTableHeader().setReorderingAllowed(true);
        // Show the context popup on right-click
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                // A point is needed for the row lookup, so events without one are ignored.
                if (mouseEvent == null) {
                    return;
                } else if (mouseEvent.getPoint() == null) {
                    return;
                }
                if (SwingUtilities.isRightMouseButton(mouseEvent)) {
                    // Converts the clicked point through the table's sort layer and the filter's
                    // display model, giving an index into tableModel; getActualRowAt maps through
                    // every layer of the table's model at once.
                    int row = getActualRowAt(originalRowAtPoint(mouseEvent.getPoint()));
                    // The check skips clicks that map to no alert, for example on the blank area
                    // the table fills below its last row.
                    if (row != -1) {
                        Alert selectedAlert = tableModel.getValueAt(row);
                        // The popup must be rebuilt before show, because show uses the popup field
                        // that createRightClickPopup replaces.
                        createRightClickPopup(selectedAlert);
                        popup.show(AlertHistoricalTable.this, mouseEvent.getX(), mouseEvent.getY());
                    }
                }

            }
        });
        formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a");
        this.getColumn("Time").setCellRenderer(new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The default renderer keeps the selection colours and font, and only the text is
                // replaced. The value is cast to Date, so the Time column must hold Date values.
                JLabel cellRendererComponent = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                Date date = (Date) value;
                cellRendererComponent.setText(formatter.format(date));
                return cellRendererComponent;
            }
        });
        // Details text goes through a character-limiting renderer set to 600, while the full text
        // stays available through the tooltip in getToolTipText.
        this.getColumn("Details").setCellRenderer(new CharacterLimitingTableCellRenderer(600, ""));
        // The table starts sorted on its first column.
        sortColumn(0);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        return super.getCellRenderer(row, column);
    }

    /**
     * Builds the menu in stages: find the device serial, fill the parameter objects, add Open
     * Report and drilldowns when historical flow is supported, clear everything for triggers the
     * final switch does not list, then append Export Data. An unknown serial returns early with
     * Export Data alone.
     */
    private void createRightClickPopup(Alert selectedAlert) {
        this.popup = new JPopupMenu();
        // Opens a chooser at the application data directory with a single CSV filter. Because the
        // accept-all filter is turned off, the filter saveData reads is normally this
        // GenericFileFilter.
        final AbstractAction exportData = new AbstractAction("Export Data") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                JFileChooser chooser = new JFileChooser();
                chooser.setCurrentDirectory(fileLocations.getAppDataDir());

                GenericFileFilter filter = new GenericFileFilter();
                filter.setExtension("csv");
                filter.setDescription("*.csv");
                chooser.addChoosableFileFilter(filter);
                chooser.setFileFilter(filter);
                chooser.setAcceptAllFileFilterUsed(false);
                saveData(chooser);
            }
        };
        // When this field gives null, the whole report section is skipped and the finished menu
        // holds only Export Data.
        IpAddress alertIp = (IpAddress) selectedAlert.getFieldValue("Device address");
        if (alertIp != null) {
            // The map of all historical devices is fetched again on every right-click.
            final Map<DeviceSerial, HistoricalDeviceInfo2> globalDeviceInfo = clientServices
                    .getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap();

            DeviceSerial findSerial = null;
            // Compares each device address with the alert's IPv4 address. The loop does not break,
            // so if several devices share the address, the last one in the map's iteration order
            // wins.
            for (Map.Entry<DeviceSerial, HistoricalDeviceInfo2> entry : globalDeviceInfo.entrySet()) {
                if (((Object) entry.getValue().getDeviceAddress()).equals(alertIp.getIpv4Address())) {
                    findSerial = entry.getValue().getDeviceSerial();
                }
            }
            // When no device has this address, the popup holds only Export Data.
            if (findSerial == null) {
                // The message appears before the popup is shown, and it formats the IPv4 address
                // for display.
                JOptionPane.showMessageDialog(parent, "Unable to find a device serial for ip: " + alertIp.getIpv4Address().format());
                popup.add(exportData);
                return;
            }
            // The anonymous action can only capture an effectively final variable, and findSerial
            // is reassigned in the loop above, so it is copied here.
            DeviceSerial deviceSerial = findSerial;
            long alertTime = selectedAlert.getTime();
            long alertStart, alertEnd;
            // Report window of 30 minutes on each side of the alert
            alertStart = alertTime - (30 * 60000L);
            // 30 * 60000L is 1,800,000 ms, and the long literal keeps the sum in long arithmetic.
            // An alert at time T gives the range T - 1,800,000 to T + 1,800,000 ms, a window of
            // 3,600,000 ms.
            alertEnd = alertTime + (30 * 60000L);

            Date alertStartDate = new Date(alertStart);
            Date alertEndDate = new Date(alertEnd);

            // Both stay null when the alert lacks the matching fields, and a null interface name
            // is passed on to the QoS and flow parameters as is.
            String interfaceName = null;
            InterfaceDirection interfaceDirection = null;
            for (AlertField field : selectedAlert.getFields()) {
                if (field.getName().equals("Interface name")) {
                    interfaceName = selectedAlert.getFieldValueAsString("Interface name");
                }
                if (field.getName().equals("Test ID")) {
                    testId = selectedAlert.getFieldValueAsString("Test ID");
                }
            }

            ReportConfigurationManager rcm = new ReportConfigurationManager();

            QosReportParams qosParams = new QosReportParams(deviceSerial);
            qosParams.setStartDate(alertStartDate);
            qosParams.setEndDate(alertEndDate);
            qosParams.setDeviceSerial(deviceSerial);
            qosParams.setReportRange(ReportRange.CUSTOM);
            qosParams.setDeviceInterface(interfaceName);
            // The direction text is compared with the INPUT display name without regard to case,
            // and any other value selects OUTPUT. With no direction field, interfaceDirection
            // stays null, so the comparison parameters get null and the layer 2 parameters get
            // "Outbound".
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
            // Shares the window and direction with qosParams but has no interface name set.
            ComparisonReportParams qosComparisonParams = new ComparisonReportParams(deviceSerial);
            qosComparisonParams.setStartDate(alertStartDate);
            qosComparisonParams.setEndDate(alertEndDate);
            qosComparisonParams.setDeviceSerial(deviceSerial);
            qosComparisonParams.setReportRange(ReportRange.CUSTOM);
            qosComparisonParams.setDirection(interfaceDirection);

            // This object is changed twice: once by the menu-building switch below, and again by
            // the Open Report action when it is clicked. Both write to the same instance.
            NetFlowReportParameters netFlowReportParams = new NetFlowReportParameters(deviceSerial);
            netFlowReportParams.setStartDate(alertStartDate);
            netFlowReportParams.setEndDate(alertEndDate);
            netFlowReportParams.setDeviceSerial(deviceSerial);
            netFlowReportParams.setReportRange(ReportRange.CUSTOM);
            netFlowReportParams.setInterfaceName(interfaceName);

            RoutingReportParams routingReportParams = new RoutingReportParams();
            routingReportParams.setStartDate(alertStartDate);
            routingReportParams.setEndDate(alertEndDate);
            routingReportParams.setDeviceSerial(deviceSerial);
            routingReportParams.setReportRange(ReportRange.CUSTOM);

            LanReportParams layer2ReportParams = new LanReportParams(ReportRange.CUSTOM, deviceSerial,
                    interfaceDirection == InterfaceDirection.INPUT ? "Inbound" : "Outbound",
                    alertStartDate, alertEndDate);

            // Unlike the other parameter objects, the spanning tree parameters take the alert time
            // itself rather than the one-hour window.
            final StpStateReportParams stpReportParams = new StpStateReportParams(false, alertTime, null, null);

            // Report items depend on historical flow support; without it, this section is skipped
            // and only Export Data is added.
            if (NoLicenseForTechnologyUtils.isHistoricalFlowSupported(clientServices)) {
                popup.add(new AbstractAction("Open Report") {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        // The trigger is resolved when the user clicks, from the alert's
                        // descriptor id. Each case picks a report family and type, and the QoS and
                        // flow cases first adjust the shared parameter objects.
                        switch (Triggers.getTrigger(selectedAlert.getTriggerDescriptor().getId())) {
                            case QOS_HIGH_CPU:
                                // High CPU and high memory alerts both open the same CPU and
                                // memory usage report.
                                QosReportUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate,
                                        qosParams, qosComparisonParams, QosReportType.DEVICE_CPU_MEMORY_USAGE.getDisplayName());
                                break;
                            case QOS_HIGH_MEMORY:
                                QosReportUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate,
                                        qosParams, qosComparisonParams, QosReportType.DEVICE_CPU_MEMORY_USAGE.getDisplayName());
                                break;
                            case QOS_INTERFACE_DROPS_RATE:
                            // Interface drop-rate alerts and INTERFACE alerts share the interface
                            // report.
                            case INTERFACE:
                                QosReportUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate,
                                        qosParams, qosComparisonParams, QosReportType.INTERFACE.getDisplayName());
                                break;
                            case QOS_CLASS_DROPS_RATE:
                            case QOS_CLASS_DEFAULT_DROPS_RATE:
                            case QOS_CLASS_DROPS_CONTEXT:
                                // All three class-drop triggers switch the class query to DROPPED
                                // before the class drop report opens.
                                qosParams.setClassQueryType(QosClassQueryType.DROPPED);
                                QosReportUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate,
                                        qosParams, qosComparisonParams, QosReportType.CLASS_DROP.getDisplayName());
                                break;
                            case QOS_CLASS_PRE:
                                // Pre-policy and post-policy alerts open the same CLASS report and
                                // differ only in the class query type set beforehand.
                                qosParams.setClassQueryType(QosClassQueryType.PRE_POLICY);
                                QosReportUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate,
                                        qosParams, qosComparisonParams, QosReportType.CLASS.getDisplayName());
                                break;
                            case QOS_CLASS_POST:
                                qosParams.setClassQueryType(QosClassQueryType.POST_POLICY);
                                QosReportUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate,
                                        qosParams, qosComparisonParams, QosReportType.CLASS.getDisplayName());
                                break;
                            case NBAR:
                                QosReportUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate,
                                        qosParams, qosComparisonParams, QosReportType.NBAR.getDisplayName());
                                break;
                            case IPSLA_VOICE_LOW_MOS:
                            case IPSLA_HIGH_RTT:
                            case IPSLA_VOICE_JITTER_PACKET_LOSS_RATE:
                            case IPSLA_ERROR_RATE:
                            case IPSLA_VOICE_ERROR_RATE:
                            case IPSLA_VO_HIGH_ONE_WAY_AVG_LATENCY:
                            case IPSLA_VO_IA_JITTER:
                            case IPSLA_VO_PACKET_LOSS_SD_RATE:
                                // All eight IP SLA triggers open the single-test time series for
                                // the testId captured while the menu was built, with the test type
                                // passed as UNKNOWN.
                                ClientIpslaReportUtils.drillDownToReport(clientServices, deviceSerial, alertStartDate, alertEndDate,
                                        IpslaReportType.SINGLE_TEST_TIME_SERIES.getDisplayName(), testId, IpSla.Type.UNKNOWN);
                                break;
                            case NETFLOW_BLACKLISTED_ADDRESS:
                                // The technology type was already set from the alert's data record
                                // by the menu-building switch; this case adds only the sort order
                                // and chart type.
                                netFlowReportParams.setSortBy(TotalDataSortBy.FLOW);
                                netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                                ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(ReportTypeDto.TOP_CONVERSATIONS), netFlowReportParams);
                                break;
                            case NETFLOW_PERFMON_EVENT_LOSS_COUNT:
                                // PerfMon cases fix the technology to MEDIANET and choose the sort
                                // by metric; minimum, maximum and mean jitter alerts all sort by
                                // mean jitter.
                                netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.MEDIANET);
                                netFlowReportParams.setSortBy(TotalDataSortBy.LOSS_EVENT_COUNT);
                                ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(ReportTypeDto.PERFMON_SSRC_JITTER_LOSS), netFlowReportParams);
                                break;
                            case NETFLOW_PERFMON_JITTER_MIN:
                            case NETFLOW_PERFMON_JITTER_MAX:
                            case NETFLOW_PERFMON_JITTER_MEAN:
                                netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.MEDIANET);
                                netFlowReportParams.setSortBy(TotalDataSortBy.JITTER_MEAN);
                                netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                                ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(ReportTypeDto.PERFMON_SSRC_JITTER_LOSS), netFlowReportParams);
                                break;
                            case NETFLOW_PERFMON_MEDIA_BIT_RATE:
                                netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.MEDIANET);
                                netFlowReportParams.setSortBy(TotalDataSortBy.BIT_RATE);
                                netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                                // Media bit-rate and packet-rate alerts open the APPLICATION
                                // report, while the other PerfMon cases open the SSRC jitter and
                                // loss report.
                                ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(ReportTypeDto.APPLICATION), netFlowReportParams);
                                break;
                            case NETFLOW_PERFMON_MEDIA_PACKET_RATE:
                                netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.MEDIANET);
                                netFlowReportParams.setSortBy(TotalDataSortBy.PACKET_RATE);
                                netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                                ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(ReportTypeDto.APPLICATION), netFlowReportParams);
                                break;
                            case NETFLOW_PERFMON_PACKET_LOSS_PERCENTAGE:
                                netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.MEDIANET);
                                // On click this case sorts by loss event count, although the
                                // menu-building switch had set FLOW when the drilldown options
                                // were created.
                                netFlowReportParams.setSortBy(TotalDataSortBy.LOSS_EVENT_COUNT);
                                netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                                ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(ReportTypeDto.PERFMON_SSRC_JITTER_LOSS), netFlowReportParams);
                                break;
                            case NETFLOW_AVC_NETWORK_DELAY:
                                // AVC cases set no chart type here. The INBOUND_AND_OUTBOUND
                                // direction written during menu building is still on the shared
                                // object.
                                netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.AVC);
                                netFlowReportParams.setSortBy(TotalDataSortBy.AVC_NETWORK_DELAY);
                                ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(ReportTypeDto.APP_PERF), netFlowReportParams);
                                break;
                            case NETFLOW_AVC_RETRANS_COUNT:
                                netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.AVC);
                                netFlowReportParams.setSortBy(TotalDataSortBy.AVC_RETRANS);
                                ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(ReportTypeDto.APP_PERF), netFlowReportParams);
                                break;
                            case NETFLOW_NSEL_DENIED_EVENT:
                                netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.NSEL);
                                netFlowReportParams.setSortBy(TotalDataSortBy.FLOW);
                                netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                                ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(ReportTypeDto.FLOW_DENIED_EVENTS), netFlowReportParams);
                                break;
                            case NETFLOW_PFR_OUT_OF_POLICY_EVENT:
                                netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.PFR);
                                netFlowReportParams.setSortBy(TotalDataSortBy.FLOW);
                                netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                                ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(ReportTypeDto.PFR_OUT_OF_POLICY_EVENTS), netFlowReportParams);
                                break;
                            case EIGRP_OSPF_ISIS_STATE_CHANGE:
                                RoutingReportingUtils.drillDownToReport(clientServices, deviceSerial,
                                        alertStartDate, alertEndDate,
                                        routingReportParams, RoutingReportType.ADJACENCY_CHANGES.getDisplayName());
                                break;
                            case STP_TOPOLOGY_CHANGE:
                                // Spanning tree alerts use stpReportParams, which carry the alert
                                // time rather than the date window.
                                LanReportingUtils.drillDownToFlexReport(clientServices, LanReportType.SPANNING_TREE_STATE, stpReportParams);
                                break;
                            case NETFLOW_PFR_TCA_DROP_RATE:
                                // If the device has any SITE tags, the first one from the set is
                                // added to the flex search as "site=" followed by the tag's string
                                // form. With several tags, the set's iteration order decides which
                                // one is used; with none, no search string is set.
                                final Set<EntityTag> tagsForEntityId = clientServices.getUserDefinedEntityProperties()
                                        .getTagsForEntityId(new DeviceEntityId(deviceSerial), EntityTag.EntityTagType.SITE);
                                if (tagsForEntityId.iterator().hasNext()) {
                                    netFlowReportParams.setFlexSearchString("site=" + tagsForEntityId.iterator().next());
                                }
                                netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.PFR);
                                netFlowReportParams.setSortBy(TotalDataSortBy.PFR_TCA_BYTES_LOSS_COUNT);
                                netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                                ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(ReportTypeDto.PFR_TCA_BY_SITE_PAIR), netFlowReportParams);
                                break;
                            case NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN:
                                final Set<EntityTag> tag = clientServices.getUserDefinedEntityProperties()
                                        .getTagsForEntityId(new DeviceEntityId(deviceSerial), EntityTag.EntityTagType.SITE);
                                if (tag.iterator().hasNext()) {
                                    netFlowReportParams.setFlexSearchString("site=" + tag.iterator().next());
                                }
                                netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.PFR);
                                netFlowReportParams.setSortBy(TotalDataSortBy.PFR_TCA_JITTER_COUNT);
                                netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                                ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(ReportTypeDto.PFR_TCA_BY_SITE_PAIR), netFlowReportParams);
                                break;
                            case NETFLOW_PFR_TCA_ONE_WAY_DELAY:
                                final Set<EntityTag> tagForDelay = clientServices.getUserDefinedEntityProperties()
                                        .getTagsForEntityId(new DeviceEntityId(deviceSerial), EntityTag.EntityTagType.SITE);
                                if (tagForDelay.iterator().hasNext()) {
                                    netFlowReportParams.setFlexSearchString("site=" + tagForDelay.iterator().next());
                                }
                                netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.PFR);
                                netFlowReportParams.setSortBy(TotalDataSortBy.PFR_TCA_DELAY_COUNT);
                                netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                                ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(ReportTypeDto.PFR_TCA_BY_SITE_PAIR), netFlowReportParams);
                                break;
                            case NETFLOW_PFR_TCA_TRANS_UNREACHABILITY:
                                final Set<EntityTag> tagForTrans = clientServices.getUserDefinedEntityProperties()
                                        .getTagsForEntityId(new DeviceEntityId(deviceSerial), EntityTag.EntityTagType.SITE);
                                if (tagForTrans.iterator().hasNext()) {
                                    netFlowReportParams.setFlexSearchString("site=" + tagForTrans.iterator().next());
                                }
                                netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.PFR);
                                netFlowReportParams.setSortBy(TotalDataSortBy.PFR_TCA_UNREACH_COUNT);
                                netFlowReportParams.setChartType(ChartType.TIME_SERIES);
                                ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(ReportTypeDto.PFR_TCA_BY_SITE_PAIR), netFlowReportParams);
                                break;
                            default:
                                // Disables this action so that further clicks do nothing. Of the
                                // triggers the final switch keeps, only
                                // NETFLOW_PERFMON_COUNTER_PACKETS_DROPPED has no case above and
                                // reaches this branch.
                                setEnabled(false);
                                break;

                        }
                    }
                });
                // Limits which reports the drilldown manager may offer; it stays empty for
                // triggers that fall to the default case.
                List<ReportTypeDto> onlyReportsAvailable = new ArrayList<>();
                // This lookup runs while the menu is built, unlike the one inside Open Report,
                // which runs on click.
                Triggers trigger = Triggers.getTrigger(selectedAlert.getTriggerDescriptor().getId());
                switch (trigger) {
                    case NETFLOW_BLACKLISTED_ADDRESS:
                        // Matches the alert's raw data record against the flow technology
                        // definitions, and the type found becomes the parameters' technology type.
                        FlowTechnologyTypeEntryMatcher techTypeMatcher = new FlowTechnologyTypeEntryMatcher(
                                FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(),
                                FlowTechnologyType.NETFLOW.getDefinition());
                        FlowTechnologyTypeDefinition type = techTypeMatcher
                                .getType(new FlexDataRecordImpl(selectedAlert.getDataRecord()));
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
                    // These three triggers share the ADDRESS report group and sort by FLOW, unlike
                    // the jitter and loss-count cases, which use the MEDIANET group.
                    case NETFLOW_PERFMON_COUNTER_PACKETS_DROPPED:
                        netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.MEDIANET);
                        netFlowReportParams.setSortBy(TotalDataSortBy.FLOW);
                        netFlowReportParams.setChartType(ChartType.TIME_SERIES);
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
                        // AVC alerts look at both directions and allow exactly two reports,
                        // APP_PERF and TOP_ANALYSIS.
                        netFlowReportParams.setDirection(DataDirection.INBOUND_AND_OUTBOUND);
                        netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.AVC);
                        netFlowReportParams.setSortBy(TotalDataSortBy.AVC_NETWORK_DELAY);
                        onlyReportsAvailable.addAll(Arrays.asList(new ReportTypeDto[] { ReportTypeDto.APP_PERF, ReportTypeDto.TOP_ANALYSIS }));
                        break;
                    case NETFLOW_AVC_RETRANS_COUNT:
                        netFlowReportParams.setDirection(DataDirection.INBOUND_AND_OUTBOUND);
                        netFlowReportParams.setFlowTechnologyType(FlowTechnologyType.AVC);
                        netFlowReportParams.setSortBy(TotalDataSortBy.AVC_RETRANS);
                        onlyReportsAvailable.addAll(Arrays.asList(new ReportTypeDto[] { ReportTypeDto.APP_PERF, ReportTypeDto.TOP_ANALYSIS }));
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
                        // Out-of-policy alerts allow the PFR group reports, then the WAN group
                        // reports, then TOP_ANALYSIS. Any duplicates between the groups are kept.
                        onlyReportsAvailable.addAll(toReportTypes(rcm.getReports(ReportGroup.PFR)));
                        onlyReportsAvailable.addAll(toReportTypes(rcm.getReports(ReportGroup.WAN)));
                        onlyReportsAvailable.add(ReportTypeDto.TOP_ANALYSIS);
                        break;
                    default:
                        break;
                }
                // Drilldowns are added only when the parameters carry a sort order, and each
                // non-default case above sets one. The sort's info element id ties the options to
                // the alert's metric.
                TotalDataSortBy sortBy = netFlowReportParams.getSortBy();
                if (sortBy != null) {
                    flowDrilldownManager.setOnlyReportsAvailable(onlyReportsAvailable);
                    flowDrilldownManager.setCurrentParameters(netFlowReportParams);
                    List<FlexDrilldownOptions> ddOptions = flowDrilldownManager.createAlertBasedDrilldownOptions(
                            selectedAlert, sortBy.getInfoElementId());
                    FlexDrilldownBasicPopupFactory.addBasicDrilldownPopups(popup, ddOptions);
                }
                // The separator marks off the report items from the Export Data item added at the
                // end.
                popup.addSeparator();
            }
        }
        // Triggers listed here keep whatever was built above, and any other trigger has the popup
        // cleared, so its menu is just Export Data. This switch also runs for alerts without an
        // address, where nothing was built.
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
            default:
                popup.removeAll();
                break;

        }
        // Export Data goes last on every path that reaches this point; the early return for an
        // unknown serial adds it itself.
        popup.add(exportData);
    }

    /**
     * Shows the save dialog, normalises the extension, asks before overwriting, then hands the
     * file to the table model. Cancelling does nothing. Declining an overwrite reopens the same
     * chooser through a recursive call, one stack frame deeper for each refusal.
     */
    private void saveData(JFileChooser chooser) {
        int returnVal = chooser.showSaveDialog(UiUtils.getParentWindow(this));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File file = chooser.getSelectedFile();
                FileFilter fileFilter = chooser.getFileFilter();
                String ext = "";
                // The extension comes from the chosen GenericFileFilter and falls back to "csv"
                // for any other filter.
                if (fileFilter instanceof GenericFileFilter) {
                    ext = ((GenericFileFilter) fileFilter).getExtension();
                } else {
                    ext = "csv";
                }
                // Append extension if not present
                String fileName = file.getAbsolutePath();
                // Examples: "alerts" becomes "alerts.csv", "alerts." becomes "alerts.csv", and
                // "alerts.csv" is unchanged. The check is case-sensitive, so "alerts.CSV" becomes
                // "alerts.CSV.csv".
                if (!fileName.endsWith("." + ext)) {
                    if (fileName.endsWith(".")) {
                        file = new File(fileName + ext);
                    } else {
                        file = new File(fileName + "." + ext);
                    }
                }
                if (file.exists()) { // Check if file exists
                    int response = SDFOverwriteConfirmDialog
                            .showSDFOverwriteConfirmDialog(file.getName());
                    // Only an explicit NO reopens the chooser; any other response goes on to
                    // overwrite the file.
                    if (response == JOptionPane.NO_OPTION) {
                        saveData(chooser);
                        return;
                    }
                }
                // Save the data
                tableModel.saveData(UiUtils.getParentWindow(this), file);

            } catch (HeadlessException e) {
                // Only HeadlessException is caught here, so other exceptions from the dialog or
                // the model's saveData propagate to the caller.
                JOptionPane.showMessageDialog(this,
                        "Error saving file!\n" + e.getMessage(),
                        "Save Data Counts",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Removes the table's child components only; the model, filter and drilldown manager are left
     * untouched.
     */
    public void cleanUp() {
        this.removeAll();
    }

    /**
     * Returns one report type per definition, in the same order with duplicates kept; an empty
     * list gives an empty result.
     */
    private static List<ReportTypeDto> toReportTypes(List<ReportDefinition> reportConfigurations) {
        List<ReportTypeDto> dtos = new ArrayList<ReportTypeDto>();
        for (ReportDefinition rc : reportConfigurations) {
            dtos.add(rc.getReportType());
        }
        return dtos;
    }

    /**
     * Gives a tooltip only for the details column of a real alert row and returns null everywhere
     * else. Row mapping is the same as in the right-click handler.
     */
    @Override
    public String getToolTipText(MouseEvent mouseEvent) {
        int row = getActualRowAt(originalRowAtPoint(mouseEvent.getPoint()));
        // The column index is used as returned by originalColumnAtPoint and compared with the
        // fixed details column index below.
        int col = originalColumnAtPoint(mouseEvent.getPoint());
        if (row != -1) {
            // Column 5 holds the alert details
            if (col == 5) {
                Alert selectedAlert = tableModel.getValueAt(row);
                // The details text goes to AlertUiUtils with "; " as the separator, together with
                // the tooltip font's metrics and the table's graphics configuration, so the HTML
                // result fits the screen.
                String text = tableModel.getAlertDetails(selectedAlert);
                final Font tooltipFont = (Font) UIManager.get("ToolTip.font");
                FontMetrics fontMetrics = getFontMetrics(tooltipFont);
                return AlertUiUtils.getHtmlTextSizedToScreen(text,"; ",fontMetrics, getGraphicsConfiguration());
            }
        }
        // Returning null tells Swing to show no tooltip for this point.
        return null;

    }
}
