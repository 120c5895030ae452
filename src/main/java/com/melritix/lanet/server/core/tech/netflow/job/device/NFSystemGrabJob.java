/*
 * Runs one system-wide flow query as a scheduled job. It resolves the requested display filter,
 * narrows the requested devices by the user's view rights and an optional flex search string, and
 * sends a single query to the distributed node service. Node answers are merged per exporter,
 * re-filtered per device with that device's own resolution of the display filter, and packaged
 * into one task return per device with threshold checks and lookups attached. A second distributed
 * query then fetches NBAR and flow sampler options for devices that had data, trimmed to the
 * application ids seen in their flows. The in-flight request ids and requests sit in volatile
 * fields so interrupt, called from another thread, can cancel whichever query is running.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.UnsupportedFlexAttributeException;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.command.NFSystemRefreshProgressSubscriber;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFApplicationTagNbarApplication;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsResult;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;
import com.melritix.lanet.remote.netflow.dto.device.FilteredFlowTechnologyResult;
import com.melritix.lanet.remote.netflow.dto.device.FlowOptionsQueryResultsUtils;
import com.melritix.lanet.remote.netflow.dto.device.FlowTechnologyQueryResult;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;
import com.melritix.lanet.remote.netflow.dto.device.NFSystemGrabCommandResult;
import com.melritix.lanet.remote.netflow.dto.device.SystemFlowOptionsQueryResults;
import com.melritix.lanet.remote.netflow.dto.device.SystemFlowTechnologyQueryResult;
import com.melritix.lanet.remote.netflow.request.system.NFSystemGrabRequest;
import com.melritix.lanet.server.core.nfstore.query.comparator.ByteCountComparator;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowFilterWithAggregate;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowMultipleFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.FilterWithAggregate;
import com.melritix.lanet.server.core.nfstore.query.filter.FilteredNetFlowEntryIterator;
import com.melritix.lanet.server.core.nfstore.query.filter.FilteredNetFlowEntrySelection;
import com.melritix.lanet.server.core.nfstore.query.filter.MultipleFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.SystemPollingPeriod;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.tech.flow.filter.NFDisplayFilterFactory;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredFieldSetsFilter;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.netflow.job.NFJob;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobFlexFilterUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFReportJobFilterSetupForAll;
import com.melritix.lanet.server.core.tech.netflow.task.NFOptionsQueryTask;
import com.melritix.lanet.server.core.tech.netflow.util.NFFilterUtils;
import com.melritix.lanet.server.core.tech.nodedistro.NodeProcessingProgressListener;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowSystemOptionsQueryTaskRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowSystemQueryRequest;
import com.melritix.lanet.server.core.userid.UserIdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * The result is delivered through setResult rather than returned; each early return sets an error
 * instance first, and only unexpected exceptions escape as JobExecutionException.
 */
public class NFSystemGrabJob extends NFJob<NFSystemGrabRequest, NFSystemGrabCommandResult> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Id of the running system query, set just before process is called and cleared once it
     * returns; volatile so interrupt sees the current value from another thread.
     */
    private volatile UUID requestIdSystemQueryRequest;
    private volatile NodeFlowRequest nodeFlowSystemQueryRequest;
    /**
     * Same set-then-clear pairing for the options query that follows the system query.
     */
    private volatile UUID requestIdOptionsTask;
    private volatile NodeFlowRequest nodeFlowOptionsQueryRequest;
    private static final FlowOptionsTypeManager flowOptionsTypeManager = FlowOptionsTypeManager.DEFAULT_INSTANCE;
    /**
     * Looked up by the same type names that the options loop compares with getTypeName, so the
     * strings here and there must stay equal.
     */
    private static final FlowOptionsType flowNbarOptionsType =
            flowOptionsTypeManager.getFlowOptionsType("NBAR Mapping");
    private static final FlowOptionsType flowSamplerOptionsType =
            flowOptionsTypeManager.getFlowOptionsType("Flow Sampler Mapping");

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        // The flag is raised first, so the job counts as interrupted even when no distributed
        // request is in flight to cancel.
        super.setInterrupted(true);

        // Each volatile field is read once into a local so the null check and the cancel call see
        // the same value even if execute clears the field in between.
        final UUID systemRequestId = this.requestIdSystemQueryRequest;
        final NodeFlowRequest systemRequest = nodeFlowSystemQueryRequest;
        // Cancels only when both id and request are present; before both are assigned or after
        // they are cleared, nothing is cancelled.
        if (systemRequestId != null && systemRequest != null) {
            getServices().getServerNodeDistributionService()
                    .cancelRequest(systemRequestId, systemRequest);
        }
        // The options pair is checked independently, so whichever of the two queries is in flight
        // gets cancelled.
        final UUID optionsRequestId = this.requestIdOptionsTask;
        final NodeFlowRequest optionsRequest = nodeFlowOptionsQueryRequest;
        if (optionsRequestId != null && optionsRequest != null) {
            getServices().getServerNodeDistributionService().
                    cancelRequest(optionsRequestId, optionsRequest);
        }
    }

    /**
     * The unchecked suppression covers the raw ArrayList and HashMap arguments passed for devices
     * that got no results.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        super.execute(context);

        // Feeds both the execution time and the start stamp reported to performance info at the
        // end.
        long executionStartTime = System.currentTimeMillis();
        NFSystemGrabRequest request = getRequest();
        // Two resolutions of the same filter: displayFilter may be swapped or reduced for
        // querying, while originalDisplayFilter stays as resolved and is returned in the command
        // result.
        ResolvedNFDisplayFilter displayFilter;
        ResolvedNFDisplayFilter originalDisplayFilter;
        try {
            NFDisplayFilterServerManager displayFilterManager = getServices().getDisplayFilterManager();
            // A null device resolves the filter without a device serial, unlike the per-device
            // resolution in the packaging loop.
            displayFilter = displayFilterManager
                    .getResolvedNetflowDisplayFilter(request.getDisplayFilter(), request.getQueryTime(), null);
            originalDisplayFilter = displayFilterManager.getResolvedNetflowDisplayFilter(request.getDisplayFilter(), request.getQueryTime(), null);

            // Only the query filter changes here; the result still reports the passthrough filter
            // through originalDisplayFilter.
            if (displayFilter.isPassthroughFilter()) {
                LOGGER.info("resetting the *DefaultFilterGroup filter to to the No Display Filter");
                displayFilter = displayFilterManager.getResolvedNetflowDisplayFilter(
                        displayFilterManager.getFilterUuid("No Display Filtering"), request.getQueryTime(), null);
            } else {
                displayFilter = NFFilterUtils.reduceFilterEntries(displayFilter);
            }
        } catch (InterfaceFilterResolutionException ifre) {
            // A filter that cannot be resolved ends the job with an error result before any device
            // or node work starts.
            setResult(NFSystemGrabCommandResult.newErrorInstance(ifre));
            LOGGER.error("interface filter resolution exception", ifre);
            return;
        }

        try {
            // Stays empty for the system query request; per-device interface maps travel
            // separately in deviceToInterfaceInfoMap.
            InterfaceInfoMap allInterfaceInfoMap = InterfaceInfoMap.getEmptyInstance();

            // Required field sets of every requested technology are flattened into one list for
            // RequiredFieldSetsFilter.
            List<Collection<InfoElementId>> infoElementIdFilter = new ArrayList<>();
            for (FlowTechnologyTypeDefinition flowTechnologyTypeDefinition : request.getFlowTechnologyTypes()) {
                infoElementIdFilter.addAll(flowTechnologyTypeDefinition.getRequiredFields());
            }

            // Key the requested polling periods by device serial
            Map<DeviceSerial, SystemPollingPeriod> pollingPeriods = new HashMap<>();
            // Two exporter ids mapping to the same serial keep only the period put last, and that
            // serial is queried once.
            for (Map.Entry<ExporterId, SystemPollingPeriod> entry : request.getPollingPeriods().entrySet()) {
                pollingPeriods.put(entry.getKey().toDeviceSerial(), entry.getValue());
            }

            // The list is kept intact for the final pass that adds empty task returns, while the
            // two sets get narrowed below.
            List<DeviceSerial> requestedDevicesFromClient = new ArrayList<>(pollingPeriods.keySet());
            Set<DeviceSerial> devicesToQuery = new HashSet<>(requestedDevicesFromClient);
            Set<DeviceSerial> viewLimitedDevicesToQuery = new HashSet<>(requestedDevicesFromClient);

            // Without an authenticated user the job stops with an error result instead of querying
            // with unknown access.
            UserDeviceAccess userDeviceAccess = getUserDeviceAccess();
            if (userDeviceAccess == null) {
                UserDeviceAccessException userDeviceAccessException = new UserDeviceAccessException("No authenticated user");
                setResult(NFSystemGrabCommandResult.newErrorInstance(userDeviceAccessException));
                LOGGER.error("no authenticated user", userDeviceAccessException);
                return;
            }
            LOGGER.info("userDeviceAccess user: " + userDeviceAccess.getUsername() + ", hasAllViewAccess: " + userDeviceAccess.getEffectiveAllViewAccess() + ", viewDevices: " + userDeviceAccess.getViewDevices().size());

            Set<DeviceSerial> viewDevicesForFlexSearch = null;
            // Without all-view access both sets are cut to the intersection with the user's view
            // devices; e.g. requested {A,B,C} with view {B,C,D} gives {B,C}. With all-view access
            // viewDevicesForFlexSearch stays null for the flex evaluator.
            if (!userDeviceAccess.getEffectiveAllViewAccess()) {
                Set<DeviceSerial> viewDevices = userDeviceAccess.getViewDevices();
                viewDevicesForFlexSearch = new HashSet<>(viewDevices);
                viewLimitedDevicesToQuery.retainAll(viewDevices);
                devicesToQuery.clear();
                devicesToQuery.addAll(viewLimitedDevicesToQuery);

            }
            // The set value supplies both the set type and the flow count max sent to the nodes;
            // TOP_N uses the comparator's no-argument form, every other type the form built with
            // false.
            NFResources.NFlowSetType nFlowSetType =  request.getNFlowSetValue().getNFlowSetType();
            int max = request.getNFlowSetValue().getNFlows();
            ByteCountComparator comparator;
            if (nFlowSetType == NFResources.NFlowSetType.TOP_N) {
                comparator = new ByteCountComparator();
            } else {
                comparator = new ByteCountComparator(false);
            }

            // Without a flex search the query filters are just the resolved display filter, and no
            // exporter/interface prefilter is used.
            ResolvedNFDisplayFilter[] taskFilters = new ResolvedNFDisplayFilter[]{displayFilter};
            FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter = null;
            String flexSearchString = getRequest().getSearchString();
            LOGGER.debug("flexSearchString: {}", flexSearchString);
            // Null and empty search strings skip flex evaluation entirely.
            if (flexSearchString != null && flexSearchString.length() > 0) {
                NFDisplayFilter flexSearchFilter;
                try {
                    final FlexFilterEvaluator flexFilterEvaluator = getServices().getFlexFilterEvaluator();
                    final FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(flexSearchString, viewDevicesForFlexSearch);
                    LOGGER.debug("filterEntities: {}", flexFilterEntry::getFilterEntities);
                    LOGGER.debug("filterElementChains: {}", flexFilterEntry::getFilterElementChains);

                    HistoricalDeviceInfoService historicalDeviceInfoService = getHistoricalDeviceInfoService();
                    SdfConfigManager configManager = getServices().getSdfConfigManager();
                    CustomApplicationResolver customApplicationResolver = getServices().getCustomApplicationResolver();
                    PortAssignmentsManager portAssignmentsManager = getServices().getPortAssignmentsManager();
                    UserDefinedEntityProperties userDefinedEntityProperties = getServices().getUserDefinedEntityProperties();
                    ServerNodeDistributionService serverNodeDistributionService = getServices().getServerNodeDistributionService();
                    KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties = getServices().getAppGroupProperties();
                    UserIdManager userIdManager = getServices().getUserIdManager();
                    PxGridSessionStorageManager pxGridSessionStorageManager = getServices().getPxGridSessionStorageManager();

                    // The factory is built from job services with direction match ANY and turns
                    // the parsed flex entry into a display filter.
                    NFDisplayFilterFactory displayFilterFactory = new NFDisplayFilterFactory(historicalDeviceInfoService, configManager, customApplicationResolver,
                            portAssignmentsManager, userDefinedEntityProperties, appGroupProperties, userIdManager, serverNodeDistributionService, pxGridSessionStorageManager, NFDataDirectionMatchType.ANY);

                    // The flex filter is scoped to the request end time and the view-limited
                    // device set, not to devicesToQuery.
                    flexSearchFilter = displayFilterFactory.createNFDisplayFilterFromFlexFilterEntry(new OptionsQueryScope(request.getEndTime(), viewLimitedDevicesToQuery), "flexSearchString", flexFilterEntry);
                    // Setup combines the display filter with the flex filter for the request start
                    // time in the Inbound and Outbound Combined direction, yielding task filters,
                    // an optional fast exporter/interface filter and the serials to query.
                    NFReportJobFilterSetupForAll setup =
                            NFJobFlexFilterUtils.setupReportFilterForFlexStringFilter(displayFilter,
                                    new NFDisplayFilter[]{flexSearchFilter},
                                    getRequest().getStartTime(),
                                    "Inbound and Outbound Combined",
                                    flexFilterEntry.getFilterEntities(),
                                    getServices().getDisplayFilterManager(),
                                    getServices().getHistoricalDeviceInfoService(),
                                    getServices().getHierarchyMonitorModel());

                    // From here on the query uses the setup's filters in place of the lone display
                    // filter.
                    taskFilters = setup.getTaskFilters();
                    fastExporterIdInterfaceFilter = setup.getFastExporterIdInterfaceFilter();

                    // When the search names filter entities or reduces visibility, devicesToQuery
                    // is rebuilt from the setup's serials, keeping only those the client asked
                    // for; e.g. setup {A,D} against requested {A,B} gives {A}. Otherwise the
                    // view-limited set stays.
                    if (flexFilterEntry.getFilterEntities().size() != 0 || flexFilterEntry.isReducedVisibility()) {
                        List<DeviceSerial> deviceSerialsForSystemQuery = setup.getDeviceSerialForQuery();
                        LOGGER.debug("deviceSerialsForSystemQuery: {}", deviceSerialsForSystemQuery);
                        devicesToQuery.clear();
                        for (DeviceSerial deviceSerial : deviceSerialsForSystemQuery) {
                            if (pollingPeriods.containsKey(deviceSerial)) {
                                devicesToQuery.add(deviceSerial);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while building the flex filter, not only a parse error, is
                    // reported as an invalid flex search string with the original message
                    // appended, and the job stops.
                    LOGGER.error("", e);
                    setResult(NFSystemGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid flex search string. \n" + e.getMessage())));
                    return;
                }
            }


            RequiredFieldSetsFilter requiredFieldSetsFilter = new RequiredFieldSetsFilter(infoElementIdFilter);
            // All task filters are combined in one filter; a fast exporter/interface filter from
            // setup is put ahead of them through MultipleFilter.
            Filter filterFromTaskFilter = new DisplayNetFlowMultipleFilter(taskFilters);
            if (fastExporterIdInterfaceFilter != null) {
                filterFromTaskFilter = new MultipleFilter(fastExporterIdInterfaceFilter, new DisplayNetFlowMultipleFilter(taskFilters));
            }
            // The progress subscriber is optional job data; when absent both progress updates are
            // skipped but the query still runs.
            NFSystemRefreshProgressSubscriber systemRefreshSubscriber = (NFSystemRefreshProgressSubscriber) context.getJobDetail().getJobDataMap().get("Nf System Refresh Progress Subscriber Impl");
            // Fed by the node service during the system query; it keeps the latest count per node
            // so repeated reports replace rather than add up.
            NodeProcessingProgressListener nodeProcessingProgressListener = new NodeProcessingProgressListener() {

                private long entriesProcessed = 0;
                private long approxTotalEntries = 0;
                // Last processed count reported by each node.
                private Map<NodeId, Long> nodeIds = new HashMap<>();

                @Override
                public void updateProgress(long nodeEntriesProcessed, long approxTotalEntries, NodeId nodeId) {
                    // A repeat report first removes the node's previous count; a node's
                    // approximate total is added only on its first report. E.g. A reports 100 of
                    // 1000, B 50 of 500, then A 300: processed 350, total 1500, progress about
                    // 0.233.
                    if (nodeIds.containsKey(nodeId)) {
                        entriesProcessed -= nodeIds.get(nodeId);
                    } else {
                        this.approxTotalEntries += approxTotalEntries;
                    }
                    this.entriesProcessed += nodeEntriesProcessed;
                    nodeIds.put(nodeId, nodeEntriesProcessed);
                    float progess = this.entriesProcessed / (this.approxTotalEntries * 1.0f);
                    // Precision grows with job size: 2 from five million approximate entries, 1
                    // from one million, otherwise 0; the subscriber receives it with the ratio.
                    int precision = 0;
                    if (this.approxTotalEntries >= 5_000_000) {
                        precision = 2;
                    } else if (this.approxTotalEntries >= 1_000_000) {
                        precision = 1;
                    }
                    if (systemRefreshSubscriber != null) {
                        systemRefreshSubscriber.updateNfSystemRefreshProgress(progess, precision);
                    }
                }
            };
            SystemFlowTechnologyQueryResult systemResult = null;
            // Interface maps of all devices known to the historical service, not only the queried
            // ones, are copied through the builder into the map sent with the request.
            Map<DeviceSerial, InterfaceInfoMap> deviceSerialInterfaceInfoMap = getHistoricalDeviceInfoService().getAllDevicesInterfaceInfoMaps();
            DeviceToInterfaceInfoMap.Builder deviceInterfaceInfoMapBuilder = new DeviceToInterfaceInfoMap.Builder();
            for (DeviceSerial deviceSerial : deviceSerialInterfaceInfoMap.keySet()) {
                deviceInterfaceInfoMapBuilder.putDeviceInterfaceInfoMap(deviceSerial, deviceSerialInterfaceInfoMap.get(deviceSerial));
            }
            DeviceToInterfaceInfoMap deviceToInterfaceInfoMap = deviceInterfaceInfoMapBuilder.build();

            // Id and request are stored before process is called so interrupt can cancel this
            // query while it runs.
            requestIdSystemQueryRequest = getServices().getServerNodeDistributionService().generateRequestId();
            // The query takes the narrowed serials, the flow count and comparator, the client's
            // polling periods keyed by exporter id, the time window, the combined filter and the
            // required field sets.
            nodeFlowSystemQueryRequest = new NodeFlowSystemQueryRequest(new ArrayList<>(devicesToQuery), max,
                    comparator, request.getPollingPeriods(),
                    request.getStartTime(),
                    request.getEndTime(), filterFromTaskFilter,
                    allInterfaceInfoMap,
                    request.getFlowTechnologyTypes(), requiredFieldSetsFilter, deviceToInterfaceInfoMap);

            List<NodeResult> nodeResults = new ArrayList<>(getServices().getServerNodeDistributionService().process(this.requestIdSystemQueryRequest, this.nodeFlowSystemQueryRequest, nodeProcessingProgressListener));
            // Once process returns, the fields are cleared so a later interrupt does not target a
            // finished request.
            requestIdSystemQueryRequest = null;
            nodeFlowSystemQueryRequest = null;
            nodeProcessingProgressListener = null;

            {
                // Merges per-exporter results across nodes, ignoring other node result types. For
                // an exporter seen twice the later result wins unless it has no entries; e.g. node
                // 1 with 5 entries then node 2 with 0 keeps node 1's, while node 2 with 3 replaces
                // it. Entries are never combined.
                Map<ExporterId, FlowTechnologyQueryResult> allResultsFromNode = new HashMap<>();
                for (NodeResult nodeResult : nodeResults) {
                    if (nodeResult instanceof SystemFlowTechnologyQueryResult) {
                        SystemFlowTechnologyQueryResult nodeSystemResult = (SystemFlowTechnologyQueryResult) nodeResult;
                        for (Map.Entry<ExporterId, FlowTechnologyQueryResult> resultEntry : nodeSystemResult.getResults().entrySet()) {
                            if (allResultsFromNode.containsKey(resultEntry.getKey())) {
                                if (resultEntry.getValue().getEntries().isEmpty()) {
                                    continue;      //keep the old one
                                }
                            }
                            allResultsFromNode.put(resultEntry.getKey(), resultEntry.getValue());
                        }
                    }
                }
                systemResult = new SystemFlowTechnologyQueryResult(allResultsFromNode);
            }


            // Insertion-ordered, so devices appear in packaging order and empty returns for
            // unanswered devices come after them.
            Map<DeviceSerial, NFDeviceTaskReturn> taskReturnMap = new LinkedHashMap<>();
            // Number of exporters in the merged result, used as the divisor of the packaging
            // progress.
            float totalEntries = systemResult.getResults().entrySet().size() * 1.0f;
            int entries = 0;
            long systemTotalDataAvailable = 0;
            long systemTotalEntries = 0;
            // Only devices with at least one entry passing the per-device filter are sent to the
            // options query.
            Set<DeviceSerial> deviceSerialsWithData = new HashSet<>();
            for (Map.Entry<ExporterId, FlowTechnologyQueryResult> deviceResultEntry : systemResult.getResults().entrySet()) {
                // Timestamp taken only when debug logging is on; otherwise 0, and the debug
                // message below is never built.
                long debugExecutionTimeStart = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                // Packaging progress is exporters done over exporters in total with precision 0;
                // e.g. 3 of 12 sends 0.25.
                if (systemRefreshSubscriber != null) {
                    entries++;
                    systemRefreshSubscriber.updateNfSystemRefreshPackagingProgress(entries / totalEntries, 0);
                }
                DeviceSerial deviceSerial = ExporterId.toDeviceSerial(deviceResultEntry.getKey());
                SystemPollingPeriod pollingPeriod = pollingPeriods.get(deviceSerial);
                ResolvedNFDisplayFilter originalDeviceDisplayFilter;

                // The display filter is resolved again with this device's serial; a failure
                // replaces all work so far with an error result and stops the job.
                try {
                    originalDeviceDisplayFilter =
                            getServices().getDisplayFilterManager().getResolvedNetflowDisplayFilter(
                                    request.getDisplayFilter(), request.getQueryTime(), deviceSerial);
                } catch (InterfaceFilterResolutionException ifre) {
                    setResult(NFSystemGrabCommandResult.newErrorInstance(ifre));
                    return;
                }
                // The device's full interface map, plus the interfaces selected at the query time.
                InterfaceInfoMap deviceAllInterfaceInfoMap = getAllInterfaceInfoMap(getHistoricalDeviceInfoService(), deviceSerial);
                InterfaceInfoMap deviceSelectedInterfaceInfoMap = getSelectedInterfaceMap(getHistoricalDeviceInfoService(), deviceSerial, deviceAllInterfaceInfoMap, request.getQueryTime());
                boolean hasData = false;

                // One aggregate-capable filter instance is shared by all technology results of
                // this device, and its aggregate data is read only after all of them have been
                // iterated.
                FilterWithAggregate originalFilterWithAggregate = new DisplayNetFlowFilterWithAggregate(originalDeviceDisplayFilter);
                List<FilteredFlowTechnologyResult> newTechResults = new ArrayList<>();
                for (FilteredFlowTechnologyResult techResult : deviceResultEntry.getValue().getFlowTechnologyResults()) {
                    // Node entries are re-filtered with the device-specific original filter and
                    // the device's full interface map.
                    FilteredNetFlowEntrySelection filtered = new FilteredNetFlowEntrySelection(
                            techResult.getEntries(), originalFilterWithAggregate, deviceAllInterfaceInfoMap);

                    // Draining the iterator collects the passing entries; hasData is set on the
                    // first one.
                    FilteredNetFlowEntryIterator entryIterator = filtered.iterator();
                    List<NetFlowEntry> newEntries = new ArrayList<>();
                    while (entryIterator.hasNext()) {
                        hasData = true;
                        NetFlowEntry entry = entryIterator.next();
                        newEntries.add(entry);
                    }

                    FilteredFlowTechnologyResult newTechResult = new FilteredFlowTechnologyResult(techResult.getFlowTechnologyType(), newEntries);
                    newTechResults.add(newTechResult);
                }
                // Keeps the node's total data count; its filtered entries feed the IP name lookup
                // below, while the task return receives the node's entries as returned.
                FlowTechnologyQueryResult queryResult = new FlowTechnologyQueryResult(newTechResults, deviceResultEntry.getValue().getTotalDataCount(), null);

                Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> topResultsAggregateData = originalFilterWithAggregate.getAggregateData();

                long totalDataAvailable = queryResult.getTotalDataCount();
                Map<String, String> ipAddressToNameMap = NFJobUtils.getIpAddressToNameMap(queryResult.getEntries(), getServices().getIpAddressNameResolver(), false);
                NFDeviceTaskReturn taskReturn = new NFDeviceTaskReturn(request.getQueryTime(),
                        pollingPeriod.getPollingPeriod().getFirst(),
                        pollingPeriod.getPollingPeriod().getSecond(),
                        deviceResultEntry.getValue().getEntries(),
                        totalDataAvailable,
                        deviceAllInterfaceInfoMap,
                        deviceSelectedInterfaceInfoMap,
                        topResultsAggregateData,
                        ipAddressToNameMap, getServices().getSdAccessManager().getSgtToName());

                // System totals add each device's data count and node entry count, and are
                // reported to performance info at the end.
                systemTotalDataAvailable += totalDataAvailable;
                systemTotalEntries += deviceResultEntry.getValue().getEntries().size();
                if (hasData) {
                    deviceSerialsWithData.add(deviceSerial);
                }
                // Thresholds are checked against the entries held in the task return.
                NFThresholdUtils.checkFlowThresholds(taskReturn.getNetFlowEntries(),
                        getServices().getAlertsServerConfigManager(), getServices().getSdfConfigManager(),
                        getServices().getHistoricalDeviceInfoService(), getServices().getUserDefinedEntityProperties());
                // Country, site IP mapping and VN name lookups are attached before the return is
                // stored.
                taskReturn.setCountryLookup(getServices().getCountryLookup());
                taskReturn.setSiteIpMappingLookup(getServices().getUserDefinedEntityProperties(), getServices().getSiteResolver());
                taskReturn.setVnNames(getServices().getSdAccessManager());
                taskReturnMap.put(deviceSerial, taskReturn);
                LOGGER.debug(() -> "device " + deviceSerial.getSerialString() + ", entries: " + taskReturn.getNetFlowEntries().size()
                        + ", executionTime: " + (System.currentTimeMillis() - debugExecutionTimeStart));
            }
            {
                LOGGER.debug("executing options query for devices with data: {}", deviceSerialsWithData::size);
                // We still need another query to grab the NBAR application options values...

                requestIdOptionsTask = getServices().getServerNodeDistributionService().generateRequestId();
                // Both options types are queried over the same time window for devices with data,
                // using the same set-then-clear fields as the system query.
                nodeFlowOptionsQueryRequest = new NodeFlowSystemOptionsQueryTaskRequest(getRequest().getStartTime(), getRequest().getEndTime(),
                        CollectionUtils.toImmutableList(deviceSerialsWithData),
                        new HashSet<>(Arrays.asList(flowNbarOptionsType, flowSamplerOptionsType))
                );

                List<NodeResult> optionsQueryNodeResults = new ArrayList<>(getServices().getServerNodeDistributionService()
                        .process(this.requestIdOptionsTask, this.nodeFlowOptionsQueryRequest)
                );
                requestIdOptionsTask = null;
                nodeFlowOptionsQueryRequest = null;

                // Node answers are condensed into one options result per exporter id.
                SystemFlowOptionsQueryResults systemFlowOptionsQueryResult = FlowOptionsQueryResultsUtils.condenseNodeResultsForSystem(optionsQueryNodeResults);
                LOGGER.debug("devices' with options: {}", () -> systemFlowOptionsQueryResult.getFlowOptionsResultsPerExporterId().size());

                // Default NBAR entries form each device's base map, so known application ids
                // resolve even when the device's own options hold no NBAR result.
                FlowOptionsResult defaultNbarFlowOptionsResult = NFOptionsQueryTask.getDefaultNbarFlowOptionResult();

                for (Map.Entry<DeviceSerial, NFDeviceTaskReturn> taskReturnEntry : taskReturnMap.entrySet()) {
                    // Looked up by the exporter id derived from the serial; null when no node
                    // returned options for the device.
                    FlowOptionsQueryResults flowOptionsQueryResults = systemFlowOptionsQueryResult.getFlowOptionsResultsPerExporterId().get(ExporterId.fromDeviceSerial(taskReturnEntry.getKey()));
                    NFDeviceTaskReturn nfDeviceTaskReturn = taskReturnEntry.getValue();
                    List<NetFlowEntry> netFlowEntries = nfDeviceTaskReturn.getNetFlowEntries();
                    // Distinct application ids in the device's entries; the IPFIX element is read
                    // for IPFIX templates and the v9 element otherwise, and entries without the
                    // field add nothing.
                    Set<ByteBuffer> applicationIds = new HashSet<>();
                    for (NetFlowEntry netFlowEntry : netFlowEntries) {
                        final DataRecord dataRecord = netFlowEntry.getDataRecord();
                        InfoElement<ByteBuffer> applicationIe = SnmpInfoElementsV9.APPLICATION_ID;
                        if (FlowVersion.IPFIX.equals(dataRecord.getTemplate().getFlowVersion())) {
                            applicationIe = SnmpInfoElements.APPLICATION_ID;
                        }
                        ByteBuffer applicationId = netFlowEntry.getDataRecord().readFieldValueOrNull(applicationIe);
                        if (applicationId != null) {
                            applicationIds.add(applicationId);
                        }
                    }
                    // The minimum map gets only the NBAR entries for application ids that occur in
                    // this device's flows; the sampling map gathers entries from all of the
                    // device's sampler results.
                    Map<Object, NetFlowEntry> minimumNbarOptionEntryMap = new HashMap<>();
                    Map<Object, NetFlowEntry> samplingEntryMap = new HashMap<>();

                    final Map<Object, NetFlowEntry> defaultNbarFlowOptionResultEntries = defaultNbarFlowOptionsResult.getEntries();

                    // A copy of the defaults, so device NBAR entries override equal keys without
                    // changing the shared default result.
                    Map<Object, NetFlowEntry> nbarOptionEntryMap = new HashMap<>(defaultNbarFlowOptionResultEntries);

                    if (flowOptionsQueryResults != null) {
                        for (FlowOptionsResult result : flowOptionsQueryResults.getFlowOptionsResults()) {
                            // Device NBAR entries are merged only when the device has application
                            // ids; with none, the minimum map stays empty.
                            if (applicationIds.size() > 0 && "NBAR Mapping".equals(result.getFlowOptionsType().getTypeName())) {
                                nbarOptionEntryMap.putAll(result.getEntries());
                            }else if ("Flow Sampler Mapping".equals(result.getFlowOptionsType().getTypeName())) {
                                samplingEntryMap.putAll(result.getEntries());
                            }
                        }
                        if (applicationIds.size() > 0) {
                            for (ByteBuffer byteBuffer : applicationIds) {
                                // Lookup key built from the raw id bytes; ids missing from both
                                // defaults and device entries are left out.
                                FFApplicationTagNbarApplication ffApplicationTagNbarApplication = new FFApplicationTagNbarApplication(byteBuffer.toByteArray());
                                NetFlowEntry netFlowEntry = nbarOptionEntryMap.get(ffApplicationTagNbarApplication);
                                if (netFlowEntry != null) {
                                    minimumNbarOptionEntryMap.put(ffApplicationTagNbarApplication, netFlowEntry);
                                }
                            }
                        }
                    }
                    if (flowOptionsQueryResults == null) {
                        if (minimumNbarOptionEntryMap.size() > 0) {
                            taskReturnEntry.getValue().setOptionsResults(new FlowOptionsQueryResults(Arrays.asList(new FlowOptionsResult(flowNbarOptionsType, minimumNbarOptionEntryMap))));
                            LOGGER.debug("minimumNbarOptionEntryMap: {}", minimumNbarOptionEntryMap::size);
                        }
                    } else {
                        // The device's options are rebuilt in their order: each NBAR result
                        // becomes the minimum NBAR map, each sampler result the gathered sampler
                        // map, and other types pass through unchanged.
                        List<FlowOptionsResult> mapEntryFlowOptionsResults = flowOptionsQueryResults.getFlowOptionsResults();
                        List<FlowOptionsResult> forTaskReturnResults = new ArrayList<>();
                        if (mapEntryFlowOptionsResults != null) {
                            for (FlowOptionsResult result : mapEntryFlowOptionsResults) {
                                if ("NBAR Mapping".equals(result.getFlowOptionsType().getTypeName())) {
                                    forTaskReturnResults.add(new FlowOptionsResult(flowNbarOptionsType, minimumNbarOptionEntryMap));
                                    LOGGER.debug("minimumNbarOptionEntryMap: {}", minimumNbarOptionEntryMap::size);
                                } else if ("Flow Sampler Mapping".equals(result.getFlowOptionsType().getTypeName())) {
                                    forTaskReturnResults.add(new FlowOptionsResult(flowSamplerOptionsType, samplingEntryMap));
                                    LOGGER.debug("samplingEntryMap: {}", samplingEntryMap::size);
                                }else {
                                    forTaskReturnResults.add(result);
                                }
                            }

                        }
                        LOGGER.debug("flowOptionTechResult.size(): {}", forTaskReturnResults::size);
                        // Replaces the task return's options with the trimmed list, which is empty
                        // when the device's results list was null.
                        taskReturnEntry.getValue().setOptionsResults(new FlowOptionsQueryResults(forTaskReturnResults));
                    }
                }
            }

            // Requested serials still missing, dropped by view access, the flex search or the
            // nodes, get an empty task return with their polling period, so the result covers
            // every requested device.
            for (DeviceSerial deviceSerial : requestedDevicesFromClient) {
                if (!taskReturnMap.containsKey(deviceSerial)){
                    // Never null here, since requestedDevicesFromClient was built from the polling
                    // period keys.
                    SystemPollingPeriod pollingPeriod = pollingPeriods.get(deviceSerial);
                    NFDeviceTaskReturn taskReturn = new NFDeviceTaskReturn(request.getQueryTime(),
                            pollingPeriod.getPollingPeriod().getFirst(),
                            pollingPeriod.getPollingPeriod().getSecond(),
                            new ArrayList(), 0,
                            InterfaceInfoMap.getEmptyInstance(),
                            InterfaceInfoMap.getEmptyInstance(),
                            null, new HashMap(), new HashMap());
                    taskReturnMap.put(deviceSerial,taskReturn);
                }
            }

            // The result carries originalDisplayFilter rather than the reduced or replaced query
            // filter.
            NFSystemGrabCommandResult commandResult = new NFSystemGrabCommandResult(false, false,
                    taskReturnMap, originalDisplayFilter, request.getFlowTechnologyTypes(), null);
            setResult(commandResult);

            long executionEnd = System.currentTimeMillis();
            long executionTime = executionEnd - executionStartTime;
            // Records the size of the narrowed device set, the raw flex string, which may be null,
            // and the display filter name.
            String params = "systemDevices:" + devicesToQuery.size() + ",flexSearch:" + flexSearchString + ",displayFilterName:" + getRequest().getDisplayFilter().getName();
            getServices().getPerformanceInfo().addPerformanceInfo("NFSystemJob", params,
                    getRequest().getStartTime(), getRequest().getEndTime(), executionTime, systemTotalDataAvailable, systemTotalEntries, executionStartTime);

        } catch (Exception e) {
            // Any other failure is logged and rethrown as JobExecutionException without setting a
            // result.
            LOGGER.error("", e);
            throw new JobExecutionException(e);
        }

    }
}
