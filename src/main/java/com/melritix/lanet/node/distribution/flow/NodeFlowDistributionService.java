/*
 * Answers distributed flow-data requests on one node. Each NodeRequest subtype is dispatched from
 * process to a handler that queries the raw or long-term flow store and returns NodeResult
 * objects. Most handlers deep-copy the request filter, fetch NBAR name mappings, flow sampler
 * ratios or tunnel tables from the raw store, let NodeFlowUtils adapt filters and key makers, then
 * run a Cancellable query or a FlexKeyAggregator. Running work is registered per request id in two
 * concurrent maps so cancelRequest can stop it, and a placeholder left by an early cancel makes
 * work registered later cancel itself. Two protocols keep state between calls: a time-series
 * aggregation keeps its processors under a new process id until the stage-two request reads and
 * closes them, and a distributed top-k run keeps its datasets from the start request until the end
 * request removes them.
 */
package com.melritix.lanet.node.distribution.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.time.TimeRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.netflow.util.FlowSamplerUtils;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDataset;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorResult;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.TunnelTlocTable;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSampler;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSamplerResolver;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceHistoricalEntryCountResult;
import com.melritix.lanet.remote.netflow.dto.report.system.NFSystemDashboardDuration;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFSystemDashboardReportDefinition;
import com.melritix.lanet.remote.netflow.result.NFNbarEasyQosQueryResult;
import com.melritix.lanet.remote.netflow.result.NFNbarQueryResult;
import com.melritix.lanet.remote.netflow.result.TunnelTlocQueryResult;
import com.melritix.lanet.reporting.distributed_topk.TopKException;
import com.melritix.lanet.reporting.distributed_topk.TopKNode;
import com.melritix.lanet.reporting.distributed_topk.TopKNodeImpl;
import com.melritix.lanet.server.core.nfstore.query.NetFlowQueryResult;
import com.melritix.lanet.server.core.nfstore.query.aggregation.analysis.FlowInterfaceBitRateQuery;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.DerivedKeysExtractorsServiceSetter;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyAggregator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPair;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerTransferImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataMerger;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessor;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessorConcurrent;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FieldValueOverrideConfig;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorTimeSeriesNodeProcess;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.OtherAggregationInfo;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded2.AggregationCoordinator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexSiteAddressPairApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.AbstractFlexSsrcApplicationPortAddressDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.AbstractPathResolutionFlexNineTupleStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.CombinedApplicationKeyExtractorServiceSetter;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationProjectionKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringFlowDurationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringWithGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexDeviceInterfaceApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexIPsPortsApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteAddressPairApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSitePairApplicationDscpServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSitePairApplicationServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteServiceProviderWanApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSsrcApplicationDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexRawFlowApplicationForPathKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexRawFlowApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexSiteAddressEntityPairApplicationDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexSiteAddressEntityPairApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PostRawFlowApplicationKeyMakerProcessing;
import com.melritix.lanet.server.core.nfstore.query.comparator.ByteCountComparator;
import com.melritix.lanet.server.core.nfstore.query.filter.AcceptAllFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowSwitchTimeFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.FilteredFirstRawNQuery;
import com.melritix.lanet.server.core.nfstore.query.filter.FilteredFirstUniqueNQuery;
import com.melritix.lanet.server.core.nfstore.query.filter.FilteredFlexFlowTechnology1MinuteQuery;
import com.melritix.lanet.server.core.nfstore.query.filter.FilteredFlexFlowTechnology30SecQuery;
import com.melritix.lanet.server.core.nfstore.query.filter.FilteredNetFlowCollectorTopAnalysis;
import com.melritix.lanet.server.core.nfstore.query.filter.SystemFilteredFlexFlowTechonlogyQuery;
import com.melritix.lanet.server.core.nfstore.query.filter.SystemPollingPeriod;
import com.melritix.lanet.server.core.reporting.cache.FlexIntervalProcessing;
import com.melritix.lanet.server.core.reporting.cache.FlowStoreFlexIntervalConcurrentProcessing;
import com.melritix.lanet.server.core.reporting.cache.NoOpRunningTotalFlexIntervalProcessing;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredFieldSetsFilter;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementIdsFilter;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinitionIdentifier;
import com.melritix.lanet.server.core.tech.flow.store.DataSource;
import com.melritix.lanet.server.core.tech.flow.store.DevicesFlowQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreName;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfigFilter;
import com.melritix.lanet.server.core.tech.netflow.systemcache.FlexLongTermReportStore;
import com.melritix.lanet.server.core.tech.netflow.systemcache.InfluxReportStore;
import com.melritix.lanet.server.core.tech.netflow.systemcache.NFSystemDashboardDeviceLevelResult;
import com.melritix.lanet.server.core.tech.netflow.systemcache.NFSystemDashboardNodeLevelResult;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.LongTermStoreSchemaManager;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.QueryLocation;
import com.melritix.lanet.server.core.tech.netflow.task.ApplicationProjectionUtils;
import com.melritix.lanet.server.core.tech.netflow.task.DefaultNbarEasyQosExporterIdMapping;
import com.melritix.lanet.server.core.tech.netflow.task.NFDeviceHistoricalEntryCountTask;
import com.melritix.lanet.server.core.tech.netflow.task.NFDevicesOptionsQueryTask;
import com.melritix.lanet.server.core.tech.netflow.task.NFFlowSamplerOptionsQueryTask;
import com.melritix.lanet.server.core.tech.netflow.task.NFHistoricalDataCountTask;
import com.melritix.lanet.server.core.tech.netflow.task.NFInterfaceTask;
import com.melritix.lanet.server.core.tech.netflow.task.NFNbarEasyQosQueryTask;
import com.melritix.lanet.server.core.tech.netflow.task.NFNbarQueryTask;
import com.melritix.lanet.server.core.tech.netflow.task.NFOptionsQueryTask;
import com.melritix.lanet.server.core.tech.netflow.task.NFSystemOptionsQueryTask;
import com.melritix.lanet.server.core.tech.netflow.task.NbarEasyQosExporterIdMapping;
import com.melritix.lanet.server.core.tech.netflow.task.NbarEasyQosMappingRecord;
import com.melritix.lanet.server.core.tech.netflow.task.NbarEasyQosSystemMapping;
import com.melritix.lanet.server.core.tech.netflow.task.TunnelTlocQueryTask;
import com.melritix.lanet.server.core.tech.nodedistro.NodeProcessingProgressListener;
import com.melritix.lanet.server.core.tech.nodedistro.NodeServiceDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.EmptyNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.flow.FlowTopKDataHandler;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowDashboardDeviceLevelRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowDashboardNodeLevelRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowDeviceQueryRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowDevicesRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowDevicesResult;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowEntryCountRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowFilteredFirstNRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowFlexKeyAggregatorApplicationProjectionRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowFlexKeyAggregatorRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowFlexKeyTimeseriesAggregatorRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowFlexKeyTimeseriesAggregatorResult;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowFlexKeyTimeseriesAggregatorStageTwoRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowFlexKeyTimeseriesAggregatorStageTwoResult;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowHistoricalDataCountRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowHistoricalDataCountResult;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowInterfaceQueryRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowInterfaceQueryResult;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowInterfaceTaskRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowNbarEasyQosQueryTaskRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowNbarQueryTaskRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowOptionsDevicesQueryTaskRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowOptionsQueryTaskRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowSystemOptionsQueryTaskRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowSystemQueryRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowTopKEndRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowTopKGetRecordsExceedingRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowTopKGetRecordsForKeysRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowTopKGetTopRecordsRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowTopKRecordsResult;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowTopKStartRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowTopKStartResult;
import com.melritix.lanet.server.core.userdefinedsampleratio.UserDefinedSampleRatioService;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.SerializationUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Overrides the process, cancelRequest and server-change entry points of
 * NodeServiceDistributionService. One instance holds the per-node services handed to every handler
 * and the in-flight request state for its node.
 */
public class NodeFlowDistributionService extends NodeServiceDistributionService {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Upper bound of 2000 entries, used in two places: NodeFlowUtils.limitReturnedData trims the
     * device-level dashboard result to it, and the two-key-maker App Perf time series asks its
     * no-op running total for that many top entries.
     */
    private static final int TOP_RETURN_SIZE = 2000;

    /**
     * One random UUID per run, shared by every ApplicationGroupKey built in setupNbarAttributes.
     * Keys built there for the same attribute value therefore differ in no field, so a later
     * record with the same grouping value finds the group an earlier one started instead of
     * starting a separate one.
     */
    private static final UUID DUMMY_ID = UUID.randomUUID();
    /**
     * Group name given to every synthetic application-attribute group key built for
     * business-relevance and traffic-class reports.
     */
    private static final String APP_GROUP_NAME = "application-attributes";

    /**
     * Keeps only templates that carry the drill-down info element. The non-raw aggregation paths
     * query templates with it and merge the metadata derived from them into the aggregation
     * result.
     */
    private static final TemplateFilter DRILLDOWN_TEMPLATE_FILTER
          = new RequiredInfoElementIdsFilter(SnmpInfoElements.LIVEACTION_DRILLDOWN.getId());

    /**
     * Source of the built-in APPLICATION_PROJECTION report definition whose first key maker drives
     * the projection query.
     */
    private final ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();

    private final NodeId nodeId;
    private final String nodeName;
    private final FlowStore rawFlowStore;
    /**
     * Unlike the other stores this one is not validated in the constructor; it is read only when a
     * request names LONGTERM_FLOW_STORE.
     */
    private final FlowStore longTermFlowStore;
    private final FlexLongTermReportStore flexLongTermReportStore;
    /**
     * Taken from flexLongTermReportStore at construction rather than passed in, and handed to each
     * aggregator this class creates.
     */
    private final InfluxReportStore influxReportStore;
    private final SdfConfigManager configManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final SiteResolver siteResolver;
    private final CountryLookup countryLookup;
    private final KeyValueProperties<ApplicationGroupKey,ApplicationGroupDefinition> appGroupProperties;
    private final CustomApplicationResolver customApplicationResolver;
    private final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver;
    private final NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver;
    private final DynamicCustomApplicationManager dynamicCustomApplicationManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final PortAssignmentsManager portAssignmentsManager;
    private final WanService wanService;
    private final CapacityService capacityService;
    private final UserDefinedSampleRatioService userDefinedSampleRatioService;
    private final FlexFilterEvaluator flexFilterEvaluator;
    private final LongTermStoreSchemaManager longTermStoreSchemaManager;
    private final FileLocations fileLocations;
    private final LiveActionPerformanceInfoService liveActionPerformanceInfoService;

    /**
     * Time-series aggregators finished with stage one, keyed by the process id returned to the
     * caller. Stage two or handleServerRemoved removes the entry and closes its interval
     * processing; until then the processors stay open.
     */
    private final Map<UUID, FlexKeyAggregatorTimeSeriesNodeProcess> twoStageTimeSeries = new ConcurrentHashMap<>();
    /**
     * Top-k datasets built by a TopK start request, keyed by process id. Later TopK requests
     * address one list element by its dataset index, and the end request drops the whole list.
     */
    private final Map<UUID, List<TopKNode<ImmutablePair<FlexDataEntry,FlexIntervalData>, FlexDataEntry>>> distributedTopKResultMap =  new ConcurrentHashMap<>();
    /**
     * Per request id, either the Cancellable currently run by callCancellableTask or
     * EMPTY_PLACEHOLDER after cancelRequest. A ConcurrentHashMap lets the cancel thread and the
     * processing thread swap entries atomically with put and see each other's previous value.
     */
    private final Map<UUID, Cancellable> cancellableTasks = new ConcurrentHashMap<>();
    /**
     * Same scheme as cancellableTasks for the aggregators used by flex key aggregation and by both
     * time-series stages, with EMPTY_PLACEHOLDER_KEYAGGREGATOR as the cancel marker.
     */
    private final Map<UUID, FlexKeyAggregator> cancellableFlexKeyByteAggregator =  new ConcurrentHashMap<>();

    /**
     * Identity markers compared with ==. When a put returns one of them, the new work knows its
     * request was cancelled before it was registered.
     */
    private static final Cancellable<?> EMPTY_PLACEHOLDER = new EmptyCancellable();
    private static final FlexKeyAggregator EMPTY_PLACEHOLDER_KEYAGGREGATOR = new EmptyFlexKeyAggregator();

    public NodeFlowDistributionService(
            NodeId nodeId,
            String nodeName,
            FlowStore rawFlowStore,
            FlowStore longTermFlowStore,
            FlexLongTermReportStore flexLongTermReportStore,
            SdfConfigManager configManager,
            HistoricalDeviceInfoService historicalDeviceInfoService,
            PortAssignmentsManager portAssignmentsManager, UserDefinedEntityProperties userDefinedEntityProperties,
            SiteResolver siteResolver, CountryLookup countryLookup,
            KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
            CustomApplicationResolver customApplicationResolver,
            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
            DynamicCustomApplicationManager dynamicCustomApplicationManager,
            FileLocations fileLocations,
            LiveActionPerformanceInfoService liveActionPerformanceInfoService,
            WanService wanService,
            FlexFilterEvaluator flexFilterEvaluator,
            CapacityService capacityService,
            UserDefinedSampleRatioService userDefinedSampleRatioService,
            LongTermStoreSchemaManager longTermStoreSchemaManager) {

        // Every dependency except longTermFlowStore is checked here, so a missing service fails at
        // construction rather than midway through a request.
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(nodeName);
        ValidationUtils.checkNull(rawFlowStore);
        ValidationUtils.checkNull(flexLongTermReportStore);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(countryLookup);
        ValidationUtils.checkNull(appGroupProperties);
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(viptelaDpiApplicationResolver);
        ValidationUtils.checkNull(dynamicCustomApplicationResolver);
        ValidationUtils.checkNull(dynamicCustomApplicationManager);
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(liveActionPerformanceInfoService);
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(flexFilterEvaluator);
        ValidationUtils.checkNull(capacityService);
        ValidationUtils.checkNull(userDefinedSampleRatioService);
        ValidationUtils.checkNull(longTermStoreSchemaManager);

        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.rawFlowStore = rawFlowStore;
        this.longTermFlowStore = longTermFlowStore;
        this.configManager = configManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.customApplicationResolver = customApplicationResolver;
        this.viptelaDpiApplicationResolver = viptelaDpiApplicationResolver;
        this.dynamicCustomApplicationResolver = dynamicCustomApplicationResolver;
        this.dynamicCustomApplicationManager = dynamicCustomApplicationManager;
        this.countryLookup = countryLookup;
        this.appGroupProperties = appGroupProperties;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.siteResolver = siteResolver;
        this.portAssignmentsManager = portAssignmentsManager;
        this.fileLocations = fileLocations;
        this.flexLongTermReportStore = flexLongTermReportStore;
        this.influxReportStore = flexLongTermReportStore.getInfluxReportStore();
        this.liveActionPerformanceInfoService = liveActionPerformanceInfoService;
        this.wanService = wanService;
        this.flexFilterEvaluator = flexFilterEvaluator;
        this.capacityService = capacityService;
        this.userDefinedSampleRatioService = userDefinedSampleRatioService;
        this.longTermStoreSchemaManager = longTermStoreSchemaManager;
    }

    /**
     * Does nothing: the suppliers passed in are never called, so the request's toString is never
     * evaluated on the dispatch paths that log through it.
     */
    private void logDebugFlowInvocationMessage(Supplier<String> message) {
        // invocation logging is disabled
    }

    /**
     * Each call yields a fresh random id. Ids are the keys of the cancellation maps, so distinct
     * requests do not share entries.
     */
    @Override
    public UUID generateRequestId() {
        return UUID.randomUUID();
    }

    /**
     * Only the system query can report progress, so only it is routed here with the listener.
     * Every other request type goes to the two-argument overload, which gives a system query a
     * null listener.
     */
    @Override
    public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest, NodeProcessingProgressListener nodeProcessingProgressListener) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeRequest);
        ValidationUtils.checkNull(nodeProcessingProgressListener);

        if (nodeRequest instanceof NodeFlowSystemQueryRequest) {
            return processFlowSystemQuery(requestId, (NodeFlowSystemQueryRequest) nodeRequest, nodeProcessingProgressListener);
        } else {
            return process(requestId, nodeRequest);
        }
    }

    @Override
    public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeRequest);

        // Checks run in order and the first match wins, so the application projection request is
        // tested before the plain aggregator request. If it is also a
        // NodeFlowFlexKeyAggregatorRequest, the projection branch handles it. A request matching
        // no branch falls through to an empty list.
        if (nodeRequest instanceof NodeFlowFlexKeyAggregatorApplicationProjectionRequest) {
            logDebugFlowInvocationMessage(() -> "Start processing requestId=" + requestId.toString()
                                               + " for node request=" + nodeRequest);
            Collection<NodeResult> results = processApplicationProjectionQuery(requestId, (NodeFlowFlexKeyAggregatorApplicationProjectionRequest) nodeRequest);
            logDebugFlowInvocationMessage(() -> "Finished processing requestId=" + requestId.toString()
                                               + " for node request=" + nodeRequest);

            return results;
        } else if (nodeRequest instanceof NodeFlowFlexKeyAggregatorRequest) {
            logDebugFlowInvocationMessage(() -> "Start processing requestId=" + requestId.toString()
                                               + " for node request=" + nodeRequest);
            // processFlexKeyAggregation returns a single result, so it is wrapped in a one-element
            // list to fit the Collection return type.
            Collection<NodeResult> results = Arrays.asList(processFlexKeyAggregation(requestId, (NodeFlowFlexKeyAggregatorRequest) nodeRequest));
            logDebugFlowInvocationMessage(() -> "Finished processing requestId=" + requestId.toString() + " for node request=" + nodeRequest);

            return results;
        } else if (nodeRequest instanceof NodeFlowFlexKeyTimeseriesAggregatorRequest) {
            logDebugFlowInvocationMessage(() -> "Start processing requestId=" + requestId.toString() + " for node request=" + nodeRequest);
            Collection<NodeResult> results = processFlexKeyTimeseriesAggregation(requestId, (NodeFlowFlexKeyTimeseriesAggregatorRequest) nodeRequest);
            logDebugFlowInvocationMessage(() -> "Finished processing requestId=" + requestId.toString() + " for node request=" + nodeRequest);

            return results;
        } else if (nodeRequest instanceof NodeFlowFlexKeyTimeseriesAggregatorStageTwoRequest) {
            logDebugFlowInvocationMessage(() -> "Start processing requestId=" + requestId.toString() + " for node request=" + nodeRequest);
            Collection<NodeResult> results = processFlexKeyTimeSeriesAggregationStageTwo(requestId, (NodeFlowFlexKeyTimeseriesAggregatorStageTwoRequest) nodeRequest);
            logDebugFlowInvocationMessage(() -> "Finished processing requestId=" + requestId.toString() + " for node request=" + nodeRequest);

            return results;
        } else if (nodeRequest instanceof NodeFlowDashboardNodeLevelRequest) {
            // The dashboard node-level query also returns a single result, turned into a
            // one-element immutable list.
            return CollectionUtils.toImmutableList(executeNodeLevelQuery(requestId, (NodeFlowDashboardNodeLevelRequest) nodeRequest));
        } else if (nodeRequest instanceof NodeFlowDashboardDeviceLevelRequest) {
            return executeDeviceLevelQuery(requestId, (NodeFlowDashboardDeviceLevelRequest) nodeRequest);
        } else if (nodeRequest instanceof NodeFlowFilteredFirstNRequest) {
            return processFilteredFirstN(requestId, (NodeFlowFilteredFirstNRequest) nodeRequest);
        } else if (nodeRequest instanceof NodeFlowDeviceQueryRequest) {
            return processFlowDeviceQuery(requestId, (NodeFlowDeviceQueryRequest) nodeRequest);
        } else if (nodeRequest instanceof NodeFlowSystemQueryRequest) {
            return processFlowSystemQuery(requestId, (NodeFlowSystemQueryRequest) nodeRequest, null);
        } else if (nodeRequest instanceof NodeFlowSystemOptionsQueryTaskRequest) {
            return processSystemOptionsQueryTask(requestId, (NodeFlowSystemOptionsQueryTaskRequest) nodeRequest);
        } else if (nodeRequest instanceof NodeFlowOptionsQueryTaskRequest) {
            logDebugFlowInvocationMessage(() -> "Start processing requestId=" + requestId.toString() + " for node request=" + nodeRequest);
            Collection<NodeResult> result = processOptionsQueryTask(requestId, (NodeFlowOptionsQueryTaskRequest) nodeRequest);
            logDebugFlowInvocationMessage(() -> "Finished processing requestId=" + requestId.toString() + " for node request=" + nodeRequest);
            return result;
        } else if (nodeRequest instanceof NodeFlowOptionsDevicesQueryTaskRequest) {
            return processDevicesOptionsQueryTask(requestId, (NodeFlowOptionsDevicesQueryTaskRequest) nodeRequest);
        } else if (nodeRequest instanceof NodeFlowNbarQueryTaskRequest) {
            return processNbarQueryTask(requestId, (NodeFlowNbarQueryTaskRequest) nodeRequest);
        } else if (nodeRequest instanceof NodeFlowNbarEasyQosQueryTaskRequest) {
            return processNbarEasyQosQueryTask(requestId, (NodeFlowNbarEasyQosQueryTaskRequest) nodeRequest);
        } else if (nodeRequest instanceof NodeFlowEntryCountRequest) {
            return processEntryCountTask(requestId, (NodeFlowEntryCountRequest) nodeRequest);
        } else if (nodeRequest instanceof NodeFlowDevicesRequest) {
            return processDevices(requestId, (NodeFlowDevicesRequest) nodeRequest);
        } else if (nodeRequest instanceof NodeFlowHistoricalDataCountRequest) {
            return processHistoricalDataCount(requestId, (NodeFlowHistoricalDataCountRequest) nodeRequest);
        } else if (nodeRequest instanceof NodeFlowInterfaceTaskRequest) {
            return processInterfaceTask(requestId, (NodeFlowInterfaceTaskRequest) nodeRequest);
        } else if (nodeRequest instanceof NodeFlowInterfaceQueryRequest) {
            return processInterfaceQuery(requestId, (NodeFlowInterfaceQueryRequest) nodeRequest);
        } else if (nodeRequest instanceof NodeFlowTopKStartRequest) {
            // The top-k handlers declare the checked TopKException, which process cannot throw. It
            // is therefore rethrown wrapped in a RuntimeException with an empty message and the
            // original as cause.
            try {
                return CollectionUtils.toImmutableList(processTopKStart(requestId, (NodeFlowTopKStartRequest) nodeRequest));
            } catch (TopKException tke) {
                throw new RuntimeException("", tke);
            }
        } else if (nodeRequest instanceof NodeFlowTopKGetTopRecordsRequest) {
            try {
                return CollectionUtils.toImmutableList(processTopKGetTopRecords((NodeFlowTopKGetTopRecordsRequest) nodeRequest));
            } catch (TopKException tke) {
                throw new RuntimeException("", tke);
            }
        } else if (nodeRequest instanceof NodeFlowTopKGetRecordsExceedingRequest) {
            try {
                return CollectionUtils.toImmutableList(processTopKGetRecordsExceeding((NodeFlowTopKGetRecordsExceedingRequest) nodeRequest));
            } catch (TopKException tke) {
                throw new RuntimeException("", tke);
            }
        } else if (nodeRequest instanceof NodeFlowTopKGetRecordsForKeysRequest) {
            try {
                return CollectionUtils.toImmutableList(processTopKGetRecordsByKey((NodeFlowTopKGetRecordsForKeysRequest) nodeRequest));
            } catch (TopKException tke) {
                throw new RuntimeException("", tke);
            }
        } else if (nodeRequest instanceof NodeFlowTopKEndRequest) {
            return CollectionUtils.toImmutableList(processTopKEnd((NodeFlowTopKEndRequest) nodeRequest));
        }

        // Unknown request types produce an empty, mutable list rather than an error.
        return new ArrayList<>();
    }

    /**
     * Stops whatever work is registered under the id and leaves markers so that work registered
     * later under the same id starts cancelled.
     */
    @Override
    public void cancelRequest(UUID requestId, NodeRequest nodeRequest){
        // A null id has no entries to cancel, and ConcurrentHashMap rejects null keys, so the
        // method returns early.
        if (requestId == null) {
            return;
        }

        // put installs the placeholder whether or not work is registered. A task or aggregator
        // that registers later under this id sees the placeholder and cancels itself, and running
        // work is cancelled here. Cancelling the same id twice calls cancel on the placeholder,
        // which does nothing.
        Cancellable cancellable = cancellableTasks.put(requestId, EMPTY_PLACEHOLDER);
        if (cancellable != null) {
            LOGGER.debug("requestDebug - cancel cancellableTask: {}", requestId);
            cancellable.cancel();
        }

        // Same handshake for the aggregator map, so a request is stopped whether it is inside a
        // preliminary options query or inside the aggregation itself.
        FlexKeyAggregator flexKeyAggregator = cancellableFlexKeyByteAggregator.put(requestId, EMPTY_PLACEHOLDER_KEYAGGREGATOR);
        if (flexKeyAggregator != null) {
            LOGGER.debug("requestDebug - cancel aggregator: {}", requestId);
            flexKeyAggregator.cancel();
        }
    }

    @Override
    public void handleServerAdded() {
        // noop
    }

    @Override
    public void handleServerRemoved() {
        // Iteration over a ConcurrentHashMap key set is weakly consistent, so the puts made by
        // cancelRequest during the loop raise no ConcurrentModificationException. Each existing
        // entry ends up holding a placeholder.
        for (UUID requestId : cancellableTasks.keySet()) {
            cancelRequest(requestId, null);
        }

        for (UUID requestId : cancellableFlexKeyByteAggregator.keySet()) {
            cancelRequest(requestId, null);
        }

        // Stage-one aggregators waiting for stage two are taken out one at a time and their
        // interval processing is closed. A null from remove means another thread already took that
        // entry.
        for (UUID processId : twoStageTimeSeries.keySet()) {
            FlexKeyAggregatorTimeSeriesNodeProcess aggregator = twoStageTimeSeries.remove(processId);
            if (aggregator != null) {
                closeTimeSeriesProcessing(aggregator);
            }
        }
        // The clears drop anything added while the loops ran. Top-k datasets need no closing, so
        // they are simply discarded.
        twoStageTimeSeries.clear();
        distributedTopKResultMap.clear();
    }

    /**
     * Releases the interval processors owned by a time-series aggregator, in two passes.
     */
    private void closeTimeSeriesProcessing(FlexKeyAggregatorTimeSeriesNodeProcess aggregator) {
        // Every processor is closed before any is cleared. The total processor is optional and is
        // null unless an AND-processing report aggregates a total from all keys.
        FlexIntervalProcessing[] flexProcessingTypes = aggregator.getFlexIntervalProcessing();
        FlexIntervalProcessing totalFlexProcessingType = aggregator.getTotalFlexIntervalProcessing();
        LOGGER.debug("closing flexProcessingTypes");
        for (FlexIntervalProcessing flexProcessingType : flexProcessingTypes) {
            flexProcessingType.close();
        }
        if (totalFlexProcessingType != null) {
            totalFlexProcessingType.close();
        }
        LOGGER.debug("finished - closing flexProcessingTypes");

        LOGGER.debug("clearing flexProcessingTypes");
        for (FlexIntervalProcessing flexProcessingType : flexProcessingTypes) {
            flexProcessingType.clear();
        }
        if (totalFlexProcessingType != null) {
            totalFlexProcessingType.clear();
        }
        LOGGER.debug("closing flexProcessingTypes");
    }

    /**
     * Runs a task under requestId so cancelRequest can reach it. It returns the task's result. When
     * call() throws, the exception is logged and, after the task entry is handled, rethrown wrapped
     * in a RuntimeException.
     */
    private <T> T callCancellableTask(UUID requestId, Cancellable<T> cancellableTask) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(cancellableTask);
        // The task is registered before it runs. If the previous value is the cancel placeholder,
        // cancelRequest already ran for this id, so the task is cancelled before call starts.
        Cancellable<?> oldCancel = cancellableTasks.put(requestId, cancellableTask);
        if (oldCancel == EMPTY_PLACEHOLDER) {
            cancellableTask.cancel();
        }
        T tObject = null;
        Exception failure = null;

        try {
            // Exceptions are caught only so the map entry can be handled before the rethrow below.
            tObject = cancellableTask.call();
        } catch (Exception e) {
            LOGGER.error("error processing " + cancellableTask.getClass(), e);
            failure = e;
        }

        // If cancelRequest ran while the task was running, the entry is now the placeholder and is
        // kept so later tasks under the same id also start cancelled; otherwise the task's own
        // entry is removed. Example: a request running a sampler query and then a bit-rate query
        // that is cancelled during the first has the second cancelled at registration.
        Cancellable cancellable = cancellableTasks.get(requestId);
        if (cancellable != EMPTY_PLACEHOLDER) {
            cancellableTasks.remove(requestId);
        }
        if (failure != null) {
            throw new RuntimeException("error processing " + cancellableTask.getClass(), failure);
        }
        return tObject;
    }

    /**
     * Called at the end of the handlers to drop whatever entry remains for the id, including a
     * placeholder left by a cancel, so finished requests do not linger in the map.
     */
    private void cleanCancellableTasks(UUID requestId) {
        ValidationUtils.checkNull(requestId);
        cancellableTasks.remove(requestId);
    }

    private Collection<NodeResult> processInterfaceQuery(UUID requestId, NodeFlowInterfaceQueryRequest nodeFlowInterfaceQueryRequest) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowInterfaceQueryRequest);

        List<NodeResult> results = new ArrayList<>();

        PortAssignmentsManager portAssignmentsManager = this.portAssignmentsManager;
        AggregatorBitRateAggregationType aggregationType = nodeFlowInterfaceQueryRequest.getAggregationType();
        List<String> forcedGrabKeys = nodeFlowInterfaceQueryRequest.getForcedGrabKeys();
        int topN = nodeFlowInterfaceQueryRequest.getTopN();
        DeviceSerial deviceSerial = nodeFlowInterfaceQueryRequest.getDeviceSerial();
        long startTime = nodeFlowInterfaceQueryRequest.getStartTime();
        long endTime = nodeFlowInterfaceQueryRequest.getEndTime();
        long pollingInterval = nodeFlowInterfaceQueryRequest.getPollingInterval();
        InterfaceInfoMap interfaceInfoMap = nodeFlowInterfaceQueryRequest.getInterfaceInfoMap();
        Filter oneMinuteFilter = nodeFlowInterfaceQueryRequest.getOneMinuteFilter();
        DisplayNetFlowSwitchTimeFilter lessThanThresholdFilter = nodeFlowInterfaceQueryRequest.getLessThanThresholdFilter();
        DisplayNetFlowSwitchTimeFilter moreThanThresholdFilter = nodeFlowInterfaceQueryRequest.getMoreThanThresholdFilter();

        // The sampler options query reads the raw store for the single device at endTime. Its
        // per-sampler map is combined by FlowSamplerUtils with the user-defined sample ratio
        // settings before the bit-rate query receives it.
        QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(deviceSerial);
        NFFlowSamplerOptionsQueryTask nfFlowSamplerOptionsQueryTask = new NFFlowSamplerOptionsQueryTask(rawFlowStore, endTime, queryPath);
        ImmutableMap<FlowSampler, Integer> flowSamplerMapFromDevice = callCancellableTask(requestId, nfFlowSamplerOptionsQueryTask);

        FlowInterfaceBitRateQuery query = new FlowInterfaceBitRateQuery(
                rawFlowStore, portAssignmentsManager, aggregationType,
                forcedGrabKeys, topN, deviceSerial,
                startTime, endTime, pollingInterval,
                interfaceInfoMap, oneMinuteFilter,
                lessThanThresholdFilter, moreThanThresholdFilter,
                FlowSamplerUtils.getFlowSamplerMap(flowSamplerMapFromDevice, userDefinedSampleRatioService.getSettings()));

        // Both queries run one after the other under the same request id, so a cancel during
        // either one also stops the rest.
        results.add(new NodeFlowInterfaceQueryResult(callCancellableTask(requestId, query)));
        cleanCancellableTasks(requestId);
        return results;
    }

    private Collection<NodeResult> processInterfaceTask(UUID requestId,
                                                        NodeFlowInterfaceTaskRequest nodeFlowInterfaceTaskRequest) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowInterfaceTaskRequest);

        List<NodeResult> results = new ArrayList<>();
        PortAssignmentsManager portAssignmentsManager = this.portAssignmentsManager;
        AggregatorBitRateAggregationType aggregationType = nodeFlowInterfaceTaskRequest.getAggregationType();
        List<String> forcedGrabKeys = nodeFlowInterfaceTaskRequest.getForcedGrabKeys();
        int topNCount = nodeFlowInterfaceTaskRequest.getTopNCount();
        long queryTimestamp = nodeFlowInterfaceTaskRequest.getQueryTimestamp();
        long pollingInterval = nodeFlowInterfaceTaskRequest.getPollingInterval();
        DeviceSerial deviceSerial = nodeFlowInterfaceTaskRequest.getDeviceSerial();
        String deviceInfoSystemName = nodeFlowInterfaceTaskRequest.getDeviceInfoSystemName();
        InterfaceInfoMap interfaceInfoMap = nodeFlowInterfaceTaskRequest.getInterfaceInfoMap();
        Filter oneMinuteFilter = nodeFlowInterfaceTaskRequest.getOneMinuteFilter();
        DisplayNetFlowSwitchTimeFilter lessThanThresholdFilter = nodeFlowInterfaceTaskRequest.getLessThanThresholdFilter();
        DisplayNetFlowSwitchTimeFilter moreThanThresholdFilter = nodeFlowInterfaceTaskRequest.getMoreThanThresholdFilter();

        QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(deviceSerial);

        // The window is derived from the query timestamp, the polling interval and the device
        // interval constant. Only its end is needed here, as the point in time for the sampler
        // options lookup.
        Pair<Long,Long> startAndEndTime = NFUtils.getStartAndEndTime(queryTimestamp, pollingInterval, NFPollIntervals.DEVICE_INTERVAL);
        NFFlowSamplerOptionsQueryTask nfFlowSamplerOptionsQueryTask = new NFFlowSamplerOptionsQueryTask(rawFlowStore, startAndEndTime.getSecond(), queryPath);
        ImmutableMap<FlowSampler, Integer> flowSamplerMapFromDevice = callCancellableTask(requestId, nfFlowSamplerOptionsQueryTask);

        NFInterfaceTask task = new NFInterfaceTask(
                rawFlowStore, portAssignmentsManager, aggregationType,
                forcedGrabKeys, topNCount, queryTimestamp,
                pollingInterval, deviceSerial, deviceInfoSystemName,
                interfaceInfoMap, oneMinuteFilter,
                lessThanThresholdFilter, moreThanThresholdFilter,
                FlowSamplerUtils.getFlowSamplerMap(flowSamplerMapFromDevice, userDefinedSampleRatioService.getSettings()));
        // NFInterfaceTask yields a NodeResult directly, while FlowInterfaceBitRateQuery's result
        // has to be wrapped in NodeFlowInterfaceQueryResult.
        results.add(callCancellableTask(requestId, task));
        cleanCancellableTasks(requestId);

        return results;
    }

    private Collection<NodeResult> processHistoricalDataCount(UUID requestId, NodeFlowHistoricalDataCountRequest nodeFlowHistoricalDataCountRequest){
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowHistoricalDataCountRequest);

        List<NodeResult> results = new ArrayList<>();

        boolean isFullCount = nodeFlowHistoricalDataCountRequest.isFullCount();
        DevicesFlowQueryParams queryParams = nodeFlowHistoricalDataCountRequest.getQueryParams();

        long executionStartTime = System.currentTimeMillis();

        // The task is given the node name and the number of device serials the config manager
        // holds. Its totals are read from the task afterwards, not from the value call returns.
        NFHistoricalDataCountTask task = new NFHistoricalDataCountTask(nodeName, configManager.getDeviceSerials().size(), rawFlowStore, historicalDeviceInfoService, queryParams, isFullCount);
        callCancellableTask(requestId, task);
        results.add(new NodeFlowHistoricalDataCountResult(nodeId, task.getTotal(), task.getData()));
        cleanCancellableTasks(requestId);

        // Elapsed wall time in milliseconds. The performance record gets the query window, this
        // time, the task's total count and the number of queried devices. Example: a window from
        // 1,000,000 to 4,600,000 ms is logged as duration:3600000.
        long executionTime = System.currentTimeMillis() - executionStartTime;
        long queryStartTime = queryParams.getStartEpochTime();
        long queryEndTime = queryParams.getEndEpochTime();
        String params = "store:" + rawFlowStore.getInstanceName() +
                        ",exporterIds:" + queryParams.getDeviceSerials().size() +
                        ",startTime:" + new Date(queryStartTime) +
                        ", endTime:" + new Date(queryEndTime) +
                        ",duration:" + (queryEndTime - queryStartTime);

        liveActionPerformanceInfoService.addPerformanceInfo("NFHistoricalDataCountTask",
                                                            params, queryStartTime, queryEndTime,
                                                            executionTime, task.getTotal().getCount(),
                                                            (long) queryParams.getDeviceSerials().size(), executionStartTime);

        return results;
    }

    private Collection<NodeResult> processDevices(UUID requestId, NodeFlowDevicesRequest nodeFlowDevicesRequest){
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowDevicesRequest);

        List<NodeResult> results = new ArrayList<>();

        long startMillis = nodeFlowDevicesRequest.getStartTime();
        long endMillis = nodeFlowDevicesRequest.getEndTime();
        List<DeviceSerial> deviceSerials = nodeFlowDevicesRequest.getDeviceSerials();
        // Lists the devices that have band paths in the raw store for the requested window. This
        // query is not registered for cancellation.
        QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(deviceSerials);

        try {
            List<DeviceSerial> resultDevices = new ArrayList<>();
            for (BandPath<String, ExporterId> bandPath : rawFlowStore.queryBandPaths(new FlowStoreQueryParams().setQueryPath(queryPath).setTimeRange(startMillis, endMillis))) {
                try {
                    // A band path whose exporter id cannot be turned into a device serial is
                    // logged and skipped, so one bad entry does not empty the list.
                    resultDevices.add(bandPath.getBand().toDeviceSerial());
                } catch (InvalidDataException ide) {
                    LOGGER.error("failed to convert band path to device serial", ide);
                }
            }

            results.add(new NodeFlowDevicesResult(resultDevices));
        } catch (FlowStoreException e) {
            LOGGER.error("failed to query for exporter ids", e);
        }
        return results;
    }

    private Collection<NodeResult> processEntryCountTask(UUID requestId, NodeFlowEntryCountRequest nodeFlowEntryCountRequest){
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowEntryCountRequest);

        List<NodeResult> results = new ArrayList<>();

        long date = nodeFlowEntryCountRequest.getDate();
        long startTime = nodeFlowEntryCountRequest.getStartTime();
        long endTime = nodeFlowEntryCountRequest.getEndTime();
        DeviceSerial deviceSerial = nodeFlowEntryCountRequest.getDeviceSerial();
        String deviceInfoSystemName = nodeFlowEntryCountRequest.getDeviceInfoSystemName();
        List<DeviceSerial> deviceSerialsForSystemQuery = nodeFlowEntryCountRequest.getDeviceSerialsForSystemQuery();

        // Runs synchronously without registration in cancellableTasks, so cancelRequest cannot
        // stop it.
        NFDeviceHistoricalEntryCountTask task = new NFDeviceHistoricalEntryCountTask(rawFlowStore, date, startTime, endTime, deviceSerial, deviceInfoSystemName, deviceSerialsForSystemQuery);
        task.execute();

        long entryCount = 0;
        // Both bounds negative means no explicit window was given, so the task's default-window
        // count is used; otherwise the explicit-window count is used. Example: start=-1 and end=-1
        // picks the default count, while start=-1 and end=5000 picks the time-based count.
        if (startTime < 0 && endTime < 0) {
            entryCount = task.getDefaultTimeBasedCount();
        } else {
            entryCount = task.getTimeBasedCount();
        }

        // The default window bounds are returned in both cases, so the caller can see which window
        // the task fell back to.
        results.add(new NFDeviceHistoricalEntryCountResult(date, startTime, endTime, task.getDefaultStartTime(), task.getDefaultEndTime(), entryCount));
        return results;
    }

    private Collection<NodeResult> processNbarQueryTask(UUID requestId, NodeFlowNbarQueryTaskRequest nodeFlowNbarQueryTaskRequest){
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowNbarQueryTaskRequest);

        List<NodeResult> results = new ArrayList<>();

        long startTime = nodeFlowNbarQueryTaskRequest.getStartTime();
        long endTime = nodeFlowNbarQueryTaskRequest.getEndTime();
        List<DeviceSerial> devicesOrNull = nodeFlowNbarQueryTaskRequest.getDeviceSerialsToQueryFor();

        // A null device list means the query covers every device path in the raw store instead of
        // a subset.
        QueryPath queryPath = (devicesOrNull != null) ? RawFlowStoreSchemaManager.resolveQueryPathForDevices(devicesOrNull) : RawFlowStoreSchemaManager.resolveQueryPathForAllDevices();

        NFNbarQueryTask task = new NFNbarQueryTask(rawFlowStore, endTime, queryPath, liveActionPerformanceInfoService);
        results.add(callCancellableTask(requestId, task));
        cleanCancellableTasks(requestId);
        return results;
    }

    private Collection<NodeResult> processNbarEasyQosQueryTask(UUID requestId, NodeFlowNbarEasyQosQueryTaskRequest nodeFlowNbarQueryTaskRequest){
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowNbarQueryTaskRequest);

        List<NodeResult> results = new ArrayList<>();

        long startTime = nodeFlowNbarQueryTaskRequest.getStartTime();
        long endTime = nodeFlowNbarQueryTaskRequest.getEndTime();
        List<DeviceSerial> devicesOrNull = nodeFlowNbarQueryTaskRequest.getDeviceSerialsToQueryFor();

        QueryPath queryPath = (devicesOrNull != null) ? RawFlowStoreSchemaManager.resolveQueryPathForDevices(devicesOrNull) : RawFlowStoreSchemaManager.resolveQueryPathForAllDevices();

        Filter filter = nodeFlowNbarQueryTaskRequest.getFilter();

        // The request's filter is passed through to the easy-QoS task; setupNbarAttributes passes
        // null in the same position.
        NFNbarEasyQosQueryTask task = new NFNbarEasyQosQueryTask(rawFlowStore, endTime, queryPath, filter, liveActionPerformanceInfoService);
        results.add(callCancellableTask(requestId, task));
        cleanCancellableTasks(requestId);
        return results;
    }

    private Collection<NodeResult> processOptionsQueryTask(UUID requestId, NodeFlowOptionsQueryTaskRequest nodeFlowOptionsQueryTaskRequest) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowOptionsQueryTaskRequest);

        List<NodeResult> results = new ArrayList<>();

        long startTime = nodeFlowOptionsQueryTaskRequest.getStartTime();
        long endTime = nodeFlowOptionsQueryTaskRequest.getEndTime();
        Set<DeviceSerial> deviceSerials = nodeFlowOptionsQueryTaskRequest.getDeviceSerialsSet();
        Set<FlowOptionsType> flowOptionsTypes = nodeFlowOptionsQueryTaskRequest.getFlowOptionsTypes();

        NFOptionsQueryTask optionsQueryTask = new NFOptionsQueryTask(rawFlowStore, startTime, endTime, deviceSerials, flowOptionsTypes);
        results.add(callCancellableTask(requestId, optionsQueryTask));
        cleanCancellableTasks(requestId);
        return results;
    }

    private Collection<NodeResult> processDevicesOptionsQueryTask(UUID requestId, NodeFlowOptionsDevicesQueryTaskRequest nodeFlowOptionsQueryTaskRequest) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowOptionsQueryTaskRequest);

        List<NodeResult> results = new ArrayList<>();

        long endTime = nodeFlowOptionsQueryTaskRequest.getEndTimeMillis();
        Set<DeviceSerial> deviceSerials = CollectionUtils.toImmutableSet(nodeFlowOptionsQueryTaskRequest.getDeviceSerials());
        Set<FlowOptionsType> flowOptionsTypes = CollectionUtils.toImmutableSet(nodeFlowOptionsQueryTaskRequest.getFlowOptionsTypes());

        NFDevicesOptionsQueryTask optionsQueryTask = new NFDevicesOptionsQueryTask(rawFlowStore, historicalDeviceInfoService, endTime, deviceSerials, flowOptionsTypes);
        results.add(callCancellableTask(requestId, optionsQueryTask));
        cleanCancellableTasks(requestId);
        return results;
    }

    private Collection<NodeResult> processSystemOptionsQueryTask(UUID requestId, NodeFlowSystemOptionsQueryTaskRequest nodeFlowOptionsQueryTaskRequest) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowOptionsQueryTaskRequest);

        List<NodeResult> results = new ArrayList<>();

        long startTime = nodeFlowOptionsQueryTaskRequest.getStartTime();
        long endTime = nodeFlowOptionsQueryTaskRequest.getEndTime();
        List<DeviceSerial> deviceSerials = nodeFlowOptionsQueryTaskRequest.getDeviceSerials();
        Set<FlowOptionsType> flowOptionsTypes = nodeFlowOptionsQueryTaskRequest.getFlowOptionsTypes();
        QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(deviceSerials);

        NFSystemOptionsQueryTask optionsQueryTask = new NFSystemOptionsQueryTask(rawFlowStore, startTime, endTime, queryPath, flowOptionsTypes);
        results.add(callCancellableTask(requestId, optionsQueryTask));
        cleanCancellableTasks(requestId);
        return results;
    }

    private Collection<NodeResult> processFlowSystemQuery(UUID requestId, NodeFlowSystemQueryRequest nodeFlowSystemQueryRequest, NodeProcessingProgressListener nodeProcessingProgressListener) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowSystemQueryRequest);

        List<NodeResult> results = new ArrayList<>();

        int maxValues = nodeFlowSystemQueryRequest.getMaxValues();
        ByteCountComparator comparator = nodeFlowSystemQueryRequest.getComparator();
        List<DeviceSerial> deviceSerials = nodeFlowSystemQueryRequest.getDeviceSerials();
        List<BandPath<String,ExporterId>> bandPaths = RawFlowStoreSchemaManager.resolveQueryBandPathsForDevices(deviceSerials);
        QueryPath queryPath = QueryPath.forBandPaths(bandPaths);
        List<ExporterId> exporterIds = bandPaths.stream().map(BandPath::getBand).collect(Collectors.toList());
        Map<ExporterId,SystemPollingPeriod> pollingPeriods = nodeFlowSystemQueryRequest.getPollingPeriods();
        long startTime = nodeFlowSystemQueryRequest.getStartTime();
        long endTime = nodeFlowSystemQueryRequest.getEndTime();
        Filter filter = nodeFlowSystemQueryRequest.getFilter();
        // A serialization round trip makes a deep copy. setCountryLookup and the special-case
        // rewriting below therefore change only this node's copy, not the filter held by the
        // request object.
        Filter newFilter = (Filter) SerializationUtils.deserialize(SerializationUtils.serialize(filter));
        newFilter.setCountryLookup(countryLookup);
        InterfaceInfoMap allInterfaceInfoMap = nodeFlowSystemQueryRequest.getAllInterfaceInfoMap();
        Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions = nodeFlowSystemQueryRequest.getFlowTechnologyTypeDefinitions();
        RequiredFieldSetsFilter requiredFieldSetsFilter = nodeFlowSystemQueryRequest.getRequiredFieldSetsFilter();
        Map<ByteBuffer,String> combinedNbarIdIntToNameMap = new HashMap<>();

        // The NBAR id-to-name map is filled before handleSpecialCaseFilters and the combined
        // application extractor are set up, because both are handed this map.
        NFNbarQueryTask nfNbarQueryTask = new NFNbarQueryTask(rawFlowStore, endTime, queryPath, liveActionPerformanceInfoService);
        NFNbarQueryResult nbarQueryResult = callCancellableTask(requestId, nfNbarQueryTask);
        combinedNbarIdIntToNameMap.putAll(nbarQueryResult.getCombinedNbarIdToNameMap());

        // The null in the seventh position stands for no application projection filter, the slot
        // that carries one in the aggregation path.
        NodeFlowUtils.handleSpecialCaseFilters(newFilter, portAssignmentsManager, customApplicationResolver, viptelaDpiApplicationResolver,
                                               dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap, null, userDefinedEntityProperties, nodeFlowSystemQueryRequest.getDeviceToInterfaceInfoMap(), siteResolver, capacityService);

        Extractor<FlexDataRecord, DerivedApplication> combinedAppExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(
                customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap, null);

        // The progress listener is null when the request arrived through the two-argument process.
        // Exporter ids and the query path both come from the same band paths, so they name the
        // same devices.
        SystemFilteredFlexFlowTechonlogyQuery systemQuery = new SystemFilteredFlexFlowTechonlogyQuery(rawFlowStore, maxValues,
                                                                  comparator, exporterIds, pollingPeriods, startTime, endTime, newFilter, allInterfaceInfoMap,
                                                                  flowTechnologyTypeDefinitions, requiredFieldSetsFilter, nodeProcessingProgressListener, nodeId, combinedAppExtractor);

        results.add(callCancellableTask(requestId, systemQuery));
        cleanCancellableTasks(requestId);
        return results;
    }

    private Collection<NodeResult> processFlowDeviceQuery(UUID requestId, NodeFlowDeviceQueryRequest nodeFlowDeviceQueryRequest){
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowDeviceQueryRequest);

        List<NodeResult> results = new ArrayList<>();

        long pollingInterval = nodeFlowDeviceQueryRequest.getPollingInterval();
        ByteCountComparator comparator = nodeFlowDeviceQueryRequest.getComparator();
        int maxValues = nodeFlowDeviceQueryRequest.getMaxValues();
        Filter newFilter = (Filter) SerializationUtils.deserialize(SerializationUtils.serialize(nodeFlowDeviceQueryRequest.getFilter()));
        newFilter.setCountryLookup(countryLookup);
        InterfaceInfoMap allInterfaceInfoMap = nodeFlowDeviceQueryRequest.getAllInterfaceInfoMap();
        TemplateFilter templateFilter = nodeFlowDeviceQueryRequest.getTemplateFilter();
        Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions = nodeFlowDeviceQueryRequest.getFlowTechnologyTypeDefinitions();
        DeviceSerial deviceSerial = nodeFlowDeviceQueryRequest.getDeviceSerial();
        long startTime = nodeFlowDeviceQueryRequest.getStartTime();
        long endTime = nodeFlowDeviceQueryRequest.getEndTime();
        Map<ByteBuffer,String> combinedNbarIdIntToNameMap = new HashMap<>();
        List<DeviceSerial> deviceSerials = nodeFlowDeviceQueryRequest.getDeviceSerials();
        QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(deviceSerials);

        NFNbarQueryTask nfNbarQueryTask = new NFNbarQueryTask(rawFlowStore, endTime, queryPath, liveActionPerformanceInfoService);
        NFNbarQueryResult nbarQueryResult = callCancellableTask(requestId, nfNbarQueryTask);
        combinedNbarIdIntToNameMap.putAll(nbarQueryResult.getCombinedNbarIdToNameMap());

        // Tunnel TLOC tables per exporter are fetched under the same request id as the NBAR map
        // and turned into an extractor that the chosen query receives.
        Map<ExporterId,Map<UnsignedInteger, TunnelTlocTable>> exporterIdTlocTableMap = new HashMap<>();

        TunnelTlocQueryTask tunnelTlocQueryTask = new TunnelTlocQueryTask(rawFlowStore, endTime, queryPath, liveActionPerformanceInfoService);
        TunnelTlocQueryResult tunnelTlocQueryResult = callCancellableTask(requestId, tunnelTlocQueryTask);
        exporterIdTlocTableMap.putAll(tunnelTlocQueryResult.getExporterIdTlocTableMap());

        NodeFlowUtils.handleSpecialCaseFilters(newFilter, portAssignmentsManager, customApplicationResolver, viptelaDpiApplicationResolver,
                                               dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap, null, userDefinedEntityProperties, nodeFlowDeviceQueryRequest.getDeviceToInterfaceInfoMap(), siteResolver, capacityService);

        Extractor<FlexDataRecord, DerivedApplication> combinedAppExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(
                customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap, null);

        Extractor<FlexDataRecord,TunnelTlocTable> tunnelTlocTableExtractor = FlexDataRecordApplicationExtractors.extractTunnelTlocTable(exporterIdTlocTableMap);

        // Polling intervals under one minute use the 30-second query, everything else the
        // one-minute query. Example: 30_000 ms picks the 30-second variant, and 60_000 ms or more
        // picks the one-minute variant.
        if (pollingInterval < 60_000L) {
            FilteredFlexFlowTechnology30SecQuery query = new FilteredFlexFlowTechnology30SecQuery(rawFlowStore, maxValues,
                                                                                                  comparator, deviceSerial, startTime, endTime, newFilter, allInterfaceInfoMap,
                                                                                                  flowTechnologyTypeDefinitions, templateFilter, combinedAppExtractor, tunnelTlocTableExtractor);

            results.add(callCancellableTask(requestId, query));
            cleanCancellableTasks(requestId);
            return results;
        } else {
            FilteredFlexFlowTechnology1MinuteQuery query = new FilteredFlexFlowTechnology1MinuteQuery(rawFlowStore, maxValues,
                                                                                                      comparator, deviceSerial, startTime, endTime, newFilter, allInterfaceInfoMap,
                                                                                                      flowTechnologyTypeDefinitions, templateFilter, combinedAppExtractor, tunnelTlocTableExtractor);

            results.add(callCancellableTask(requestId, query));
            cleanCancellableTasks(requestId);

            return results;
        }
    }

    private Collection<NodeResult> processFilteredFirstN(UUID requestId, NodeFlowFilteredFirstNRequest nodeFlowFilteredFirstNRequest){
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowFilteredFirstNRequest);

        List<NodeResult> results = new ArrayList<>();

        NFTopAnalysisDisplayType nfTopAnalysisDisplayType = nodeFlowFilteredFirstNRequest.getNfTopAnalysisDisplayType();
        int max = nodeFlowFilteredFirstNRequest.getMax();
        List<DeviceSerial> deviceSerials = nodeFlowFilteredFirstNRequest.getDeviceSerials();
        QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(deviceSerials);
        long startTime = nodeFlowFilteredFirstNRequest.getStartTime();
        NetFlowEntry startMarker = nodeFlowFilteredFirstNRequest.getStartMarker();
        long endTime = nodeFlowFilteredFirstNRequest.getEndTime();
        NetFlowEntry endMarker = nodeFlowFilteredFirstNRequest.getEndMarker();
        Filter filter = nodeFlowFilteredFirstNRequest.getFilter();
        Filter newFilter = (Filter) SerializationUtils.deserialize(SerializationUtils.serialize(filter));
        newFilter.setCountryLookup(countryLookup);
        FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = nodeFlowFilteredFirstNRequest.getFlowTechnologyTypeDefinition();
        InterfaceInfoMap interfaceInfoMap = nodeFlowFilteredFirstNRequest.getInterfaceInfoMap();
        boolean shouldDeduplicate = nodeFlowFilteredFirstNRequest.shouldDeduplicate();
        Map<ByteBuffer,String> combinedNbarIdIntToNameMap = new HashMap<>();
        Extractor<FlexDataRecord, DerivedApplication> combinedAppExtractor;
        Extractor<FlexDataRecord,TunnelTlocTable> tunnelTlocTableExtractor;

        NFNbarQueryTask nfNbarQueryTask = new NFNbarQueryTask(rawFlowStore, endTime, queryPath, liveActionPerformanceInfoService);
        NFNbarQueryResult nbarQueryResult = callCancellableTask(requestId, nfNbarQueryTask);
        combinedNbarIdIntToNameMap.putAll(nbarQueryResult.getCombinedNbarIdToNameMap());

        Map<ExporterId,Map<UnsignedInteger, TunnelTlocTable>> exporterIdTlocTableMap = new HashMap<>();

        TunnelTlocQueryTask tunnelTlocQueryTask = new TunnelTlocQueryTask(rawFlowStore, endTime, queryPath, liveActionPerformanceInfoService);
        TunnelTlocQueryResult tunnelTlocQueryResult = callCancellableTask(requestId, tunnelTlocQueryTask);
        exporterIdTlocTableMap.putAll(tunnelTlocQueryResult.getExporterIdTlocTableMap());

        // Unlike the system and device queries, no device-to-interface map is passed here.
        NodeFlowUtils.handleSpecialCaseFilters(newFilter, portAssignmentsManager, customApplicationResolver, viptelaDpiApplicationResolver,
                                               dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap, null, userDefinedEntityProperties, null, siteResolver, capacityService);

        combinedAppExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(customApplicationResolver,
                                                                                                               viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager,
                                                                                                               combinedNbarIdIntToNameMap, null);

        tunnelTlocTableExtractor = FlexDataRecordApplicationExtractors.extractTunnelTlocTable(exporterIdTlocTableMap);

        // The display type picks the query. UNIQUE also takes the start and end markers and the
        // deduplicate flag, RAW runs FilteredFirstRawNQuery without markers, and SORTED ranks with
        // a fresh ByteCountComparator. Any other value throws before cleanCancellableTasks runs.
        switch (nfTopAnalysisDisplayType) {
            case UNIQUE: {
                Cancellable<NetFlowQueryResult> query = new FilteredFirstUniqueNQuery(rawFlowStore, max, queryPath, startTime, startMarker, endTime, endMarker, newFilter, flowTechnologyTypeDefinition, interfaceInfoMap, shouldDeduplicate, combinedAppExtractor, tunnelTlocTableExtractor);
                results.add(callCancellableTask(requestId, query));
                break;
            }
            case RAW: {
                Cancellable<NetFlowQueryResult> query = new FilteredFirstRawNQuery(rawFlowStore, max, queryPath, startTime, endTime, newFilter, flowTechnologyTypeDefinition, interfaceInfoMap, combinedAppExtractor, tunnelTlocTableExtractor);
                results.add(callCancellableTask(requestId, query));
                break;
            }
            case SORTED: {
                ByteCountComparator comparator = new ByteCountComparator();
                Cancellable<NetFlowQueryResult> query = new FilteredNetFlowCollectorTopAnalysis(rawFlowStore,
                                                                                                max, comparator, queryPath,
                                                                                                startTime, endTime, newFilter,
                                                                                                flowTechnologyTypeDefinition,
                                                                                                interfaceInfoMap, combinedAppExtractor, tunnelTlocTableExtractor);
                results.add(callCancellableTask(requestId, query));
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown Top Analysis Display Algorithm " + nfTopAnalysisDisplayType);
        }
        cleanCancellableTasks(requestId);
        return results;
    }

    /**
     * Dashboard query over the long-term report store at node level; it is also the data source
     * for the node-level top-k start.
     */
    private NFSystemDashboardNodeLevelResult executeNodeLevelQuery(UUID requestId, NodeFlowDashboardNodeLevelRequest nodeFlowRequest) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowRequest);

        NFSystemDashboardDuration duration = nodeFlowRequest.getDuration();
        NFSystemDashboardReportDefinition systemReportDefinition = nodeFlowRequest.getSystemReportDefinition();
        long queryEndTime = nodeFlowRequest.getQueryEndTime();
        ResolvedLongTermReportConfigFilter resolvedFilter = nodeFlowRequest.getResolvedFilter();

        DeviceToInterfaceInfoMap deviceToInterfaceInfoMap = nodeFlowRequest.getDeviceToInterfaceInfoMap();
        // A missing interface map becomes an empty one, so the helper calls below never receive
        // null.
        if (deviceToInterfaceInfoMap == null) {
            deviceToInterfaceInfoMap = new DeviceToInterfaceInfoMap();
        }

        // Without a resolved filter every record passes.
        Filter filter = new AcceptAllFilter();
        if (resolvedFilter != null) {
            filter = resolvedFilter.getFilter();
        }

        // Dashboard queries use the built-in default NBAR id-to-name map instead of querying the
        // raw store, so this method registers no task for cancellation. The cleanCancellableTasks
        // call below still removes a placeholder a cancel may have left.
        Map<ByteBuffer,String> defaultCombinedNbarIdIntToNameMap = NFNbarQueryTask.DEFAULT_IDBUFFER_TO_NAME_MAP;

        NodeFlowUtils.handleSpecialCaseFilters(filter, portAssignmentsManager, customApplicationResolver, viptelaDpiApplicationResolver,
                                               dynamicCustomApplicationResolver, defaultCombinedNbarIdIntToNameMap, null, userDefinedEntityProperties, deviceToInterfaceInfoMap, siteResolver, capacityService);

        FlexKeyMaker systemReportLongTermPostProcessingKeyMaker = systemReportDefinition.getFlexReportDefinition().getLongTermPostProcessingKeyMaker();

        // Only the report's long-term post-processing key maker is adapted, and this service
        // instance is passed along to it. Options lookups are scoped to the query end time and the
        // request's devices.
        NodeFlowUtils.handleSpecialCaseFlexKeyMakers(new FlexKeyMaker[]{systemReportLongTermPostProcessingKeyMaker}, null, null, countryLookup, appGroupProperties, portAssignmentsManager,
                                                     customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, dynamicCustomApplicationManager, userDefinedEntityProperties, deviceToInterfaceInfoMap, siteResolver, wanService, this,
                                                     defaultCombinedNbarIdIntToNameMap, null, null, null, new OptionsQueryScope(queryEndTime, nodeFlowRequest.getDeviceSerials()), capacityService);

        // Aggregates duration.getNumberOfPeriods() periods ending at queryEndTime from the
        // long-term report store into one node-level result.
        NFSystemDashboardNodeLevelResult nodeLevelResult = flexLongTermReportStore.aggregatePeriodsNodeLevel(systemReportDefinition,
                                                             systemReportLongTermPostProcessingKeyMaker, systemReportDefinition.getFlexReportDefinition(),
                                                             systemReportDefinition.getFlexReportDefinition().getFlowTechnologyType(), duration.getNumberOfPeriods(), queryEndTime, filter);
        cleanCancellableTasks(requestId);
        return nodeLevelResult;
    }

    /**
     * Device-level counterpart of executeNodeLevelQuery. It can restrict the aggregation to a
     * given key set and trims the result before returning it.
     */
    private Collection<NodeResult> executeDeviceLevelQuery(UUID requestId, NodeFlowDashboardDeviceLevelRequest nodeFlowRequest) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowRequest);

        List<NodeResult> results = new ArrayList<>();

        NFSystemDashboardDuration duration = nodeFlowRequest.getDuration();
        NFSystemDashboardReportDefinition systemReportDefinition = nodeFlowRequest.getSystemReportDefinition();
        long queryEndTime = nodeFlowRequest.getQueryEndTime();

        Set<FlexDataEntry> limitedKeySet = nodeFlowRequest.getLimitedKeySet();
        ResolvedLongTermReportConfigFilter resolvedFilter = nodeFlowRequest.getResolvedFilter();

        DeviceToInterfaceInfoMap deviceToInterfaceInfoMap = nodeFlowRequest.getDeviceToInterfaceInfoMap();
        if (deviceToInterfaceInfoMap == null) {
            deviceToInterfaceInfoMap = new DeviceToInterfaceInfoMap();
        }

        Filter filter = new AcceptAllFilter();
        if (resolvedFilter != null) {
            filter = resolvedFilter.getFilter();
        }

        Map<ByteBuffer,String> defaultCombinedNbarIdIntToNameMap = NFNbarQueryTask.DEFAULT_IDBUFFER_TO_NAME_MAP;

        NodeFlowUtils.handleSpecialCaseFilters(filter, portAssignmentsManager, customApplicationResolver, viptelaDpiApplicationResolver,
                                               dynamicCustomApplicationResolver, defaultCombinedNbarIdIntToNameMap, null, userDefinedEntityProperties, deviceToInterfaceInfoMap, siteResolver, capacityService);

        FlexKeyMaker systemReportLongTermPostProcessingKeyMaker = systemReportDefinition.getFlexReportDefinition().getLongTermPostProcessingKeyMaker();

        NodeFlowUtils.handleSpecialCaseFlexKeyMakers(new FlexKeyMaker[]{systemReportLongTermPostProcessingKeyMaker}, null, null, countryLookup, appGroupProperties, portAssignmentsManager,
                                                     customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, dynamicCustomApplicationManager, userDefinedEntityProperties, deviceToInterfaceInfoMap, siteResolver, wanService, this,
                                                     defaultCombinedNbarIdIntToNameMap, null, null, null, new OptionsQueryScope(queryEndTime, nodeFlowRequest.getDeviceSerials()), capacityService);

        LOGGER.debug(() -> "executeDeviceLevelQuery, nodeId: " + nodeId + ", requestId: " + requestId + ", " + systemReportDefinition.getReportType() + ", " + new Date(queryEndTime) + ", limitedKeySet: " + (limitedKeySet != null?limitedKeySet.size():"null"));

        // The report's default sort field decides which entries survive the limit below.
        InfoElementId comparableId = systemReportDefinition.getFlexReportDefinition().getDefaultTotalDataSortBy().getInfoElementId();

        NFSystemDashboardDeviceLevelResult result = flexLongTermReportStore.aggregatePeriodsWithLimit(systemReportDefinition,
                                                                                systemReportLongTermPostProcessingKeyMaker, systemReportDefinition.getFlexReportDefinition(),
                                                                                systemReportDefinition.getFlexReportDefinition().getFlowTechnologyType(), duration.getNumberOfPeriods(), queryEndTime, filter, limitedKeySet);

        // Keeps at most TOP_RETURN_SIZE (2000) entries, ranked by comparableId, in a map keyed by
        // exporter.
        Map<ExporterId, Map<FlexDataEntry,FlexIntervalData>> limitedAggregatePeriodResult = NodeFlowUtils.limitReturnedData(TOP_RETURN_SIZE, systemReportDefinition.getReportType(),
                                                                                             result.getAggregatePeriodResult(), comparableId);

        // The limited result carries a new, empty options manager but keeps the node id and the
        // data and query time bounds of the full result.
        FlexFlowOptionsManager flexFlowOptionsManager = new FlexFlowOptionsManager();

        NFSystemDashboardDeviceLevelResult limitedResult = new NFSystemDashboardDeviceLevelResult(result.getNodeId(), limitedAggregatePeriodResult, flexFlowOptionsManager,
                                                           result.getDataStartTime(), result.getDataEndTime(), result.getNormalizedFullQueryStartTime(), result.getNormalizedFullQueryEndTime());

        results.add(limitedResult);
        cleanCancellableTasks(requestId);
        return results;
    }

    private NodeFlowTopKStartResult processTopKStart(UUID requestId, NodeFlowTopKStartRequest request) throws TopKException {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(request);

        NodeRequest nodeRequest = request.getNodeRequest();
        // Aggregator requests give one TopKNode per aggregate map in the aggregation result, all
        // ranked by the request's sort field. Example: a result with two maps gives datasets 0 and
        // 1, and sortByInfoElementIds lists the same id twice.
        if (nodeRequest instanceof NodeFlowFlexKeyAggregatorRequest) {
            LOGGER.info("processing TopK-Start for NodeFlowFlexKeyAggregatorRequest for process id " + request.getProcessId());
            NodeFlowFlexKeyAggregatorRequest aggregatorRequest = (NodeFlowFlexKeyAggregatorRequest) nodeRequest;

            // create a list of flex data entries, loaded with the results of a flex key aggregation
            FlexKeyAggregatorResult aggregationResult = processFlexKeyAggregation(requestId, aggregatorRequest);
            // One handler instance is shared by every dataset built in this branch, since they all
            // rank by the same field.
            FlowTopKDataHandler topKDataHandler = new FlowTopKDataHandler(aggregatorRequest.getTotalDataSortBy().getInfoElementId());
            List<TopKNode<ImmutablePair<FlexDataEntry, FlexIntervalData>,FlexDataEntry>> datasets = new ArrayList<>();
            for (Map<FlexDataEntry, FlexIntervalData> map : aggregationResult.getAggregateDataListFlexDataEntry()) {
                List<ImmutablePair<FlexDataEntry, FlexIntervalData>> records = map.entrySet().stream()
                        .map(entry -> new ImmutablePair<>(entry.getKey(), entry.getValue()))
                        .collect(ImmutableCollectors.toImmutableList());
                datasets.add(new TopKNodeImpl<>(topKDataHandler, records));
            }

            // gather up some statistics about the datasets we have just created
            List<Integer> recordCounts = datasets.stream()
                    .map(FunctionUtils.uncheckedFunction(TopKNode::getRecordCount))
                    .collect(Collectors.toList());
            // nCopies gives one sort id per dataset, so the list lines up index for index with
            // recordCounts.
            List<InfoElementId> sortByInfoElementIds = Collections.nCopies(recordCounts.size(),
                    aggregatorRequest.getTotalDataSortBy().getInfoElementId());

            NodeFlowTopKStartResult startResult = new NodeFlowTopKStartResult(aggregationResult.getNodeId(),
                    request.getProcessId(), aggregationResult.getMetadata(), recordCounts, sortByInfoElementIds,
                    aggregationResult.getExecutionTime());
            // Stored under the caller's process id, not the request id. A second start with the
            // same process id replaces the earlier datasets.
            distributedTopKResultMap.put(request.getProcessId(), datasets);
            return startResult;
        }
        else if (nodeRequest instanceof NodeFlowDashboardNodeLevelRequest) {
            LOGGER.info("processing TopK-Start for NodeFlowDashboardNodeLevelRequest for process id " + request.getProcessId());
            // Node-level dashboard requests share one record list across several TopKNodes, each
            // ranking it by a different sort field. Example: three sort ids and 500 records give
            // three datasets of 500 records each.
            NodeFlowDashboardNodeLevelRequest nodeLevelRequest = (NodeFlowDashboardNodeLevelRequest)nodeRequest;

            //
            // get data for the specified query in the form of a list of flex data entries
            //
            long startNanos = System.nanoTime();
            NFSystemDashboardNodeLevelResult aggregationResult = executeNodeLevelQuery(requestId, nodeLevelRequest);
            List<InfoElementId> sortByInfoElementIds = nodeLevelRequest.getSortByInfoElementIds();
            List<ImmutablePair<FlexDataEntry, FlexIntervalData>> records = aggregationResult.getNodeAggregatePeriodResult().entrySet().stream()
                    .map(entry -> new ImmutablePair<FlexDataEntry, FlexIntervalData>(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toList());
            LOGGER.info(String.format("node level request produced %,d results", records.size()));
            // Timing covers only the query and the list building; nanoTime is converted to whole
            // milliseconds.
            long executionTimeMillis = Duration.ofNanos(System.nanoTime() - startNanos).toMillis();

            //
            // turn the list of flex data entries into a list of top k nodes,
            // one node per element of the sort-by list
            //
            List<TopKNode<ImmutablePair<FlexDataEntry,FlexIntervalData>,FlexDataEntry>> datasets = sortByInfoElementIds.stream()
                    .map(sortByInfoElementId -> new TopKNodeImpl<>(new FlowTopKDataHandler(sortByInfoElementId), records))
                    .collect(Collectors.toList());

            // gather up some statistics about the datasets we have just created
            List<Integer> recordCounts = datasets.stream()
                    .map(FunctionUtils.uncheckedFunction(TopKNode::getRecordCount))
                    .collect(Collectors.toList());

            // empty metadata for the start result
            FlexMetadata emptyMetadata = new FlexMetadata();

            NodeFlowTopKStartResult startResult = new NodeFlowTopKStartResult(aggregationResult.getNodeId(), request.getProcessId(),
                    emptyMetadata, recordCounts, sortByInfoElementIds, executionTimeMillis);
            distributedTopKResultMap.put(request.getProcessId(), datasets);
            return startResult;
        }
        else {
            // Any other wrapped request type is rejected; process turns this into a
            // RuntimeException.
            throw new TopKException("unsupported request type: " + nodeRequest.getClass());
        }
    }

    /**
     * Looks up one stored dataset for the follow-up top-k requests.
     */
    private TopKNode<ImmutablePair<FlexDataEntry, FlexIntervalData>,FlexDataEntry> getTopKNode(UUID processId, int datasetIndex) throws TopKException {
        ValidationUtils.checkNull(processId);
        List<TopKNode<ImmutablePair<FlexDataEntry, FlexIntervalData>,FlexDataEntry>> nodes = distributedTopKResultMap.get(processId);
        // Fails when start never ran for this process id or end already removed it, and when the
        // index lies outside the stored list. Example: with two datasets, index 2 or -1 throws.
        if (nodes == null) {
            throw new TopKException("no top-k data found for process: " + processId);
        }
        else if (datasetIndex < 0 || datasetIndex >= nodes.size()) {
            throw new TopKException(String.format("no such dataset %s for distributed top-k process %s",
                    datasetIndex, processId));
        }

        return nodes.get(datasetIndex);
    }

    private NodeFlowTopKRecordsResult processTopKGetTopRecords(NodeFlowTopKGetTopRecordsRequest request) throws TopKException {
        ValidationUtils.checkNull(request);

        LOGGER.info("processing TopK-GetTopKRecords for process id " + request.getProcessId());
        TopKNode<ImmutablePair<FlexDataEntry,FlexIntervalData>,FlexDataEntry> node = getTopKNode(request.getProcessId(), request.getDatasetIndex());
        // Asks the chosen dataset for its top recordCount records under that dataset's sort field.
        List<ImmutablePair<FlexDataEntry, FlexIntervalData>> records = node.getTopKRecords(request.getRecordCount());
        return new NodeFlowTopKRecordsResult(records);
    }

    private NodeFlowTopKRecordsResult processTopKGetRecordsExceeding(NodeFlowTopKGetRecordsExceedingRequest request) throws TopKException {
        ValidationUtils.checkNull(request);

        LOGGER.info ("processing TopK-GetRecordsExceeding for process id " + request.getProcessId());
        TopKNode<ImmutablePair<FlexDataEntry,FlexIntervalData>,FlexDataEntry> node = getTopKNode(request.getProcessId(), request.getDatasetIndex());
        // The lower bound and the count of top records to exclude are passed unchanged to the
        // chosen dataset.
        List<ImmutablePair<FlexDataEntry, FlexIntervalData>> records = node.getRecordsExceeding(request.getLowerBound(), request.getExcludeTopRecordCount());
        return new NodeFlowTopKRecordsResult(records);
    }

    private NodeFlowTopKRecordsResult processTopKGetRecordsByKey(NodeFlowTopKGetRecordsForKeysRequest request) throws TopKException {
        ValidationUtils.checkNull(request);

        LOGGER.info("processing TopK-GetRecordsByKey for process id " + request.getProcessId());
        TopKNode<ImmutablePair<FlexDataEntry,FlexIntervalData>,FlexDataEntry> node = getTopKNode(request.getProcessId(), request.getDatasetIndex());
        // Fetches the records of one dataset for the listed keys.
        List<ImmutablePair<FlexDataEntry, FlexIntervalData>> records = node.getRecordsForKeys(request.getKeys());
        return new NodeFlowTopKRecordsResult(records);
    }

    private NodeResult processTopKEnd(NodeFlowTopKEndRequest request) {
        ValidationUtils.checkNull(request);

        LOGGER.info("processing TopK-End for process id " + request.getProcessId());
        // Removing an unknown process id is not an error; an empty result still acknowledges the
        // request.
        distributedTopKResultMap.remove(request.getProcessId());
        return new EmptyNodeResult();
    }

    private FlexKeyAggregatorResult processFlexKeyAggregation(UUID requestId, NodeFlowFlexKeyAggregatorRequest nodeFlowRequest) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowRequest);

        // A projection filter carried by the request is only logged here. It is then forwarded so
        // the special-case filter and key-maker handling can use it.
        ApplicationProjectionFilter applicationProjectionFilter = nodeFlowRequest.getApplicationProjectionFilter();
        if (applicationProjectionFilter != null) {
            LOGGER.info("applicationProjection for " + applicationProjectionFilter.getApplicationNames());
        }

        return processFlexKeyAggregationLowerLevel(requestId, nodeFlowRequest, applicationProjectionFilter);
    }

    /**
     * When application projection is required, runs an application projection aggregation over the WAN devices
     * that have NBAR data and returns an ApplicationProjectionFilter for the devices that need projection.
     */
    private Collection<NodeResult> processApplicationProjectionQuery(UUID requestId, NodeFlowFlexKeyAggregatorApplicationProjectionRequest nodeFlowRequest) {
        ValidationUtils.checkNull(nodeFlowRequest);

        ReportDefinition reportDefinition = nodeFlowRequest.getReportDefinition();
        ReportTypeDto reportType = reportDefinition.getReportType();
        Filter filter = nodeFlowRequest.getFilter();
        List<NodeResult> results = new ArrayList<>();

        // The first element says whether projection is needed for this report and filter, and the
        // second names the applications involved. When it is false, an empty collection is
        // returned.
        Pair<Boolean, Set<String>> applicationProjectionRequired = ApplicationProjectionUtils.isApplicationProjectionRequired(reportDefinition, filter);

        if (applicationProjectionRequired.getFirst()) {
            Set<String> applicationNameFilterStrings = applicationProjectionRequired.getSecond();
            LOGGER.info("querying for application for these apps: " + applicationNameFilterStrings);
            UUID contextId = nodeFlowRequest.getContextId();
            FlowTechnologyType flowTechnologyType = nodeFlowRequest.getFlowTechnologyType();
            List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions = nodeFlowRequest.getFlowTechnologyTypeDefinitions();
            long startTime = nodeFlowRequest.getStartTime();
            long endTime = nodeFlowRequest.getEndTime();
            DeviceToInterfaceInfoMap deviceTointerfaceInfoMap = nodeFlowRequest.getDeviceTointerfaceInfoMap();
            TotalDataSortBy totalDataSortBy = nodeFlowRequest.getTotalDataSortBy();
            FlexKeyMakerFilterPairs flexKeyMakerPairs = nodeFlowRequest.getFlexKeyMakerPairs();
            Integer maxTopReturnSize = nodeFlowRequest.getMaxTopReturnSize();
            String flexSearchString = nodeFlowRequest.getFlexSearchString();
            String displayFilterName = nodeFlowRequest.getDisplayFilterName();
            List<DeviceSerial> deviceSerials = nodeFlowRequest.getDeviceSerials();
            FlowStoreName flowStoreName = nodeFlowRequest.getFlowStoreName();
            ResolvedNFDisplayFilter originalDisplayFilter = nodeFlowRequest.getOriginalDisplayFilter();
            NFDataDirectionMatchType dataDirectionMatchType = nodeFlowRequest.getDataDirectionMatchType();
            TimeFilter timeFilter = nodeFlowRequest.getTimeFilter();
            boolean isCancelled = nodeFlowRequest.isCancelled();
            OtherAggregationInfo otherAggregationInfo = nodeFlowRequest.getOtherAggregationInfo();
            Set<DeviceSerial> wanDevicesWithNbar;
            Set<DeviceSerial> devicesThatNeedProjection;

            //
            // split the devices by whether they export NBAR application templates
            //
            if (flowStoreName.equals(FlowStoreName.RAW_FLOW_STORE)) {
                Set<DeviceSerial> devicesWithNbar = new LinkedHashSet<>();
                Set<DeviceSerial> devicesWithoutNbar = new LinkedHashSet<>();
                // For the raw store each device is probed separately. The probe is the approximate
                // count of flow templates in the window that contain the application id field, and
                // any positive count marks the device as having NBAR data.
                TemplateFilter templateFilter = new RequiredFieldSetsFilter(
                        Arrays.asList(SnmpInfoElements.APPLICATION_ID.getId()));
                for (DeviceSerial deviceSerial : deviceSerials) {
                    //
                    // A query will be required in order to identify if a device contains nbar data.
                    //
                    QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(deviceSerial);
                    long nbarTemplates = rawFlowStore.queryApproximateStructureCount(new FlowStoreQueryParams()
                            .setQueryPath(queryPath)
                            .setTimeRange(startTime, endTime)
                            .setTemplateFilter(templateFilter)
                            .setStructureTypes(StructureType.FLOW_TEMPLATE));
                    if (nbarTemplates > 0) {
                        devicesWithNbar.add(deviceSerial);
                    } else {
                        devicesWithoutNbar.add(deviceSerial);
                    }
                }
                // Devices without NBAR data need projection. Devices with it act as projection
                // sources only when one of their interfaces is tagged as a WAN instance.
                wanDevicesWithNbar = new LinkedHashSet<>();
                devicesThatNeedProjection = new LinkedHashSet<>(devicesWithoutNbar);

                //
                // There is a list of WAN devices that are involved with the application check.
                // The WAN devices that need to remain for the main query are those WAN devices that contain NBAR data.
                //
                Set<EntityId> wanEntityIds = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getWanInstance());
                for (EntityId wanEntityId : wanEntityIds) {
                    // Only interface entity ids carry a device serial, so other WAN-tagged entity
                    // types are ignored. Example: with devices A, B and C, where A and B have NBAR
                    // and one interface of A is WAN-tagged, the projection runs on A and the
                    // filter targets C.
                    if (wanEntityId instanceof InterfaceEntityId) {
                        DeviceSerial wanDevice = ((InterfaceEntityId) wanEntityId).getDeviceSerial();
                        if (devicesWithNbar.contains(wanDevice)) {
                            wanDevicesWithNbar.add(wanDevice);
                        }
                    }
                }
            } else {
                // Other stores get no source devices, since wanDevicesWithNbar stays empty while
                // every device is marked for projection.
                wanDevicesWithNbar = new LinkedHashSet<>();
                // for other stores every device needs projection
                devicesThatNeedProjection = new LinkedHashSet<>(deviceSerials);
            }

            // When no device needs projection, an empty ApplicationProjectionFilter is returned as
            // the single result.
            if (devicesThatNeedProjection.isEmpty()) {
                return Collections.singleton(new ApplicationProjectionFilter());
            }

            // Targets are converted to exporter ids, the form the returned filter uses.
            Set<ExporterId> exporterIdsThatNeedProjection = devicesThatNeedProjection.stream().map(ExporterId::fromDeviceSerial).collect(Collectors.toSet());

            ReportDefinition applicationProjectionReportDefinition = reportConfigurationManager.getReportDefinition(ReportTypeDto.APPLICATION_PROJECTION);
            // Each original key-maker filter is paired with the APPLICATION_PROJECTION report's
            // first key maker and an empty name. The projection therefore honours the same
            // per-pair filters as the original report.
            FlexKeyMaker flexKeyMaker = applicationProjectionReportDefinition.getFlexKeyMakers()[0];
            List<FlexKeyMakerFilterPair> pairs = new ArrayList<>();
            for (int i = 0; i < flexKeyMakerPairs.pairsSize(); i++) {
                Filter flexKeyMakerFilter = flexKeyMakerPairs.getFlexKeyMakerFilter(i);
                pairs.add(new FlexKeyMakerFilterPair("", flexKeyMaker, flexKeyMakerFilter));
            }
            // The projection request reuses the original window, filter, sort and store, swaps in
            // the projection report definition and these pairs, and limits the devices to WAN
            // devices with NBAR. It runs in-process under the same request id, and
            // ApplicationProjectionUtils binds its result to the exporters that need projection.
            FlexKeyMakerFilterPairs applicationProjectionFlexKeyMakerFilterPairs = new FlexKeyMakerFilterPairs(pairs);


            // create an request for application projection processing for the flex aggregator
            NodeFlowFlexKeyAggregatorRequest applicationProjectionRequest = new NodeFlowFlexKeyAggregatorRequest(contextId, applicationProjectionReportDefinition,
                    applicationProjectionFlexKeyMakerFilterPairs, filter, flexSearchString, displayFilterName, new ArrayList<>(wanDevicesWithNbar), flowStoreName, flowTechnologyType,
                    flowTechnologyTypeDefinitions, startTime, endTime, totalDataSortBy, deviceTointerfaceInfoMap, maxTopReturnSize, originalDisplayFilter,
                    dataDirectionMatchType, timeFilter, null, isCancelled, otherAggregationInfo, nodeFlowRequest.getFlowBinDuration());

            // do the application projection query
            final FlexKeyAggregatorResult projectionResult = processFlexKeyAggregationLowerLevel(requestId, applicationProjectionRequest, null);

            // return the application projection result
            results.add(new ApplicationProjectionFilter(exporterIdsThatNeedProjection, ApplicationProjectionUtils.processNodeResults(Arrays.asList(projectionResult))));
        }

        return results;
    }


    /**
     * Shared aggregation path for plain aggregation, top-k start and application projection. The
     * steps run in order: resolve locations, prepare the filter and key makers with NBAR data,
     * load sampler ratios, pick the store, aggregate with a cancellable coordinator, then enrich
     * or post-process the result.
     */
    private FlexKeyAggregatorResult processFlexKeyAggregationLowerLevel(UUID requestId, NodeFlowFlexKeyAggregatorRequest nodeFlowRequest, ApplicationProjectionFilter applicationProjectionFilter) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowRequest);

        List<NodeResult> results = new ArrayList<>();
        long executionStartTime = System.currentTimeMillis();

        final UUID contextId = nodeFlowRequest.getContextId();

        final FlowStoreName flowStoreName = nodeFlowRequest.getFlowStoreName();
        ReportDefinition reportDefinition = nodeFlowRequest.getReportDefinition();

        List<DeviceSerial> deviceSerials = nodeFlowRequest.getDeviceSerials();
        final long startTime = nodeFlowRequest.getStartTime();
        final long endTime = nodeFlowRequest.getEndTime();
        // Query locations depend on the store. The long-term store asks its schema manager, and
        // the raw store gets one location covering the whole window.
        final List<QueryLocation> queryLocations = resolveQueryLocations(flowStoreName, reportDefinition.getReportType(), nodeFlowRequest.getFlowTechnologyType(), deviceSerials, startTime, endTime);
        // Options lookups (NBAR names, sampler ratios, easy-QoS mappings) read the raw store for
        // these devices, even when the aggregation itself runs on the long-term store.
        QueryPath rawOptionsQueryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(deviceSerials);

        List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions = nodeFlowRequest.getFlowTechnologyTypeDefinitions();

        // Copied as in the other handlers, so the per-node rewriting below does not alter the
        // request.
        Filter newFilter = (Filter) SerializationUtils.deserialize(SerializationUtils.serialize(nodeFlowRequest.getFilter()));
        newFilter.setCountryLookup(countryLookup);
        DeviceToInterfaceInfoMap deviceTointerfaceInfoMap = nodeFlowRequest.getDeviceTointerfaceInfoMap();
        FlexAggregationAlgorithmDefinition flexAggregationDefinition = nodeFlowRequest.getFlexAggregationDefinition();
        TotalDataSortBy totalDataSortBy = nodeFlowRequest.getTotalDataSortBy();
        boolean isAndProcessing = nodeFlowRequest.isAndProcessing();
        // The code works on the pairs returned by makeNewFlexKeyMakers rather than on the
        // request's own pairs, because the special-case handling below modifies them.
        FlexKeyMakerFilterPairs newFlexKeyMakerPairs = FlexKeyMakerFilterPairs.makeNewFlexKeyMakers(nodeFlowRequest.getFlexKeyMakerPairs());

        Integer maxTopReturnSize = nodeFlowRequest.getMaxTopReturnSize();
        String flexSearchString = nodeFlowRequest.getFlexSearchString();
        String displayFilterName = nodeFlowRequest.getDisplayFilterName();
        ResolvedNFDisplayFilter originalDisplayFilter = nodeFlowRequest.getOriginalDisplayFilter();
        NFDataDirectionMatchType dataDirectionMatchType = nodeFlowRequest.getDataDirectionMatchType();

        OtherAggregationInfo otherAggregationInfo = nodeFlowRequest.getOtherAggregationInfo();
        // The override config stays null unless the request carries other-aggregation info.
        FieldValueOverrideConfig valueOverrideConfig = null;
        if (otherAggregationInfo != null) {
            valueOverrideConfig = FieldValueOverrideConfig.from(otherAggregationInfo);
        }

        TimeFilter timeFilter = nodeFlowRequest.getTimeFilter();
        // The NBAR query is skipped when no key maker or filter needs application names, leaving
        // both maps empty. setupNbarAttributes then finds no names and adds no definitions.
        boolean isCombinedNbarIdToNameMapNeeded = isCombinedNbarIdToNameMapNeeded(newFlexKeyMakerPairs, newFilter);

        Map<ByteBuffer, String> combinedNbarIdIntToNameMap = new HashMap<>();
        Map<String, String> combinedNbarIdToNameMap = new HashMap<>();

        // Two forms of the same mapping are kept: one keyed by id buffer for filters and key
        // makers, one keyed by decimal id string for setupNbarAttributes.
        if (isCombinedNbarIdToNameMapNeeded) {
            NFNbarQueryTask nfNbarQueryTask = new NFNbarQueryTask(rawFlowStore, endTime, rawOptionsQueryPath, liveActionPerformanceInfoService);
            NFNbarQueryResult nbarQueryResult = callCancellableTask(requestId, nfNbarQueryTask);
            combinedNbarIdIntToNameMap.putAll(nbarQueryResult.getCombinedNbarIdToNameMap());
            combinedNbarIdToNameMap.putAll(nbarQueryResult.getCombinedNbarMap());
        }

        // Filters are adapted before key makers, because the key-maker handling also receives the
        // adapted filter.
        NodeFlowUtils.handleSpecialCaseFilters(newFilter, portAssignmentsManager, customApplicationResolver, viptelaDpiApplicationResolver,
                                               dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap, applicationProjectionFilter, userDefinedEntityProperties, deviceTointerfaceInfoMap, siteResolver, capacityService);

        NodeFlowUtils.handleSpecialCaseFlexKeyMakerFilterPairs(newFlexKeyMakerPairs, dataDirectionMatchType,
                                                               originalDisplayFilter, countryLookup, appGroupProperties, portAssignmentsManager,
                                                               customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, dynamicCustomApplicationManager, userDefinedEntityProperties,
                                                               deviceTointerfaceInfoMap, siteResolver, wanService, this, combinedNbarIdIntToNameMap, applicationProjectionFilter, newFilter, valueOverrideConfig, new OptionsQueryScope(endTime, deviceSerials), capacityService);



        // Must run after the NBAR map is filled and the key makers are prepared, since it installs
        // application attribute maps into those prepared key makers.
        setupNbarAttributes(reportDefinition.getReportType(), newFlexKeyMakerPairs.getFlexKeyMakers(), rawOptionsQueryPath, endTime, requestId, combinedNbarIdToNameMap);

        DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter = new DeviceToInterfaceInfoMapForFilter(deviceTointerfaceInfoMap);

        NFFlowSamplerOptionsQueryTask nfFlowSamplerOptionsQueryTask = new NFFlowSamplerOptionsQueryTask(rawFlowStore, endTime, rawOptionsQueryPath);
        ImmutableMap<FlowSampler, Integer> flowSamplerMapFromDevice = callCancellableTask(requestId, nfFlowSamplerOptionsQueryTask);

        // An unrecognised store name falls back to the raw store. Both logging branches read the
        // first technology definition, so that list must not be empty for those store names.
        FlowStore flowStoreToUse;
        switch (nodeFlowRequest.getFlowStoreName()) {
            case RAW_FLOW_STORE:
                flowStoreToUse = rawFlowStore;
                LOGGER.info("using raw flow store for " + reportDefinition.getReportType() + "-" + flowTechnologyTypeDefinitions.get(0));
                break;
            case LONGTERM_FLOW_STORE:
                flowStoreToUse = longTermFlowStore;
                LOGGER.info("using long term report store for " + reportDefinition.getReportType() + "-" + flowTechnologyTypeDefinitions.get(0));
                break;
            default:
                flowStoreToUse = rawFlowStore;
        }

        // A new coordinator is created per request and registered for cancellation before
        // aggregate runs. A placeholder returned by put, or a request already flagged as
        // cancelled, cancels it up front.
        FlexKeyAggregator aggregator = new AggregationCoordinator(appGroupProperties, influxReportStore);

        FlexKeyAggregator oldFlexKeyByteAggregator = cancellableFlexKeyByteAggregator.put(requestId, aggregator);
        if (oldFlexKeyByteAggregator == EMPTY_PLACEHOLDER_KEYAGGREGATOR) {
            aggregator.cancel();
        }
        if (nodeFlowRequest.isCancelled()) {
            aggregator.cancel();
        }
        aggregator.setTopReturnSize(maxTopReturnSize);

        String params = "contextId:" + contextId +
                        ",store:" + flowStoreToUse.getInstanceName() +
                        ",reportTypeDto:" + reportDefinition.getReportType() +
                        ",deviceSerials:" + deviceSerials.size() +
                        ",flexSearch:" + flexSearchString +
                        ",displayFilter:" + displayFilterName +
                        ",startTime:" + new Date(startTime) +
                        ",endTime:" + new Date(endTime) +
                        ",duration:" + (endTime - startTime);

        LOGGER.info("processFlexKeyAggregation: " + reportDefinition.getReportType() + "," + params);

        // The template filter and its boolean flag are derived from the key makers, technology
        // definitions and store, then passed to aggregate in the order flag, filter.
        Pair<TemplateFilter, Boolean> templateFilterInfo = NodeFlowUtils.getTemplateFilter(newFlexKeyMakerPairs.getFlexKeyMakers(), flowTechnologyTypeDefinitions, flowStoreToUse);
        FlexKeyAggregatorResult aggregatorResult = aggregator.aggregate(nodeId, flowStoreToUse, queryLocations, templateFilterInfo.getSecond(), templateFilterInfo.getFirst(), timeFilter, startTime, endTime, newFilter, deviceToInterfaceInfoMapForFilter,
                                                                        reportDefinition, newFlexKeyMakerPairs, isAndProcessing, flexAggregationDefinition, totalDataSortBy.getInfoElementId(),
                                                                        FlowSamplerUtils.getFlowSamplerMap(flowSamplerMapFromDevice, userDefinedSampleRatioService.getSettings()), flexFilterEvaluator,
                                                                        nodeFlowRequest.getFlexSearchString(), liveActionPerformanceInfoService, nodeFlowRequest.getFlowBinDuration());

        // For non-raw stores, drill-down templates found in every query location are reduced to
        // distinct bare templates. They are turned into metadata and merged with the aggregation
        // metadata; when none are found the result is left as it is.
        if (!nodeFlowRequest.getFlowStoreName().equals(FlowStoreName.RAW_FLOW_STORE)) {
            List<BareTemplate> queryFlowTemplates = queryLocations.stream()
                    .flatMap(queryLocation -> flowStoreToUse.queryFlowTemplates(
                                                                  new FlowStoreQueryParams()
                                                                        .setDataSource(queryLocation.getDataSource())
                                                                        .setQueryPath(queryLocation.getQueryPath())
                                                                        .setTimeRange(queryLocation.getTimeRange())
                                                                        .setTemplateFilter(DRILLDOWN_TEMPLATE_FILTER))
                                                               .stream())
                    .map(Template::getBareTemplate)
                    .distinct()
                    .collect(Collectors.toList());
            if (!queryFlowTemplates.isEmpty()) {
                FlexMetadataProcessor flexMetadataProcessor = new FlexMetadataProcessorConcurrent();
                for (BareTemplate template : queryFlowTemplates) {
                    flexMetadataProcessor.process(template);
                }

                FlexMetadataMerger flexMetadataMerger = new FlexMetadataMerger();
                flexMetadataMerger.merge(aggregatorResult.getMetadata());
                flexMetadataMerger.merge(flexMetadataProcessor.getMetadata());
                FlexMetadata newFlexMetadata = flexMetadataMerger.getMetadata();

                aggregatorResult = new FlexKeyAggregatorResult(newFlexMetadata, aggregatorResult);
            }
        }

        results.add(aggregatorResult);
        // The performance record is keyed by report name and node id and carries the same
        // parameter string as the log line.
        liveActionPerformanceInfoService.addPerformanceInfo("FlexKeyByteAggregatorThreaded-" + reportDefinition.getReportName(), "*/" + nodeId.getUuid().toString(), params, aggregatorResult, executionStartTime);

        // Raw application flow path reports get a second pass that filters multiple paths out of
        // each aggregate map. The rebuilt result keeps every other field of the original.
        if (ReportTypeDto.RAW_APPLICATION_FLOW_PATH.equals(reportDefinition.getReportType())) {
            PostRawFlowApplicationKeyMakerProcessing postRawFlowApplicationKeyMakerProcessing = new PostRawFlowApplicationKeyMakerProcessing();
            List<Map<FlexDataEntry, FlexIntervalData>> aggregateDataListFlexDataEntry = aggregatorResult.getAggregateDataListFlexDataEntry();
            List<Map<FlexDataEntry, FlexIntervalData>> newAggregateDataListFlexDataEntry = postRawFlowApplicationKeyMakerProcessing.filterMultiplePathsFromAggregateList(aggregateDataListFlexDataEntry);

            aggregatorResult = new FlexKeyAggregatorResult(nodeId, newAggregateDataListFlexDataEntry,
                                                           aggregatorResult.getAggregateDataList(), aggregatorResult.getMetadata(), aggregatorResult.getRecordCount(), aggregatorResult.getFilteredData(), aggregatorResult.getAggreatedKeys(), aggregatorResult.getExecutionTime());
        }

        // The aggregator and any task entry are dropped once aggregation is done; a cancel
        // arriving after this point only leaves a fresh placeholder.
        cancellableFlexKeyByteAggregator.remove(requestId);
        cleanCancellableTasks(requestId);

        return aggregatorResult;
    }

    /**
     * Fills application-group key makers with synthetic groups that gather NBAR applications by
     * their easy-QoS business relevance or traffic class.
     */
    private void setupNbarAttributes(ReportTypeDto reportTypeDto, FlexKeyMaker[] flexKeyMakers, QueryPath rawOptionsQueryPath, long endTime, UUID requestId, Map<String, String> combinedNbarIdToNameMap) {
        ValidationUtils.checkNull(reportTypeDto);
        ValidationUtils.checkNull(rawOptionsQueryPath);
        ValidationUtils.checkNull(requestId);

        // Only business-relevance and traffic-class reports group applications by easy-QoS
        // attributes. Other report types run no query here and leave the key makers unchanged.
        if (ReportTypeDto.BUSINESS_RELEVANCE.equals(reportTypeDto) || ReportTypeDto.TRAFFIC_CLASS.equals(reportTypeDto)) {
            // extract the nbar easy qos mapping information
            NFNbarEasyQosQueryTask task = new NFNbarEasyQosQueryTask(rawFlowStore, endTime, rawOptionsQueryPath, null, liveActionPerformanceInfoService);
            // Registered under the caller's request id like the other option lookups, so a cancel
            // reaches it too.
            NFNbarEasyQosQueryResult nbarQueryResult = callCancellableTask(requestId, task);
            NbarEasyQosSystemMapping nbarEasyQosSystemMapping = nbarQueryResult.getNbarEasyQosSystemMapping();

            // convert that application attribute mapping information to something a flexkeymaker can work with
            Map<ExporterId, Map<ApplicationGroupKey,ApplicationGroupDefinition>> allPropertiesPerExporter = new HashMap<>();
            Set<Map.Entry<ExporterId, NbarEasyQosExporterIdMapping>> systemMappingEntrySet = nbarEasyQosSystemMapping.getMapping().entrySet();
            for (Map.Entry<ExporterId, NbarEasyQosExporterIdMapping> systemMappingEntry : systemMappingEntrySet) {
                ExporterId exporterId = systemMappingEntry.getKey();
                // One group map per exporter, created the first time that exporter is seen.
                Map<ApplicationGroupKey,ApplicationGroupDefinition> allProperties = allPropertiesPerExporter.get(exporterId);
                if (allProperties == null) {
                    allProperties = new HashMap<>();
                    allPropertiesPerExporter.put(exporterId, allProperties);
                }

                Map<Long, NbarEasyQosMappingRecord> deviceMapping = systemMappingEntry.getValue().getMapping();
                Set<Map.Entry<Long, NbarEasyQosMappingRecord>> deviceMappingEntrySet = deviceMapping.entrySet();
                for (Map.Entry<Long, NbarEasyQosMappingRecord> deviceMappingEntry : deviceMappingEntrySet) {
                     Long nbarId = deviceMappingEntry.getKey();
                     // NBAR ids are looked up as decimal strings. Ids with no known name are
                     // skipped, so no group entry is made for them.
                     String applicationName = combinedNbarIdToNameMap.get(Long.toString(nbarId));
                     if (applicationName == null) {
                         continue;
                     }

                    String applicationAttributeGroupingValue = null;
                    // The grouping value is the record's business relevance name or traffic class
                    // name, depending on the report type.
                    if (ReportTypeDto.BUSINESS_RELEVANCE.equals(reportTypeDto)) {
                        applicationAttributeGroupingValue = deviceMappingEntry.getValue().getBusinessRelevanceName();
                    } else if (ReportTypeDto.TRAFFIC_CLASS.equals(reportTypeDto)) {
                        applicationAttributeGroupingValue = deviceMappingEntry.getValue().getTrafficClassName();
                    }

                    // Example: NBAR ids 13 and 14 on one exporter, both with the same relevance
                    // name and both present in the name map, give one key whose definition lists
                    // two applications, each identified as "(NBAR) " plus its name.
                    ApplicationGroupKey applicationGroupKey = new ApplicationGroupKey(DUMMY_ID, applicationAttributeGroupingValue, APP_GROUP_NAME);

                    ApplicationGroupDefinition applicationGroupDefinition = allProperties.get(applicationGroupKey);
                    // Each record rebuilds its group: earlier definitions are copied into a new
                    // list, this application is appended, and the new definition replaces the old
                    // one in the map.
                    List<ApplicationDefinition<?>> definitions = new ArrayList<>();

                    if (applicationGroupDefinition == null) {
                        applicationGroupDefinition = new ApplicationGroupDefinition(applicationGroupKey, definitions);
                    }

                    // combine groups defined by the system with applications defined for the nbar-easy qos data
                    definitions.addAll(applicationGroupDefinition.getDefinitions());
                    definitions.add(new ApplicationDefinition<>(SnmpInfoElements.APPLICATION_NAME, applicationName, null, false, new ApplicationDefinitionIdentifier("(NBAR) " + applicationName)));
                    allProperties.put(applicationGroupKey, new ApplicationGroupDefinition(applicationGroupKey, definitions));
                }
            }

           // create of mapping of default values for nbar-easy qos data
           Map<ApplicationGroupKey,ApplicationGroupDefinition> allPropertiesPerExporterDefault = new HashMap<>();
           // The default easy-QoS mapping is turned into one exporter-independent group map by the
           // same rules.
           for (Map.Entry<Long, NbarEasyQosMappingRecord> deviceMappingEntry : DefaultNbarEasyQosExporterIdMapping.getDefaultMapping().getMapping().entrySet()) {
              Long nbarId = deviceMappingEntry.getKey();
              String applicationName = combinedNbarIdToNameMap.get(Long.toString(nbarId));
              if (applicationName == null) {
                  continue;
              }

              String applicationAttributeGroupingValue = null;
              if (ReportTypeDto.BUSINESS_RELEVANCE.equals(reportTypeDto)) {
                  applicationAttributeGroupingValue = deviceMappingEntry.getValue().getBusinessRelevanceName();
              } else if (ReportTypeDto.TRAFFIC_CLASS.equals(reportTypeDto)) {
                  applicationAttributeGroupingValue = deviceMappingEntry.getValue().getTrafficClassName();
              }

              ApplicationGroupKey applicationGroupKey = new ApplicationGroupKey(DUMMY_ID, applicationAttributeGroupingValue, APP_GROUP_NAME);

              ApplicationGroupDefinition applicationGroupDefinition = allPropertiesPerExporterDefault.get(applicationGroupKey);
              List<ApplicationDefinition<?>> definitions = new ArrayList<>();

              if (applicationGroupDefinition == null) {
                  applicationGroupDefinition = new ApplicationGroupDefinition(applicationGroupKey, definitions);
              }

              // combine groups defined by the system with applications defined for the nbar-easy qos data
              definitions.addAll(applicationGroupDefinition.getDefinitions());
              definitions.add(new ApplicationDefinition<>(SnmpInfoElements.APPLICATION_NAME,
                                                          applicationName,
                                                          null,
                                                          false,
                                                          new ApplicationDefinitionIdentifier("(NBAR) " + applicationName)));
              allPropertiesPerExporterDefault.put(applicationGroupKey, new ApplicationGroupDefinition(applicationGroupKey, definitions));
           }

            // set the mapping + default values to all applicable flex key makers
            for (FlexKeyMaker flexKeyMaker : flexKeyMakers) {
                // Only application-group key makers receive both maps; other key makers are left
                // untouched.
                if (flexKeyMaker instanceof FlexApplicationGroupKeyMaker) {
                    ((FlexApplicationGroupKeyMaker)flexKeyMaker).setApplicationAttributeMaps(allPropertiesPerExporter, allPropertiesPerExporterDefault);
                }
            }
        }
    }

    /**
     * Decides whether the NBAR id-to-name query must run before aggregation.
     */
    private boolean isCombinedNbarIdToNameMapNeeded(FlexKeyMakerFilterPairs keyPairs,
                                                    Filter newFilter) {

        // One matching key maker is enough; when none matches, the filter decides whether the NBAR
        // mapping must be loaded.
        for (FlexKeyMaker flexKeyMaker : keyPairs.getFlexKeyMakers()) {
            if (flexKeyMaker instanceof FlexApplicationGroupKeyMaker   ||
                flexKeyMaker instanceof FlexApplicationStringWithGroupKeyMaker ||
                flexKeyMaker instanceof FlexApplicationStringKeyMaker  ||
                flexKeyMaker instanceof FlexApplicationDscpAuditKeyMaker ||
                flexKeyMaker instanceof FlexSiteAddressPairApplicationDscpAuditKeyMaker ||
                flexKeyMaker instanceof FlexSiteAddressPairApplicationKeyMaker ||
                flexKeyMaker instanceof FlexSitePairApplicationDscpServiceProviderKeyMaker ||
                flexKeyMaker instanceof FlexSitePairApplicationServiceProviderKeyMaker ||
                flexKeyMaker instanceof AbstractFlexSsrcApplicationPortAddressDscpKeyMaker ||
                flexKeyMaker instanceof FlexSsrcApplicationDscpKeyMaker ||
                flexKeyMaker instanceof FlexApplicationProjectionKeyMaker ||
                flexKeyMaker instanceof PathResolutionFlexSiteAddressEntityPairApplicationKeyMaker ||
                flexKeyMaker instanceof PathResolutionFlexSiteAddressEntityPairApplicationDscpKeyMaker ||
                flexKeyMaker instanceof FlexSiteToSiteOutboundApplicationKeyMaker ||
                flexKeyMaker instanceof FlexSiteServiceProviderWanApplicationKeyMaker ||
                flexKeyMaker instanceof FlexDeviceInterfaceApplicationKeyMaker ||
                flexKeyMaker instanceof PathResolutionFlexRawFlowApplicationKeyMaker ||
                flexKeyMaker instanceof PathResolutionFlexRawFlowApplicationForPathKeyMaker ||
                flexKeyMaker instanceof AbstractPathResolutionFlexNineTupleStringKeyMaker ||
                flexKeyMaker instanceof FlexIPsPortsApplicationStringKeyMaker ||
                flexKeyMaker instanceof FlexKeyMakerTransferImpl ||
                flexKeyMaker instanceof FlexApplicationStringFlowDurationKeyMaker ||
                flexKeyMaker instanceof CombinedApplicationKeyExtractorServiceSetter ||
                flexKeyMaker instanceof DerivedKeysExtractorsServiceSetter ) {
                return true;
            }
        }

        // the filter may also need the NBAR mapping
        return NodeFlowUtils.requiresNbarMapping(newFilter);
    }

    /**
     * Stage one of the time-series protocol. It aggregates the window into per-key-maker interval
     * processors, returns top-N keys and running totals per processor index, and keeps the
     * processors for stage two.
     */
    private Collection<NodeResult> processFlexKeyTimeseriesAggregation(UUID requestId, NodeFlowFlexKeyTimeseriesAggregatorRequest nodeFlowRequest) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeFlowRequest);

        List<NodeResult> results = new ArrayList<>();
        // A new process id names the stage-one state kept for stage two. It travels back to the
        // caller in the result and must come back in the stage-two request.
        final UUID processId = UUID.randomUUID();
        long execStartTime = System.currentTimeMillis();

        FileLocations fileLocations = this.fileLocations;
        UUID contextId = nodeFlowRequest.getContextId();
        ReportDefinition reportDefinition = nodeFlowRequest.getReportDefinition();
        DeviceSerial deviceSerial = nodeFlowRequest.getDeviceSerial();
        TotalDataSortBy totalDataSortBy = nodeFlowRequest.getTotalDataSortBy();
        long startTime = nodeFlowRequest.getStartTime();
        long endTime = nodeFlowRequest.getEndTime();
        long intervalMilliseconds = nodeFlowRequest.getIntervalMilliseconds();
        ResolvedNFDisplayFilter originalDisplayFilter = nodeFlowRequest.getOriginalDisplayFilter();
        NFDataDirectionMatchType dataDirectionMatchType = nodeFlowRequest.getDataDirectionMatchType();
        String flexSearchString = nodeFlowRequest.getFlexSearchString();
        String displayFilterName = nodeFlowRequest.getDisplayFilterName();
        int topNDatasetCount = nodeFlowRequest.getTopNDatasetCount();
        TimeFilter timeFilter = nodeFlowRequest.getTimeFilter();
        LiveActionPerformanceInfoService performanceInfoService = liveActionPerformanceInfoService;
        final FlowStoreName flowStoreName = nodeFlowRequest.getFlowStoreName();
        final List<DeviceSerial> deviceSerials = nodeFlowRequest.getDeviceSerials();
        final List<QueryLocation> queryLocations = resolveQueryLocations(flowStoreName, reportDefinition.getReportType(), nodeFlowRequest.getFlowTechnologyType(), deviceSerials, startTime, endTime);
        QueryPath rawOptionsQueryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(deviceSerials);

        List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions = nodeFlowRequest.getFlowTechnologyTypeDefinitions();
        Filter newFilter = (Filter) SerializationUtils.deserialize(SerializationUtils.serialize(nodeFlowRequest.getFilter()));
        newFilter.setCountryLookup(countryLookup);

        OtherAggregationInfo otherAggregationInfo = nodeFlowRequest.getOtherAggregationInfo();
        FieldValueOverrideConfig valueOverrideConfig = null;
        if (otherAggregationInfo != null) {
            valueOverrideConfig = FieldValueOverrideConfig.from(otherAggregationInfo);
        }

        DeviceToInterfaceInfoMap deviceTointerfaceInfoMap = nodeFlowRequest.getDeviceTointerfaceInfoMap();
        final FlexKeyMakerFilterPairs newFlexKeyMakerPairs = FlexKeyMakerFilterPairs.makeNewFlexKeyMakers(nodeFlowRequest.getFlexKeyMakerFilterPairs());
        FlowStore flowStoreToUse;

        // Unlike the plain aggregation, only the long-term branch logs, and the raw store is both
        // the explicit and the fallback choice.
        switch (flowStoreName) {
            case LONGTERM_FLOW_STORE:
                flowStoreToUse = longTermFlowStore;
                LOGGER.info("using long term report store for " + reportDefinition.getReportType() + "-" + flowTechnologyTypeDefinitions.get(0));
                break;
            case RAW_FLOW_STORE:
            default:
                flowStoreToUse = rawFlowStore;
                break;
        }

        DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter = new DeviceToInterfaceInfoMapForFilter(deviceTointerfaceInfoMap);
        NFFlowSamplerOptionsQueryTask nfFlowSamplerOptionsQueryTask = new NFFlowSamplerOptionsQueryTask(rawFlowStore, endTime, rawOptionsQueryPath);
        // Here the sampler lookup runs before the NBAR lookup. Both read the raw store under the
        // same request id.
        ImmutableMap<FlowSampler, Integer> flowSamplerMapFromDevice = callCancellableTask(requestId, nfFlowSamplerOptionsQueryTask);
        boolean isCombinedNbarIdToNameMapNeeded = isCombinedNbarIdToNameMapNeeded(newFlexKeyMakerPairs, newFilter);

        Map<ByteBuffer, String> combinedNbarIdIntToNameMap = new HashMap<>();
        Map<String, String> combinedNbarIdToNameMap = new HashMap<>();

        if (isCombinedNbarIdToNameMapNeeded) {
            NFNbarQueryTask nfNbarQueryTask = new NFNbarQueryTask(rawFlowStore, endTime, rawOptionsQueryPath, liveActionPerformanceInfoService);
            NFNbarQueryResult nbarQueryResult = callCancellableTask(requestId, nfNbarQueryTask);
            combinedNbarIdIntToNameMap.putAll(nbarQueryResult.getCombinedNbarIdToNameMap());
            combinedNbarIdToNameMap.putAll(nbarQueryResult.getCombinedNbarMap());
        }

        NodeFlowUtils.handleSpecialCaseFilters(newFilter, portAssignmentsManager, customApplicationResolver, viptelaDpiApplicationResolver,
                                               dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap, null, userDefinedEntityProperties, deviceTointerfaceInfoMap, siteResolver, capacityService);
        NodeFlowUtils.handleSpecialCaseFlexKeyMakerFilterPairs(newFlexKeyMakerPairs, dataDirectionMatchType,
                                                               originalDisplayFilter, countryLookup, appGroupProperties, portAssignmentsManager,
                                                               customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, dynamicCustomApplicationManager, userDefinedEntityProperties,
                                                               deviceTointerfaceInfoMap, siteResolver, wanService, this, combinedNbarIdIntToNameMap, null, newFilter, valueOverrideConfig, new OptionsQueryScope(endTime, deviceSerials), capacityService);

        setupNbarAttributes(reportDefinition.getReportType(), newFlexKeyMakerPairs.getFlexKeyMakers(), rawOptionsQueryPath, endTime, requestId, combinedNbarIdToNameMap);

        // factory for interval data instances based on the report's aggregation definition
        FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory
                = FlexIntervalDataInstanceFactory.makeFactory(appGroupProperties, reportDefinition.getFlexAggregationDefinition(), reportDefinition.useFastAggregation());
        // App Perf / App Troubleshooting reports with two key makers get a running-total processing for the second key maker
        FlexIntervalProcessing[] flexProcessingTypes;
        FlexIntervalProcessing totalFlexProcessingType;
        // There are three layouts. Two-key-maker App Perf or App Troubleshooting reports get a
        // concurrent processor for key maker 0 and a no-op running total for key maker 1.
        // AND-processing reports get one concurrent processor per key maker plus an optional total
        // built on key maker 0. Everything else gets one processor for key maker 0.
        if ((ReportTypeDto.APP_PERF.equals(reportDefinition.getReportType()) || ReportTypeDto.APP_TROUBLESHOOTING_OVER_TIME.equals(reportDefinition.getReportType())) &&
            newFlexKeyMakerPairs.getFlexKeyMakers().length == 2) {

            FlowStoreFlexIntervalConcurrentProcessing flowStoreFlexIntervalProcessing
                    = new FlowStoreFlexIntervalConcurrentProcessing(newFlexKeyMakerPairs.getFlexKeyMakers()[0], reportDefinition,
                                                                    flexIntervalDataInstanceFactory, totalDataSortBy,
                                                                    startTime, endTime, timeFilter, topNDatasetCount, fileLocations.getAppDataDir());

            NoOpRunningTotalFlexIntervalProcessing noOpRunningTotalFlexIntervalProcessing
                    = new NoOpRunningTotalFlexIntervalProcessing(reportDefinition, newFlexKeyMakerPairs.getFlexKeyMakers()[1], deviceSerial,
                                                                 totalDataSortBy, startTime, endTime);
            flexProcessingTypes = new FlexIntervalProcessing[2];
            flexProcessingTypes[0] = flowStoreFlexIntervalProcessing;
            flexProcessingTypes[1] = noOpRunningTotalFlexIntervalProcessing;
            totalFlexProcessingType = null;
        } else if (reportDefinition.isAndProcessing()) {
            List<FlexIntervalProcessing> processingList = new ArrayList<>();
            for (FlexKeyMaker flexKeyMaker : newFlexKeyMakerPairs.getFlexKeyMakers()) {
                FlowStoreFlexIntervalConcurrentProcessing flowStoreFlexIntervalProcessing = new FlowStoreFlexIntervalConcurrentProcessing(flexKeyMaker, reportDefinition, flexIntervalDataInstanceFactory, totalDataSortBy, startTime, endTime, timeFilter, topNDatasetCount, fileLocations.getAppDataDir());

                processingList.add(flowStoreFlexIntervalProcessing);
            }

            flexProcessingTypes = new FlexIntervalProcessing[processingList.size()];
            processingList.toArray(flexProcessingTypes);
            // The extra total processor exists only when the report aggregates a total from all
            // keys.
            if (reportDefinition.isAggregateTotalFromAllKeys()) {
                FlowStoreFlexIntervalConcurrentProcessing flowStoreFlexIntervalProcessing
                        = new FlowStoreFlexIntervalConcurrentProcessing(newFlexKeyMakerPairs.getFlexKeyMakers()[0], reportDefinition, flexIntervalDataInstanceFactory, totalDataSortBy, startTime, endTime, timeFilter, topNDatasetCount, fileLocations.getAppDataDir());
                totalFlexProcessingType = flowStoreFlexIntervalProcessing;
            } else {
                totalFlexProcessingType = null;
            }
        } else {
            FlowStoreFlexIntervalConcurrentProcessing flowStoreFlexIntervalConcurrentProcessing
                    = new FlowStoreFlexIntervalConcurrentProcessing(newFlexKeyMakerPairs.getFlexKeyMakers()[0], reportDefinition, flexIntervalDataInstanceFactory, totalDataSortBy, startTime, endTime, timeFilter, topNDatasetCount, fileLocations.getAppDataDir());
            flexProcessingTypes = new FlexIntervalProcessing[1];
            flexProcessingTypes[0] = flowStoreFlexIntervalConcurrentProcessing;
            totalFlexProcessingType = null;
        }

        // The total processor, when present, is appended last. Example: an AND report with three
        // key makers and a total uses indices 0 to 2 for the key makers and 3 for the total; stage
        // two relies on the same indices.
        FlexIntervalProcessing[] allFlexIntervalProcessingTypes = flexProcessingTypes;
        if (totalFlexProcessingType != null) {
            allFlexIntervalProcessingTypes = (FlexIntervalProcessing[]) ArrayUtils.addAll(flexProcessingTypes, new FlexIntervalProcessing[]{totalFlexProcessingType});
        }

        final String params = "contextId:" + contextId.toString() +
                        ",store:" + flowStoreToUse.getInstanceName() +
                        ",reportTypeDto:" + reportDefinition.getReportType() +
                        ",deviceSerials:" + deviceSerials.size() +
                        ",flexSearch:" + flexSearchString +
                        ",displayFilter:" + displayFilterName +
                        ",startTime:" + new Date(startTime) +
                        ", endTime:" + new Date(endTime) +
                        ",duration:" + (endTime - startTime);
        LOGGER.info("processFlexKeyTimeseriesAggregation: " + reportDefinition.getReportType() + "," + params);

        // From here on the processors belong to this aggregator. They are closed on failure below,
        // in stage two, or when the server is removed.
        FlexKeyAggregatorTimeSeriesNodeProcess aggregator = new FlexKeyAggregatorTimeSeriesNodeProcess(flexProcessingTypes, totalFlexProcessingType,
                                                                                                        intervalMilliseconds, appGroupProperties, influxReportStore);
        // Registered like the plain aggregator, so a cancel during stage one reaches it.
        FlexKeyAggregator oldFlexKeyByteAggregator = cancellableFlexKeyByteAggregator.put(requestId, aggregator);
        if (oldFlexKeyByteAggregator == EMPTY_PLACEHOLDER_KEYAGGREGATOR) {
            aggregator.cancel();
        }
        if (nodeFlowRequest.isCancelled()) {
            aggregator.cancel();
        }
        LOGGER.info("startTime: " + new Date(startTime));
        LOGGER.info("endTime: " + new Date(endTime));

        Pair<TemplateFilter, Boolean> templateFilterInfo = NodeFlowUtils.getTemplateFilter(newFlexKeyMakerPairs.getFlexKeyMakers(), flowTechnologyTypeDefinitions, flowStoreToUse);
        FlexMetadata drillDownFlexMetadata = null;
        FlexKeyAggregatorResult result;
        try {
            result = aggregator.aggregate(nodeId, flowStoreToUse, queryLocations, templateFilterInfo.getSecond(), templateFilterInfo.getFirst(), timeFilter, startTime, endTime, newFilter, deviceToInterfaceInfoMapForFilter,
                                                              reportDefinition, newFlexKeyMakerPairs, reportDefinition.isAndProcessing(), reportDefinition.getFlexAggregationDefinition(), totalDataSortBy.getInfoElementId(),
                                                              FlowSamplerUtils.getFlowSamplerMap(flowSamplerMapFromDevice, userDefinedSampleRatioService.getSettings()),
                                                              flexFilterEvaluator, nodeFlowRequest.getFlexSearchString(), performanceInfoService, nodeFlowRequest.getFlowBinDuration());
        } catch (RuntimeException e) {
            cancellableFlexKeyByteAggregator.remove(requestId);
            closeTimeSeriesProcessing(aggregator);
            throw e;
        }

        // drillDownFlexMetadata is kept so that the per-processor metadata collected below can be
        // merged with it as well.
        if (!flowStoreName.equals(FlowStoreName.RAW_FLOW_STORE)) {
            List<BareTemplate> queryFlowTemplates = queryLocations.stream()
                    .flatMap(queryLocation -> flowStoreToUse.queryFlowTemplates(
                                                                  new FlowStoreQueryParams()
                                                                        .setDataSource(queryLocation.getDataSource())
                                                                        .setQueryPath(queryLocation.getQueryPath())
                                                                        .setTimeRange(queryLocation.getTimeRange())
                                                                        .setTemplateFilter(DRILLDOWN_TEMPLATE_FILTER))
                                                               .stream())
                    .map(Template::getBareTemplate)
                    .distinct()
                    .collect(Collectors.toList());
            if (!queryFlowTemplates.isEmpty()) {
                FlexMetadataProcessor flexMetadataProcessor = new FlexMetadataProcessorConcurrent();
                for (BareTemplate template : queryFlowTemplates) {
                    flexMetadataProcessor.process(template);
                }

                FlexMetadataMerger flexMetadataMerger = new FlexMetadataMerger();
                flexMetadataMerger.merge(result.getMetadata());
                drillDownFlexMetadata = flexMetadataProcessor.getMetadata();
                flexMetadataMerger.merge(drillDownFlexMetadata);
                FlexMetadata newFlexMetadata = flexMetadataMerger.getMetadata();

                result = new FlexKeyAggregatorResult(newFlexMetadata, result);
            }
        }

        Map<Integer, Map<FlexDataEntry, FlexIntervalData>> runningTotal = new HashMap<>();
        Map<Integer, List<FlexDataEntry>>  topNTotalData = new HashMap<>();
        FlexMetadata metadata = new FlexMetadata();
        // Top-N keys and running totals are collected per processor index, skipping no-op
        // processors. The metadata is overwritten on each pass, so the last concurrent processor's
        // metadata, merged with the drill-down metadata, is the one returned.
        for (int i = 0; i < allFlexIntervalProcessingTypes.length; i++) {
            if (allFlexIntervalProcessingTypes[i] instanceof FlowStoreFlexIntervalConcurrentProcessing) {
                FlowStoreFlexIntervalConcurrentProcessing flexIntervalAggregationProcesing = (FlowStoreFlexIntervalConcurrentProcessing)allFlexIntervalProcessingTypes[i];
                long debugPreTopNTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                List<FlexDataEntry> topNTotalDataPerProcessing = flexIntervalAggregationProcesing.getTopNTotalData();
                topNTotalData.put(i, topNTotalDataPerProcessing);
                Map<FlexDataEntry, FlexIntervalData> runningTotalPerProcessing = flexIntervalAggregationProcesing.getRunningTotal();
                runningTotal.put(i, runningTotalPerProcessing);
                metadata = flexIntervalAggregationProcesing.getMetadata();
                if (drillDownFlexMetadata != null) {
                    FlexMetadataMerger flexMetadataMerger = new FlexMetadataMerger();
                    flexMetadataMerger.merge(metadata);
                    flexMetadataMerger.merge(drillDownFlexMetadata);
                    metadata = flexMetadataMerger.getMetadata();
                }
                LOGGER.debug("TOP N TIME: {} secs", () -> ((System.currentTimeMillis() - debugPreTopNTime) / 1000.0f));
            }
        }

        // In the two-key-maker App Perf layout, index 1 is the no-op processor. The top-N map is
        // replaced by a map holding only the no-op processor's top 2000 entries under index 0.
        if ((ReportTypeDto.APP_PERF.equals(reportDefinition.getReportType()) || ReportTypeDto.APP_TROUBLESHOOTING_OVER_TIME.equals(reportDefinition.getReportType())) &&
            flexProcessingTypes.length == 2) {

            topNTotalData = new HashMap<>();
            topNTotalData.put(0, ((NoOpRunningTotalFlexIntervalProcessing)flexProcessingTypes[1]).getTopNTotalData(TOP_RETURN_SIZE));
        }

        // The aggregator is unregistered from cancellation and parked under the process id; its
        // processors stay open until stage two or handleServerRemoved.
        results.add(new NodeFlowFlexKeyTimeseriesAggregatorResult(nodeId, processId, result, runningTotal, topNTotalData, metadata));
        liveActionPerformanceInfoService.addPerformanceInfo("FlexKeyByteAggregatorTimeSeriesThreaded-" + reportDefinition.getReportName(), "*/" + nodeId.getUuid().toString(), params, result, execStartTime);
        cancellableFlexKeyByteAggregator.remove(requestId);
        twoStageTimeSeries.put(processId, aggregator);
        cleanCancellableTasks(requestId);
        LOGGER.debug("done with the nodeFlowDistribution call");

        return results;
    }

    /**
     * Stage two builds the series for the keys the caller chose across nodes, using the processors
     * kept by stage one, then closes them.
     */
    private Collection<NodeResult> processFlexKeyTimeSeriesAggregationStageTwo(UUID requestId, NodeFlowFlexKeyTimeseriesAggregatorStageTwoRequest nodeRequest) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeRequest);
        long execStartTime = System.currentTimeMillis();

        LOGGER.debug(() -> "processing twoStage: " + requestId + ", " + nodeRequest.getProcessId());
        List<NodeResult> results = new ArrayList<>();
        // A missing id means stage one failed, stage two already ran, or the server was removed;
        // an empty list is returned in that case.
        FlexKeyAggregatorTimeSeriesNodeProcess aggregator = twoStageTimeSeries.get(nodeRequest.getProcessId());
        if (aggregator == null) {
            LOGGER.debug("aggregator is null; returning");
            return results;
        }

        // Registered again under the stage-two request id, so cancelRequest can stop the dataset
        // building.
        FlexKeyAggregator oldFlexKeyByteAggregator = cancellableFlexKeyByteAggregator.put(requestId, aggregator);
        if (oldFlexKeyByteAggregator == EMPTY_PLACEHOLDER_KEYAGGREGATOR) {
            LOGGER.debug("oldFlexKeyByteAggregator is null; already cancelled");
            aggregator.cancel();
            LOGGER.debug("oldFlexKeyByteAggregator is null; already cancelled. cancell aggregator. ");
        }

        FlexIntervalProcessing[] flexProcessingTypes = aggregator.getFlexIntervalProcessing();
        FlexIntervalProcessing totalFlexProcessingType = aggregator.getTotalFlexIntervalProcessing();

        try {
            // A no-op request produces no result but still reaches the finally block, so the
            // processors are closed either way.
            if (nodeRequest.isNoOp()) {
                LOGGER.debug("twoStage is a noOP");
            } else {
                long startTime = nodeRequest.getStartTime();
                long endTime = nodeRequest.getEndTime();
                long intervalMilliseconds = nodeRequest.getIntervalMilliseconds();
                // Keys chosen across all nodes, per processor index, decide which series each
                // processor builds.
                Map<Integer, List<FlexDataEntry>> allNodeTopTenKey = nodeRequest.getAllNodeTopTenKey();

                Map<Integer, FlexAggregatorDatasets> flexDatasets = new HashMap<>();
                Map<Integer, Map<Long, FlexDataEntry>> flexTotalDatasets = new HashMap<>();
                LOGGER.debug("processing flexProcessingTypes");
                FlexIntervalProcessing[] allFlexIntervalProcessingTypes = flexProcessingTypes;
                if (totalFlexProcessingType != null) {
                    allFlexIntervalProcessingTypes = (FlexIntervalProcessing[]) ArrayUtils.addAll(flexProcessingTypes, new FlexIntervalProcessing[]{totalFlexProcessingType});
                }
                // Indices follow the stage-one layout with the total processor last; a no-op
                // processor gets no entry.
                for (int i = 0; i < allFlexIntervalProcessingTypes.length; i++) {
                    if (allFlexIntervalProcessingTypes[i] instanceof FlowStoreFlexIntervalConcurrentProcessing) {
                        FlowStoreFlexIntervalConcurrentProcessing flexIntervalAggregationProcesing = (FlowStoreFlexIntervalConcurrentProcessing)allFlexIntervalProcessingTypes[i];

                        List<FlexDataEntry> topTen = allNodeTopTenKey.get(i);
                        long preDataTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                        flexDatasets.put(i, flexIntervalAggregationProcesing.getDatasets(topTen, intervalMilliseconds));
                        LOGGER.debug("TOTAL DATA TIME: {} secs", () -> ((System.currentTimeMillis() - preDataTime) / 1000.0f));
                        long preTotalData = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                        flexTotalDatasets.put(i, flexIntervalAggregationProcesing.getTotalDatasets(intervalMilliseconds, startTime, endTime));
                        LOGGER.debug("TOTAL TOTAL TIME: {} secs", () -> ((System.currentTimeMillis() - preTotalData) / 1000.0f));
                    }
                }

                // The point count is all dataset result entries plus all total-series entries.
                // Example: datasets of 10 and 12 results and a total map of 24 entries give 46.
                long pointsCount = flexDatasets.values().stream().map(FlexAggregatorDatasets::getDatasets).flatMap(Collection::stream).map(FlexAggregatorDataset::getResults).mapToLong(Collection::size).sum();
                pointsCount += flexTotalDatasets.values().stream().map(Map::values).mapToLong(Collection::size).sum();

                String params = "contextId:" + nodeRequest.getContextId().toString() +
                                ",deviceSerials:" + nodeRequest.getDeviceSerials().size() +
                                ",startTime:" + new Date(startTime) +
                                ",endTime:" + new Date(endTime) +
                                ",duration:" + (endTime - startTime);

                // The point count fills all three numeric count slots of this performance record.
                liveActionPerformanceInfoService.addPerformanceInfo("FlexKeyByteAggregatorTimeSeriesThreaded-SeriesGeneration", "*/" + nodeId.getUuid().toString(), params, pointsCount, pointsCount, pointsCount, (System.currentTimeMillis() - execStartTime), execStartTime);
                results.add(new NodeFlowFlexKeyTimeseriesAggregatorStageTwoResult(nodeRequest.getProcessId(), flexDatasets, flexTotalDatasets));
            }

            return results;
        } finally {
            // Runs on success, on a no-op and on an exception, so a stage-one aggregator is closed
            // once stage two has been attempted for it.
            cleanFlexKeyTimeSeriesAggregation(requestId, nodeRequest, aggregator);
        }
    }

    /**
     * Unregisters the stage-two request, forgets the process id, and closes and clears every
     * processor of the aggregator.
     */
    private void cleanFlexKeyTimeSeriesAggregation(UUID requestId, NodeFlowFlexKeyTimeseriesAggregatorStageTwoRequest nodeRequest, FlexKeyAggregatorTimeSeriesNodeProcess aggregator) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(nodeRequest);
        ValidationUtils.checkNull(aggregator);

        cancellableFlexKeyByteAggregator.remove(requestId);
        twoStageTimeSeries.remove(nodeRequest.getProcessId());
        closeTimeSeriesProcessing(aggregator);

        cancellableFlexKeyByteAggregator.remove(requestId);
        twoStageTimeSeries.remove(nodeRequest.getProcessId());
    }

    /**
     * Turns the store choice into the locations the aggregators scan.
     */
    private List<QueryLocation> resolveQueryLocations(FlowStoreName flowStoreName, ReportTypeDto reportType, FlowTechnologyType flowTechnologyType, List<DeviceSerial> deviceSerials, long startMillis, long endMillis) {
        ValidationUtils.checkNull(flowStoreName);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(flowTechnologyType);
        ValidationUtils.checkNull(deviceSerials);

        QueryPath queryPath;

        switch (flowStoreName) {
            case LONGTERM_FLOW_STORE:
                // Long-term locations come from the schema manager per report type, technology and
                // device list. The raw store, and any other store name, gets one location over all
                // data sources for the full window.
                return longTermStoreSchemaManager.resolveQueryLocationsForDevices(reportType, flowTechnologyType, deviceSerials, startMillis, endMillis);
            case RAW_FLOW_STORE:
            default:
                queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(deviceSerials);
                return Arrays.asList(new QueryLocation(DataSource.ALL, queryPath, new TimeRange(startMillis, endMillis)));
        }
    }

    /**
     * Marker only: call returns null and cancel does nothing, which is what cancelRequest reaches
     * when the same request is cancelled twice.
     */
    private static class EmptyCancellable implements Cancellable {

        @Override
        public Object call() throws Exception {
            return null;
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Marker for the aggregator map: aggregate returns null and the other methods do nothing, so
     * cancelling the same request twice is harmless.
     */
    private static class EmptyFlexKeyAggregator implements FlexKeyAggregator {

        @Override
        public FlexKeyAggregatorResult aggregate(NodeId nodeId, FlowStore flowStore, List<QueryLocation> queryLocations, boolean isOnlyUnknown, TemplateFilter templateFilter,
                                                 TimeFilter timeFilter, long startTime, long endTime, final Filter filter, DeviceToInterfaceInfoMapForFilter deviceTointerfaceInfoMap, ReportDefinition reportDefinition,
                                                 FlexKeyMakerFilterPairs flexKeyMakerFilterPairs, boolean isAndProcessing, FlexAggregationAlgorithmDefinition flexAggregationDefinition,
                                                 InfoElementId sortByInfoElementId, ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap, FlexFilterEvaluator flexFilterEvaluator, String flexSearchString,
                                                 LiveActionPerformanceInfoService performanceInfoService, FlowBinDuration flowBinDuration) {
            return null;
        }

        @Override
        public void cancel() {

        }

        @Override
        public void setTopReturnSize(Integer topReturnSize) {

        }
    }
}
