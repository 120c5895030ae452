/*
 * Turns clicks on dashboard flow tables into flex report drill-downs and right-click menus. A
 * header click opens the configured drilldown report for the table's time range. A right-click on
 * a flat table or a tree table finds the clicked entry and cell value, then builds report
 * parameters with createParameters, which starts from createDefaultParameters and narrows the
 * result by device and by a filter derived from the entry. createPopupMenu then offers
 * DrilldownAction items, which reopen the report with those parameters, plus IP address actions.
 * Default parameters are built on a shared executor while the calling thread waits for them.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipmapping.PopupIpActionOptions;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexFlowDrilldownManager;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.core.report.DrillDownConfig;
import com.melritix.lanet.common.core.report.DrillDownEngine;
import com.melritix.lanet.common.core.report.FlexFlowDrillDownUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.flexsearch.filter.BasicSearchStringGenerator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFApplicationTagNbarApplication;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFCombinedApplication;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultStringValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.table.TableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Listener for one dashboard table. It keeps the drilldown settings and client services that every
 * click handler and parameter builder reads.
 */
public class FlowDashboardTableListener implements DashboardTablePanelListener {
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Resolves a report type, such as the configured drilldown type or TOP_ANALYSIS, to the
     * definition passed to the drill-down utilities.
     */
    private final ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();
    private final DashboardTableConfiguration tableConfig;
    private final ClientServices clientServices;
    /**
     * When true, default parameters take their flex search string from the system dashboard
     * service. When false, they take it from flexSearch if that is set, or leave it unset.
     */
    private final boolean useFlowSourceInDrillDown;
    private final FlexFlowDrilldownManager flowDrilldownManager;
    /**
     * May be null. It is read only when useFlowSourceInDrillDown is false.
     */
    private final NFFlexSearch flexSearch;

    /**
     * Two-argument form: the search string comes from the system dashboard service and no
     * NFFlexSearch is kept.
     */
    public FlowDashboardTableListener(DashboardTableConfiguration tableConfig, ClientServices clientServices) {
        this(tableConfig, clientServices, true, null);
    }

    /**
     * Passing an NFFlexSearch turns off the dashboard-service search string, so this object
     * supplies the drill-down search string.
     */
    public FlowDashboardTableListener(DashboardTableConfiguration tableConfig, ClientServices clientServices, NFFlexSearch flexSearch) {
        this(tableConfig, clientServices, false, flexSearch);
    }

    public FlowDashboardTableListener(DashboardTableConfiguration tableConfig, ClientServices clientServices, boolean useFlowSourceInDrillDown) {
        this(tableConfig, clientServices, useFlowSourceInDrillDown, null);
    }

    /**
     * Every other constructor delegates here. The drilldown manager is configured at once, with
     * pivots and specific-flow drilldowns turned off.
     */
    public FlowDashboardTableListener(DashboardTableConfiguration tableConfig, ClientServices clientServices, boolean useFlowSourceInDrillDown, NFFlexSearch flexSearch) {
        this.tableConfig = tableConfig;
        this.clientServices = clientServices;
        flowDrilldownManager = new FlexFlowDrilldownManager(null, this.clientServices);
        flowDrilldownManager.setIncludePivots(false);
        flowDrilldownManager.setIncludeSpecificFlowDrilldown(false);
        this.useFlowSourceInDrillDown = useFlowSourceInDrillDown;
        this.flexSearch = flexSearch;
    }

    @Override
    public void tableHeaderClicked(DashboardTableConfiguration tableConfig, FlexEntryTableModel tableModel, String title) {
        // The header path uses the whole table's time range and default parameters only, with no
        // device or entry filter.
        ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(tableConfig.getDrilldownReportType());
        long start = tableModel.getDataStartTime();
        long end = tableModel.getDataEndTime();
        // Both times at zero means the model has no data range, so the last 15 minutes are used
        // instead (900000 ms). For example, if end is now, start becomes now minus 900000.
        if (end == 0 && start == 0) {
            end = System.currentTimeMillis();
            start = end - 900000;
        }
        tableModel.getSortBy();

        // create parameters
        NetFlowReportParameters defaultParams = createDefaultParameters(start, end);
        // drilldown
        ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportDefinition, defaultParams);
    }

    @Override
    public void tableRightClicked(MouseEvent event, DashboardTableConfiguration tableConfig, FlexTable table) {
        // Tables without a configured drilldown get no menu at all.
        if (!tableConfig.hasDrilldown()) {
            return;
        }

        ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(tableConfig.getDrilldownReportType());

        // The view row is mapped to a model row with getActualRowAt because sorting can reorder
        // rows. The column index is used against the model unchanged.
        int rowIndex = table.rowAtPoint(event.getPoint());
        int columnIndex = table.columnAtPoint(event.getPoint());
        int modelIndex = table.getActualRowAt(rowIndex);

        // The cast assumes the table is backed by a SortableTableModel. Only the wrapped
        // FlexEntryTableModel can supply entries and the options manager.
        SortableTableModel sortableModel = (SortableTableModel) table.getModel();
        TableModel model = sortableModel.getActualModel();
        if (model instanceof FlexEntryTableModel) {
            FlexEntryTableModel flexModel = (FlexEntryTableModel) model;
            SystemFlexEntry entry = flexModel.getEntryAt(modelIndex);
            FlexFlowOptionsManager optionsManager = flexModel.getFlexFlowOptionsManager();
            // allDevices is false, so createParameters tries to pin the report to the device that
            // exported this entry.
            NetFlowReportParameters defaultParams = createParameters(entry, null, table.getDataStartTime(), table.getDataEndTime(), false, optionsManager, clientServices);

            // The menu is built only when at least one drilldown info element is configured. The
            // first element labels the clicked value, which is read from the model cell under the
            // mouse.
            if (!tableConfig.getDrilldownFilterInfoElementId().isEmpty()) {
                Object ffObject = model.getValueAt(modelIndex, columnIndex);

                InfoElementId infoElementId = tableConfig.getDrilldownFilterInfoElementId().get(0);
                // Wraps the entry's aggregate data record as a NetFlowEntry and attaches the
                // table's options manager, so field values can be resolved from it.
                NetFlowEntry flow = new FlexFlowEntryFlowRecordImpl(entry.getAggregateEntry().getDataRecord());
                flow.setFlexFlowOptionsManager(optionsManager);

                JPopupMenu popup = new JPopupMenu();
                createPopupMenu(popup, event, reportDefinition, defaultParams, true, infoElementId, ffObject, flow, optionsManager);
            }
        }
    }

    @Override
    public void treeTableRightClicked(MouseEvent event, DashboardTableConfiguration tableConfig, FlexTreeTable treeTable) {
        if (!tableConfig.hasDrilldown()) {
            return;
        }

        // The report definition decides below whether system (parent) rows may drill down.
        ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(tableConfig.getDrilldownReportType());

        // get flow options manager from model
        SortableTableModel sortableModel = (SortableTableModel) treeTable.getModel();
        TableModel model = sortableModel.getActualModel();
        // Stays null when the model is not a FlexEntryTableModel. The value lookups below then run
        // without an options manager.
        FlexFlowOptionsManager optionsManager = null;
        if (model instanceof FlexEntryTableModel) {
            FlexEntryTableModel flexModel = (FlexEntryTableModel) model;
            optionsManager = flexModel.getFlexFlowOptionsManager();
        }

        int rowIndex = treeTable.rowAtPoint(event.getPoint());
        int columnIndex = treeTable.columnAtPoint(event.getPoint());
        Row row = treeTable.getRowAt(rowIndex);
        FlexFlowTemplateFieldProcessing processing = new FlexFlowTemplateFieldProcessing();

        // A parent row drills down across all devices (allDevices is true), so the device serial
        // stays at the all-devices default. The Top Analysis item is left out for these rows.
        if ((row instanceof FlexExpandableRow) && reportDefinition.hasSystemQuery()) {
            // handle drill down for system row
            FlexExpandableRow flexRow = (FlexExpandableRow) row;
            SystemFlexEntry systemFlexEntry = flexRow.getSystemFlexEntry();
            NetFlowEntry flow = new FlexFlowEntryFlowRecordImpl(systemFlexEntry.getAggregateEntry().getDataRecord());
            flow.setFlexFlowOptionsManager(optionsManager);


            NetFlowReportParameters defaultParams = createParameters(systemFlexEntry, null, treeTable.getDataStartTime(), treeTable.getDataEndTime(), true, optionsManager, clientServices);

            FlexFlowTemplateField templateField = flexRow.getTemplateField(columnIndex);
            InfoElementId infoElementId = templateField.getInfoElementId();
            Object ffObject = FlexEntryUtil.getValueAtLegacy(templateField, systemFlexEntry.getAggregateEntry(), optionsManager);
            // This value replaces the legacy lookup above. It is resolved from the wrapped flow
            // record, using the custom application resolver and port assignments.
            ffObject = NFEntryUtil.getValueAt(templateField, flow, optionsManager, null, processing, clientServices.getCustomApplicationResolver(), clientServices.getPortAssignmentsManager());

            JPopupMenu popup = new JPopupMenu();
            createPopupMenu(popup, event, reportDefinition, defaultParams, false, infoElementId, ffObject, flow, optionsManager);
        } else {

            // A child row is one device's flow under a system row. Its parameters combine the
            // parent's aggregate entry with this child's device serial.
            if (row instanceof FlexRow) {
                Expandable parent = row.getParent();
                // Child rows without an expandable parent cannot supply a system entry, so no menu
                // is shown.
                if (!(parent instanceof FlexExpandableRow)) {
                    return;
                }
                FlexExpandableRow parentRow = (FlexExpandableRow) parent;
                FlexRow flexRow = (FlexRow) row;
                NetFlowEntry entry = flexRow.getEntry();
                // get device serial from entry
                DeviceSerial deviceSerial = entry.getDeviceSerial();
                NetFlowReportParameters defaultParams = createParameters(parentRow.getSystemFlexEntry(), deviceSerial, treeTable.getDataStartTime(), treeTable.getDataEndTime(), false, optionsManager, clientServices);
                FlexFlowTemplateField templateField = flexRow.getTemplateField(columnIndex);
                InfoElementId infoElementId = templateField.getInfoElementId();
                Object ffObject = NFEntryUtil.getValueAt(templateField, entry, optionsManager, null, processing, clientServices.getCustomApplicationResolver(), clientServices.getPortAssignmentsManager());
                JPopupMenu popup = new JPopupMenu();
                createPopupMenu(popup, event, reportDefinition, defaultParams, true, infoElementId, ffObject, entry, optionsManager);
            } else if (row instanceof FlexExpandableRow) {

                JPopupMenu popup = new JPopupMenu();
                popup.show(event.getComponent(), event.getX(), event.getY());

            }
        }
    }

    /**
     * Builds default parameters, then optionally pins a device and adds a filter built from the
     * clicked entry's first drilldown field. If that field's value is not a FlexFlowFieldValue,
     * only the device choice is applied to the defaults.
     */
    private NetFlowReportParameters createParameters(SystemFlexEntry systemFlexEntry, DeviceSerial deviceSerial, long startTime, long endTime, boolean allDevices, FlexFlowOptionsManager flowOptionsManager, ClientServices services) {
        final NetFlowReportParameters defaultParams = createDefaultParameters(startTime, endTime);
        // A new template manager is created on each call. The field for the first configured
        // drilldown info element is looked up in the "ALL" template, and the value is read from
        // the system entry's aggregate record.
        final FlexFlowTemplateConfigurationManager templateConfigMgr = new ClientFlexFlowTemplateConfigurationManager(clientServices);

        //find field
        FlexFlowTemplateConfiguration template = templateConfigMgr.getFlexFlowTemplateConfiguration("ALL");
        //use drill down info element id
        FlexFlowTemplateField flexFlowTemplateField = template.getFlexFlowTemplateField(tableConfig.getDrilldownFilterInfoElementId().get(0));

        //get value
        FlexDataEntry flexDataEntry = systemFlexEntry.getAggregateEntry();
        // Device resolution runs in this order: use the explicit serial; otherwise use the
        // exporter id field in the record; otherwise use the entry's own serial. If none applies,
        // the default all-devices serial remains. When allDevices is true, this whole step is
        // skipped.
        if (!allDevices) {

            if (deviceSerial == null) {
                // look for exporter id

                //try to read device serial from exporter id
                final InfoElement<ByteBuffer> versionedIe = SnmpInfoElements.getInfoElement(flexDataEntry.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.EXPORTER_ID);
                // Which exporter-id info element applies depends on the flow version of the
                // record's template, so the version-specific id is checked before reading.
                if (flexDataEntry.getDataRecord().hasInfoElementId(versionedIe.getId())) {
                    try {
                        final ExporterId expId = new ExporterId(flexDataEntry.getDataRecord().readFieldValue(versionedIe));
                        defaultParams.setDeviceSerial(expId.toDeviceSerial());
                    } catch (final InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                        // If the exporter id cannot be read or parsed, the error is logged and the
                        // device serial keeps its previous (all-devices) value.
                        FlowDashboardTableListener.LOGGER.error("", e);
                    }
                } else {
                    // try to get from flex entry
                    DeviceSerial systemFlexEntryDeviceSerial = flexDataEntry.getDeviceSerial();
                    if (systemFlexEntryDeviceSerial != null) {
                        defaultParams.setDeviceSerial(systemFlexEntryDeviceSerial);
                    }

                }
            } else {
                defaultParams.setDeviceSerial(deviceSerial);
            }

        }
        // Only a FlexFlowFieldValue yields a drill-down filter. Any other value, including null,
        // leaves the base filter and search string as the defaults set them.
        Object value = FlexEntryUtil.getValueAtLegacy(flexFlowTemplateField, flexDataEntry, flowOptionsManager);
        if (value instanceof FlexFlowFieldValue) {
            FlexFilterEntry baseFilter2 = null;
            List<InfoElementId> ids = new ArrayList<>();
            NetFlowEntry flow = new FlexFlowEntryFlowRecordImpl(systemFlexEntry.getAggregateEntry().getDataRecord());
            // ids is a new list holding the configured ids, so the additions and removals below do
            // not alter the table configuration's list.
            ids.addAll(tableConfig.getDrilldownFilterInfoElementId());
            Map<InfoElementId, Object> mappedObjects = new HashMap<>();
            // A plain string value is mapped as the application name only when the name is
            // resolved. An unresolved name falls through with no mapped value.
            if (value instanceof FFDefaultStringValue && ids.contains(SnmpInfoElements.APPLICATION_NAME.getId())) {
                String applicationName = ((FFDefaultStringValue) value).getObjectValue();
                if (!FlexFlowDrillDownUtils.isUnresolvedApplicationName(applicationName)) {
                    mappedObjects.put(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);
                }
            } else if (value instanceof FFApplicationTagNbarApplication && ids.contains(SnmpInfoElements.APPLICATION_ID.getId())) {
                // An application-tag value is treated as a resolved name when the string is
                // non-empty and resolved.
                String applicationString = ((FFApplicationTagNbarApplication) value).getObjectValue();
                boolean hasAppString = (applicationString != null && !applicationString.isEmpty());
                if (hasAppString) {
                    hasAppString = !FlexFlowDrillDownUtils.isUnresolvedApplicationName(applicationString);
                    // For a resolved name, APPLICATION_ID is swapped for APPLICATION_NAME in ids,
                    // so the filter matches on the name instead of the raw id.
                    if (hasAppString) {
                        InfoElementId key = SnmpInfoElements.APPLICATION_NAME.getId();
                        mappedObjects.put(key, applicationString);
                        ids.add(SnmpInfoElements.APPLICATION_NAME.getId());
                        ids.remove(SnmpInfoElements.APPLICATION_ID.getId());
                    } else {
                        // For an unresolved tag, the application is derived from the flow record
                        // itself. A custom application maps to the custom-application id, and a
                        // port-based application maps to the IANA id. In both cases APPLICATION_ID
                        // is replaced.
                        FFCombinedApplication ffca = new FFCombinedApplication(new byte[]{0});
                        ffca.setFlexDataEntry(flow);
                        boolean isCustomApp = ffca.isCustomApplication();
                        boolean isPortApp = ffca.isPortApplication();
                        boolean nullObjValue = ffca.getObjectValue() == null;
                        if (isCustomApp && !nullObjValue) {
                            String appString = ffca.getDerivedApplication().getName();
                            InfoElementId key = SnmpInfoElements.LIVEACTION_APPLICATION_CUSTOM.getId();
                            ids.add(key);
                            mappedObjects.put(key, appString);
                            ids.remove(SnmpInfoElements.APPLICATION_ID.getId());
                        } else if (isPortApp && !nullObjValue) {
                            String appString = ffca.getDerivedApplication().getName();
                            InfoElementId key = SnmpInfoElements.LIVEACTION_APPLICATION_IANA.getId();
                            ids.add(key);
                            mappedObjects.put(key, appString);
                            ids.remove(SnmpInfoElements.APPLICATION_ID.getId());
                        } else {
                            // If no application can be derived, APPLICATION_ID stays in ids.
                            // Protocol, IPv4 destination address and L4 destination port are added
                            // so the filter pins the flow by its tuple instead.
                            ids.add(SnmpInfoElements.PROTOCOL.getId());
                            ids.add(SnmpInfoElements.IPV4_DST_ADDR.getId());
                            ids.add(SnmpInfoElements.L4_DST_PORT.getId());
                        }
                    }
                }
            }

            //drill down to specific flow to build filter
            HistoricalDeviceInfoService historicalDeviceInfoService = clientServices.getHistoricalDeviceInfoService();
            SdfConfigManager configManager = clientServices.getSdfConfigManager();
            FlexFilterEvaluator flexFilterEvaluator = clientServices.getFlexFilterEvaluator();
            // The engine builds a filter from the flow's values for each id in ids. A value in
            // mappedObjects replaces the one read from the flow for that id. build2 may return
            // null.
            DrillDownConfig ddc = new DrillDownConfig(flow, ids, mappedObjects, null);
            DrillDownEngine dde = new DrillDownEngine(ddc, historicalDeviceInfoService, flexFilterEvaluator);
            baseFilter2 = dde.build2();
            // use search string generator.
            BasicSearchStringGenerator gg = new BasicSearchStringGenerator();
            // With a null filter, the search string stays as the defaults set it, and the base
            // filter is stored as null.
            if (baseFilter2 != null) {
                String flexSearchString = gg.generateSearchString(baseFilter2);
                //add a device name filter for the selected device
                String flexFilterTextSearchString = defaultParams.getFlexSearchString();
                String deviceSpecificSearchString = "";
                // A "device = <system name>" clause is added only when a specific device was
                // chosen and OUTPUT_SNMP is not among the filter ids. It is also skipped when the
                // device info or its system name is missing.
                if (!ReportingConstants.ALL_DEVICES_SERIAL.equals(defaultParams.getDeviceSerial()) && !ids.contains(SnmpInfoElements.OUTPUT_SNMP.getId())) {
                    DeviceSerial defaultParamsDeviceSerial = defaultParams.getDeviceSerial();
                    DeviceInfo deviceInfo = configManager.getDeviceInfo(defaultParamsDeviceSerial);
                    if (deviceInfo != null) {
                        String systemName = deviceInfo.getSystemName();
                        if (systemName != null) {
                            deviceSpecificSearchString = "device = " + systemName;
                        }
                    }
                }
                // Null, blank and whitespace-only parts are dropped, and the rest are joined in
                // the order existing, device, filter. For example, "x", "device = R1" and "" give
                // "x & device = R1".
                String joinedFlexSearchString = Stream.of(flexFilterTextSearchString, deviceSpecificSearchString, flexSearchString).filter(s -> s != null).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.joining(" & "));
                defaultParams.setFlexSearchString(joinedFlexSearchString);
            }
            defaultParams.setBaseFilter2(baseFilter2);
        }
        return defaultParams;
    }

    /**
     * Builds the parameters on the shared executor and blocks until they are ready. Any failure,
     * including interruption, is logged and rethrown as a RuntimeException, so callers get either
     * full defaults or an exception. The defaults are: all devices, a custom range, sort by bytes,
     * and a time-series chart.
     */
    private NetFlowReportParameters createDefaultParameters(final long startTime, final long endTime) {
        final Future<NetFlowReportParameters> future = ThreadManagement.getSharedExecutorService().submit(new Callable<NetFlowReportParameters>() {
            @Override
            public NetFlowReportParameters call() throws Exception {
                NetFlowReportParameters defaultParams = new NetFlowReportParameters(ReportingConstants.ALL_DEVICES_SERIAL, new Date(startTime), new Date(endTime));
                defaultParams.setReportRange(ReportRange.CUSTOM);
                defaultParams.setSortBy(TotalDataSortBy.BYTE);
                defaultParams.setDirection(tableConfig.getDrilldownDataDirection());
                // Uses the default display filter group when one exists. getDefaultFilter explains
                // the fallbacks.
                defaultParams.setDisplayFilter(getDefaultFilter());
                defaultParams.setChartType(ChartType.TIME_SERIES);

                if (useFlowSourceInDrillDown) {
                    String flexSearchString = clientServices.getNFSystemDashboardService().getFlexSearchString();
                    defaultParams.setFlexSearchString(flexSearchString);
                } else if (flexSearch != null) {
                    // The second argument is true for every report type except AVC_HOST.
                    String flexSearchString = flexSearch.getFlexSearchString(tableConfig.getReportTypeDto(), tableConfig.getReportTypeDto() != ReportTypeDto.AVC_HOST);
                    defaultParams.setFlexSearchString(flexSearchString);
                }
                // NETFLOW is used when the table configures no drilldown flow technology.
                if (tableConfig.getDrilldownFlowTechnologyType() != null) {
                    defaultParams.setFlowTechnologyType(tableConfig.getDrilldownFlowTechnologyType());
                } else {
                    defaultParams.setFlowTechnologyType(FlowTechnologyType.NETFLOW);
                }
                return defaultParams;
            }
        });
        try {
            return future.get();
        } catch (Exception e) {
            FlowDashboardTableListener.LOGGER.error("", e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Adds a drilldown item for the report, and a Top Analysis item when includeTopAnalysis is set
     * and parameters exist. IP actions are added when the clicked value is an IP address. The menu
     * is shown at the mouse position.
     */
    private void createPopupMenu(JPopupMenu popup, MouseEvent event, ReportDefinition reportDefinition, NetFlowReportParameters defaultParams, boolean includeTopAnalysis, InfoElementId infoElementId, Object ffObject, NetFlowEntry flow, FlexFlowOptionsManager optionsManager) {
        ValidationUtils.checkNull(popup);

        if (defaultParams != null) {
            popup.add(new DrilldownAction(reportDefinition, defaultParams));

            // The table and child-row paths pass true. The system-row path passes false.
            if (includeTopAnalysis) {
                ReportDefinition topAnalysisDef = reportConfigurationManager.getReportDefinition(ReportTypeDto.TOP_ANALYSIS);

                popup.add(new DrilldownAction("Top Analysis View", topAnalysisDef, defaultParams));
            }
        }

        if (ffObject != null) {
            // An IP address cell gets the shared IP action items, keyed by the formatted address
            // and separated from the drilldown items.
            if (ffObject instanceof FFIpAddress) {
                popup.addSeparator();
                // create full menu
                final PopupIpActionOptions ipOptions = new PopupIpActionOptions(null, popup, null, clientServices);
                ipOptions.addItems(((FFIpAddress) ffObject).getObjectValue().format());
            }
        }

        // The menu is shown only when it has items, so a click with no parameters and no IP value
        // shows nothing.
        if (popup.getSubElements().length > 0) {
            popup.show(event.getComponent(), event.getX(), event.getY());
        }

    }

    /**
     * Reads from a copy of the repository set. It tries the default filter group first, then the
     * no-filtering entry. If both are missing, it returns a new filter named "No Display
     * Filtering", so it always returns a filter.
     */
    private NFDisplayFilter getDefaultFilter() {
        try {
            return clientServices.getNFDisplayFilterManager().getRepositorySetCopy().getFilterRepository().getEntry(NFDisplayFilterRepository.DEFAULT_FILTER_GROUP_UUID);
        } catch (EntryDoesNotExistException ednee) {
            try {
                return clientServices.getNFDisplayFilterManager().getRepositorySetCopy().getFilterRepository().getEntry(NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID);
            } catch (EntryDoesNotExistException ednee2) {
                return NFDisplayFilter.newInstance("No Display Filtering");
            }
        }
    }

    /**
     * Menu item that holds one report definition and parameter set, and opens that report when
     * chosen.
     */
    private class DrilldownAction extends AbstractAction {

        private ReportDefinition reportDefinition;
        private NetFlowReportParameters params;

        DrilldownAction(ReportDefinition reportDefinition, NetFlowReportParameters params) {
            // The label is derived from the report name. For example, a report named "Top Talkers"
            // becomes "Top Talkers Report".
            super(reportDefinition.getReportName() + " Report");
            this.reportDefinition = reportDefinition;
            this.params = params;
        }

        /**
         * Used when the label should differ from the report name, as with "Top Analysis View".
         */
        DrilldownAction(String actionName, ReportDefinition reportDefinition, NetFlowReportParameters params) {
            super(actionName);
            this.reportDefinition = reportDefinition;
            this.params = params;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Each menu item reuses the same parameters object built for the click.
            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportDefinition, params);
        }
    }


}
