/*
 * Builds a top-N time-series flow report by sending a query to processing nodes in two stages and
 * merging their answers on the server. Stage one asks each node for per-key running totals. These
 * are merged per key-maker index, ranked by the chosen sort field, and rebuilt as full
 * key-plus-aggregate entries. Stage two sends the chosen top keys back to each responding process,
 * fetches per-interval series and a total series, and merges them interval by interval. Missing
 * intervals are padded with zeroed placeholders, series are rekeyed to the full entries, and
 * optional dataset aggregators recompute derived fields. Results stay in mutable fields read
 * through getters after call() returns, while volatile request fields let cancel() on another
 * thread reach the node request in flight.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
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
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDataset;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexByteArrayAggregation;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexByteArrayAggregationTemplate;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexServerSideDatasetAggregator;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolverUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataComparator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataMerger;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.OtherAggregationInfo;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.TimeInterval;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.reporting.flow.FlowReportInfoUtils;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreName;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationMethod;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationSetup;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationUtils;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowFlexKeyTimeseriesAggregatorRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowFlexKeyTimeseriesAggregatorResult;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowFlexKeyTimeseriesAggregatorStageTwoRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowFlexKeyTimeseriesAggregatorStageTwoResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.collection.CollectionUtils.toImmutableList;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.core.report.ReportingConstants.ALL_DEVICES_SERIAL;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_FLOW_DURATION;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_RECORD_COUNT;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.TOTAL_FLOWS_EXP;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.getInfoElementMap;
import static com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager.getLongTermStoreThreshold;

public class NFFlexTimeSeriesAggregationTask implements Cancellable<Object> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Exporter id for the all-devices serial. Merged totals no longer belong to one device, so
     * every key-plus-aggregate record this task builds is placed on a band path made from this id.
     */
    private static final ExporterId ALL_DEVICE_EXPORTER_ID = ExporterId.fromDeviceSerial(ALL_DEVICES_SERIAL);

    /**
     * Root path banded by the all-devices exporter id; passed to DataRecord.interpret for the full
     * top-N entries built in runAggregation and performDatasetAggregations.
     */
    private static final BandPath<String, ExporterId> ALL_DEVICE_BAND_PATH = new BandPath<>(Path.root(), ALL_DEVICE_EXPORTER_ID);

    /**
     * Supplies the query filter and the device-to-interface map used for the query; runAggregation
     * does no work at all when this filter is not valid.
     */
    private final NFFlexTaskFilterSetup tasksFilterSetup;
    /**
     * Helper created fresh for each task; it computes the device list, rewritten filter, flow
     * store, technology type and key-maker filter pairs used to build the stage-one request.
     */
    private final NFFlexAggregationSetup nfFlexAggregationSetup;
    private final List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions;
    private final long endTime;
    private final long startTime;
    private final DeviceSerial deviceSerial;
    /**
     * Own list filled by addAll in the constructor, so later changes to the caller's list do not
     * alter this task's request or its performance records.
     */
    private final List<DeviceSerial> deviceSerialsForSystemQuery = new ArrayList<>();
    private final String selectedInterfaceName;
    /**
     * Maximum number of keys per key-maker index whose series are fetched in stage two; when an
     * index has fewer keys, all of them are taken.
     */
    private final int topNDatasetCount;
    /**
     * Key makers from MultipleDirectionAggregationUtils. Their array position is the integer magic
     * key used by every per-index map, template array and key-extractor list in this class.
     */
    private final FlexKeyMaker[] flexKeyMakers;
    private final ReportDefinition reportDefinition;
    /**
     * The report's aggregation definition with record count forced to SUM. It is used when merging
     * the total series from stage two, while individual series use the report's definition
     * unchanged.
     */
    private final FlexAggregationAlgorithmDefinition flexAggregationAlgorithmDefinitionForTotalDataset;
    private final TotalDataSortBy totalDataSortBy;
    private final String flexSearchString;
    private final String displayFilterName;
    private final boolean forceLongTermProcessing;
    private final FlowBinDuration flowBinDuration;
    private final OtherAggregationInfo otherAggregationInfo;
    private final ResolvedNFDisplayFilter originalDisplayFilter;
    private final NFDataDirectionMatchType dataDirectionMatchType;
    private final MultipleDirectionAggregationMethod multipleDirectionAggregationMethod;
    private final MultipleDirectionAggregationSetup multipleDirectionAggregationSetup;
    private final TimeFilter timeFilter;
    /**
     * Time covered by the time filter between startTime and endTime, or null when there is no time
     * filter. It is written as the trailing duration field of every synthesized key record in
     * place of endTime minus startTime.
     */
    private final Long businessHourAdjustedDuration;
    private final ServerNodeDistributionService serverNodeDistributionService;
    private final LongTermReportConfigurationManager longTermReportConfigurationManager;
    private final NodeManager nodeManager;
    private final LiveActionPerformanceInfoService performanceInfo;
    /**
     * Bin width chosen in runAggregation. It stays zero until then and is read back through
     * getBinInterval.
     */
    private long intervalMilliseconds;
    /**
     * Set once stage-one results are merged, from the max-aggregation flag and the metadata
     * sampling flags; null if the run never gets that far.
     */
    private UserWarningMessage userWarningMessage;
    /**
     * Per magic key, the ranked full key-plus-aggregate entries for every merged key, not just the
     * top N. performDatasetAggregations replaces these entries when dataset aggregators exist.
     */
    private final Map<Integer, List<FlexDataEntry>> topNTotalData = new HashMap<>();
    /**
     * Starts as an empty instance and is replaced by the metadata merged from all stage-one node
     * results.
     */
    private FlexMetadata metadata = new FlexMetadata();
    /**
     * Per magic key, the top-N series keyed by full entries, with zeroed placeholders filling
     * intervals that no node returned.
     */
    private final Map<Integer, FlexAggregatorDatasets> flexDatasets = new HashMap<>();
    /**
     * Per magic key, the total series as a map from interval time to the entry merged across all
     * stage-two results.
     */
    private final Map<Integer, Map<Long, FlexDataEntry>> flexTotalDatasets = new HashMap<>();
    /**
     * Set by cancel(). Its value at the moment the stage-one request is built is passed inside
     * that request.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    /**
     * Sum of record counts reported by stage-one node results. It is added to and never reset.
     */
    private long totalDataAvailable;

    /**
     * Identifies this query in both stage requests, in error logs and in performance records.
     */
    private final UUID contextId;
    /**
     * Stage-one request id and request, set just before process() and nulled after it returns.
     * They are volatile so cancel() on another thread sees the current pair.
     */
    private volatile UUID requestIdStageOne;
    private volatile NodeRequest nodeRequestStageOne;
    /**
     * Stage-two pair, replaced on each turn of the per-process loop and nulled after each request
     * returns, for the same cancel() hand-off as stage one.
     */
    private volatile UUID requestIdStageTwo;
    private volatile NodeRequest nodeRequestStageTwo;

    /**
     * Convenience constructor that uses a random context id, combined inbound and outbound
     * direction handling and no direction setup. It builds the filter setup from the resolved
     * filters, interface filter, interface map and report.
     */
    public NFFlexTimeSeriesAggregationTask(ReportDefinition reportDefinition, TotalDataSortBy totalDataSortBy, NFDataDirectionMatchType dataDirectionMatchType,
                                           List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions, long startTime, long endTime, DeviceSerial deviceSerial,
                                           List<DeviceSerial> deviceSerialsForSystemQuery, String selectedInterfaceName, boolean forceLongTermProcessing, FlowBinDuration flowBinDuration,
                                           int topNDatasetCount, String filterName, ResolvedNFDisplayFilter originalDisplayFilter, String flexSearchString,
                                           ResolvedNFDisplayFilter[] resolvedFilters, FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter, DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                                           OtherAggregationInfo otherAggregationInfo, TimeFilter timeFilter, ServerNodeDistributionService serverNodeDistributionService,
                                           LongTermReportConfigurationManager longTermReportConfigurationManager, NFDisplayFilterServerManager displayFilterManager,
                                           NodeManager nodeManager, HistoricalDeviceInfoService historicalDeviceInfoService, LiveActionPerformanceInfoService performanceInfo) {
        this(UUID.randomUUID(), reportDefinition, totalDataSortBy, dataDirectionMatchType, flowTechnologyTypeDefinitions, startTime, endTime, deviceSerial,
             deviceSerialsForSystemQuery, selectedInterfaceName, forceLongTermProcessing, flowBinDuration, topNDatasetCount, filterName, originalDisplayFilter,
             flexSearchString, new NFFlexTaskFilterSetup(resolvedFilters, fastExporterIdInterfaceFilter, deviceToInterfaceInfoMap, reportDefinition), deviceToInterfaceInfoMap,
             otherAggregationInfo, timeFilter, serverNodeDistributionService, longTermReportConfigurationManager, displayFilterManager, nodeManager, historicalDeviceInfoService,
             performanceInfo, MultipleDirectionAggregationMethod.INBOUND_OUTBOUND_COMBINED, null);
    }

    /**
     * Lets the caller supply the context id, the direction method and the direction setup. The
     * filter setup is still built from the resolved filters.
     */
    public NFFlexTimeSeriesAggregationTask(UUID contextId, ReportDefinition reportDefinition, TotalDataSortBy totalDataSortBy, NFDataDirectionMatchType dataDirectionMatchType,
                                           List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions, long startTime, long endTime, DeviceSerial deviceSerial,
                                           List<DeviceSerial> deviceSerialsForSystemQuery, String selectedInterfaceName, boolean forceLongTermProcessing, FlowBinDuration flowBinDuration,
                                           int topNDatasetCount, String filterName, ResolvedNFDisplayFilter originalDisplayFilter, String flexSearchString,
                                           ResolvedNFDisplayFilter[] resolvedFilters, FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter, DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                                           OtherAggregationInfo otherAggregationInfo, TimeFilter timeFilter, ServerNodeDistributionService serverNodeDistributionService,
                                           LongTermReportConfigurationManager longTermReportConfigurationManager, NFDisplayFilterServerManager displayFilterManager,
                                           NodeManager nodeManager, HistoricalDeviceInfoService historicalDeviceInfoService, LiveActionPerformanceInfoService performanceInfo,
                                           MultipleDirectionAggregationMethod multipleDirectionAggregationMethod, MultipleDirectionAggregationSetup multipleDirectionAggregationSetup) {
        this(contextId, reportDefinition, totalDataSortBy, dataDirectionMatchType, flowTechnologyTypeDefinitions, startTime, endTime, deviceSerial,
             deviceSerialsForSystemQuery, selectedInterfaceName, forceLongTermProcessing, flowBinDuration, topNDatasetCount, filterName, originalDisplayFilter,
             flexSearchString, new NFFlexTaskFilterSetup(resolvedFilters, fastExporterIdInterfaceFilter, deviceToInterfaceInfoMap, reportDefinition), deviceToInterfaceInfoMap,
             otherAggregationInfo, timeFilter, serverNodeDistributionService, longTermReportConfigurationManager, displayFilterManager, nodeManager, historicalDeviceInfoService,
             performanceInfo, multipleDirectionAggregationMethod, multipleDirectionAggregationSetup);
    }

    /**
     * Takes a prebuilt filter setup and uses combined inbound and outbound direction handling with
     * no direction setup.
     */
    public NFFlexTimeSeriesAggregationTask(UUID contextId, ReportDefinition reportDefinition, TotalDataSortBy totalDataSortBy, NFDataDirectionMatchType dataDirectionMatchType,
                                           List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions, long startTime, long endTime, DeviceSerial deviceSerial,
                                           List<DeviceSerial> deviceSerialsForSystemQuery, String selectedInterfaceName, boolean forceLongTermProcessing, FlowBinDuration flowBinDuration,
                                           int topNDatasetCount, String filterName, ResolvedNFDisplayFilter originalDisplayFilter, String flexSearchString,
                                           NFFlexTaskFilterSetup nFFlexTaskFilterSetup, DeviceToInterfaceInfoMap deviceToInterfaceInfoMap, OtherAggregationInfo otherAggregationInfo,
                                           TimeFilter timeFilter, ServerNodeDistributionService serverNodeDistributionService, LongTermReportConfigurationManager longTermReportConfigurationManager,
                                           NFDisplayFilterServerManager displayFilterManager, NodeManager nodeManager, HistoricalDeviceInfoService historicalDeviceInfoService,
                                           LiveActionPerformanceInfoService performanceInfo) {
        this(contextId, reportDefinition, totalDataSortBy, dataDirectionMatchType, flowTechnologyTypeDefinitions, startTime, endTime, deviceSerial,
             deviceSerialsForSystemQuery, selectedInterfaceName, forceLongTermProcessing, flowBinDuration, topNDatasetCount, filterName, originalDisplayFilter,
             flexSearchString, nFFlexTaskFilterSetup, deviceToInterfaceInfoMap, otherAggregationInfo, timeFilter, serverNodeDistributionService, longTermReportConfigurationManager,
             displayFilterManager, nodeManager, historicalDeviceInfoService, performanceInfo, MultipleDirectionAggregationMethod.INBOUND_OUTBOUND_COMBINED, null);
    }

    /**
     * Target of every public constructor: it validates the listed collaborators, stores the query
     * parameters and derives the values that stay fixed for the whole run.
     */
    private NFFlexTimeSeriesAggregationTask(UUID contextId, ReportDefinition reportDefinition, TotalDataSortBy totalDataSortBy, NFDataDirectionMatchType dataDirectionMatchType,
                                            List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions, long startTime, long endTime, DeviceSerial deviceSerial,
                                            List<DeviceSerial> deviceSerialsForSystemQuery, String selectedInterfaceName, boolean forceLongTermProcessing, FlowBinDuration flowBinDuration,
                                            int topNDatasetCount, String filterName, ResolvedNFDisplayFilter originalDisplayFilter, String flexSearchString, NFFlexTaskFilterSetup tasksFilterSetup,
                                            DeviceToInterfaceInfoMap deviceToInterfaceInfoMap, OtherAggregationInfo otherAggregationInfo, TimeFilter timeFilter,
                                            ServerNodeDistributionService serverNodeDistributionService, LongTermReportConfigurationManager longTermReportConfigurationManager,
                                            NFDisplayFilterServerManager displayFilterManager, NodeManager nodeManager, HistoricalDeviceInfoService historicalDeviceInfoService,
                                            LiveActionPerformanceInfoService performanceInfo, MultipleDirectionAggregationMethod multipleDirectionAggregationMethod, MultipleDirectionAggregationSetup multipleDirectionAggregationSetup) {
        // Only these arguments are null-checked. The rest, including deviceSerial, timeFilter, the
        // filter setup and the filter names, are stored as given.
        checkNull(contextId);
        checkNull(reportDefinition);
        checkNull(totalDataSortBy);
        checkNull(deviceSerialsForSystemQuery);
        checkNull(flowBinDuration);
        checkNull(flowTechnologyTypeDefinitions);
        checkNull(deviceToInterfaceInfoMap);
        checkNull(serverNodeDistributionService);
        checkNull(longTermReportConfigurationManager);
        checkNull(displayFilterManager);
        checkNull(nodeManager);
        checkNull(historicalDeviceInfoService);
        checkNull(performanceInfo);
        this.contextId = contextId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.totalDataSortBy = totalDataSortBy;
        this.deviceSerial = deviceSerial;
        // Copies references into this task's own list so that the caller's list can change
        // afterwards without effect.
        this.deviceSerialsForSystemQuery.addAll(deviceSerialsForSystemQuery);
        this.selectedInterfaceName = selectedInterfaceName;
        this.forceLongTermProcessing = forceLongTermProcessing;
        this.flowBinDuration = flowBinDuration;
        this.originalDisplayFilter = originalDisplayFilter;
        this.dataDirectionMatchType = dataDirectionMatchType;
        this.flexSearchString = flexSearchString;
        this.displayFilterName = filterName;
        this.otherAggregationInfo = otherAggregationInfo;
        this.flowTechnologyTypeDefinitions = toImmutableList(flowTechnologyTypeDefinitions);
        this.timeFilter = timeFilter;
        Long businessHourAdjustedDuration = null;
        // The business-hour duration is computed only when a time filter exists. A null value
        // later selects the raw range, endTime minus startTime.
        if (timeFilter != null) {
            businessHourAdjustedDuration = TimeFilterResolverUtils.getDuration(startTime, endTime, timeFilter);
        }
        this.businessHourAdjustedDuration = businessHourAdjustedDuration;
        this.serverNodeDistributionService = serverNodeDistributionService;
        this.longTermReportConfigurationManager = longTermReportConfigurationManager;
        this.nodeManager = nodeManager;
        this.performanceInfo = performanceInfo;
        this.topNDatasetCount = topNDatasetCount;
        nfFlexAggregationSetup = new NFFlexAggregationSetup();
        this.reportDefinition = reportDefinition;
        // Copy of the report aggregation with LIVEACTION_RECORD_COUNT summed, so the record counts
        // of total-series entries from different nodes for the same interval add up when merged.
        this.flexAggregationAlgorithmDefinitionForTotalDataset = FlexAggregationAlgorithmDefinition.builder(reportDefinition.getFlexAggregationDefinition())
                                                                                                   .addOrUpdateAggregationMethod(LIVEACTION_RECORD_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                                                                                                   .build();
        this.multipleDirectionAggregationMethod = multipleDirectionAggregationMethod;
        // The number of key makers fixes how many magic-key indexes the run produces, plus one
        // more when the report aggregates a total from all keys.
        this.flexKeyMakers = MultipleDirectionAggregationUtils.getFlexKeyMakers(reportDefinition, dataDirectionMatchType, multipleDirectionAggregationMethod);
        this.tasksFilterSetup = tasksFilterSetup;
        // The direction setup is prepared with the interface map and report before being stored,
        // so NFFlexAggregationSetup receives it already configured. Without a setup the field
        // stays null.
        if (multipleDirectionAggregationSetup != null) {
            multipleDirectionAggregationSetup.setupFiltersForBothDirections(deviceToInterfaceInfoMap, reportDefinition);
            this.multipleDirectionAggregationSetup = multipleDirectionAggregationSetup;
        } else {
            this.multipleDirectionAggregationSetup = null;
        }
    }

    /**
     * Runs the whole two-stage aggregation on the calling thread and returns an empty string
     * whatever happens; results are read through the getters. Any exception is logged and
     * swallowed, so callers may find partly filled or empty results rather than a thrown error.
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

    /**
     * Marks the task cancelled and asks the node service to cancel whichever stage request is in
     * flight. Each id and request is read into a local first, because runAggregation may null the
     * volatile fields between the check and the call. A pair is cancelled only when both halves
     * are present.
     */
    @Override
    public void cancel() {
        LOGGER.debug("cancelled");
        isCancelled.set(true);
        final UUID stageOneId = requestIdStageOne;
        final NodeRequest stageOneRequest = nodeRequestStageOne;
        if ((stageOneId != null) && (stageOneRequest != null)) {
            serverNodeDistributionService.cancelRequest(stageOneId, stageOneRequest);
        }
        final UUID stageTwoId = requestIdStageTwo;
        final NodeRequest stageTwoRequest = nodeRequestStageTwo;
        if ((stageTwoId != null) && (stageTwoRequest != null)) {
            serverNodeDistributionService.cancelRequest(stageTwoId, stageTwoRequest);
        }
    }

    /**
     * Entry point from call(). When the setup's filter is invalid, nothing is queried and every
     * result field keeps its initial empty or null value.
     */
    private void runAggregation() {
        final Filter filter = tasksFilterSetup.getFilter();
        //check filter
        if (filter.isValid()) {
            // Suppliers keep the Date formatting from running unless debug logging is on.
            LOGGER.debug(() -> "startTime: " + startTime + ", " + new Date(startTime));
            LOGGER.debug(() -> "endTime: " + endTime + ", " + new Date(endTime));
            runAggregation(filter, tasksFilterSetup.getDeviceToInterfaceInfoMapForQuery(), startTime, endTime);
        }
    }

    /**
     * Runs both stages, then merges, pads, rekeys and post-aggregates. Each stage request blocks
     * inside serverNodeDistributionService.process, and stage two sends one request per responding
     * process in turn. Total run time therefore grows with the number of processes that answered
     * stage one.
     */
    private void runAggregation(Filter filter, DeviceToInterfaceInfoMap deviceToInterfaceInfoMap, long startTime, long endTime) {
        final long executionStartTime = System.currentTimeMillis();
        long debugExecutionStartTimeForIntervalMillis = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0L;

        LOGGER.debug("NodeFlowIntervalMillisRequest executionTime: {}", () -> System.currentTimeMillis() - debugExecutionStartTimeForIntervalMillis);

        // The same threshold feeds both the setup and the bin-interval choice, so they agree on
        // which store the range falls into.
        long longTermStoreDurationThreshold = getLongTermStoreThreshold();

        // A null direction match type is treated as ANY for the setup, but the stage-one request
        // below receives the raw field value.
        NFFlexAggregationSetup.AggregationSetup aggregationSetup = nfFlexAggregationSetup.getAggregationSetup(reportDefinition,
                                                                                       flowTechnologyTypeDefinitions,
                                                                                       deviceSerial,
                                                                                       deviceSerialsForSystemQuery,
                                                                                       selectedInterfaceName,
                                                                                       forceLongTermProcessing,
                                                                                       flowBinDuration,
                                                                                       longTermStoreDurationThreshold,
                                                                                       startTime,
                                                                                       endTime,
                                                                                       filter,
                                                                                       flexKeyMakers,
                                                                                       flexSearchString,
                                                                                       originalDisplayFilter,
                                                                                       longTermReportConfigurationManager,
                                                                                       dataDirectionMatchType == null ? NFDataDirectionMatchType.ANY : dataDirectionMatchType,
                                                                                       multipleDirectionAggregationMethod,
                                                                                       multipleDirectionAggregationSetup);
        // These setup results drive the stage-one request. newFilter, not the caller's filter, is
        // what the nodes receive.
        List<DeviceSerial> deviceSerials = aggregationSetup.deviceSerials;
        Filter newFilter = aggregationSetup.newFilter;
        FlowStoreName flowStoreName = aggregationSetup.flowStoreName;
        FlowTechnologyType flowTechnologyType = aggregationSetup.flowTechnologyType;

        // The bin width depends on the requested bin duration, the range, the long-term threshold,
        // the chosen store and the report. Stage two and the placeholder intervals reuse it.
        intervalMilliseconds = FlowReportInfoUtils.determineBinInterval(flowBinDuration, startTime, endTime, longTermStoreDurationThreshold, forceLongTermProcessing, flowStoreName, reportDefinition);
        LOGGER.debug("intervalMilliseconds: {}", intervalMilliseconds);
        FlexKeyMakerFilterPairs flexKeyMakerFilterPairs = aggregationSetup.flexKeyMakerFilterPairs;

        // Template for per-interval series records: the report's aggregated fields at their own
        // lengths, followed by flow duration at maximum length. Merging, placeholders and dataset
        // aggregation all build records against it.
        Template.Builder processAggregateTemplateBuilder = new Template.Builder(FlowVersion.IPFIX, 1);
        for (InfoElementId infoElementId : reportDefinition.getAggregatedTemplate().getInfoElementIds()) {
            processAggregateTemplateBuilder.addField(infoElementId, reportDefinition.getAggregatedTemplate().getFieldLength(infoElementId));
        }
        processAggregateTemplateBuilder.addFieldWithMaxLength(LIVEACTION_FLOW_DURATION);
        Template datasetsTemplate = processAggregateTemplateBuilder.build();

        // The id and request are published to the volatile fields before process() is called, so a
        // concurrent cancel() can target them.
        requestIdStageOne = serverNodeDistributionService.generateRequestId();
        // Carries the rewritten filter, the chosen store and bin width, the key-maker filter pairs
        // and topNDatasetCount to the nodes, along with the cancel flag as it stands now.
        nodeRequestStageOne = new NodeFlowFlexKeyTimeseriesAggregatorRequest(contextId,
                                                                             reportDefinition,
                                                                             deviceSerial,
                                                                             totalDataSortBy,
                                                                             startTime,
                                                                             endTime,
                                                                             intervalMilliseconds,
                                                                             deviceSerials,
                                                                             flowTechnologyType,
                                                                             flowTechnologyTypeDefinitions,
                                                                             newFilter,
                                                                             flexSearchString,
                                                                             displayFilterName,
                                                                             deviceToInterfaceInfoMap,
                                                                             flexKeyMakerFilterPairs,
                                                                             flowStoreName,
                                                                             topNDatasetCount,
                                                                             originalDisplayFilter,
                                                                             dataDirectionMatchType,
                                                                             timeFilter,
                                                                             isCancelled.get(),
                                                                             otherAggregationInfo,
                                                                             flowBinDuration);

        // Objects that are not stage-one results are dropped from the service's answer.
        List<NodeFlowFlexKeyTimeseriesAggregatorResult> nodeResults = serverNodeDistributionService.process(requestIdStageOne, nodeRequestStageOne).stream()
                                                                                                   .filter(NodeFlowFlexKeyTimeseriesAggregatorResult.class::isInstance)
                                                                                                   .map(NodeFlowFlexKeyTimeseriesAggregatorResult.class::cast)
                                                                                                   .collect(Collectors.toList());
        // Cleared once stage one returns, so cancel() no longer targets a finished request.
        requestIdStageOne = null;
        nodeRequestStageOne = null;

        // allNodeRunningTotal merges each key's interval data from every node, per magic key. The
        // key set of nodeTopNTotalData records which process ids answered, and it drives the
        // stage-two loop.
        Map<Integer,Map<FlexDataEntry, FlexIntervalData>> allNodeRunningTotal = new HashMap<>();
        Map<UUID,Map<Integer,List<FlexDataEntry>>> nodeTopNTotalData = new HashMap<>();
        FlexMetadataMerger flexMetadataMerger = new FlexMetadataMerger();

        boolean isMaxAggregationExceeded = false;
        // Each node result contributes its record count, metadata and running totals, and produces
        // one performance record.
        for (NodeFlowFlexKeyTimeseriesAggregatorResult nodeKeysResult : nodeResults) {
            final String nodeInfoString;
            NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeKeysResult.getNodeId());
            // Uses the node name and id when the node manager knows the node; otherwise it uses
            // the bare id. The label is for logs and performance records.
            if (nodeInfo != null) {
                nodeInfoString = nodeInfo.getName() + "," + nodeInfo.getNodeId().getUuid();
            } else {
                nodeInfoString = nodeKeysResult.getNodeId().getUuid().toString();
            }

            LOGGER.debug("processing time series data for node {} and process ID {}", nodeInfoString, nodeKeysResult.getProcessId());
            // Keyed by process id, not node id, so a node that reports several processes is asked
            // once per process in stage two.
            nodeTopNTotalData.put(nodeKeysResult.getProcessId(), nodeKeysResult.getTopNTotalData());
            // Record counts add up across nodes into the figure returned by getTotalDataAvailable.
            totalDataAvailable += nodeKeysResult.getResult().getRecordCount();
            topNTotalData.putAll(nodeKeysResult.getTopNTotalData());
            flexMetadataMerger.merge(nodeKeysResult.getMetadata());

            //Add to running total of each datasets
            Map<Integer, Map<FlexDataEntry, FlexIntervalData>> nodeRunningTotal = nodeKeysResult.getRunningTotal();
            // Magic keys are key-maker indexes. An index a node maps to null is skipped.
            for (Integer magicKey : nodeRunningTotal.keySet()) {
                Map<FlexDataEntry, FlexIntervalData> nodeResultAggregateData = nodeRunningTotal.get(magicKey);
                if (nodeResultAggregateData == null) {
                    continue;
                }
                Map<FlexDataEntry, FlexIntervalData> allNodeRunningTotalAggregateData = allNodeRunningTotal.computeIfAbsent(magicKey, k -> new HashMap<>());
                for (Map.Entry<FlexDataEntry, FlexIntervalData> nodeResultAggregateDataEntry : nodeResultAggregateData.entrySet()) {
                    if ((nodeResultAggregateDataEntry.getKey() == null) || (nodeResultAggregateDataEntry.getValue() == null)) {
                        continue;
                    }
                    // The first node's interval data for a key is stored as it is, and later
                    // nodes' data for the same key is folded into that stored object with
                    // aggregateFlexIntervalData. A key seen on three nodes therefore ends up as
                    // one entry that has absorbed the other two.
                    FlexIntervalData totalFlexIntervalData = allNodeRunningTotalAggregateData.get(nodeResultAggregateDataEntry.getKey());
                    if (totalFlexIntervalData == null) {
                        allNodeRunningTotalAggregateData.put(nodeResultAggregateDataEntry.getKey(), nodeResultAggregateDataEntry.getValue());
                    } else {
                        totalFlexIntervalData.aggregateFlexIntervalData(nodeResultAggregateDataEntry.getValue());
                    }
                }

                // Raised once the merged key count for any index reaches MAX_AGGREGATION_SIZE, and
                // never lowered. Because keys from different nodes accumulate, the merged count
                // can reach the limit even when no single node's map does.
                if (!isMaxAggregationExceeded && allNodeRunningTotalAggregateData.size() >= NFJobUtils.MAX_AGGREGATION_SIZE) {
                    isMaxAggregationExceeded = true;
                }
            }
            // A single node that reports at least MAX_AGGREGATION_SIZE aggregated keys also raises
            // the flag, whatever the merged map sizes are.
            if (!isMaxAggregationExceeded && nodeKeysResult.getResult().getAggreatedKeys() >= NFJobUtils.MAX_AGGREGATION_SIZE) {
                isMaxAggregationExceeded = true;
            }

            //performance monitoring
            String params = "contextId:" + contextId.toString() + ",flowStoreToUse:" + flowStoreName + "," +
                            "reportTypeDto:" + reportDefinition.getReportType() + "," +
                            "device:" + deviceSerial.getSerialString() + "," +
                            "systemDevices:" + deviceSerialsForSystemQuery.size() + "," +
                            "flexSearch:" + flexSearchString + "," +
                            "displayFilter:" + displayFilterName + "," +
                            "startTime:" + (new Date(startTime)) + "," +
                            "endTime:" + (new Date(endTime)) + "," +
                            "duration:" + (endTime - startTime);
            // Per-node performance record named after the report. Its params string repeats the
            // query context so slow nodes can be traced to a query.
            performanceInfo.addPerformanceInfo("NFTimeAggTask-NodeResult-" + reportDefinition.getReportName(), nodeInfoString, params, nodeKeysResult.getResult(), executionStartTime);
        }
        // The merged metadata replaces the field. Its sampling flags, together with the
        // max-aggregation flag, choose the warning shown to the user.
        metadata = flexMetadataMerger.getMetadata();
        final boolean flowsSampled = metadata.isFlowsSampled();
        final boolean samplerMultiplierUsed = metadata.isSamplerMultiplierUsed();
        this.userWarningMessage = UserWarningMessageUtils.getUserMessage(isMaxAggregationExceeded, flowsSampled, samplerMultiplierUsed);

        //Add aggregation fields back into the keys
        List<Template> keyAndAggregateTemplateList = new ArrayList<>();
        // Parallel lists indexed by magic key: the template of a full key-plus-aggregate record,
        // and the key maker whose key template that record starts with.
        List<FlexKeyMaker> flexKeyMakersList = new ArrayList<>();
        Template firstTemplate = null;

        // Each template is laid out as key fields, then the report's aggregated fields, then flow
        // duration at maximum length. The bytes written in the top-N loop and in
        // performDatasetAggregations must follow this order.
        for (FlexKeyMaker flexKeyMaker : flexKeyMakers) {
            Template keyTemplate = flexKeyMaker.getKeyTemplate();
            Template aggregateTemplate = reportDefinition.getAggregatedTemplate();
            Template.Builder keyAndAggregateTemplateBuilder = new Template.Builder(FlowVersion.IPFIX, 1);
            for (InfoElementId infoElementId : keyTemplate.getInfoElementIds()) {
                keyAndAggregateTemplateBuilder.addField(infoElementId, keyTemplate.getFieldLength(infoElementId));
            }
            for (InfoElementId infoElementId : aggregateTemplate.getInfoElementIds()) {
                keyAndAggregateTemplateBuilder.addField(infoElementId, aggregateTemplate.getFieldLength(infoElementId));
            }
            keyAndAggregateTemplateBuilder.addFieldWithMaxLength(LIVEACTION_FLOW_DURATION);

            Template keyAndAggregateTemplate = keyAndAggregateTemplateBuilder.build();
            // Keeps index 0's template for the extra all-keys index appended below.
            if (firstTemplate == null) {
                firstTemplate = keyAndAggregateTemplate;
            }
            keyAndAggregateTemplateList.add(keyAndAggregateTemplate);
            flexKeyMakersList.add(flexKeyMaker);
        }
        // With aggregate-total-from-all-keys, one extra index reuses the first template and the
        // first key maker. For example, two key makers give indexes 0 and 1, and the extra index 2
        // has index 0's layout.
        if (reportDefinition.isAggregateTotalFromAllKeys() && (firstTemplate != null)) {
            keyAndAggregateTemplateList.add(firstTemplate);
            flexKeyMakersList.add(flexKeyMakersList.get(0)); //just need a flexKeyMaker
        }
        // Indexed by magic key, so every index the nodes return must be below this array's length.
        final Template[] keyAndAggregateTemplates = keyAndAggregateTemplateList.toArray(new Template[keyAndAggregateTemplateList.size()]);

        // From here on the field holds entries rebuilt from the merged totals; whatever node
        // results put into it earlier is discarded.
        topNTotalData.clear();
        Map<Integer, List<FlexDataEntry>> allNodeTopTenKey = new HashMap<>();
        for (Integer key : allNodeRunningTotal.keySet()) {
            Map<FlexDataEntry, FlexIntervalData> aggregateData = allNodeRunningTotal.get(key);
            List<Map.Entry<FlexDataEntry, FlexIntervalData>> sortedList = new ArrayList<>(aggregateData.entrySet());
            // The MOS sort is ascending with nulls last, since a lower score ranks first; every
            // other choice sorts descending by its info element.
            if (totalDataSortBy == TotalDataSortBy.MEDIANET_LIVEACTION_MOS) {
                //lower is better
                sortedList.sort(Comparator.comparing(Map.Entry::getValue, FlexIntervalDataComparator.comparingNullsLast(totalDataSortBy.getInfoElementId())));
            } else {
                sortedList.sort(Comparator.comparing(Map.Entry::getValue, FlexIntervalDataComparator.comparing(totalDataSortBy.getInfoElementId()).reversed()));
            }
            // Keeps the first topNDatasetCount keys, or all keys when fewer exist. For example, 25
            // keys with a count of 10 keep positions 0 to 9 of the sorted list.
            int endIndex = topNDatasetCount;
            if (sortedList.size() <= topNDatasetCount) {
                endIndex = sortedList.size();
            }
            List<FlexDataEntry> topTen = new ArrayList<>();
            for (Map.Entry<FlexDataEntry, FlexIntervalData> entry : sortedList.subList(0, endIndex)) {
                topTen.add(entry.getKey());
            }
            // Only these minimal keys go to stage two; the full list built next covers every
            // sorted key.
            allNodeTopTenKey.put(key, topTen);

            //Add aggregation fields to the keys for displaying totals
            List<FlexDataEntry> entries = new ArrayList<>();
            // Builds one full record per key: the key's raw record bytes, each aggregated value at
            // its template length, then an 8-byte duration.
            for (Map.Entry<FlexDataEntry, FlexIntervalData> aggregateDataEntry : sortedList) {
                if ((aggregateDataEntry.getKey() == null) || (aggregateDataEntry.getValue() == null)) {
                    continue;
                }

                FlexIntervalData flexIntervalData = aggregateDataEntry.getValue();
                ImmutableByteBufferBuilder keyAndAggregateByteBuffer = new ImmutableByteBufferBuilder();
                FlexDataRecord dataRecord = aggregateDataEntry.getKey().getFlexDataRecord();
                keyAndAggregateByteBuffer.put(dataRecord.getBuffer());
                // Values follow the aggregated template's order and lengths, matching the layout
                // of keyAndAggregateTemplates after the key fields.
                for (InfoElementId infoElementId : reportDefinition.getAggregatedTemplate().getInfoElementIds()) {
                    // A missing aggregated value becomes the interval data's entry count for
                    // TOTAL_FLOWS_EXP, and zero for any other field.
                    Long aggregatedValue = flexIntervalData.getAggregatedValue(infoElementId);
                    if (aggregatedValue == null) {
                        if (TOTAL_FLOWS_EXP.getId().equals(infoElementId)) {
                            aggregatedValue = flexIntervalData.getEntryCount();
                        } else {
                            aggregatedValue = 0L;
                        }
                    }
                    int length = reportDefinition.getAggregatedTemplate().getFieldLength(infoElementId);
                    ByteBufferUtils.putIntegerTypeWithLength(aggregatedValue, length, keyAndAggregateByteBuffer);
                }
                // Uses the business-hour duration when a time filter exists, otherwise the raw
                // range; a one-hour query without a filter writes 3,600,000.
                if (businessHourAdjustedDuration != null) {
                    keyAndAggregateByteBuffer.putLong(businessHourAdjustedDuration);
                } else {
                    keyAndAggregateByteBuffer.putLong(endTime - startTime);
                }
                try {
                    // The record is timed at endTime on the all-devices band path. If
                    // interpretation fails, only that key is left out of the list.
                    DataRecord keyAndAggregateDataRecord = DataRecord.interpret(keyAndAggregateTemplates[key], keyAndAggregateByteBuffer.freeze(), ALL_DEVICE_BAND_PATH, endTime, 0L);
                    FlexDataEntry keyAndAggregateEntry = new FlexDataEntryImpl(keyAndAggregateDataRecord);
                    entries.add(keyAndAggregateEntry);
                } catch (InvalidDataException e) {
                    LOGGER.error("unable to create flex key for aggregation for " + contextId.toString(), e);
                }
            }
            topNTotalData.put(key, entries);
        }

        // Merged stage-two output: individual series and total series per magic key. Each index is
        // filled from the first result that sends it and later results are aggregated into it.
        Map<Integer, FlexAggregatorDatasets> runningTotalFlexDatasetsMap = new HashMap<>();
        Map<Integer, Map<Long, FlexDataEntry>> runningTotalFlexTotalDatasets = new HashMap<>();
        // One stage-two request per process that answered stage one. Each request carries the same
        // merged top-N keys, so every process returns series only for the keys chosen across all
        // nodes.
        for (UUID responseProcessId : nodeTopNTotalData.keySet()) {
            requestIdStageTwo = serverNodeDistributionService.generateRequestId();
            //do second request to get individual series
            nodeRequestStageTwo = new NodeFlowFlexKeyTimeseriesAggregatorStageTwoRequest(contextId,
                                                                                         responseProcessId,
                                                                                         allNodeTopTenKey,
                                                                                         deviceSerials,
                                                                                         startTime,
                                                                                         endTime,
                                                                                         intervalMilliseconds,
                                                                                         false);

            LOGGER.debug("stageTwoRequests: responseId: {}", responseProcessId);
            List<NodeFlowFlexKeyTimeseriesAggregatorStageTwoResult> stageTwoNodeResults = serverNodeDistributionService.process(requestIdStageTwo, nodeRequestStageTwo).stream()
                                                                                                                        .filter(NodeFlowFlexKeyTimeseriesAggregatorStageTwoResult.class::isInstance)
                                                                                                                        .map(NodeFlowFlexKeyTimeseriesAggregatorStageTwoResult.class::cast)
                                                                                                                        .collect(Collectors.toList());
            // Cleared after each request so cancel() does not target a finished one.
            requestIdStageTwo = null;
            nodeRequestStageTwo = null;
            for (NodeFlowFlexKeyTimeseriesAggregatorStageTwoResult nodeResult : stageTwoNodeResults) {
                // Both maps are keyed by magic key; the total series map goes from interval time
                // to entry.
                Map<Integer, FlexAggregatorDatasets> nodeFlexDatasets = nodeResult.getFlexDatasets();
                Map<Integer, Map<Long, FlexDataEntry>> nodeFlexTotalDatasets = nodeResult.getFlexTotalDatasets();

                //aggregate into running total
                for (Map.Entry<Integer, Map<Long, FlexDataEntry>> nodeFlexTotalDatasetsEntry : nodeFlexTotalDatasets.entrySet()) {
                    // New aggregation objects are built for each index. The total series use the
                    // definition with record counts summed.
                    DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(datasetsTemplate, getInfoElementMap(datasetsTemplate));
                    FlexByteArrayAggregationTemplate flexByteArrayAggregationTemplate = new FlexByteArrayAggregationTemplate(dataRecordBuilder,
                                                                                                                             flexAggregationAlgorithmDefinitionForTotalDataset);
                    FlexByteArrayAggregation flexByteArrayAggregation = new FlexByteArrayAggregation(flexByteArrayAggregationTemplate);
                    Map<Long, FlexDataEntry> runningTotalTotal = runningTotalFlexTotalDatasets.get(nodeFlexTotalDatasetsEntry.getKey());
                    // The first result's map for an index is stored directly, and later results'
                    // entries are merged into that stored map by interval time.
                    if (runningTotalTotal == null) {
                        runningTotalFlexTotalDatasets.put(nodeFlexTotalDatasetsEntry.getKey(), nodeFlexTotalDatasetsEntry.getValue());
                    } else {
                        Map<Long, FlexDataEntry> nodeTotalTotal = nodeFlexTotalDatasetsEntry.getValue();
                        for (Map.Entry<Long, FlexDataEntry> nodeDataEntry : nodeTotalTotal.entrySet()) {
                            FlexDataEntry runningTotalEntry = runningTotalTotal.get(nodeDataEntry.getKey());
                            FlexDataEntry nodeEntry = nodeTotalTotal.get(nodeDataEntry.getKey());
                            // An interval new to the running total is copied over; an existing one
                            // is replaced by the byte-level aggregate of both records.
                            if (runningTotalEntry == null) {
                                runningTotalTotal.put(nodeDataEntry.getKey(), nodeEntry);
                                continue;
                            }
                            try {
                                DataRecord aggregated = flexByteArrayAggregation.aggregate(runningTotalEntry.getDataRecord(), nodeEntry.getDataRecord());
                                FlexDataEntry aggregateEntry = new FlexDataEntryImpl(aggregated);
                                runningTotalTotal.put(nodeDataEntry.getKey(), aggregateEntry);
                            } catch (Exception e) {
                                LOGGER.error("Error during stage 2 overall aggregation for " + contextId.toString(), e);
                            }
                        }
                    }
                }

                // Individual series merge the same way, per key and per interval, but with the
                // report's own aggregation definition.
                for (Map.Entry<Integer, FlexAggregatorDatasets> nodeFlexDatasetsEntry : nodeFlexDatasets.entrySet()) {
                    DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(datasetsTemplate, getInfoElementMap(datasetsTemplate));
                    FlexByteArrayAggregationTemplate flexByteArrayAggregationTemplate = new FlexByteArrayAggregationTemplate(dataRecordBuilder,
                                                                                                                             reportDefinition.getFlexAggregationDefinition());
                    FlexByteArrayAggregation flexByteArrayAggregation = new FlexByteArrayAggregation(flexByteArrayAggregationTemplate);
                    FlexAggregatorDatasets runningTotalFlexDatasets = runningTotalFlexDatasetsMap.get(nodeFlexDatasetsEntry.getKey());
                    if (runningTotalFlexDatasets == null) {
                        runningTotalFlexDatasetsMap.put(nodeFlexDatasetsEntry.getKey(), nodeFlexDatasetsEntry.getValue());
                    } else {
                        for (FlexDataEntry nodeKey : nodeFlexDatasetsEntry.getValue().getKeys()) {
                            FlexAggregatorDataset nodeDataset = nodeFlexDatasetsEntry.getValue().getDataset(nodeKey);

                            FlexAggregatorDataset runningTotalDataset = runningTotalFlexDatasets.getDataset(nodeKey);
                            // A key not yet present adds the node's whole dataset object to the
                            // running datasets.
                            if (runningTotalDataset == null) {
                                runningTotalFlexDatasets.addDataset(nodeDataset);
                            } else {
                                TreeMap<Long, FlexDataEntry> runningTotalData = runningTotalDataset.getData();
                                TreeMap<Long, FlexDataEntry> nodeData = nodeDataset.getData();

                                // For example, if the running data holds intervals t1 and t2 and
                                // the node data holds t2 and t3, then t3 is copied in and t2
                                // becomes the aggregate of both records.
                                for (Map.Entry<Long, FlexDataEntry> nodeDataEntry : nodeData.entrySet()) {
                                    Long timeInterval = nodeDataEntry.getKey();
                                    FlexDataEntry runningTotalEntry = runningTotalData.get(timeInterval);
                                    FlexDataEntry nodeEntry = nodeData.get(timeInterval);
                                    if (runningTotalEntry == null) {
                                        runningTotalData.put(timeInterval, nodeEntry);
                                    } else {
                                        try {
                                            DataRecord aggregated = flexByteArrayAggregation.aggregate(runningTotalEntry.getDataRecord(), nodeEntry.getDataRecord());
                                            FlexDataEntry aggregateEntry = new FlexDataEntryImpl(aggregated);
                                            runningTotalData.put(timeInterval, aggregateEntry);
                                        } catch (Exception e) {
                                            LOGGER.error("Error during stage 2 individual series aggregation for " + contextId.toString(), e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Expected interval end times for the whole range at the chosen bin width; each dataset's
        // data keys are compared with this set.
        final List<TimeInterval> intervals = FlexKeyAggregatorUtils.makeTimeIntervals(startTime, endTime, intervalMilliseconds);
        final ImmutableSet<Long> intervalMillisSet = intervals.stream()
                                                              .map(TimeInterval::getEndTimeMillis)
                                                              .collect(ImmutableCollectors.toImmutableSet());
        // One zeroed record serves every placeholder: flow duration is set to the bin width, and
        // every other field gets the value read from a zero-filled buffer of its type's minimum
        // length.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(datasetsTemplate, getInfoElementMap(datasetsTemplate));
        ImmutableByteBuffer recordBytes = null;
        try {
            //generate the recordBytes
            for (InfoElementId datasetInfoElementId : datasetsTemplate.getInfoElementIds()) {
                // A placeholder's flow duration is the bin width, not zero, so it still spans one
                // interval.
                if (LIVEACTION_FLOW_DURATION.getId().equals(datasetInfoElementId)) {
                    dataRecordBuilder.addFieldValue(datasetInfoElementId, intervalMilliseconds);
                    continue;
                }
                InfoElement<?> ipfixInfoElement = SnmpInfoElements.getInfoElement(datasetInfoElementId);
                ImmutableByteBuffer keyByteBuffer = ByteBufferUtils.zeroedImmutableBuffer(ipfixInfoElement.getFieldDataType().getMinLength());
                dataRecordBuilder.addFieldValue(ipfixInfoElement.getId(), ipfixInfoElement.readFieldValue(keyByteBuffer));
            }
            recordBytes = dataRecordBuilder.build();
        } catch (InvalidDataException e) {
            // If the record cannot be built, recordBytes stays null and no padding happens, so
            // series keep their gaps.
            LOGGER.warn("Unable to create byte buffer for placeholder data entries. Some time intervals might not contain data points", e);
            dataRecordBuilder.clear();
        }
        if (recordBytes != null) {
            for (FlexAggregatorDatasets runningTotalFlexDatasets : runningTotalFlexDatasetsMap.values()) {
                //check intervals
                for (FlexAggregatorDataset runningTotalFlexDataset : runningTotalFlexDatasets.getDatasets()) {
                    // For example, intervals ending at t1 to t6 with data only at t2 and t5 give
                    // four placeholders, at t1, t3, t4 and t6, each timed at its interval end.
                    final Set<Long> missingIntervalMillisSet = CollectionUtils.setDifference(intervalMillisSet, runningTotalFlexDataset.getData().keySet());
                    try {
                        for (long missingIntervalMillis : missingIntervalMillisSet) {
                            DataRecord dataRecord = DataRecord.interpret(datasetsTemplate,
                                                                         recordBytes,
                                                                         ReportingConstants.ALL_DEVICES_BAND_PATH,
                                                                         missingIntervalMillis);

                            final FlexDataEntry placeholderFlexDataEntry = new FlexDataEntryImpl(dataRecord);
                            // zeroed placeholder for the missing interval
                            runningTotalFlexDataset.putResultData(placeholderFlexDataEntry);
                        }
                    } catch (InvalidDataException e) {
                        // A failure stops padding for this dataset; placeholders already added
                        // stay in place.
                        LOGGER.warn("Unable to create placeholder data entries. Some time intervals might not contain data points.", e);
                    }
                }
            }
        }
        // Rebuilds each index's datasets keyed by the full key-plus-aggregate entries instead of
        // the minimal keys used in stage two.
        final Map<Integer, FlexAggregatorDatasets> newRunningTotalFlexDatasetsMap = new HashMap<>();
        for (Map.Entry<Integer, FlexAggregatorDatasets> runningTotalFlexDatasetsEntry : runningTotalFlexDatasetsMap.entrySet()) {
            // The extractor built from the index's key template takes just the key bytes from a
            // record, so a minimal key and its full entry compare equal on those bytes. The magic
            // key must be a valid position in flexKeyMakersList.
            FlexKeyMaker dynamicFlexAggregationType = new FlexKeyMakerFlexibleImpl(flexKeyMakersList.get(runningTotalFlexDatasetsEntry.getKey()).getKeyTemplate(), true);
            //Replace dataset keys with the full top N entries
            FlexAggregatorDatasets newFlexAggregatorDatasets = new FlexAggregatorDatasets();
            FlexAggregatorDatasets flexAggregatorDatasets = runningTotalFlexDatasetsEntry.getValue();
            // Ranked full entries for this index from the top-N loop; they are searched for each
            // top key.
            List<FlexDataEntry> topNListFullEntryList = topNTotalData.get(runningTotalFlexDatasetsEntry.getKey());
            FlexKeyMaker.KeyExtractor keyExtractor = dynamicFlexAggregationType.getKeyExtractor();

            List<FlexDataEntry> topTenKeys = allNodeTopTenKey.get(runningTotalFlexDatasetsEntry.getKey());
            // Walks the top keys in ranked order; a top key with no returned dataset is skipped.
            for (FlexDataEntry minimalDatasetsKey : topTenKeys) {
                FlexAggregatorDataset flexAggregatorDataset = flexAggregatorDatasets.getDataset(minimalDatasetsKey);
                if (flexAggregatorDataset == null) {
                    continue;
                }
                // A null extracted key skips this top key.
                ByteBuffer minimalByteBufferKey = keyExtractor.getKey(minimalDatasetsKey.getFlexDataRecord());
                if (minimalByteBufferKey != null) {
                    // Scans the full list linearly for each top key. Every full entry with equal
                    // key bytes yields a dataset that shares the original interval and data
                    // objects.
                    for (FlexDataEntry topNListFullEntry : topNListFullEntryList) {
                        ByteBuffer topNListFullByteBufferKey = keyExtractor.getKey(topNListFullEntry.getFlexDataRecord());
                        if (minimalByteBufferKey.equals(topNListFullByteBufferKey)) {
                            newFlexAggregatorDatasets.addDataset(new FlexAggregatorDataset(topNListFullEntry, flexAggregatorDataset.getInterval(), flexAggregatorDataset.getData()));
                        }
                    }
                }

            }
            newRunningTotalFlexDatasetsMap.put(runningTotalFlexDatasetsEntry.getKey(), newFlexAggregatorDatasets);
        }

        // The published results replace the fields' contents. The field maps themselves stay the
        // same objects that the getters return.
        runningTotalFlexDatasetsMap.clear();
        flexTotalDatasets.clear();
        flexTotalDatasets.putAll(runningTotalFlexTotalDatasets);
        flexDatasets.clear();
        flexDatasets.putAll(newRunningTotalFlexDatasetsMap);

        //run dataset based aggregations
        final List<FlexServerSideDatasetAggregator> datasetAggregators = reportDefinition.getFlexAggregationDefinition().getDatasetAggregators();
        // The task's own result fields are passed in and rewritten in place by this call.
        performDatasetAggregations(topNTotalData,
                                        flexDatasets,
                                        datasetAggregators,
                                        datasetsTemplate,
                                        keyAndAggregateTemplates,
                                        flexKeyMakersList,
                                        this.startTime,
                                        this.endTime,
                                        reportDefinition.getFlexAggregationDefinition(),
                                        reportDefinition.getAggregatedTemplate());

        // Run-level performance record with the execution time since this method started and the
        // total record count from stage one.
        String params = ",contextId:" + contextId.toString() + "," +
                        "reportTypeDto:" + reportDefinition.getReportType() + "," +
                        "device:" + deviceSerial.getSerialString() + "," +
                        "systemDevices:" + deviceSerialsForSystemQuery.size() + "," +
                        "flexSearch:" + flexSearchString + "," +
                        "displayFilter:" + displayFilterName;

        long executionTime = System.currentTimeMillis() - executionStartTime;
        performanceInfo.addPerformanceInfo("NFTimeSeriesTask-" + reportDefinition.getReportName(), params, startTime, endTime, executionTime, totalDataAvailable, 0L, executionStartTime);
    }

    /**
     * When the report defines dataset aggregators, recomputes the full top-N entries and then
     * replaces the contents of the given maps, here the task's own result fields. Keys that have a
     * series take their peak rates from folding that series. Keys without a series get their
     * derived fields set to the largest value of the field's width.
     */
    private void performDatasetAggregations(Map<Integer, List<FlexDataEntry>> topNTotalData,
                                            Map<Integer, FlexAggregatorDatasets> flexDatasets,
                                            List<FlexServerSideDatasetAggregator> datasetAggregators,
                                            Template datasetsTemplate,
                                            Template[] keyAndAggregateTemplates,
                                            List<FlexKeyMaker> flexKeyMakersList,
                                            long startTime,
                                            long endTime,
                                            FlexAggregationAlgorithmDefinition definition,
                                            Template aggregateTemplate) {
        // Without dataset aggregators the maps are left exactly as they are.
        if (datasetAggregators.size() > 0) {
            // Union of every aggregator's derived fields; these fields have no computed value for
            // keys outside the fetched series.
            Set<InfoElementId> createdInfoElementIds = new HashSet<>();
            for (FlexServerSideDatasetAggregator datasetAggregator : datasetAggregators) {
                createdInfoElementIds.addAll(datasetAggregator.getDerivedInfoElementIds());
            }

            Map<Integer, List<FlexDataEntry>> newTopNTotalData = new HashMap<>();
            Map<Integer, FlexAggregatorDatasets> newFlexDatasets = new HashMap<>();
            // One key extractor per magic key, in the same order as flexKeyMakersList, used to
            // strip a full entry down to its key bytes.
            final List<FlexKeyMaker.KeyExtractor> keyExtractors = flexKeyMakersList.stream()
                                                                          .map(keyMaker -> new FlexKeyMakerFlexibleImpl(keyMaker.getKeyTemplate(), true).getKeyExtractor())
                                                                          .collect(Collectors.toList());
            for (Map.Entry<Integer, FlexAggregatorDatasets> entry : flexDatasets.entrySet()) {
                // Every index in flexDatasets must also have a list in topNTotalData.
                Integer magicKey = entry.getKey();
                FlexAggregatorDatasets datasets = entry.getValue();
                Set<FlexDataEntry> aggregatorKeys = datasets.getKeys();

                List<FlexDataEntry> newTopNTotalDataEntries = new ArrayList<>();
                FlexAggregatorDatasets newDatasets = new FlexAggregatorDatasets();

                // Iterates the ranked full list, so the new lists keep the stage-one ranking.
                for (FlexDataEntry flexDataEntryKey : topNTotalData.get(magicKey)) {
                    // Dataset keys are the full entries set in runAggregation, so only keys that
                    // received a series take this branch.
                    if (aggregatorKeys.contains(flexDataEntryKey)) {
                        FlexAggregatorDataset aggregatorDataset = datasets.getDataset(flexDataEntryKey);
                        // New aggregation objects per key, built on the definition passed in.
                        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(datasetsTemplate, getInfoElementMap(datasetsTemplate));
                        FlexByteArrayAggregationTemplate flexByteArrayAggregationTemplate = new FlexByteArrayAggregationTemplate(dataRecordBuilder,
                                                                                                                                 definition);
                        FlexByteArrayAggregation flexByteArrayAggregation = new FlexByteArrayAggregation(flexByteArrayAggregationTemplate);
                        DataRecord runningDataRecord = null;
                        // Folds the series results in order. The first accepted record starts the
                        // running record, later ones are merged by byte aggregation, and then each
                        // dataset aggregator updates it with the current record and the dataset
                        // interval.
                        for (FlexDataEntry timeFlexDataEntry : aggregatorDataset.getResults()) {
                            DataRecord currentDataRecord = timeFlexDataEntry.getDataRecord();
                            try {
                                // With a time filter, a record counts only if the filter accepts
                                // the one-millisecond span ending at the record's time, so records
                                // the filter rejects are left out of the fold.
                                boolean processRunningTotal = (timeFilter == null) || ((timeFilter != null) && timeFilter.accept(currentDataRecord.getTimeMillis() - 1, currentDataRecord.getTimeMillis()));
                                if (processRunningTotal) {
                                    if (runningDataRecord == null) {
                                        runningDataRecord = currentDataRecord;
                                    } else {
                                        runningDataRecord = flexByteArrayAggregation.aggregate(runningDataRecord, currentDataRecord);
                                    }
                                    for (FlexServerSideDatasetAggregator datasetAggregator : datasetAggregators) {
                                        runningDataRecord = datasetAggregator.aggregateInline(dataRecordBuilder,
                                                                                              runningDataRecord,
                                                                                              currentDataRecord,
                                                                                              aggregatorDataset.getInterval());
                                    }

                                }
                            } catch (Exception e) {
                                // A record that fails is logged and the fold moves on to the next
                                // record.
                                LOGGER.error("Unable to aggregate time intervals together for " + contextId.toString(), e);
                            }
                        }

                        // Extractor for this index, built from the same key template as in
                        // runAggregation.
                        FlexKeyMaker.KeyExtractor keyExtractor = keyExtractors.get(magicKey);
                        // When no record was accepted, the key entry's own record is used, so its
                        // peak rates carry over unchanged.
                        if (runningDataRecord == null) {
                            runningDataRecord = flexDataEntryKey.getDataRecord();
                        }
                        try {
                            // A null key leaves this entry out of both the new list and the new
                            // datasets.
                            ImmutableByteBuffer key = keyExtractor.getKey(flexDataEntryKey.getFlexDataRecord());
                            if (key != null) {
                                ImmutableByteBufferBuilder keyAndAggregateByteBuffer = new ImmutableByteBufferBuilder();
                                keyAndAggregateByteBuffer.put(key);
                                for (InfoElementId infoElementId : aggregateTemplate.getInfoElementIds()) {
                                    // Only the peak bit and packet rates come from the folded
                                    // series; every other aggregated field is copied from the
                                    // stage-one entry.
                                    if (LIVEACTION_PEAK_BIT_RATE.getId().equals(infoElementId) || LIVEACTION_PEAK_PACKET_RATE.getId().equals(infoElementId)) {
                                        keyAndAggregateByteBuffer.put(runningDataRecord.getFieldData(infoElementId));
                                    } else {
                                        keyAndAggregateByteBuffer.put(flexDataEntryKey.getDataRecord().getFieldData(infoElementId));
                                    }
                                }
                                // Writes the same trailing duration as runAggregation, which keeps
                                // the byte layout of keyAndAggregateTemplates.
                                if (businessHourAdjustedDuration != null) {
                                    keyAndAggregateByteBuffer.putLong(businessHourAdjustedDuration);
                                } else {
                                    keyAndAggregateByteBuffer.putLong(endTime - startTime);
                                }
                                // Interpreted with the index's full template and timed at endTime
                                // on the all-devices band path, just like the entries built in
                                // runAggregation.
                                DataRecord processedNewTopNTotalDataKeyAndAggregateDataRecord = DataRecord.interpret(keyAndAggregateTemplates[magicKey],
                                                                                                                     keyAndAggregateByteBuffer.freeze(),
                                                                                                                     ALL_DEVICE_BAND_PATH,
                                                                                                                     endTime,
                                                                                                                     0L);

                                FlexDataEntry processedNewTopNTotalDataEntry = new FlexDataEntryImpl(processedNewTopNTotalDataKeyAndAggregateDataRecord);
                                newTopNTotalDataEntries.add(processedNewTopNTotalDataEntry);
                                //Create the new dataset
                                FlexAggregatorDataset newAggregatorDataset = new FlexAggregatorDataset(processedNewTopNTotalDataEntry, aggregatorDataset.getInterval(), aggregatorDataset.getData());
                                newDatasets.addDataset(newAggregatorDataset);
                            }
                        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                            LOGGER.error("unable to create flex key for aggregation for " + contextId.toString(), e);
                        }
                    } else {
                        // Keys ranked below the top N have no series. They stay in the list but
                        // get no dataset.
                        try {
                            FlexKeyMaker.KeyExtractor keyExtractor = keyExtractors.get(magicKey);
                            ImmutableByteBuffer key = keyExtractor.getKey(flexDataEntryKey.getFlexDataRecord());
                            if (key != null) {
                                ImmutableByteBufferBuilder keyAndAggregateByteBuffer = new ImmutableByteBufferBuilder();
                                keyAndAggregateByteBuffer.put(key);
                                for (InfoElementId infoElementId : aggregateTemplate.getInfoElementIds()) {
                                    if (createdInfoElementIds.contains(infoElementId)) {
                                        int length = aggregateTemplate.getFieldLength(infoElementId);
                                        // Derived fields get the largest signed value of their
                                        // width, for example 32767 for a 2-byte field. Any width
                                        // other than 1, 2 or 4 writes an 8-byte long.
                                        switch (length) {
                                            case 1:
                                                keyAndAggregateByteBuffer.putByte(Byte.MAX_VALUE);
                                                break;
                                            case 2:
                                                keyAndAggregateByteBuffer.putShort(Short.MAX_VALUE);
                                                break;
                                            case 4:
                                                keyAndAggregateByteBuffer.putInt(Integer.MAX_VALUE);
                                                break;
                                            default:
                                                keyAndAggregateByteBuffer.putLong(Long.MAX_VALUE);
                                                break;
                                        }
                                    } else {
                                        // Non-derived fields are copied unchanged from the
                                        // stage-one entry.
                                        keyAndAggregateByteBuffer.put(flexDataEntryKey.getDataRecord().getFieldData(infoElementId));
                                    }
                                }
                                if (businessHourAdjustedDuration != null) {
                                    keyAndAggregateByteBuffer.putLong(businessHourAdjustedDuration);
                                } else {
                                    keyAndAggregateByteBuffer.putLong(endTime - startTime);
                                }
                                DataRecord processedNewTopNTotalDataKeyAndAggregateDataRecord = DataRecord.interpret(keyAndAggregateTemplates[magicKey],
                                                                                                                     keyAndAggregateByteBuffer.freeze(),
                                                                                                                     ALL_DEVICE_BAND_PATH,
                                                                                                                     endTime,
                                                                                                                     0L);

                                FlexDataEntry processedNewTopNTotalDataEntry = new FlexDataEntryImpl(processedNewTopNTotalDataKeyAndAggregateDataRecord);
                                newTopNTotalDataEntries.add(processedNewTopNTotalDataEntry);
                            }
                        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                            LOGGER.error("unable to create flex key for aggregation for " + contextId.toString(), e);
                        }
                    }
                }
                // Each index gets a new list and a new datasets object, even when both are empty.
                newTopNTotalData.put(magicKey, newTopNTotalDataEntries);
                newFlexDatasets.put(magicKey, newDatasets);
            }
            // Clearing and refilling keeps the caller's map objects, which are the task's result
            // fields.
            topNTotalData.clear();
            flexDatasets.clear();
            topNTotalData.putAll(newTopNTotalData);
            flexDatasets.putAll(newFlexDatasets);
        }
    }

    /**
     * Returns the live result map, not a copy; a run replaces its contents.
     */
    public Map<Integer, FlexAggregatorDatasets> getFlexDatasets() {
        return flexDatasets;
    }

    /**
     * Returns the live map of total series per magic key, keyed by interval time.
     */
    public Map<Integer, Map<Long, FlexDataEntry>> getFlexTotalDatasets() {
        return flexTotalDatasets;
    }

    /**
     * Returns the merged metadata, or an empty instance before stage one is merged.
     */
    public FlexMetadata getMetadata() {
        return metadata;
    }

    /**
     * Returns the live map of ranked full entries per magic key, covering keys beyond the top N.
     */
    public Map<Integer, List<FlexDataEntry>> getTopNTotalData() {
        return topNTotalData;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    /**
     * Sum of the record counts from stage-one node results.
     */
    public long getTotalDataAvailable() {
        return totalDataAvailable;
    }

    /**
     * Returns the bin width chosen in runAggregation, or zero before it runs.
     */
    public long getBinInterval() {
        return intervalMilliseconds;
    }

    /**
     * Returns null until the stage-one results have been merged.
     */
    public UserWarningMessage getUserMessage() {
        return userWarningMessage;
    }
}
