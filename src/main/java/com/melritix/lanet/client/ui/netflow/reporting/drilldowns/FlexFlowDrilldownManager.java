/*
 * Builds the drilldown menu for one selected value in a flexible flow record, and can also build
 * one from an alert's data record. createDrilldownOptions stores the selection in fields and then
 * collects options from several builders: report-specific, single-identifier, relational,
 * all-identifier, pivot, dynamic-report and flex-filter. Most builders ask drillDownManagerCore
 * for DrilldownParams and turn them into FlexDrilldownOptions, each holding action listeners. When
 * clicked, a listener either posts an NFDrillDownReportEvent to the controller or opens a separate
 * report frame. The setters configure the context before a build, and cleanup resets the
 * report-type restriction and the cached application string once a build completes.
 */
package com.melritix.lanet.client.ui.netflow.reporting.drilldowns;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.CSPNetFlowReportService;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchVendor;
import com.melritix.lanet.client.ui.netflow.event.NFDrillDownReportEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowCreateReportController;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowCreateReportParams;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowDrillDownUtils2;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.core.report.DrilldownParams;
import com.melritix.lanet.common.core.report.FlexFlowDrillDownManagerCore;
import com.melritix.lanet.common.core.report.FlexFlowDrillDownManualFlexSearchStringResolver;
import com.melritix.lanet.common.core.report.FlexFlowDrillDownReportParametersDto;
import com.melritix.lanet.common.core.report.FlexFlowDrillDownUtils;
import com.melritix.lanet.common.core.report.ReportDrillDownUtils;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.alert.AlertField;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDirection;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessorImpl;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexFlowDrilldownManager {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * May be null. Without it, report-specific drilldowns are skipped and every listener opens its
     * report through ClientNetFlowReportUtils instead of posting to the controller.
     */
    private final NFController nfController_OPTIONAL;
    private final ClientServices clientServices;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final SdfConfigManager configManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> applicationGroupPropertiesService;
    private final ClientPreferences clientPreferences;
    private final CustomApplicationResolver customApplicationResolver;
    private final PortAssignmentsManager portAssignmentsManager;
    private final CSPNetFlowReportService netflowReportService;
    private final NetFlowCreateReportController createReportController;
    private final GroupService groupService;
    /**
     * Loaded lazily by createDrilldownOptions. getFlexFlowTemplateField reads it without a null
     * check, so it can only run after that load.
     */
    private FlexFlowTemplateConfiguration allTemplateConfiguration;
    private final FlexFlowDrillDownManagerCore drillDownManagerCore;
    private FlexSearchVendor flexSearchVendor_OPTIONAL;
    /**
     * Stored by reference from setCurrentParameters. createAlertBasedDrilldownOptions overwrites
     * its direction in place.
     */
    private NetFlowReportParameters currentParameters_OPTIONAL;
    private ReportDefinition currentReportDefinition_OPTIONAL;
    /**
     * Restricts which report types are offered. cleanup clears it at the end of every completed
     * build, so a restriction must be set again before each build.
     */
    private List<ReportTypeDto> onlyReportsAvailable_OPTIONAL = new ArrayList<>();
    private FlexFlowOptionsManager optionsManager_OPTIONAL;
    private boolean includePivots = true;
    private boolean includeDynamicReportOption = false;
    private boolean includeSpecificFlowDrilldown = true;
    private boolean drilldownToNewReportFrame = false;
    private boolean includeFlexFilterFieldOption = false;
    private boolean includeSingleElementDrilldown = true;
    /**
     * This field and the next five describe the current selection. createDrilldownOptions sets
     * them before calling the no-argument helpers, which read them.
     */
    private InfoElementId selectedInfoElementId;
    private NetFlowEntry flow;
    private Object value;
    private FlexMetadata metadata;
    private List<ReportDefinition> reportsAvailable;
    private FlowVersion flowVersion;
    /**
     * One list reused for every build and returned directly to callers. The next build clears it,
     * so a list returned earlier changes with it. drillDownOnReport also searches it.
     */
    private final List<FlexDrilldownOptions> drilldownOptions = new ArrayList<>();
    /**
     * Sequence number given to each option in creation order by createFlexDrilldownOptions, reset
     * to 0 at the start of each build.
     */
    private int counter = 0;

    public FlexFlowDrilldownManager(NFController nfController, ClientServices services) {
        // Services are required, but the controller may be null.
        ValidationUtils.checkNull(services, "clientServices cannot be null!");
        this.nfController_OPTIONAL = nfController;
        this.clientServices = services;
        this.historicalDeviceInfoService = clientServices.getHistoricalDeviceInfoService();
        this.configManager = clientServices.getSdfConfigManager();
        this.userDefinedEntityProperties = clientServices.getUserDefinedEntityProperties();
        this.applicationGroupPropertiesService = clientServices.getApplicationGroupPropertiesService();
        this.clientPreferences = clientServices.getClientPreferences();
        this.netflowReportService = clientServices.getCSPNetFlowReportService();
        this.customApplicationResolver = clientServices.getCustomApplicationResolver();
        this.portAssignmentsManager = clientServices.getPortAssignmentsManager();
        this.groupService = clientServices.getGroupService();
        this.createReportController = new NetFlowCreateReportController(netflowReportService);
        this.onlyReportsAvailable_OPTIONAL = new ArrayList<>();

        // The manual search-string resolver is handed to the core. The same resolver class also
        // decides, through shouldHandleManualAddFlexSearchStrings, whether the flex-filter option
        // is offered.
        FlexFlowDrillDownManualFlexSearchStringResolver manualStringResolver =
                new FlexFlowDrillDownManualFlexSearchStringResolver(applicationGroupPropertiesService, clientServices.getFlexFilterEvaluator());

        drillDownManagerCore = new FlexFlowDrillDownManagerCore(customApplicationResolver, portAssignmentsManager,
                historicalDeviceInfoService, configManager, userDefinedEntityProperties, clientPreferences,
                clientServices.getIpAddressProperties(),
                groupService, clientServices.getFlexFilterEvaluator(), manualStringResolver);
    }

    /**
     * Builds drilldowns from an alert's data record, always for the AVC total-volume element
     * rather than a caller-chosen one. Returns a fresh empty list, not the shared one, when that
     * element has no value in the record.
     */
    public List<FlexDrilldownOptions> createAlertBasedDrilldownOptions(Alert selectedAlert, InfoElementId infoElementId) {
        // Don't use a cached application string computed from other alerts
        drillDownManagerCore.clearCachedApplicationString();

        InfoElementId id = TotalDataSortBy.AVC_TOTAL_VOLUME.getInfoElementId();
        // Wraps the alert's record as a flow entry and derives metadata from that single flow,
        // giving createDrilldownOptions the same inputs a flow-table selection would.
        NetFlowEntry flow = new FlexFlowEntryFlowRecordImpl(selectedAlert.getDataRecord());
        FlexMetadata metadata = FlexMetadataProcessorImpl.processSingleFlow(new FlexDataRecordImpl(selectedAlert.getDataRecord()));
        Object value = getFFObjectValueAt(id, flow, customApplicationResolver, portAssignmentsManager);
        if (value == null) {
            return new ArrayList<>();
        }
        // Field names and values are matched by index, so getFieldValueAsString(i) must follow the
        // same order as getFields().
        List<AlertField> fields = new ArrayList<>(selectedAlert.getFields());
        for (int i = 0; i < fields.size(); i++) {
            AlertField field = fields.get(i);
            if ("Application name".equals(field.getName())) {
                String applicationName = selectedAlert.getFieldValueAsString(i).trim();
                // Skips values that render as raw buffer text or that the utility reports as
                // unresolved. Every other matching field is passed to the core in turn.
                if (!applicationName.startsWith("ByteBuffer[") && !FlexFlowDrillDownUtils.isUnresolvedApplicationName(applicationName)) {
                    drillDownManagerCore.cachedApplicationString(selectedAlert.getFieldValueAsString(i).trim());
                }
            }
        }
        // When the flow record carries a direction, it is mapped and replaces the current
        // parameters' direction; otherwise the existing direction is written back unchanged. This
        // mutates the object the caller supplied.
        if (this.hasCurrentParameters()) {
            DataDirection defaultDataDirection = currentParameters_OPTIONAL.getDirection();
            FFDirection ffDirection = flow.getDirection();
            if (ffDirection != null) {
                defaultDataDirection = NetFlowDrillDownUtils2.getDataDirection(ffDirection);
            }
            currentParameters_OPTIONAL.setDirection(defaultDataDirection);
        }
        return createDrilldownOptions(id, value, flow, metadata);
    }

    /**
     * Returns the shared options list. It is returned still empty, and without running cleanup,
     * when any argument is null or the element ID is unknown to SnmpInfoElements.
     */
    public List<FlexDrilldownOptions> createDrilldownOptions(InfoElementId infoElementId, Object value, NetFlowEntry flow, FlexMetadata metadata) {
        LOGGER.debug("Creating drilldown options...");
        // Clear out previous drilldownOptions
        resetDrilldownOptions();

        // Check arguments
        if (anyAreNull(value, infoElementId, metadata, flow)) {
            return drilldownOptions;
        }

        // Skip unknown IE IDs
        InfoElement infoElement = SnmpInfoElements.getInfoElementMap().get(infoElementId);
        if (infoElement == null) {
            return drilldownOptions;
        }

        // Whether the ID is an identifier that can be drilled into
        boolean isIeIdentifier = infoElementIdAllowsDrillDowns(infoElementId, value);

        // ALL template is cached
        if (allTemplateConfiguration == null) {
            FlexFlowTemplateConfigurationManager manager = new FlexFlowTemplateConfigurationManager();
            allTemplateConfiguration = manager.getFlexFlowTemplateConfiguration("ALL");
        }
        // Update fields
        selectedInfoElementId = infoElementId;
        this.value = value;
        this.flow = flow;
        this.flowVersion = flow.getDataRecord().getTemplate().getFlowVersion();
        this.metadata = metadata;
        // Candidate reports combine those suited to this metadata with the user's custom reports
        // from the report service.
        this.reportsAvailable = ReportDrillDownUtils.getDrillDownAndPivotReports(this.metadata,
                this.netflowReportService.getCustomReports());

        // Report-specific options go in first, so they get the lowest counter values.
        List<FlexDrilldownOptions> reportSpecificOptions = createReportSpecificDrilldowns();
        drilldownOptions.addAll(reportSpecificOptions);
        if (isIeIdentifier) {
            // Single identifier drilldown
            DrilldownParams ddp = drillDownManagerCore.createDrilldownParamsForSingleId(selectedInfoElementId,
                    this.flow, this.value, optionsManager_OPTIONAL, flowVersion,
                    getCurrentReportType(), clientPreferences.getUseDeviceNamePreference());
            if ((ddp != null)) {
                FlexDrilldownOptions singleIdOptions = createDrilldownOptionsFromDrilldownParams(
                        ddp,
                        this.flow,
                        this.flowVersion,
                        this.currentParameters_OPTIONAL,
                        this.reportsAvailable,
                        this.onlyReportsAvailable_OPTIONAL,
                        optionsManager_OPTIONAL);
                if (singleIdOptions != null) {
                    drilldownOptions.add(singleIdOptions);
                }
            }
            // Relational drilldown options
            List<FlexDrilldownOptions> relationalOptions = createRelationalDrilldownOptions(selectedInfoElementId, flow, flowVersion, optionsManager_OPTIONAL, getCurrentReportType(),
                    currentParameters_OPTIONAL, reportsAvailable, onlyReportsAvailable_OPTIONAL);
            drilldownOptions.addAll(relationalOptions);
        }
        if (shouldIncludeSpecificFlowDrilldown()) {
            List<FlexDrilldownOptions> allIdDrilldowns = createAllIdDrilldowns();
            drilldownOptions.addAll(allIdDrilldowns);
        }
        if (shouldIncludePivots()) {
            List<FlexDrilldownOptions> pivots = createPivotOptions();
            drilldownOptions.addAll(pivots);
        }
        if (shouldIncludeDynamicReportOption()) {
            List<FlexDrilldownOptions> dynamicOptions = createDynamicReportOptions();
            drilldownOptions.addAll(dynamicOptions);
        }
        // Offered either when the element is drillable and the flag is on, or whenever the manual
        // resolver supports the element, even if the flag and single-element drilldown are both
        // off.
        if ((isIeIdentifier && includeFlexFilterFieldOption) || shouldHandleManualAddFlexSearchStrings(selectedInfoElementId)) {
            List<FlexDrilldownOptions> flexFilterFieldOption = createFlexFilterFieldOption();
            drilldownOptions.addAll(flexFilterFieldOption);
        }
        // Reverses the natural ordering defined by FlexDrilldownOptions.
        Collections.sort(drilldownOptions, Collections.reverseOrder());
        // Runs only on this full path. The early returns above leave the report-type restriction
        // and the cached application string in place.
        cleanup();
        return drilldownOptions;
    }

    /**
     * If you need to drilldown to a report programmatically.
     */
    public void drillDownOnReport(ReportTypeDto reportType) {
        for (FlexDrilldownOptions option : drilldownOptions) {
            for (FlexDrilldownActionListener action : option.getDrilldownActionListeners()) {
                if (action.getReportDefinition() != null && action.getReportDefinition().getReportType() == reportType) {
                    action.actionPerformed(null);
                    return;
                }
            }
        }
    }

    /**
     * Static check delegated to the manual resolver, independent of this manager's flags.
     */
    private static boolean shouldHandleManualAddFlexSearchStrings(InfoElementId infoElementId) {
        return FlexFlowDrillDownManualFlexSearchStringResolver.supportsInfoElementId(infoElementId);
    }

    private boolean infoElementIdAllowsDrillDowns(InfoElementId infoElementId, Object value) {
        if (includeSingleElementDrilldown) {
            return FlexFlowDrillDownUtils.singleItemAllowsDrillDowns(infoElementId, value);
        }
        return false;
    }

    /**
     * Restarting the counter makes numbering begin at 0 for every build.
     */
    private void resetDrilldownOptions() {
        drilldownOptions.clear();
        counter = 0;
    }

    /**
     * Resets per-build state. setOnlyReportsAvailable copies its argument, so clearing here leaves
     * the caller's list alone.
     */
    private void cleanup() {
        this.onlyReportsAvailable_OPTIONAL.clear();
        drillDownManagerCore.clearCachedApplicationString();
    }

    private List<FlexDrilldownOptions> createRelationalDrilldownOptions(InfoElementId selectedInfoElementId, NetFlowEntry flow, FlowVersion flowVersion,
            FlexFlowOptionsManager optionsManager, ReportTypeDto reportType, NetFlowReportParameters currentParameters, List<ReportDefinition> availableReports,
            List<ReportTypeDto> availableReportTypes) {
        // Local list that shadows the shared drilldownOptions field. The caller appends its
        // contents.
        List<FlexDrilldownOptions> drilldownOptions = new ArrayList<>();
        List<DrilldownParams> ddps = drillDownManagerCore.createRelationalDrilldownParams(selectedInfoElementId, flow, flowVersion, optionsManager, reportType,
                currentParameters);
        // Params that match no available report give null and are dropped, so the result may be
        // shorter than ddps.
        for (DrilldownParams ddp : ddps) {
            FlexDrilldownOptions commitDrilldownParams = this.createDrilldownOptionsFromDrilldownParams(ddp, flow, flowVersion, currentParameters, availableReports,
                    availableReportTypes, optionsManager);
            if (commitDrilldownParams != null) {
                drilldownOptions.add(commitDrilldownParams);
            }
        }
        return drilldownOptions;

    }

    private List<FlexDrilldownOptions> createAllIdDrilldowns() {
        return createAllIdDrilldowns(this.currentReportDefinition_OPTIONAL, flow, optionsManager_OPTIONAL, flowVersion,
                selectedInfoElementId, onlyReportsAvailable_OPTIONAL, currentParameters_OPTIONAL, reportsAvailable);
    }

    /**
     * Yields at most one option covering every identifier of the flow. The report type is null
     * when there is no current report definition.
     */
    private List<FlexDrilldownOptions> createAllIdDrilldowns(ReportDefinition reportDefinition, NetFlowEntry flow, FlexFlowOptionsManager optionsManager, FlowVersion flowVersion,
            InfoElementId selectedInfoElementId, List<ReportTypeDto> onlyReportsAvailable, NetFlowReportParameters currentParameters, List<ReportDefinition> reportsAvailable) {
        List<FlexDrilldownOptions> drilldownOptions = new ArrayList<>();
        ReportTypeDto reportType = null;
        if (reportDefinition != null) {
            reportType = reportDefinition.getReportType();
        }
        DrilldownParams ddp = drillDownManagerCore.createAllIdDrilldownParams(reportDefinition, flow, optionsManager, flowVersion,
                reportType);
        FlexDrilldownOptions commitDrilldownParams = createDrilldownOptionsFromDrilldownParams(ddp, flow, flowVersion,
                currentParameters, reportsAvailable, onlyReportsAvailable, optionsManager);
        if (commitDrilldownParams != null) {
            drilldownOptions.add(commitDrilldownParams);
        }
        return drilldownOptions;
    }

    private List<FlexDrilldownOptions> createReportSpecificDrilldowns() {
        List<FlexDrilldownOptions> drilldownOptions = new ArrayList<>();
        // Needs a current report, parameters and a controller. The controller check matters
        // because createOptionsFromDto's listener posts to it without checking.
        if (this.hasCurrentReport() && this.hasCurrentParameters() && this.hasNfController()) {
            FlexFlowDrillDownReportParametersDto reportParamsDto = drillDownManagerCore.createTopApplicationsSpecificDrillDown(getCurrentReport().getReportType(), flow,
                    this.currentParameters_OPTIONAL);
            // The core returns null when the current report type has no such specific drilldown.
            // The title and description here are fixed text.
            if (reportParamsDto != null) {
                String menuTitle = "View application over time";
                String description = "A drilldown for viewing application performance over time from top applications performance report.";
                FlexDrilldownOptions flexDrilldownOption = createOptionsFromDto(menuTitle, description, reportParamsDto);
                drilldownOptions.add(flexDrilldownOption);
                return drilldownOptions;
            }
        }
        return drilldownOptions;
    }

    /**
     * The listener always posts a drill-down request to the controller and never opens a separate
     * frame, whatever drilldownToNewReportFrame says. The option carries no separators.
     */
    private FlexDrilldownOptions createOptionsFromDto(String menuTitle, String description, FlexFlowDrillDownReportParametersDto dto) {
        ReportDefinition rd = dto.getReportDefinition();
        final NetFlowReportParameters reportParams = dto.getNetFlowReportParameters();
        FlexDrilldownActionListener drillDownActionListener = createDrilldownActionListener(menuTitle, rd, reportParams, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                NFViewId viewId = NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK);
                NFDrillDownReportEvent reportUpdateDisplayEvent = new NFDrillDownReportEvent(reportParams, viewId, rd, NFViewEvents.DRILL_DOWN_REPORT_REQUEST);
                nfController_OPTIONAL.updateViewSubscribers(reportUpdateDisplayEvent);
            }
        });
        return createFlexDrilldownOptions(menuTitle, description, Collections.singletonList(drillDownActionListener),
                Collections.emptyList());
    }

    private List<FlexDrilldownOptions> createPivotOptions() {
        return createPivotOptions(this.flow, this.flowVersion, this.currentParameters_OPTIONAL, this.reportsAvailable, this.onlyReportsAvailable_OPTIONAL,
                this.optionsManager_OPTIONAL);
    }

    /**
     * Uses the menu title as the description too, an empty base string and no element IDs. The
     * result is null-filtered like every other params-based option.
     */
    private List<FlexDrilldownOptions> createPivotOptions(NetFlowEntry flow, FlowVersion flowVersion, NetFlowReportParameters currentParameters, List<ReportDefinition> availableReports,
            List<ReportTypeDto> availableReportTypes, FlexFlowOptionsManager optionsManager) {
        List<FlexDrilldownOptions> pivots = new ArrayList<>();
        String menuTitle = "Pivot to Another Report";
        String menuDescription = menuTitle;
        List<InfoElementId> drilldownIds = new ArrayList<>();
        DrilldownParams ddp = new DrilldownParams(menuTitle, menuDescription, "", drilldownIds, true);
        FlexDrilldownOptions commitDrilldownParams = createDrilldownOptionsFromDrilldownParams(
                ddp,
                flow,
                flowVersion,
                currentParameters,
                availableReports,
                availableReportTypes,
                optionsManager);
        if (commitDrilldownParams != null) {
            pivots.add(commitDrilldownParams);
        }
        return pivots;
    }

    private List<FlexDrilldownOptions> createDynamicReportOptions() {
        List<FlexDrilldownOptions> drilldownOptions = new ArrayList<>();
        // Offered only when the selected element is among the key elements the create-report
        // controller can build reports on.
        ImmutableSet<InfoElement<?>> allAvailableInfoElementIds = createReportController.getAllKeyInfoElements();
        InfoElement<?> infoElement = SnmpInfoElements.getInfoElement(selectedInfoElementId);
        if (infoElement != null && allAvailableInfoElementIds.contains(infoElement)) {
            FlexFlowTemplateField flexFlowTemplateField = getFlexFlowTemplateField(selectedInfoElementId);
            // The name comes from the element's view name in the ALL template, or from the
            // undefined-field fallback when ALL lacks it.
            String reportName = "Report on " + flexFlowTemplateField.getViewName();

            ImmutableListBuilder<InfoElementId> keyInfoElementIds = new ImmutableListBuilder<>();
            keyInfoElementIds.add(selectedInfoElementId);
            // For the two interface-index elements, the exporter ID is added as a second key, so
            // the report is keyed per exporter and interface.
            boolean isIfindex = SnmpInfoElements.INTERFACE_INDEX.getId().equals(selectedInfoElementId) || SnmpInfoElements.OUTPUT_SNMP.getId().equals(selectedInfoElementId);
            if (isIfindex) {
                keyInfoElementIds.add(SnmpInfoElements.EXPORTER_ID.getId());
            }

            // Ordered map, so the aggregate columns appear as flows, bytes, packets. Each is
            // summed.
            ImmutableMap<InfoElementId, FlexAggregationAlgorithms> aggIdsToAlgorithmsMap = CollectionUtils
                    .toOrderedImmutableMap(
                            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM),
                            new ImmutablePair<>(SnmpInfoElements.OUT_BYTES.getId(), FlexAggregationAlgorithms.SUM),
                            new ImmutablePair<>(SnmpInfoElements.OUT_PKTS.getId(), FlexAggregationAlgorithms.SUM));
            // Column order. For an input interface index this gives DEVICE_SERIAL,
            // INTERFACE_INDEX, TOTAL_FLOWS_EXP, OUT_BYTES, OUT_PKTS, bit rate, packet rate. For
            // other elements it gives six columns, starting with the selected element.
            List<InfoElementId> display = new ArrayList<>();
            if (isIfindex) {
                display.add(SnmpInfoElements.DEVICE_SERIAL.getId());
            }
            display.add(selectedInfoElementId);
            display.addAll(aggIdsToAlgorithmsMap.keySet());
            display.add(SnmpInfoElements.LIVEACTION_BIT_RATE.getId());
            display.add(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId());
            // Display-name overrides for the aggregate and rate columns only. Key columns keep
            // their own names.
            Map<InfoElementId, String> nameMap = new HashMap<>();
            nameMap.put(SnmpInfoElements.OUT_BYTES.getId(), "Total Bytes");
            nameMap.put(SnmpInfoElements.OUT_PKTS.getId(), "Total Packets");
            nameMap.put(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Flows");
            nameMap.put(SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), "Average Bit Rate");
            nameMap.put(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(), "Average Packet Rate");

            List<TotalDataSortBy> sortByOptions = CollectionUtils.toImmutableList(
                    TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE, TotalDataSortBy.PACKET, TotalDataSortBy.PACKET_RATE);
            TotalDataSortBy defaultSortBy = TotalDataSortBy.BIT_RATE;
            // The dynamic report is built for NetFlow technology in the outbound direction, with
            // no filter elements, offering four sort options and defaulting to bit rate.
            NetFlowCreateReportParams params = new NetFlowCreateReportParams(reportName, keyInfoElementIds.freeze(), CollectionUtils.emptyImmutableSet(), aggIdsToAlgorithmsMap,
                    display, nameMap, sortByOptions, defaultSortBy, FlowTechnologyType.NETFLOW.getDefinition(), DataDirection.OUTBOUND);

            // An existing canned report with the same keys is reused instead of building a new
            // one.
            if (createReportController.hasCannedReportWithKeys(params.getKeyInfoElementIds())) {
                final ReportDefinition cannedReport = createReportController.getCannedReportWithKeys(params.getKeyInfoElementIds());
                // Parameters are captured at build time. Setting new parameters later does not
                // affect this listener.
                final NetFlowReportParameters param = hasCurrentParameters() ? currentParameters_OPTIONAL : createReportController.getDefaultParameters();
                FlexDrilldownActionListener ddal = new FlexDrilldownActionListener(reportName, cannedReport, param, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        NFViewId viewId = NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK);
                        // Without a controller the report opens through ClientNetFlowReportUtils.
                        // The new-frame flag is not consulted here.
                        if (!hasNfController()) {
                            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, cannedReport, param);
                            return;
                        }
                        NFDrillDownReportEvent reportUpdateDisplayEvent = new NFDrillDownReportEvent(param, viewId, cannedReport, NFViewEvents.DRILL_DOWN_REPORT_REQUEST);
                        nfController_OPTIONAL.updateViewSubscribers(reportUpdateDisplayEvent);
                    }
                });
                List<FlexDrilldownActionListener> actions = new ArrayList<>();
                actions.add(ddal);
                FlexDrilldownOptions flexDrilldownOption = createFlexDrilldownOptions(reportName, reportName, actions,
                        Collections.emptyList());
                drilldownOptions.add(flexDrilldownOption);
            } else {
                // When the controller cannot build the report, no dynamic option is added and the
                // method returns an empty list.
                boolean buildReport = createReportController.createReport(params);
                if (buildReport) {
                    final ReportDefinition reportDefinition = createReportController.getDynamicReportDefinition();
                    final NetFlowReportParameters param = hasCurrentParameters() ? currentParameters_OPTIONAL : createReportController.getDefaultParameters();
                    FlexDrilldownActionListener ddal = new FlexDrilldownActionListener(reportName, reportDefinition, param,
                            new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    NFViewId viewId = NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK);
                                    if (!hasNfController()) {
                                        ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportDefinition, param);
                                        return;
                                    }
                                    NFDrillDownReportEvent reportUpdateDisplayEvent = new NFDrillDownReportEvent(param, viewId, reportDefinition,
                                            NFViewEvents.DRILL_DOWN_REPORT_REQUEST);
                                    nfController_OPTIONAL.updateViewSubscribers(reportUpdateDisplayEvent);
                                }
                            });
                    List<FlexDrilldownActionListener> actions = new ArrayList<>();
                    actions.add(ddal);
                    FlexDrilldownOptions flexDrilldownOption = createFlexDrilldownOptions(reportName, reportName, actions,
                            Collections.emptyList());
                    drilldownOptions.add(flexDrilldownOption);
                }
            }
        }
        return drilldownOptions;
    }

    /**
     * Rebuilds the single-identifier params to get their base string. If those params are null,
     * the resulting exception lands in the generic catch and only an empty list is returned.
     */
    private List<FlexDrilldownOptions> createFlexFilterFieldOption() {
        List<FlexDrilldownOptions> drilldownOptions = new ArrayList<>();
        try {
            DrilldownParams ddp = drillDownManagerCore.createDrilldownParamsForSingleId(
                    selectedInfoElementId,
                    flow,
                    value,
                    optionsManager_OPTIONAL,
                    flowVersion,
                    getCurrentReportType(),
                    clientPreferences.getUseDeviceNamePreference()
            );

            String menuTitle = ddp.getBaseString();
            String actionTitle = "Apply " + menuTitle + " to Search";
            // No option is produced unless a search vendor has been set.
            if (flexSearchVendor_OPTIONAL != null) {
                // The search string is read and the filter pair computed at build time. A click
                // replaces the vendor's current string with this precomputed result, discarding
                // any edits made in between.
                final String flexSearchString = flexSearchVendor_OPTIONAL.getSearchString();
                final Pair<FlexFilterEntry, String> pair =
                        drillDownManagerCore.createFlexSearchFilterStringPair(flow, ddp, flexSearchString, optionsManager_OPTIONAL, true);
                FlexDrilldownActionListener ddal = new FlexDrilldownActionListener(actionTitle, null, null, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Rechecked at click time because setFlexSearchVendor may have cleared the
                        // vendor after the build.
                        if (flexSearchVendor_OPTIONAL != null) {
                            flexSearchVendor_OPTIONAL.setSearchString(pair.getSecond());
                        }
                    }
                });
                List<FlexDrilldownActionListener> actions = new ArrayList<>();
                actions.add(ddal);
                FlexDrilldownOptions flexDrilldownOption = createFlexDrilldownOptions(actionTitle, actionTitle,
                        actions, Collections.emptyList());
                drilldownOptions.add(flexDrilldownOption);
            }
        } catch (IllegalArgumentException iae) {
            // An IllegalArgumentException is logged as a template that lacks this element. Any
            // other failure is logged as an error. Either way the method returns what it has
            // built, which is an empty list.
            LOGGER.warn("template may not support info element: " + selectedInfoElementId);
        } catch (Exception e) {
            LOGGER.error("", e);
        }
        return drilldownOptions;
    }

    /**
     * Standard procedure to create drilldown options from drilldown params.
     */
    private FlexDrilldownOptions createDrilldownOptionsFromDrilldownParams(DrilldownParams ddp, NetFlowEntry flow, FlowVersion flowVersion, NetFlowReportParameters currentReportParams,
            List<ReportDefinition> availableReports, List<ReportTypeDto> availableReportTypes, FlexFlowOptionsManager optionsManager) {
        // Returns null when the core finds no report for the params, and callers rely on this to
        // drop the option.
        List<FlexFlowDrillDownReportParametersDto> drillDownReportParamsList = drillDownManagerCore.createReportParametersFromDrilldownParams(ddp, flow, flowVersion, currentReportParams,
                availableReports, availableReportTypes, optionsManager);

        if (drillDownReportParamsList.isEmpty()) {
            return null;
        }

        List<FlexDrilldownActionListener> actionListeners = new ArrayList<>();
        ReportGroup currentReportGroup = null;
        // Holds the listener indexes where the report group changes. For groups A, A, B, C this
        // gives [0, 2, 3]. If the first report has a null group, Objects.equals sees no change, so
        // no separator is added at 0.
        List<Integer> preferredSeparators = new ArrayList<>();
        // Local index of listeners that shadows the field counter. The field is advanced only in
        // createFlexDrilldownOptions.
        int counter = 0;
        for (final FlexFlowDrillDownReportParametersDto drillDownReportParams : drillDownReportParamsList) {
            final ReportDefinition reportDefinition = drillDownReportParams.getReportDefinition();
            String flexSearchString = drillDownReportParams.getFlexSearchString();
            FlexFilterEntry flexFilter = drillDownReportParams.getFlexFilter();
            if (!Objects.equals(currentReportGroup, reportDefinition.getReportGroup())) {
                preferredSeparators.add(counter);
                currentReportGroup = reportDefinition.getReportGroup();
            }
            // Each report gets its own parameters, built from the current ones plus this flow, the
            // params and the report's search string and filter.
            final NetFlowReportParameters newReportParameters = FlexFlowDrillDownUtils
                    .buildReportParams(currentReportParams, flow, reportDefinition, ddp, flexSearchString, flexFilter);
            // Pivot-only params post a pivot request, and all others post a drill-down request.
            // The choice only matters when the listener goes through the controller.
            NFViewEvents eventType = ddp.isPivotOnly() ? NFViewEvents.PIVOT_REPORT_REQUEST : NFViewEvents.DRILL_DOWN_REPORT_REQUEST;

            FlexDrilldownActionListener fdal = createDrilldownActionListener(reportDefinition, newReportParameters, eventType);
            actionListeners.add(fdal);
            counter++;
        }
        final String menuTitle = ddp.getMenuString();
        final String menuDescription = ddp.getMenuDescription();

        FlexDrilldownOptions flexDrilldownOption = createFlexDrilldownOptions(menuTitle, menuDescription,
                actionListeners, preferredSeparators);
        return flexDrilldownOption;
    }

    /**
     * Post-increments the field counter, so the first option of a build gets 0, the next 1, and so
     * on.
     */
    private FlexDrilldownOptions createFlexDrilldownOptions(String menuTitle, String menuDescription,
            List<FlexDrilldownActionListener> actionListeners, List<Integer> preferredSeparators) {
        ValidationUtils.checkNull(actionListeners);
        ValidationUtils.checkNull(preferredSeparators);
        FlexDrilldownOptions flexDrilldownOption = new FlexDrilldownOptions(menuTitle, menuDescription,
                counter++, actionListeners, preferredSeparators);
        return flexDrilldownOption;
    }

    private FlexDrilldownActionListener createDrilldownActionListener(final ReportDefinition reportDefinition,
            final NetFlowReportParameters reportParams, final NFViewEvents eventType) {
        // The listener title is the report name followed by " Report".
        return new FlexDrilldownActionListener(formatReportTitle(reportDefinition), reportDefinition,
                reportParams, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Open in new report frame
                if (isDrilldownToNewReportFrame() || !hasNfController()) {
                    ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportDefinition, reportParams);
                } // Just internally drilldown to existing report frame
                else {
                    NFViewId viewId = NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK);
                    NFDrillDownReportEvent reportUpdateDisplayEvent = new NFDrillDownReportEvent(reportParams, viewId, reportDefinition, eventType);
                    nfController_OPTIONAL.updateViewSubscribers(reportUpdateDisplayEvent);
                }
            }
        });
    }

    private FlexDrilldownActionListener createDrilldownActionListener(String actionListenerTitle,
            ReportDefinition reportDefinition, final NetFlowReportParameters reportParams, final ActionListener actionListener) {
        return new FlexDrilldownActionListener(actionListenerTitle, reportDefinition,
                reportParams, actionListener);
    }

    /**
     * Get the value as it would appear in the flow table to be used in
     * filter.
     */
    private static Object getFFObjectValueAt(InfoElementId infoElementId, NetFlowEntry flow, CustomApplicationResolver customApplicationResolver,
            PortAssignmentsManager portAssignmentsManager) {
        // Always uses the "ALL" template
        FlexFlowTemplateConfigurationManager manager = new FlexFlowTemplateConfigurationManager();
        FlexFlowTemplateConfiguration allConfig = manager.getFlexFlowTemplateConfiguration("ALL");
        FlexFlowTemplateField fftf = allConfig.getFlexFlowTemplateField(infoElementId);
        FlexFlowTemplateFieldProcessing processor = new FlexFlowTemplateFieldProcessing();
        Object valueAt = NFEntryUtil.getValueAt(fftf, flow, null, allConfig, processor, customApplicationResolver, portAssignmentsManager);
        return valueAt;
    }

    /**
     * Falls back to the manager's undefined template field when the ALL configuration has no field
     * for the ID.
     */
    private FlexFlowTemplateField getFlexFlowTemplateField(InfoElementId infoElementId) {
        FlexFlowTemplateField templateField = allTemplateConfiguration.getFlexFlowTemplateField(infoElementId);
        if (templateField != null) {
            return templateField;
        }
        new FlexFlowTemplateConfigurationManager();
        return FlexFlowTemplateConfigurationManager.getUndefinedTemplateField(infoElementId);
    }

    /**
     * A report named "Top Talkers" gives "Top Talkers Report".
     */
    private static String formatReportTitle(ReportDefinition report) {
        return String.format("%s Report", report.getReportName());
    }

    /**
     * A null array counts as containing a null. An empty array returns false.
     */
    private static boolean anyAreNull(Object... objects) {
        if (objects == null)
            return true;
        for (Object o : objects) {
            if (o == null) {
                return true;
            }
        }
        return false;
    }

    private boolean shouldIncludeSpecificFlowDrilldown() {
        return includeSpecificFlowDrilldown;
    }

    public void setIncludeSpecificFlowDrilldown(boolean includeSpecificFlowDrilldown) {
        this.includeSpecificFlowDrilldown = includeSpecificFlowDrilldown;
    }

    private boolean hasCurrentParameters() {
        return currentParameters_OPTIONAL != null;
    }

    /**
     * Kept by reference, so createAlertBasedDrilldownOptions changes the caller's object.
     */
    public void setCurrentParameters(NetFlowReportParameters currentParameters) {
        this.currentParameters_OPTIONAL = currentParameters;
    }

    private boolean hasNfController() {
        return nfController_OPTIONAL != null;
    }

    private ReportDefinition getCurrentReport() {
        return this.currentReportDefinition_OPTIONAL;
    }

    private ReportTypeDto getCurrentReportType() {
        if (currentReportDefinition_OPTIONAL != null) {
            return currentReportDefinition_OPTIONAL.getReportType();
        }
        return null;
    }

    private boolean hasCurrentReport() {
        return this.currentReportDefinition_OPTIONAL != null;
    }

    /**
     * Supplies the report type passed to the core and enables the report-specific drilldown.
     */
    public void setCurrentReportDefinition(ReportDefinition currentReportDefinition) {
        this.currentReportDefinition_OPTIONAL = currentReportDefinition;
    }

    /**
     * Copies the list, so passing null throws from the ArrayList constructor. The copy is cleared
     * after the next completed build.
     */
    public void setOnlyReportsAvailable(List<ReportTypeDto> onlyReportsAvailable) {
        this.onlyReportsAvailable_OPTIONAL = new ArrayList<>(onlyReportsAvailable);
    }

    /**
     * May stay null, and it is passed to the core as is.
     */
    public void setFlexFlowOptionsManager(FlexFlowOptionsManager optionsManager) {
        this.optionsManager_OPTIONAL = optionsManager;
    }

    private boolean shouldIncludePivots() {
        return includePivots;
    }

    public void setIncludePivots(boolean includePivots) {
        this.includePivots = includePivots;
    }

    private boolean shouldIncludeDynamicReportOption() {
        return includeDynamicReportOption;
    }

    public void setIncludeDynamicReportOption(boolean includeDynamicReportOption) {
        this.includeDynamicReportOption = includeDynamicReportOption;
    }

    private boolean isDrilldownToNewReportFrame() {
        return drilldownToNewReportFrame;
    }

    /**
     * When true, drilldowns open in a new report frame instead of the current one.
     */
    public void setDrilldownToNewReportFrame(boolean drilldownToNewReportFrame) {
        this.drilldownToNewReportFrame = drilldownToNewReportFrame;
    }

    public void setIncludeFlexFilterFieldOption(boolean includeFlexFilterFieldOption) {
        this.includeFlexFilterFieldOption = includeFlexFilterFieldOption;
    }

    public void setIncludeSingleElementDrilldown(boolean includeSingleElementDrilldown) {
        this.includeSingleElementDrilldown = includeSingleElementDrilldown;
    }

    /**
     * The vendor both supplies the search string when options are built and receives the new
     * string when the flex-filter option is clicked.
     */
    public void setFlexSearchVendor(FlexSearchVendor flexSearchVendor_OPTIONAL) {
        this.flexSearchVendor_OPTIONAL = flexSearchVendor_OPTIONAL;
    }

}
