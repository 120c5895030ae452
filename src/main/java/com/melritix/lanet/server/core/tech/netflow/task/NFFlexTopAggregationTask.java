/*
 * Runs one flex top-N flow aggregation for a report across the distribution nodes and turns the
 * merged results into FlexDataEntry rows, one list per dataset. The constructor builds the filter
 * setup, the key makers and one key-and-aggregate template per key maker. call() builds the
 * combined filter and may first send a node round trip to build an application projection filter.
 * It then sends the aggregation request, merges or trims the node results and encodes each key
 * with its aggregated values using the template at the same dataset index. Results are read
 * through the getters once call() returns. cancel() can come from another thread and is forwarded
 * to whichever node request is tracked in the volatile requestId and nodeRequest fields at that
 * moment.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorResult;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.reporting.distributed_topk.TopKException;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolverUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataComparator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataMerger;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.OtherAggregationInfo;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.MultipleFilter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreName;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationMethod;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationSetup;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationUtils;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.FlowTopKUtils;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowFlexKeyAggregatorApplicationProjectionRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowFlexKeyAggregatorRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowTopKEndRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowTopKStartRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowTopKStartResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Holds query inputs plus result fields that only call() writes. Nothing resets the result fields,
 * so a second call() adds onto recordCount and totalAggregatedKeys, and replaces topNTotalData
 * entries only at the same dataset indexes.
 */
public class NFFlexTopAggregationTask implements Cancellable<Object> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * When false, runAggregation always takes the local path. That path asks nodes for full
     * aggregate maps and trims them to the top entries on this server.
     */
    private static final boolean ENABLE_DISTRIBUTED_TOP_K_AGGREGATION = false;
    /**
     * Passed straight to FlowTopKUtils.retrieveTopK together with the summary flag below, to
     * choose how much it logs during distributed retrieval.
     */
    private static final boolean ENABLE_DETAILED_DISTRIBUTED_TOP_K_LOGGING = true;
    private static final boolean ENABLE_SUMMARY_DISTRIBUTED_TOP_K_LOGGING = true;

    private final ServerNodeDistributionService serverNodeDistributionService;
    private final LongTermReportConfigurationManager longTermReportConfigurationManager;
    private final NodeManager nodeManager;
    private final LiveActionPerformanceInfoService performanceInfo;

    private final DeviceSerial deviceSerial;
    /**
     * Filled by addAll in the constructor, so later changes to the caller's list do not reach this
     * task. It is sent with every node request, and its size is recorded in the performance
     * parameters.
     */
    private final List<DeviceSerial> deviceSerialsForSystemQuery = new ArrayList<>();
    private final String selectedInterfaceName;
    private final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap;
    private final String flexSearchString;
    private final NFFlexTaskFilterSetup tasksFilterSetup;
    private final NFFlexAggregationSetup nfFlexAggregationSetup;
    private final String displayFilterName;
    private final ResolvedNFDisplayFilter originalDisplayFilter;
    private final Filter applicationPathFilter;
    private final List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions;
    private final long endTime;
    private final long startTime;
    private final FlowBinDuration flowBinDuration;
    private final ReportDefinition reportDefinition;
    /**
     * Built from the report definition, direction match type and direction method. Its length sets
     * how many aggregate maps, lists and templates are built per dataset.
     */
    private final FlexKeyMaker[] flexKeyMakers;
    private final TotalDataSortBy totalDataSortBy;
    private final NFDataDirectionMatchType dataDirectionMatchType;
    private final MultipleDirectionAggregationMethod multipleDirectionAggregationMethod;
    private final MultipleDirectionAggregationSetup multipleDirectionAggregationSetup;
    /**
     * Null means no limit in the local path, where topN becomes Integer.MAX_VALUE. When
     * distributed top-K is active, the node request carries null instead and this value is only
     * used for the final retrieval.
     */
    private final Integer maxTopReturnSize;
    private final TimeFilter timeFilter;
    private final OtherAggregationInfo otherAggregationInfo;

    /**
     * Keyed by dataset index, the same index used into keyAndAggregateTemplates. runAggregation
     * fills it only after every dataset has been decoded.
     */
    private Map<Integer, List<FlexDataEntry>> topNTotalData = new HashMap<>();
    private FlexMetadata metadata = new FlexMetadata();
    /**
     * Sum of getRecordCount over the local path's node results, exposed as getTotalDataAvailable.
     * The distributed path does not add to it.
     */
    private long recordCount;
    /**
     * Largest key count reported by any single node. runAggregation compares it with
     * NFJobUtils.MAX_AGGREGATION_SIZE to decide the user warning, so one large node can trigger it
     * even when others are small.
     */
    private long maxNodeAggregatedKeys;
    /**
     * Sum of key counts over all nodes, exposed through getAggregatedKeys.
     */
    private long totalAggregatedKeys;
    private FlowStoreName flowStoreName;
    private UserWarningMessage userMessage;

    /**
     * Atomic so a cancel() from another thread is seen by the running task. Requests capture its
     * value when they are built, and the distributed path checks it between stages.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    //used to create flex data entries
    private final Template[] keyAndAggregateTemplates;

    /**
     * Shared by every node request this task sends and written into the performance parameters.
     * The short constructor uses a random value.
     */
    private final UUID contextId;

    /**
     * Set just before each tracked node process call and cleared right after, so cancel() forwards
     * only while a request is in flight. Both fields are volatile so the cancelling thread sees
     * current values.
     */
    private volatile UUID requestId;
    private volatile NodeFlowRequest nodeRequest;

    /**
     * Convenience form that generates a random context id, combines inbound and outbound direction
     * data and uses no multiple-direction setup.
     */
    public NFFlexTopAggregationTask(ReportDefinition reportDefinition,
                                    TotalDataSortBy totalDataSortBy,
                                    NFDataDirectionMatchType dataDirectionMatchType,
                                    List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions,
                                    long startTime,
                                    long endTime,
                                    FlowBinDuration flowBinDuration,
                                    DeviceSerial deviceSerial,
                                    List<DeviceSerial> deviceSerialsForSystemQuery,
                                    String selectedInterfaceName,
                                    String displayFilterName,
                                    ResolvedNFDisplayFilter originalDisplayFilter,
                                    String flexSearchString,
                                    Filter applicationPathFilter,
                                    ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter,
                                    FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter,
                                    DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                                    Integer maxTopReturnSize,
                                    TimeFilter timeFilter,
                                    ServerNodeDistributionService serverNodeDistributionService,
                                    LongTermReportConfigurationManager longTermReportConfigurationManager,
                                    NFDisplayFilterServerManager displayFilterManager,
                                    NodeManager nodeManager,
                                    HierarchyMonitorModel hierarchyModel,
                                    HistoricalDeviceInfoService historicalDeviceInfoService,
                                    LiveActionPerformanceInfoService performanceInfo,
                                    OtherAggregationInfo otherAggregationInfo) {
        this(UUID.randomUUID(), reportDefinition, totalDataSortBy, dataDirectionMatchType,
                flowTechnologyTypeDefinitions, startTime, endTime, flowBinDuration, deviceSerial, deviceSerialsForSystemQuery,
                selectedInterfaceName, displayFilterName, originalDisplayFilter,
                flexSearchString, applicationPathFilter, taskFiltersForFastInterfaceFilter, fastExporterIdInterfaceFilter,
                deviceToInterfaceInfoMap, maxTopReturnSize, timeFilter,
                serverNodeDistributionService, longTermReportConfigurationManager, displayFilterManager,
                nodeManager, hierarchyModel, historicalDeviceInfoService, performanceInfo,
                otherAggregationInfo,
                MultipleDirectionAggregationMethod.INBOUND_OUTBOUND_COMBINED, null);
    }

    /**
     * The display filter manager, hierarchy model and historical device service are checked for
     * null but not kept. dataDirectionMatchType may be null; runAggregation substitutes ANY when
     * building the aggregation setup.
     */
    public NFFlexTopAggregationTask(UUID contextId,
                                    ReportDefinition reportDefinition,
                                    TotalDataSortBy totalDataSortBy,
                                    NFDataDirectionMatchType dataDirectionMatchType,
                                    List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions,
                                    long startTime,
                                    long endTime,
                                    FlowBinDuration flowBinDuration,
                                    DeviceSerial deviceSerial,
                                    List<DeviceSerial> deviceSerialsForSystemQuery,
                                    String selectedInterfaceName,
                                    String displayFilterName,
                                    ResolvedNFDisplayFilter originalDisplayFilter,
                                    String flexSearchString,
                                    Filter applicationPathFilter,
                                    ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter,
                                    FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter,
                                    DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                                    Integer maxTopReturnSize,
                                    TimeFilter timeFilter,
                                    ServerNodeDistributionService serverNodeDistributionService,
                                    LongTermReportConfigurationManager longTermReportConfigurationManager,
                                    NFDisplayFilterServerManager displayFilterManager,
                                    NodeManager nodeManager,
                                    HierarchyMonitorModel hierarchyModel,
                                    HistoricalDeviceInfoService historicalDeviceInfoService,
                                    LiveActionPerformanceInfoService performanceInfo,
                                    OtherAggregationInfo otherAggregationInfo,
                                    MultipleDirectionAggregationMethod multipleDirectionAggregationMethod,
                                    MultipleDirectionAggregationSetup multipleDirectionAggregationSetup) {
        ValidationUtils.checkNull(contextId);
        ValidationUtils.checkNull(reportDefinition);
        ValidationUtils.checkNull(totalDataSortBy);
        ValidationUtils.checkNull(flowBinDuration);
        ValidationUtils.checkNull(deviceSerialsForSystemQuery);
        ValidationUtils.checkNull(flowTechnologyTypeDefinitions);
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);
        ValidationUtils.checkNull(displayFilterName);
        ValidationUtils.checkNull(serverNodeDistributionService);
        ValidationUtils.checkNull(longTermReportConfigurationManager);
        ValidationUtils.checkNull(displayFilterManager);
        ValidationUtils.checkNull(nodeManager);
        ValidationUtils.checkNull(hierarchyModel);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(performanceInfo);

        this.contextId = contextId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.totalDataSortBy = totalDataSortBy;
        this.flowBinDuration = flowBinDuration;
        this.deviceSerial = deviceSerial;
        this.deviceSerialsForSystemQuery.addAll(deviceSerialsForSystemQuery);
        this.selectedInterfaceName = selectedInterfaceName;
        this.flexSearchString = flexSearchString;
        // Kept as an immutable copy because the same list is passed into the setup and every node
        // request.
        this.flowTechnologyTypeDefinitions = CollectionUtils.toImmutableList(flowTechnologyTypeDefinitions);
        this.displayFilterName = displayFilterName;
        this.originalDisplayFilter = originalDisplayFilter;
        this.deviceToInterfaceInfoMap = deviceToInterfaceInfoMap;
        this.dataDirectionMatchType = dataDirectionMatchType;
        this.maxTopReturnSize = maxTopReturnSize;
        this.timeFilter = timeFilter;
        this.otherAggregationInfo = otherAggregationInfo;

        this.serverNodeDistributionService = serverNodeDistributionService;
        this.longTermReportConfigurationManager = longTermReportConfigurationManager;
        this.nodeManager = nodeManager;
        this.performanceInfo = performanceInfo;
        nfFlexAggregationSetup = new NFFlexAggregationSetup();

        this.reportDefinition = reportDefinition;
        this.multipleDirectionAggregationMethod = multipleDirectionAggregationMethod;
        // Must run before the template block below, which builds one template per key maker
        // returned here.
        flexKeyMakers = MultipleDirectionAggregationUtils.getFlexKeyMakers(this.reportDefinition, dataDirectionMatchType, multipleDirectionAggregationMethod);
        this.applicationPathFilter = applicationPathFilter;
        // runAggregation later reads both the base filter and the device-to-interface map used for
        // the query from this object, rather than from the constructor argument.
        this.tasksFilterSetup = new NFFlexTaskFilterSetup(taskFiltersForFastInterfaceFilter, fastExporterIdInterfaceFilter, this.deviceToInterfaceInfoMap, this.reportDefinition);

        // Setup the filters for both directions if multiple directions are required
        if (multipleDirectionAggregationSetup != null) {
            multipleDirectionAggregationSetup.setupFiltersForBothDirections(deviceToInterfaceInfoMap, this.reportDefinition);
            this.multipleDirectionAggregationSetup = multipleDirectionAggregationSetup;
        } else {
            this.multipleDirectionAggregationSetup = null;
        }

        // generate combined keys and flex aggregate template
        // each template contains key values and aggregated template values
        // these templates are used to create FlexDataEntry objects
        if (flexKeyMakers.length == 0) {
            keyAndAggregateTemplates = null;  // will not be used
        } else {
            List<Template> keyAndAggregateTemplateList = new ArrayList<>();
            Template firstTemplate = null;
            for (FlexKeyMaker flexKeyMaker : flexKeyMakers) {
                Template keyTemplate = flexKeyMaker.getKeyTemplate();
                Template aggregateTemplate = this.reportDefinition.getAggregatedTemplate();

                // Field order is key fields, then aggregated fields, then the flow duration.
                // runAggregation writes bytes in that same order, so changing one side breaks
                // decoding. Example: key fields A (4 bytes) and B (2 bytes) with aggregate C (8
                // bytes) give the layout A, B, C, duration.
                Template.Builder keyAndAggregateTemplateBuilder = new Template.Builder(FlowVersion.IPFIX, 1);
                for (InfoElementId infoElementId : keyTemplate.getInfoElementIds()) {
                    keyAndAggregateTemplateBuilder.addField(infoElementId, keyTemplate.getFieldLength(infoElementId));
                }
                for (InfoElementId infoElementId : aggregateTemplate.getInfoElementIds()) {
                    keyAndAggregateTemplateBuilder.addField(infoElementId, aggregateTemplate.getFieldLength(infoElementId));
                }
                // runAggregation fills this last slot with an 8-byte putLong of either the
                // business-hour duration or the interval end time.
                keyAndAggregateTemplateBuilder.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_FLOW_DURATION);

                Template keyAndAggregateTemplate = keyAndAggregateTemplateBuilder.build();
                // Only the template of the first key maker is kept, for reuse by the combined
                // total row.
                if (firstTemplate == null) {
                    firstTemplate = keyAndAggregateTemplate;
                }

                keyAndAggregateTemplateList.add(keyAndAggregateTemplate);
            }

            // The extra template lands at index flexKeyMakers.length, so a total dataset at that
            // index is decoded with the first key maker's layout. Example: two key makers give
            // templates [t0, t1, t0].
            if (this.reportDefinition.isAggregateTotalFromAllKeys() && firstTemplate != null) {
                // combined key template that will be used to generate the combined total row
                keyAndAggregateTemplateList.add(firstTemplate);
            }

            keyAndAggregateTemplates = keyAndAggregateTemplateList.toArray(new Template[keyAndAggregateTemplateList.size()]);
        }
    }

    /**
     * Any exception from runAggregation is logged and swallowed, and the return value is always an
     * empty string. Callers learn the outcome only from the getters, which keep whatever was set
     * before the failure: an empty map, empty metadata and a null flow store and message at first.
     */
    @Override
    public Object call() {
        try {
            runAggregation();
        } catch (Exception e) {
            LOGGER.error("flex aggregation query had an unexpected problem.", e);
        }
        return "";
    }

    @Override
    public void cancel() {
        isCancelled.set(true);
        UUID currentRequestId = requestId;
        NodeFlowRequest currentNodeRequest = nodeRequest;
        LOGGER.debug("requestDebug - cancel: {}, {}", currentRequestId, currentNodeRequest);
        if (currentRequestId != null && currentNodeRequest != null) {
            serverNodeDistributionService.cancelRequest(currentRequestId, currentNodeRequest);
        }
    }

    public boolean isCancelled() {
        return isCancelled.get();
    }

    /**
     * Adds the application path filter to the task filter when one was given. If the combined
     * filter is not valid, nothing is queried and all result fields keep their initial values.
     */
    private void runAggregation() {
        Filter filter = this.tasksFilterSetup.getFilter();
        if (this.applicationPathFilter != null) {
            filter = new MultipleFilter(filter, this.applicationPathFilter);
        }

        if (filter.isValid()) {
            // Lambdas defer building the Date strings until debug logging is actually enabled.
            LOGGER.debug(() -> "startTime: " + startTime + ", " + new Date(startTime));
            LOGGER.debug(() -> "endTime: " + endTime + ", " + new Date(endTime));
            runAggregation(filter, tasksFilterSetup.getDeviceToInterfaceInfoMapForQuery(), startTime, endTime);
        }
    }

    /**
     * Resolves the aggregation setup, optionally builds an application projection filter, runs
     * local or distributed top-K, and converts the interval data. It then encodes every kept key
     * with its aggregated values into topNTotalData and sets the user warning from the key counts
     * and metadata flags.
     */
    private void runAggregation(Filter filter, DeviceToInterfaceInfoMap deviceToInterfaceInfoMap, long startTime, long endTime) {
        long executionStartTime = System.currentTimeMillis();
        boolean forceLongTermStore = false;

        // The setup chooses the device list, a rewritten filter, the flow store, the technology
        // type and the key-maker/filter pairs that both node requests below use.
        NFFlexAggregationSetup.AggregationSetup aggregationSetup = nfFlexAggregationSetup
                .getAggregationSetup(reportDefinition, flowTechnologyTypeDefinitions, deviceSerial, deviceSerialsForSystemQuery,
                        selectedInterfaceName, false, flowBinDuration, LongTermReportConfigurationManager.getLongTermStoreThreshold(),
                        startTime, endTime, filter, flexKeyMakers, flexSearchString,
                        originalDisplayFilter, longTermReportConfigurationManager,
                        dataDirectionMatchType == null ? NFDataDirectionMatchType.ANY : dataDirectionMatchType,
                        multipleDirectionAggregationMethod, multipleDirectionAggregationSetup);

        List<DeviceSerial> deviceSerials = aggregationSetup.deviceSerials;
        Filter newFilter = aggregationSetup.newFilter;

        // Stored in a field so getFlowStoreName and the performance parameters can read it after
        // the query.
        flowStoreName = aggregationSetup.flowStoreName;
        FlowTechnologyType flowTechnologyType = aggregationSetup.flowTechnologyType;
        FlexKeyMakerFilterPairs flexKeyMakerFilterPairs = aggregationSetup.flexKeyMakerFilterPairs;

        ApplicationProjectionFilter applicationProjectionFilter = null;

        // The pair's first value tells whether a projection pass is needed, and its second holds
        // the application name filter strings that prompted it.
        Pair<Boolean, Set<String>> applicationProjectionRequired = ApplicationProjectionUtils.isApplicationProjectionRequired(reportDefinition, newFilter);
        if (applicationProjectionRequired.getFirst()) {
            Set<String> applicationNameFilterStrings = applicationProjectionRequired.getSecond();
            LOGGER.info("application projection query for " + applicationNameFilterStrings);

            // This first round trip is tracked like the main one, so a cancel during it reaches
            // the nodes. The fields are cleared once process returns.
            this.requestId = serverNodeDistributionService.generateRequestId();
            // isCancelled.get() is captured when the request is built. A cancel after this point
            // reaches the nodes only through cancelRequest on the tracked ids.
            this.nodeRequest = new NodeFlowFlexKeyAggregatorApplicationProjectionRequest(contextId,
                    reportDefinition, flexKeyMakerFilterPairs, newFilter,
                    flexSearchString, displayFilterName, deviceSerials, flowStoreName, flowTechnologyType,
                    flowTechnologyTypeDefinitions, this.startTime, this.endTime, totalDataSortBy, deviceToInterfaceInfoMap,
                    maxTopReturnSize, originalDisplayFilter, dataDirectionMatchType,
                    timeFilter, isCancelled.get(), flowBinDuration);

            LOGGER.debug("requestDebug - process {}, {}", this.requestId, this.nodeRequest);
            List<NodeResult> nodeResults = new ArrayList<>(serverNodeDistributionService.process(this.requestId, this.nodeRequest));
            LOGGER.debug("requestDebug - process done {}, {}", this.requestId, this.nodeRequest);
            this.requestId = null;
            this.nodeRequest = null;

            // The merged projection filter travels inside the main aggregation request, so each
            // node aggregates with the same application list.
            applicationProjectionFilter = ApplicationProjectionUtils.mergeApplicationProjectionFilterNodeResults(nodeResults);
            LOGGER.info("application projection filter created, apps: " + applicationProjectionFilter.getApplicationNames());
        }

        // Both the flag and the capability check must hold. With the flag false this is always
        // false, and the local path runs.
        boolean performDistributedTopK = ENABLE_DISTRIBUTED_TOP_K_AGGREGATION && isDistributedTopKCapable(reportDefinition);

        //if we are performing a distributed Top K aggregation then don't limit results
        //otherwise we will limit the result size in the event that the report size is exceeded locally
        Integer requestedMaxTopReturnSize = performDistributedTopK ? null : maxTopReturnSize;
        NodeFlowFlexKeyAggregatorRequest aggregationRequest = new NodeFlowFlexKeyAggregatorRequest(contextId, reportDefinition,
                flexKeyMakerFilterPairs, newFilter, flexSearchString, displayFilterName, deviceSerials,
                flowStoreName, flowTechnologyType, flowTechnologyTypeDefinitions, this.startTime, this.endTime, totalDataSortBy,
                deviceToInterfaceInfoMap, requestedMaxTopReturnSize, originalDisplayFilter, dataDirectionMatchType, timeFilter,
                applicationProjectionFilter, isCancelled.get(), otherAggregationInfo, flowBinDuration);

        // Collects metadata from each node result. It is read once aggregation finishes to get the
        // sampling flags used for the user warning.
        final FlexMetadataMerger metadataMerger = new FlexMetadataMerger();

        List<List<ImmutablePair<FlexDataEntry, FlexIntervalData>>> datasets;
        if (performDistributedTopK) {
            try {
                datasets = performDistributedTopKAggregation(aggregationRequest, metadataMerger, maxTopReturnSize,
                        totalDataSortBy.getInfoElementId());
            } catch (TopKException tke) {
                // TopKException is checked, so it is wrapped in a RuntimeException here. call()
                // then catches and logs it.
                throw new RuntimeException("", tke);
            }
        } else {
            datasets = performLocalTopKAggregation(aggregationRequest, metadataMerger, maxTopReturnSize, totalDataSortBy.getInfoElementId());
        }

        // Each pair's interval data is replaced in place with its form for the report's
        // aggregation algorithm, so the dataset lists must accept set().
        FlexAggregationAlgorithmDefinition flexAggregationDefinition = reportDefinition.getFlexAggregationDefinition();
        for (int i = 0; i < datasets.size(); i++) {
            List<ImmutablePair<FlexDataEntry, FlexIntervalData>> records = datasets.get(i);
            for (int j = 0; j < records.size(); j++) {
                ImmutablePair<FlexDataEntry, FlexIntervalData> record = records.get(j);
                record = record.mapSecond((data) -> data.convertToFlexIntervalData(flexAggregationDefinition));
                records.set(j, record);
            }
        }

        // With a time filter, the written duration counts only the filtered time within the range.
        // It replaces the per-entry interval end time for every row.
        Long businessHourAdjustedDuration = null;
        if (timeFilter != null) {
            businessHourAdjustedDuration = TimeFilterResolverUtils.getDuration(startTime, endTime, timeFilter);
        }

        metadata = metadataMerger.getMetadata();
        boolean flowsSampled = metadata.isFlowsSampled();
        boolean samplerMultiplierUsed = metadata.isSamplerMultiplierUsed();

        // The dataset index picks the matching template and is also the key under which the
        // entries are stored.
        for (int datasetIndex = 0; datasetIndex < datasets.size(); datasetIndex++) {
            List<ImmutablePair<FlexDataEntry, FlexIntervalData>> aggregateData = datasets.get(datasetIndex);
            List<FlexDataEntry> entries = new ArrayList<>();
            for (ImmutablePair<FlexDataEntry, FlexIntervalData> record : aggregateData) {
                FlexDataEntry key = record.getFirst();
                FlexIntervalData flexIntervalData = record.getSecond();

                // Pairs with a null key or null interval data are skipped, so a list can be
                // shorter than its dataset.
                if (key != null && flexIntervalData != null) {
                    ImmutableByteBufferBuilder keyAndAggregateByteBuffer = new ImmutableByteBufferBuilder();
                    FlexDataRecord dataRecord = key.getFlexDataRecord();
                    // The key record's bytes come first, matching the key fields at the start of
                    // the template.
                    keyAndAggregateByteBuffer.put(dataRecord.getBuffer());

                    // Values follow the aggregated template's order and field lengths. A missing
                    // TOTAL_FLOWS_EXP value falls back to the entry count, and any other missing
                    // value becomes 0. Example: fields bytes (8) and flows (4), with bytes 1500,
                    // no flows value and entryCount 3, are written as 1500 in 8 bytes and then 3
                    // in 4 bytes.
                    for (InfoElementId infoElementId : reportDefinition.getAggregatedTemplate().getInfoElementIds()) {
                        Long aggregatedValue = flexIntervalData.getAggregatedValue(infoElementId);
                        if (aggregatedValue == null) {
                            if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(infoElementId)) {
                                aggregatedValue = flexIntervalData.getEntryCount();
                            } else {
                                aggregatedValue = 0L;
                            }
                        }
                        int length = reportDefinition.getAggregatedTemplate().getFieldLength(infoElementId);
                        ByteBufferUtils.putIntegerTypeWithLength(aggregatedValue, length, keyAndAggregateByteBuffer);
                    }

                    // This final 8-byte long fills the flow duration field added last to each
                    // template.
                    if (businessHourAdjustedDuration != null) {
                        keyAndAggregateByteBuffer.putLong(businessHourAdjustedDuration);
                    } else {
                        keyAndAggregateByteBuffer.putLong(flexIntervalData.getIntervalEndTime());
                    }

                    try {
                        DeviceSerial deviceSerial = key.getDeviceSerial();
                        BandPath<String, ExporterId> bandPath = key.getBandPath();
                        // For all-devices rows whose key holds an exporter id, the band path is
                        // rebuilt under the root path from that exporter id, so each row keeps its
                        // own exporter rather than the key's band path.
                        if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial)
                                && key.getFlexDataRecord().getTemplate().hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId())) {
                            ByteBuffer byteBuffer = key.getFlexDataRecord().readFieldValue(SnmpInfoElements.EXPORTER_ID);
                            bandPath = new BandPath<>(Path.root(), new ExporterId(byteBuffer));
                        }

                        // Decodes the assembled bytes with the template for this dataset index,
                        // using the query start time as the record time.
                        DataRecord keyAndAggregateDataRecord = DataRecord.interpret(
                                keyAndAggregateTemplates[datasetIndex], keyAndAggregateByteBuffer.freeze(), bandPath,
                                this.startTime, 0L);

                        FlexDataEntry keyAndAggregateEntry = new FlexDataEntryImpl(keyAndAggregateDataRecord);
                        entries.add(keyAndAggregateEntry);
                    } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                        LOGGER.error("unable to create flex key for aggregation", e);
                    }
                }
            }

            // put replaces any earlier list at this index.
            this.topNTotalData.put(datasetIndex, entries);
        }

        boolean isMaxAggregationExceeded = false;
        // Compares the largest single node's key count, not the total, with the aggregation limit.
        if (maxNodeAggregatedKeys >= NFJobUtils.MAX_AGGREGATION_SIZE) {
            isMaxAggregationExceeded = true;
        }

        userMessage = UserWarningMessageUtils.getUserMessage(isMaxAggregationExceeded, flowsSampled, samplerMultiplierUsed);

        // Logs the time elapsed since this method began, covering setup, node round trips and
        // encoding.
        LOGGER.debug("executionTime: {}", new Supplier[]{() -> System.currentTimeMillis() - executionStartTime});
    }

    /**
     * Returns true for any non-null report definition, so only the enable flag decides the
     * distributed path.
     */
    private boolean isDistributedTopKCapable(ReportDefinition reportDefinition) {
        ValidationUtils.checkNull(reportDefinition);
        return true;
    }

    /**
     * Sends one tracked aggregation request to the nodes, merges every node's maps into running
     * totals per dataset index, then keeps up to topReturnSize entries per map in sorted order.
     */
    private List<List<ImmutablePair<FlexDataEntry, FlexIntervalData>>> performLocalTopKAggregation(NodeFlowFlexKeyAggregatorRequest request,
                                                                                                   FlexMetadataMerger metadataMerger,
                                                                                                   Integer topReturnSize,
                                                                                                   InfoElementId sortByInfoElementId) {
        ValidationUtils.checkNull(request);
        ValidationUtils.checkNull(metadataMerger);
        ValidationUtils.checkNull(sortByInfoElementId);

        long executionStartTime = System.currentTimeMillis();
        // Tracked so cancel() can forward to this request; both fields are cleared once process
        // returns.
        this.requestId = serverNodeDistributionService.generateRequestId();
        this.nodeRequest = request;

        LOGGER.debug("requestDebug - process {}, {}", this.requestId, this.nodeRequest);
        List<FlexKeyAggregatorResult> nodeResults = serverNodeDistributionService.process(this.requestId, this.nodeRequest, FlexKeyAggregatorResult.class);
        LOGGER.debug("requestDebug - process done {}, {}", this.requestId, this.nodeRequest);
        this.requestId = null;
        this.nodeRequest = null;

        // one running total map per aggregated dataset
        List<Map<FlexDataEntry, FlexIntervalData>> runningTotalList = FlexKeyAggregatorUtils.buildAggregateOrderedMaps(reportDefinition.isAndProcessing(), flexKeyMakers.length);
        if (ReportTypeDto.BANDWIDTH_SUMMARY.equals(reportDefinition.getReportType())) {
            runningTotalList.add(new LinkedHashMap<>());
        }

        for (FlexKeyAggregatorResult nodeResult : nodeResults) {
            //need to add from all nodes
            recordCount += nodeResult.getRecordCount();
            // A node may report no key count. It then adds to the record count only, not to the
            // key counters.
            if (nodeResult.getAggreatedKeys() != null) {
                long aggregatedKeys = nodeResult.getAggreatedKeys();
                maxNodeAggregatedKeys = Math.max(maxNodeAggregatedKeys, aggregatedKeys);
                totalAggregatedKeys += aggregatedKeys;
            }

            metadataMerger.merge(nodeResult.getMetadata());

            List<Map<FlexDataEntry, FlexIntervalData>> aggregateDataListFlexDataEntry = nodeResult.getAggregateDataListFlexDataEntry();
            for (int key = 0; key < aggregateDataListFlexDataEntry.size(); key++) {
                Map<FlexDataEntry, FlexIntervalData> resultAggregateData = aggregateDataListFlexDataEntry.get(key);
                Map<FlexDataEntry, FlexIntervalData> runningTotalAggregateData = runningTotalList.get(key);

                // The first node to contribute to an index has its whole map copied. Later nodes
                // merge key by key, adding new keys and folding existing ones into the stored
                // value with aggregateFlexIntervalData. Example: node A has {k1} and node B has
                // {k1, k2}, giving k1 combined and k2 added.
                if (runningTotalAggregateData.size() == 0) {
                    runningTotalAggregateData.putAll(resultAggregateData);
                } else {
                    for (Map.Entry<FlexDataEntry, FlexIntervalData> resultAggregateDataEntry : resultAggregateData.entrySet()) {
                        if (resultAggregateDataEntry.getKey() != null && resultAggregateDataEntry.getValue() != null) {
                            FlexIntervalData totalFlexIntervalData = runningTotalAggregateData.get(resultAggregateDataEntry.getKey());
                            if (totalFlexIntervalData == null) {
                                runningTotalAggregateData.put(resultAggregateDataEntry.getKey(), resultAggregateDataEntry.getValue());
                            } else {
                                totalFlexIntervalData.aggregateFlexIntervalData(resultAggregateDataEntry.getValue());
                            }
                        }
                    }
                }
            }

            // Gives "name/uuid" for known nodes, or just the uuid, for the per-node performance
            // record.
            String nodeInfoString = getNodeInfoString(nodeResult.getNodeId());
            String params = "contextId:" + this.contextId.toString()
                    + ",flowStoreToUse:" + flowStoreName
                    + ",reportTypeDto:" + reportDefinition.getReportType()
                    + ",device:" + deviceSerial.getSerialString()
                    + ",systemDevices:" + deviceSerialsForSystemQuery.size()
                    + ",flexSearch:" + this.flexSearchString
                    + ",displayFilter:" + this.displayFilterName
                    + ",startTime:" + new Date(startTime)
                    + ",endTime:" + new Date(endTime)
                    + ",duration:" + (endTime - startTime);

            // Records one performance entry per node result, timed from the start of this method.
            performanceInfo.addPerformanceInfo("NFTopAggTask-NodeResult-" + reportDefinition.getReportName(), nodeInfoString, params,
                    nodeResult, executionStartTime);
        }

        List<List<ImmutablePair<FlexDataEntry, FlexIntervalData>>> datasets = new ArrayList<>();
        // Null means keep every entry.
        int topN = topReturnSize != null ? topReturnSize : Integer.MAX_VALUE;

        for (Map<FlexDataEntry, FlexIntervalData> map : runningTotalList) {
            Comparator<Map.Entry<FlexDataEntry, FlexIntervalData>> comparator;
            // MOS ranks with a reversed comparator that tolerates entries with no value. Every
            // other sort key uses the plain comparator for the chosen element.
            if (totalDataSortBy == TotalDataSortBy.MEDIANET_LIVEACTION_MOS) {
                comparator = Comparator.comparing(Map.Entry::getValue, FlexIntervalDataComparator
                        .comparingNullsLast(sortByInfoElementId).reversed());
            } else {
                comparator = Comparator.comparing(Map.Entry::getValue, FlexIntervalDataComparator
                        .comparing(sortByInfoElementId));
            }

            // toTopList keeps at most topN entries ordered by the comparator. They are copied into
            // ImmutablePair values that runAggregation can map in place.
            List<ImmutablePair<FlexDataEntry, FlexIntervalData>> dataset = CollectionUtils
                    .toTopList(map.entrySet(), topN, comparator)
                    .stream()
                    .map(entry -> new ImmutablePair<>(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toList());

            datasets.add(dataset);
        }

        return datasets;
    }

    /**
     * Starts a top-K process on the nodes, records metadata and per-node counts, and retrieves the
     * global top entries. An end request is sent for the same processId whenever the process was
     * started and the method returns or throws.
     */
    private List<List<ImmutablePair<FlexDataEntry, FlexIntervalData>>> performDistributedTopKAggregation(
            NodeFlowFlexKeyAggregatorRequest request, FlexMetadataMerger metadataMerger,
            int topReturnSize, InfoElementId sortByInfoElementId) throws TopKException {

        ValidationUtils.checkNull(request);
        ValidationUtils.checkNull(metadataMerger);

        // If cancelled before starting, empty lists are returned in the same shape as a real
        // result, including the extra bandwidth summary list, so later indexing still matches the
        // templates.
        if (isCancelled.get()) {
            // If we cancelled the task, return empty datasets
            List<List<ImmutablePair<FlexDataEntry, FlexIntervalData>>> result = FlexKeyAggregatorUtils.buildAggregateLists(
                    reportDefinition.isAndProcessing(), flexKeyMakers.length);
            if (ReportTypeDto.BANDWIDTH_SUMMARY.equals(reportDefinition.getReportType())) {
                result.add(new ArrayList<>());
            }

            return result;
        }

        long executionStartTime = System.currentTimeMillis();

        UUID processId = UUID.randomUUID();
        // The random processId names this top-K run in the start request, the retrieval and the
        // end request.
        List<NodeFlowTopKStartResult> startResults = startDistributedTopK(processId, request);

        // If no node started, an empty outer list is returned, so runAggregation stores no
        // datasets.
        if (startResults.isEmpty()) {
            return Collections.emptyList();
        }

        // A cancel that arrives while the start is running still ends the started process before
        // returning empty lists.
        if (isCancelled.get()) {
            // If we cancelled the task, end the Top K process and return empty datasets
            UUID requestId = serverNodeDistributionService.generateRequestId();
            serverNodeDistributionService.process(requestId, new NodeFlowTopKEndRequest(processId));

            List<List<ImmutablePair<FlexDataEntry, FlexIntervalData>>> result = FlexKeyAggregatorUtils.buildAggregateLists(
                    reportDefinition.isAndProcessing(), flexKeyMakers.length);
            if (ReportTypeDto.BANDWIDTH_SUMMARY.equals(reportDefinition.getReportType())) {
                result.add(new ArrayList<>());
            }

            return result;
        }

        try {
            for (NodeFlowTopKStartResult result : startResults) {
                metadataMerger.merge(result.getMetadata());

                // The node's per-key record counts are summed and used as its key count. Example:
                // counts [10, 5] add 15 to the total and make 15 the new maximum if it is larger.
                int totalRecordCount = result.getRecordCounts().stream().mapToInt(Integer::intValue).sum();
                maxNodeAggregatedKeys = Math.max(maxNodeAggregatedKeys, totalRecordCount);
                totalAggregatedKeys += totalRecordCount;

                String nodeInfoString = getNodeInfoString(result.getNodeId());
                String params = "contextId:" + this.contextId.toString()
                        + ",flowStoreToUse:" + flowStoreName
                        + ",reportTypeDto:" + reportDefinition.getReportType()
                        + ",device:" + deviceSerial.getSerialString()
                        + ",systemDevices:" + deviceSerialsForSystemQuery.size()
                        + ",flexSearch:" + this.flexSearchString
                        + ",displayFilter:" + this.displayFilterName
                        + ",startTime:" + new Date(startTime)
                        + ",endTime:" + new Date(endTime)
                        + ",duration:" + (endTime - startTime);

                performanceInfo.addPerformanceInfo("NFTopAggTask-TopKStart-NodeResult-"
                                + reportDefinition.getReportName(),
                        nodeInfoString, params, totalRecordCount, totalRecordCount, totalRecordCount,
                        result.getExecutionTimeMillis(), executionStartTime);
            }

            String reportName = String.format("NFTopAggTask-%s", reportDefinition.getReportName());
            // retrieveTopK receives the cancel flag itself, so it can see a cancellation that
            // arrives during retrieval.
            return FlowTopKUtils.retrieveTopK(serverNodeDistributionService, reportName, processId, startResults,
                    topReturnSize, ENABLE_DETAILED_DISTRIBUTED_TOP_K_LOGGING, ENABLE_SUMMARY_DISTRIBUTED_TOP_K_LOGGING,
                    isCancelled);
        } catch (TopKException tke) {
            // A TopKException is rethrown unchanged, and any other exception is wrapped in one so
            // the caller handles a single type.
            throw tke;
        } catch (Exception e) {
            throw new TopKException("", e);
        } finally {
            // Uses a fresh request id that is not stored in the tracked fields, so cancel() does
            // not target this end request. It runs whether retrieval succeeds or fails.
            UUID requestId = serverNodeDistributionService.generateRequestId();
            serverNodeDistributionService.process(requestId, new NodeFlowTopKEndRequest(processId));
        }
    }

    /**
     * Wraps the aggregation request in a start request and tracks it for cancel(). The finally
     * block clears the tracked fields even when process throws.
     */
    private List<NodeFlowTopKStartResult> startDistributedTopK(UUID processId, NodeFlowFlexKeyAggregatorRequest request)
            throws TopKException {

        NodeFlowTopKStartRequest startRequest = new NodeFlowTopKStartRequest(processId, request);

        requestId = serverNodeDistributionService.generateRequestId();
        nodeRequest = startRequest;
        LOGGER.debug("requestDebug - process {}, {}", requestId, nodeRequest);
        try {
            return serverNodeDistributionService.process(requestId, startRequest, NodeFlowTopKStartResult.class);
        } finally {
            LOGGER.debug("requestDebug - process done {}, {}", requestId, nodeRequest);
            requestId = null;
            nodeRequest = null;
        }
    }

    /**
     * Falls back to the uuid alone when the node manager has no info for the node.
     */
    private String getNodeInfoString(NodeId nodeId) {
        ValidationUtils.checkNull(nodeId);

        NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
        return nodeInfo != null ? nodeInfo.getName() + "/" + nodeId.getUuid() : nodeId.getUuid().toString();
    }

    /**
     * Returns the live map, which runAggregation fills at the end of a successful run.
     */
    public Map<Integer, List<FlexDataEntry>> getTopNTotalData() {
        return this.topNTotalData;
    }

    public FlowStoreName getFlowStoreName() {
        return flowStoreName;
    }

    /**
     * Returns a new empty map on every call.
     */
    public Map<Integer, String> getDataSetNameMap() {
        return new HashMap<>();
    }

    /**
     * Sum of key counts across node results, from either the local or the distributed path.
     */
    public long getAggregatedKeys() {
        return totalAggregatedKeys;
    }

    /**
     * Only the local path adds to this count, so it stays 0 after a distributed run.
     */
    public long getTotalDataAvailable() {
        return recordCount;
    }

    /**
     * Empty until runAggregation replaces it with the merged node metadata.
     */
    public FlexMetadata getMetadata() {
        return metadata;
    }

    /**
     * Null until runAggregation reaches its end. It stays null if the filter was not valid or an
     * exception was thrown.
     */
    public UserWarningMessage getUserMessage() {
        return userMessage;
    }
}
