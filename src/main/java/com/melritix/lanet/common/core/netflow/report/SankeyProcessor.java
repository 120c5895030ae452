/*
 * Builds the data for a site-to-site Sankey chart: one table of application traffic between a
 * source and a destination site, and a second table that gives a status for each row. The
 * constructor turns the request's time range and optional bin indices into a fixed window.
 * process() fetches the basic application traffic for that window through the report cache and
 * gives every record a status reference id. The status comes from BFD performance data if there is
 * any, otherwise from the PFR query, otherwise from medianet jitter and loss or the record's own
 * flow data. It then keeps the top applications by bytes, re-aggregates the records in memory and
 * drops rows without traffic. cancel() may run on another thread: it sets a volatile flag that
 * process() checks before each query, and it cancels whichever cache request is in flight.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.functor.aggregate.Aggregator;
import com.melritix.commons.functor.aggregate.Aggregators;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.core.filter.FilterElement;
import com.melritix.lanet.commons.core.filter.FilterOperator;
import com.melritix.lanet.commons.core.flexentry.util.FFValidFieldMapper;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.commons.core.interfaces.HistoricalInterfaceInfoLookup;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.netflow.util.AggregatedRecordLookupBuilder;
import com.melritix.lanet.commons.core.netflow.util.AggregatedRecordLookupImpl;
import com.melritix.lanet.commons.core.netflow.util.ExtractorWithAggregator;
import com.melritix.lanet.commons.core.netflow.util.MultiElementsKeyGenerators;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.nfstore.flex.entry.NetFlowEntryUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexInMemoryAggregationTask;
import com.melritix.lanet.server.core.reporting.ReportExecutionTask;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;
import com.melritix.lanet.server.core.tech.netflow.util.NFFilterUtils;
import com.melritix.lanet.server.rest.FlexSearchUtils;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.reports.cachestore.FlowReportCacheKey;
import com.melritix.lanet.server.rest.reports.cachestore.ReportCacheManager;
import com.melritix.lanet.server.rest.reports.cachestore.ReportSubTimeRangesConfig;
import com.melritix.lanet.server.rest.requests.SiteToSiteSankeyRequest;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.rest.responses.ResponseUtils;
import com.melritix.lanet.server.rest.responses.topology.application.FlowData;
import com.melritix.lanet.server.viptela.ViptelaBfdDataFilter;
import com.melritix.lanet.server.viptela.ViptelaBfdManager;
import com.melritix.lanet.server.viptela.ViptelaPerformanceData;
import com.melritix.lanet.server.viptela.dto.SiteToSiteSpKey;
import com.melritix.lanet.server.viptela.dto.SiteToSiteSpSlaClassKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One instance serves one request. All fields are fixed by the constructor, except the two
 * volatile fields used for cancellation.
 */
public class SankeyProcessor {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Number of top applications kept when the request leaves maxNumberOfTopApplicationsToShow
     * null.
     */
    private static final int DEFAULT_TOP_N = 10;

    /**
     * Application name that generateFlexSearchString adds as a hide element when
     * hideSmartProbeData is set.
     */
    private static final String SMART_PROBE_APP = NetFlowEntryBusinessLogic.SMART_PROBE_DERIVED_APPLICATION.getName();

    /**
     * Names set on the two tables of the result. process() renames the table from parseResults to
     * CORE_TABLE_NAME, so clients can tell it from the status table.
     */
    private static final String REFERENCE_TABLE_NAME = "StatusReferenceTable";

    private static final String CORE_TABLE_NAME = "CoreTable";

    /**
     * Key column of the status reference table, and also returned in SankeyResult. Core table rows
     * carry the same id, which process() stores on every record under this element, so each row
     * can be matched to its status row.
     */
    private static final InfoElementResource REFERENCE_ID_INFO_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_APP_STATUS_REFERENCE_ID.getId());

    /**
     * This and the next two resources are the other columns of the status reference table: source
     * type, group name and status display name.
     */
    private static final InfoElementResource STATUS_SOURCE_INFO_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_APP_STATUS_SOURCE_TYPE.getId());

    private static final InfoElementResource GROUP_NAME_INFO_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_GROUP_NAME.getId());

    private static final InfoElementResource GROUP_STATUS_INFO_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_APPLICATION_STATUS.getId());

    /**
     * Collaborators, each checked non-null in the constructor before use.
     */
    private final SdfConfigManager sdfConfigManager;

    private final UserDefinedEntityProperties userDefinedEntityProperties;

    /**
     * Serves all three report queries and is also called by cancel() to stop the query in flight.
     */
    private final ReportCacheManager cacheManager;

    private final UserAccountManager userAccountManager;

    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    private final ViptelaBfdManager viptelaBfdManager;

    private final PortAssignmentsManager portAssignmentsManager;

    /**
     * Read from the request, with null treated as false, and passed to
     * FlexSankeyPostProcessKeyMaker together with the set of kept applications.
     */
    private final boolean showRemainingApplicationsAsOther;

    /**
     * When true, generateFlexSearchString hides SMART_PROBE_APP unless the user's filter already
     * selects an application with a non-NOT_EQUALS operator.
     */
    private final boolean hideSmartProbeData;

    /**
     * Upper bound on the applications kept in process(). A value of zero or below keeps none,
     * because the selection loop's condition fails on its first test.
     */
    private final Integer maxNumberOfTopApplicationsToShow;

    /**
     * The user's filter from the request. Only the basic search string starts from it; the
     * medianet and PFR searches are built from an empty builder.
     */
    private final ComposedFilter flexSearch;

    private final String username;

    /**
     * Site names from the request; they are not null-checked here and are used directly in the
     * search strings and the BFD filter.
     */
    private final String srcSite;

    private final String dstSite;

    /**
     * Window bounds in milliseconds, taken from the chosen sub-ranges rather than straight from
     * the request.
     */
    private final long startTime;

    private final long endTime;

    /**
     * Written by cancel(), possibly from another thread. process() reads it before each of its
     * queries and throws CancelledException if it is set.
     */
    private volatile boolean isCancelled = false;

    /**
     * Key of the cache request now running, or null between requests. getResultsFromCacheManager
     * sets and clears it, and cancel() reads it.
     */
    private volatile FlowReportCacheKey currentlyRunningKey = null;

    /**
     * Checks every argument for null, copies the request options with defaults, and resolves the
     * time window. The full range is split into sub-ranges by the config. A null startIndex means
     * the first sub-range and a null endIndex means the last one. For example, with 12 sub-ranges,
     * startIndex 3 and endIndex null, the window runs from the start of sub-range 3 to the end of
     * sub-range 11. Bad indices cause an IllegalArgumentException.
     */
    public SankeyProcessor(SdfConfigManager sdfConfigManager,
                           UserDefinedEntityProperties userDefinedEntityProperties,
                           ReportCacheManager cacheManager,
                           UserAccountManager userAccountManager,
                           HistoricalDeviceInfoService historicalDeviceInfoService,
                           ViptelaBfdManager viptelaBfdManager,
                           PortAssignmentsManager portAssignmentsManager,
                           SiteToSiteSankeyRequest sankeyRequest,
                           String username,
                           ReportSubTimeRangesConfig sankeyChartBinSizeConfig) {
        // All checks run before any field is assigned. sankeyRequest and sankeyChartBinSizeConfig
        // are dereferenced below, so a null would otherwise fail later with a less clear error.
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(cacheManager);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(viptelaBfdManager);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(sankeyRequest);
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(sankeyChartBinSizeConfig);

        this.sdfConfigManager = sdfConfigManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.cacheManager = cacheManager;
        this.userAccountManager = userAccountManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.viptelaBfdManager = viptelaBfdManager;
        this.portAssignmentsManager = portAssignmentsManager;
        this.username = username;

        srcSite = sankeyRequest.getSrcSite();
        dstSite = sankeyRequest.getDstSite();
        Boolean hideSmartProbeData = sankeyRequest.getHideSmartProbeData();
        // The request carries boxed flags; null falls back to false, so the field can be a
        // primitive.
        this.hideSmartProbeData = hideSmartProbeData == null ? false : hideSmartProbeData;
        Boolean showRemainingApplicationsAsOther = sankeyRequest.getShowRemainingApplicationsAsOther();
        this.showRemainingApplicationsAsOther = showRemainingApplicationsAsOther == null ? false : showRemainingApplicationsAsOther;
        Integer maxNumberOfTopApplicationsToShow = sankeyRequest.getMaxNumberOfTopApplicationsToShow();
        // Null falls back to DEFAULT_TOP_N, which is 10. Other values, including zero and negative
        // ones, are kept as given.
        this.maxNumberOfTopApplicationsToShow = maxNumberOfTopApplicationsToShow == null ? DEFAULT_TOP_N : maxNumberOfTopApplicationsToShow;
        this.flexSearch = FlexSearchUtils.fromRequest(sankeyRequest.getFlexSearch());

        long timeRangeStart = sankeyRequest.getTimeRangeStartTime();
        long timeRangeEnd = sankeyRequest.getTimeRangeEndTime();
        Integer startIndex = sankeyRequest.getStartIndex();
        Integer endIndex = sankeyRequest.getEndIndex();

        // The indices refer to the list as returned by normalizeToFiveMins, not to the raw split,
        // so both calls must happen before the indices are resolved.
        List<TimeRange> subTimeRanges = sankeyChartBinSizeConfig.breakIntoSubTimeRanges(timeRangeStart, timeRangeEnd);
        subTimeRanges = DateTimeUtils.normalizeToFiveMins(subTimeRanges);
        int resolvedStartIndex = startIndex == null ? 0 : startIndex;
        // On an empty list this default would be -1, but the validation below checks for an empty
        // collection before the bounds test.
        int resolvedEndIndex = endIndex == null ? subTimeRanges.size() - 1 : endIndex;
        validateIndexOrThrowIllegalArgumentException(subTimeRanges, resolvedStartIndex, resolvedEndIndex);

        // Taking the start of the first chosen sub-range and the end of the last one means every
        // sub-range between them is inside the window.
        startTime = subTimeRanges.get(resolvedStartIndex).getStartMillis();
        endTime = subTimeRanges.get(resolvedEndIndex).getEndMillis();
    }

    /**
     * An empty list is rejected by checkEmptyCollection before the bounds test. The bounds test
     * accepts a non-negative startIndex no greater than endIndex, with an endIndex no greater than
     * the last index, and
     * throws IllegalArgumentException otherwise.
     */
    private void validateIndexOrThrowIllegalArgumentException(List<TimeRange> subTimeRanges, int startIndex, int endIndex) {
        ValidationUtils.checkEmptyCollection(subTimeRanges);
        // Worked case with 5 sub-ranges: (0,4) and (2,2) return; (2,1) fails the order test, (0,5)
        // fails the upper bound and (-1,3) fails the lower bound.
        if (startIndex >= 0 && startIndex <= endIndex && endIndex <= subTimeRanges.size() - 1) {
            return;
        } else {
            throw new IllegalArgumentException("Invalid startIndex: " + startIndex + ", endIndex: " + endIndex);
        }
    }

    /**
     * Builds a config from DEFAULT_DURATION_TO_BIN_COUNT_MAP. The startIndex and endIndex that the
     * constructor reads are positions in the sub-ranges such a config produces.
     */
    public static ReportSubTimeRangesConfig createSankeyTimeRangesConfig() {
        return new ReportSubTimeRangesConfig(ReportSubTimeRangesConfig.DEFAULT_DURATION_TO_BIN_COUNT_MAP);
    }

    /**
     * Builds a lookup from PFR records, keyed by service provider and DSCP. The service provider
     * is resolved through historical interface info and user-defined properties. Records that
     * share a key are combined with the max aggregator on FlowStatus. The priority best-match key
     * generator decides how a basic record's key fields are matched. process() queries this with
     * each basic record and uses the first value, or NO_DATA when the list is empty.
     */
    private AggregatedRecordLookupImpl buildPfrLookup(List<DataRecord> pfrDataRecords) {
        List<Extractor<DataRecord, ? extends Object>> pfrKeyExtractor =
                Arrays.asList(
                        DataRecordExtractors.extractServiceProvider(new HistoricalInterfaceInfoLookup(historicalDeviceInfoService),
                                userDefinedEntityProperties),
                        DataRecordExtractors.DSCP_VALUE);
        List<ExtractorWithAggregator<DataRecord, FlowStatus, FlowStatus>> pfrValueExtractor =
                Arrays.asList(
                        new ExtractorWithAggregator<>(DataRecordExtractors.FLOW_STATUS, Aggregators.getMaxAggregator()));

        AggregatedRecordLookupBuilder aggregatedRecordLookupBuilder =
                new AggregatedRecordLookupBuilder(pfrKeyExtractor, pfrValueExtractor,
                        MultiElementsKeyGenerators.getPriorityBestMatchKeyGenerator());
        for (DataRecord dataRecord : pfrDataRecords) {
            // The same record is passed as both arguments, so key and value are taken from the one
            // PFR record.
            aggregatedRecordLookupBuilder.put(dataRecord, dataRecord);
        }
        AggregatedRecordLookupImpl pfrFlowStatusLookup = aggregatedRecordLookupBuilder.build();

        return pfrFlowStatusLookup;
    }

    /**
     * Builds a lookup from medianet records, keyed by service provider, DSCP and application name.
     * The values are listed in the order jitter mean (max), loss event count (sum), packet
     * expected count (sum) and packet loss count (sum). process() reads positions 0, 2 and 3, so
     * this order must not change. Example: two records with the same key, expected counts 100 and
     * 200 and loss counts 1 and 3, give 300 at position 2 and 4 at position 3.
     */
    private AggregatedRecordLookupImpl buildMedianetLookup(List<DataRecord> medianetDataRecords) {
        List<Extractor<DataRecord, ? extends Object>> medianetKeyExtractor =
                Arrays.asList(
                        DataRecordExtractors.extractInfoElement(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER),
                        DataRecordExtractors.extractInfoElement(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS),
                        DataRecordExtractors.extractInfoElement(SnmpInfoElements.APPLICATION_NAME));

        // Each raw value is converted from an unsigned integer to a long before aggregation. One
        // max aggregator and one sum aggregator instance are shared by the extractors below.
        Aggregator<Long, Long> maxAggregator = Aggregators.getMaxAggregator();
        Aggregator<Long, Long> sumAggregator = Aggregators.getSumAggregator(Long.class);
        List<ExtractorWithAggregator<DataRecord, Long, Long>> medianetValueExtractor =
                Arrays.asList(
                        new ExtractorWithAggregator<>(DataRecordExtractors.extractInfoElement(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN)
                                .andThen(GeneralExtractors.UNSIGNED_INTEGER_TO_LONG), maxAggregator),
                        new ExtractorWithAggregator<>(DataRecordExtractors.extractInfoElement(SnmpInfoElements.LOSS_EVENT_COUNT)
                                .andThen(GeneralExtractors.UNSIGNED_INTEGER_TO_LONG), sumAggregator),
                        new ExtractorWithAggregator<>(DataRecordExtractors.extractInfoElement(SnmpInfoElements.PACKET_EXPECTED_COUNT)
                                .andThen(GeneralExtractors.UNSIGNED_INTEGER_TO_LONG), sumAggregator),
                        new ExtractorWithAggregator<>(DataRecordExtractors.extractInfoElement(SnmpInfoElements.PACKET_LOSS_COUNT)
                                .andThen(GeneralExtractors.UNSIGNED_INTEGER_TO_LONG), sumAggregator));

        AggregatedRecordLookupBuilder aggregatedRecordLookupBuilder =
                new AggregatedRecordLookupBuilder(medianetKeyExtractor, medianetValueExtractor,
                        MultiElementsKeyGenerators.getPriorityBestMatchKeyGenerator());
        for (DataRecord dataRecord : medianetDataRecords) {
            aggregatedRecordLookupBuilder.put(dataRecord, dataRecord);
        }
        AggregatedRecordLookupImpl<DataRecord, Long, Long> medianetPerfDataLookup = aggregatedRecordLookupBuilder.build();

        return medianetPerfDataLookup;
    }

    /**
     * Regroups performance data by source site, destination site and source service provider, with
     * an inner map from SLA class name to data. Example: the keys (A,B,sp1,gold) and
     * (A,B,sp1,silver) become one outer key (A,B,sp1) holding gold and silver. If two entries map
     * to the same outer key and class, the one iterated later wins. An empty input gives an empty
     * map, which process() reads as having no BFD data.
     */
    private static Map<SiteToSiteSpKey, Map<String, ViptelaPerformanceData>>
    transformMap(Map<SiteToSiteSpSlaClassKey, ViptelaPerformanceData> originalMap) {
        ValidationUtils.checkNull(originalMap);
        Map<SiteToSiteSpKey, Map<String, ViptelaPerformanceData>> resultMap = new HashMap<>();
        for (Map.Entry<SiteToSiteSpSlaClassKey, ViptelaPerformanceData> entry : originalMap.entrySet()) {
            final SiteToSiteSpSlaClassKey siteToSiteSpSlaClassKey = entry.getKey();
            SiteToSiteSpKey key = new SiteToSiteSpKey(siteToSiteSpSlaClassKey.getSourceSite(),
                    siteToSiteSpSlaClassKey.getDestinationSite(), siteToSiteSpSlaClassKey.getSrcServiceProvider());
            String slaClass = siteToSiteSpSlaClassKey.getSlaClassName();
            // The inner map is created the first time an outer key is seen, so each outer key gets
            // exactly one inner map.
            Map<String, ViptelaPerformanceData> classPerformanceMap = resultMap.get(key);
            if (classPerformanceMap == null) {
                classPerformanceMap = new HashMap<>();
                resultMap.put(key, classPerformanceMap);
            }
            classPerformanceMap.put(slaClass, entry.getValue());
        }
        return resultMap;
    }

    /**
     * Runs the whole report. Records come from the basic query. Each record gets a status id from
     * the first source that has data: BFD, then PFR, then medianet (merged into the record before
     * its flow data is read), then the record's flow data alone. The records are then cut to the
     * top applications and re-aggregated. Cancellation surfaces as CancelledException, and cache
     * failures are logged and rethrown.
     */
    public SankeyResult process() throws Exception {
        if (isCancelled) {
            throw new ReportExecutionTask.CancelledException(null);
        }

        // The viewable device set is used for both phantom checks and goes into every cache key,
        // so the results are limited to what this user may see.
        Set<DeviceSerial> userViewableDevice = UserDeviceUtils.getViewableDeviceSerials(userAccountManager,
                historicalDeviceInfoService, sdfConfigManager, username, true);

        // A site counts as phantom when none of the user's viewable devices belong to it. A
        // phantom source site gets no site entity filter in the basic search, and a phantom
        // destination site gets none in the medianet and PFR searches.
        boolean isSrcSitePhantom = SiteHelperUtils
                .getViewableDevicesForSite(srcSite, userDefinedEntityProperties, sdfConfigManager, userViewableDevice).isEmpty() ? true :
                false;
        boolean isDstSitePhantom = SiteHelperUtils
                .getViewableDevicesForSite(dstSite, userDefinedEntityProperties, sdfConfigManager, userViewableDevice).isEmpty() ? true :
                false;

        String basicAvcFlexSearchString = generateFlexSearchString(isSrcSitePhantom);
        FlowReportCacheKey basicAvcCacheKey = createSankeyReportKey(username, startTime, endTime,
                basicAvcFlexSearchString, userViewableDevice);
        NFTopAggregationGrabResult basicAvcResult = getResultsFromCacheManager(basicAvcCacheKey);

        // Both strings are built here, even when the queries they serve are skipped, because
        // SankeyResult returns all three search strings.
        String medianetFlexSearchString = generateMedianetFlexSearchString(srcSite, dstSite, isDstSitePhantom);
        String pfrFlexSearchString = generatePfrFlexSearchStringForDetSite(srcSite, dstSite, isDstSitePhantom);

        // Only the first list of top entries is used. These records get status ids in place below,
        // and the same list is later post-processed and passed to getTopApplicationsByBytes.
        List<FlexDataEntry> basicAvcRecords = basicAvcResult.getTopNFlexDataEntries().get(0);
        // This default stays for the medianet and flow-data-only paths; the BFD and PFR paths
        // overwrite it.
        SankeySourceType sankeySourceType = SankeySourceType.AVC_MEDIANET;

        boolean hasBfdData = false;
        Set<String> srcSites = new HashSet<>();
        srcSites.add(srcSite);
        Set<String> dstSites = new HashSet<>();
        dstSites.add(dstSite);
        // The filter holds just this site pair; the three other criteria are left null.
        ViptelaBfdDataFilter dataFilter = new ViptelaBfdDataFilter(srcSites, dstSites, null, null, null);
        // Starts empty so that a failed BFD query below leaves an empty map, which sends control
        // into the PFR and medianet fallbacks.
        Map<SiteToSiteSpSlaClassKey, ViptelaPerformanceData> siteToSiteSpSlaClassPerformanceMap = new HashMap<>();
        if (isCancelled) {
            throw new ReportExecutionTask.CancelledException(null);
        }
        try {
            siteToSiteSpSlaClassPerformanceMap =
                    this.viptelaBfdManager.getPerformanceData(startTime, endTime, dataFilter,
                            viptelaBfdManager.getRecordAggregators().getSiteToSiteDetailAggregator());
        } catch (Exception e) {
            // Do not fail the report; continue without BFD data.
            LOGGER.warn("Error running Viptela BFD query.", e);
        }

        Map<SiteToSiteSpKey, Map<String, ViptelaPerformanceData>> srcServiceProviderToPerformanceDataMap =
                transformMap(siteToSiteSpSlaClassPerformanceMap);
        Set<String> slaClasses = new HashSet<>();
        // If BFD data exist
        if (!srcServiceProviderToPerformanceDataMap.isEmpty()) {
            // The SLA classes come from every returned key. They are used to give NO_DATA rows to
            // any service provider that has traffic but no BFD entry.
            hasBfdData = true;
            slaClasses = siteToSiteSpSlaClassPerformanceMap.keySet().stream()
                    .map(SiteToSiteSpSlaClassKey::getSlaClassName).collect(Collectors.toSet());
        }

        // statusGroups collects the rows of the status reference table. valueToStatusIdMap hands
        // out ids 0, 1, 2 and so on, in the order values are first seen. Example on the PFR path:
        // records with statuses NO_DATA, X and NO_DATA get ids 0, 1 and 0.
        Set<GroupStatus> statusGroups = new HashSet<>();
        Map<String, Integer> valueToStatusIdMap = new HashMap<>();
        Integer nextStatusId = 0;
        if (hasBfdData) {
            // On this path the id stands for a service provider, not a status, and each provider
            // gets one reference row per SLA class. Example: sp1 present with gold and silver, and
            // sp2 absent while the classes are {gold, silver}. Then id 0 gets two rows with BFD
            // statuses and id 1 gets two NO_DATA rows.
            sankeySourceType = SankeySourceType.BFD;
            for (FlexDataEntry dataEntry : basicAvcRecords) {
                DataRecord dataRecord = dataEntry.getDataRecord();
                // HashMap accepts a null key, so records with no service provider all share one
                // status id.
                String serviceProvider = DataRecordExtractors.extractInfoElement(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER).extract(dataRecord);

                Integer statusId = valueToStatusIdMap.get(serviceProvider);
                if (statusId == null) {
                    statusId = nextStatusId++;
                    valueToStatusIdMap.put(serviceProvider, statusId);
                }

                // The lookup uses the requested site pair, matching the single pair in the BFD
                // filter.
                Map<String, ViptelaPerformanceData> srcSpSlaClassStatus = srcServiceProviderToPerformanceDataMap.get(
                        new SiteToSiteSpKey(srcSite, dstSite, serviceProvider));
                if (srcSpSlaClassStatus == null) {
                    for (String slaClass : slaClasses) {
                        statusGroups.add(new GroupStatus(statusId, slaClass, FlowStatus.NO_DATA, sankeySourceType));
                    }
                } else {
                    for (Map.Entry<String, ViptelaPerformanceData> slaclassStatus : srcSpSlaClassStatus.entrySet()) {
                        statusGroups.add(new GroupStatus(statusId, slaclassStatus.getKey(),
                                slaclassStatus.getValue().getStatus(), sankeySourceType));
                    }
                }
                // Stores the id under the status reference id element. That element is in the
                // post-process report's display list, so the id shows up on core table rows.
                dataEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_APP_STATUS_REFERENCE_ID, statusId);
            }
        } else {
            // Checked again before each further query, so a cancel between queries stops before
            // new work starts.
            if (isCancelled) {
                throw new ReportExecutionTask.CancelledException(null);
            }
            // PFR is queried only when there is no BFD data.
            FlowReportCacheKey pfrCacheKey = createPfrReportKey(username, startTime, endTime, pfrFlexSearchString, userViewableDevice);
            NFTopAggregationGrabResult pfrResult = getResultsFromCacheManager(pfrCacheKey);
            List<DataRecord> pfrDataRecords = getResultAsDataRecords(pfrResult);

            if (!pfrDataRecords.isEmpty()) {
                sankeySourceType = SankeySourceType.PFR;

                AggregatedRecordLookupImpl pfrFlowStatusLookup = buildPfrLookup(pfrDataRecords);

                for (FlexDataEntry dataEntry : basicAvcRecords) {
                    FlowStatus flowStatus = FlowStatus.NO_DATA;

                    FlexDataRecord dataRecord = dataEntry.getFlexDataRecord();
                    // An empty list means no PFR key matched the record, and the status stays
                    // NO_DATA. Otherwise the single aggregated max status is first.
                    List<FlowStatus> flowStatusList = pfrFlowStatusLookup.get(dataRecord.getDataRecord());
                    if (!flowStatusList.isEmpty()) {
                        flowStatus = flowStatusList.get(0);
                    }
                    // Ids here are keyed by status enum name, so all records with the same status
                    // share one id, and the group name is the status display name.
                    Integer statusId = valueToStatusIdMap.get(flowStatus.name());
                    if (statusId == null) {
                        statusId = nextStatusId++;
                        valueToStatusIdMap.put(flowStatus.name(), statusId);
                    }
                    statusGroups.add(new GroupStatus(statusId, flowStatus.getDisplayName(), flowStatus, sankeySourceType));
                    dataRecord.setGhostValue(SnmpInfoElements.LIVEACTION_APP_STATUS_REFERENCE_ID, statusId);
                }
            } else {
                if (isCancelled) {
                    throw new ReportExecutionTask.CancelledException(null);
                }
                // Medianet is queried only when neither BFD nor PFR returned data.
                FlowReportCacheKey medianetKey = createMedianetInboundReportKey(username, startTime, endTime,
                        medianetFlexSearchString, userViewableDevice);
                NFTopAggregationGrabResult medianetResult = getResultsFromCacheManager(medianetKey);
                List<DataRecord> medianetDataRecords = getResultAsDataRecords(medianetResult);

                if (!medianetDataRecords.isEmpty()) {
                    AggregatedRecordLookupImpl<DataRecord, Long, Long> medianetPerfDataLookup =
                            buildMedianetLookup(medianetDataRecords);
                    for (FlexDataEntry dataEntry : basicAvcRecords) {
                        FlowStatus flowStatus = FlowStatus.NO_DATA;

                        FlexDataRecord dataRecord = dataEntry.getFlexDataRecord();
                        // Position 1, the loss event count, is computed by the lookup but not read
                        // here.
                        List<Long> medianetPerfData = medianetPerfDataLookup.get(dataEntry.getDataRecord());
                        if (!medianetPerfData.isEmpty()) {
                            // PACKET_EXPECTED_COUNT and PACKET_LOSS_COUNT
                            long fractionLoss =
                                    NetFlowEntryBusinessLogic.getFractionLoss(medianetPerfData.get(2), medianetPerfData.get(3));
                            // Both values are set on the record before getFlowData is called on
                            // it, so that call runs with the medianet loss and jitter already
                            // present.
                            dataRecord.setGhostValue(SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS,
                                    new UnsignedInteger((int) fractionLoss));
                            // JITTER_MEAN
                            dataRecord.setGhostValue(
                                    SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS,
                                    new UnsignedInteger(medianetPerfData.get(0).intValue()));
                        }
                        // A null flow data leaves the status at NO_DATA; otherwise its worst
                        // status is used.
                        FlowData flowData = NetFlowEntryUtils.getFlowData(dataRecord, null, null);
                        if (flowData != null) {
                            flowStatus = flowData.getWorstStatus();
                        }

                        Integer statusId = valueToStatusIdMap.get(flowStatus.name());
                        if (statusId == null) {
                            statusId = nextStatusId++;
                            valueToStatusIdMap.put(flowStatus.name(), statusId);
                        }
                        statusGroups.add(new GroupStatus(statusId, flowStatus.getDisplayName(), flowStatus, sankeySourceType));
                        dataRecord.setGhostValue(SnmpInfoElements.LIVEACTION_APP_STATUS_REFERENCE_ID, statusId);
                    }
                } else {
                    // No medianet data
                    for (FlexDataEntry dataEntry : basicAvcRecords) {
                        FlowStatus flowStatus = FlowStatus.NO_DATA;

                        FlexDataRecord dataRecord = dataEntry.getFlexDataRecord();
                        // With no medianet data, the status comes only from the fields the record
                        // already holds.
                        FlowData flowData = NetFlowEntryUtils.getFlowData(dataRecord, null, null);
                        if (flowData != null) {
                            flowStatus = flowData.getWorstStatus();
                        }

                        Integer statusId = valueToStatusIdMap.get(flowStatus.name());
                        if (statusId == null) {
                            statusId = nextStatusId++;
                            valueToStatusIdMap.put(flowStatus.name(), statusId);
                        }
                        statusGroups.add(new GroupStatus(statusId, flowStatus.getDisplayName(), flowStatus, sankeySourceType));
                        dataRecord.setGhostValue(SnmpInfoElements.LIVEACTION_APP_STATUS_REFERENCE_ID, statusId);
                    }
                }

            }

        }
        // Now filter the record based on just the top N applications
        List<String> topApplications = getTopApplicationsByBytes(basicAvcRecords);

        Set<String> applicationsToKeep = new HashSet<>();
        // Example: a limit of 2 and applications [web 900, mail 500, dns 20] keep web and mail. A
        // limit of 10 with those three keeps all three.
        for (int i = 0; i < maxNumberOfTopApplicationsToShow && i < topApplications.size(); i++) {
            applicationsToKeep.add(topApplications.get(i));
        }

        // The kept set and the showRemainingApplicationsAsOther flag go to the key maker that
        // regroups rows during the in-memory aggregation.
        ReportDefinition postProcessReport =
                createSankeyPostProcessReport(applicationsToKeep, showRemainingApplicationsAsOther);
        List<FlexDataEntry> postProcessedResult = postProcessSankeyReportData(postProcessReport, basicAvcRecords);

        // Changes postProcessedResult in place by removing rows without positive OUT_BYTES. The
        // returned list names key fields for parseResults to drop when no kept row has a valid
        // combined id.
        List<InfoElementId> keyFieldsToRemove = filterInvalidResultAddGetKeyFieldsToRemove(postProcessedResult);

        List<FlexFieldMapper> mappers = new ArrayList<>();
        // The mapper is given only the Vxx id element.
        mappers.add(new FFValidFieldMapper(Arrays.asList(SnmpInfoElements.LIVEACTION_VXX_ID.getId())));
        // Only the first table is used. It is built from the basic query's cache key, converted to
        // report params, and from the basic result's dataset names, sort order, options manager
        // and user message.
        AggregationResultsResource coreTable =
                ResponseUtils.parseResults(portAssignmentsManager, postProcessReport, convert(basicAvcCacheKey),
                        postProcessedResult, keyFieldsToRemove, mappers,
                        basicAvcResult.getDatasetNameMap(), basicAvcCacheKey.getDataSortBy(),
                        basicAvcResult.getFlexFlowOptionsManager(),
                        basicAvcResult.getUserMessage()).get(0);
        coreTable.setName(CORE_TABLE_NAME); // rename the table

        // Built from every group collected above, including groups whose records were later
        // dropped by the top-N cut or the zero-byte filter.
        AggregationResultsResource statusReferenceTable = getStatusReferenceTable(statusGroups);

        return new SankeyResult(coreTable, statusReferenceTable, REFERENCE_ID_INFO_ELEMENT_RESOURCE, topApplications,
                        basicAvcFlexSearchString, pfrFlexSearchString, medianetFlexSearchString);
    }

    /**
     * May be called while process() runs on another thread. Setting the flag stops process() at
     * its next check. Cancelling the running key stops a query that is already waiting on the
     * cache.
     */
    public void cancel() {
        isCancelled = true;

        // The volatile field is read once into a local, so the null check and the cancel call see
        // the same key even if getResultsFromCacheManager clears the field in between.
        FlowReportCacheKey currentlyRunningKey = this.currentlyRunningKey;
        if (currentlyRunningKey != null) {
            cacheManager.cancel(currentlyRunningKey);
        }
    }

    /**
     * Builds one row per GroupStatus. The key columns are the status id and the group name; the
     * summary columns are id, source type, group name and status display name. Example on the PFR
     * path: NO_DATA with id 0 becomes key (0, NO_DATA display name) with source "PFR" as given by
     * the enum's toString.
     */
    private AggregationResultsResource getStatusReferenceTable(Set<GroupStatus> groupStatuses) {
        ValidationUtils.checkNull(groupStatuses);

        AggregationResultsResource result = new AggregationResultsResource();
        result.setName(REFERENCE_TABLE_NAME);
        // Key fields
        result.setAggregationKeyInfo(Arrays.asList(REFERENCE_ID_INFO_ELEMENT_RESOURCE,
                GROUP_NAME_INFO_ELEMENT_RESOURCE));
        // Output data structure
        result.setSummaryFieldData(Arrays.asList(REFERENCE_ID_INFO_ELEMENT_RESOURCE,
                STATUS_SOURCE_INFO_ELEMENT_RESOURCE, GROUP_NAME_INFO_ELEMENT_RESOURCE,
                GROUP_STATUS_INFO_ELEMENT_RESOURCE));

        // Values
        groupStatuses.stream().forEach(groupStatus -> {
            AggregationKey key = new AggregationKey();
            key.addInfoElementResourceIdValuePair(REFERENCE_ID_INFO_ELEMENT_RESOURCE.getId(),
                    groupStatus.getStatusId());
            key.addInfoElementResourceIdValuePair(GROUP_NAME_INFO_ELEMENT_RESOURCE.getId(),
                    groupStatus.getGroupName());

            // A LinkedHashMap keeps the values in the same order as the summary field list set
            // above.
            LinkedHashMap<String, Object> summaryData = new LinkedHashMap<>();
            summaryData.put(REFERENCE_ID_INFO_ELEMENT_RESOURCE.getId(), groupStatus.getStatusId());
            summaryData.put(STATUS_SOURCE_INFO_ELEMENT_RESOURCE.getId(),
                    groupStatus.getSourceType().toString());
            summaryData.put(GROUP_NAME_INFO_ELEMENT_RESOURCE.getId(), groupStatus.getGroupName());
            summaryData.put(GROUP_STATUS_INFO_ELEMENT_RESOURCE.getId(),
                    groupStatus.getGroupStatus().getDisplayName());
            result.addSummaryData(key, summaryData, null);
        });
        return result;
    }

    /**
     * Copies the device, interface, sort, direction, times and search string from the cache key
     * into report params. It uses no display filter and wraps the millisecond times in Date.
     */
    private static NetFlowReportParams convert(FlowReportCacheKey cacheKey) {
        return new NetFlowReportParams(cacheKey.getDeviceSerial(), cacheKey.getDeviceInterface(),
                cacheKey.getDataSortBy().name(), cacheKey.getDirection(),
                NFDisplayFilter.newInstance(NFFilterUtils.getNoDisplayFilter()),
                new Date(cacheKey.getStartTime()), new Date(cacheKey.getEndTime()),
                cacheKey.getFlexSearchString());
    }

    /**
     * Removes, through the iterator, every row whose signed truncated OUT_BYTES is null or not
     * positive. Once a kept row has a combined id other than INVALID_UNSIGNED_LONG, no further ids
     * are checked. If any kept row has such an id the method returns an empty list; otherwise it
     * returns five id and VRF-related key fields. Example: bytes 0, 500 (invalid id) and 300
     * (valid id) remove the first row and return an empty list. An empty input returns the five
     * fields.
     */
    private static List<InfoElementId> filterInvalidResultAddGetKeyFieldsToRemove(List<FlexDataEntry> result) {
        boolean hasValidValueForVxxIdKeyField = false;
        Iterator<FlexDataEntry> i = result.iterator();
        while (i.hasNext()) {
            FlexDataEntry flexDataEntry = i.next();
            DataRecord dataRecord = flexDataEntry.getFlexDataRecord().getDataRecord();
            Long outBytes = DataRecordExtractors.OUT_BYTES_SIGNED_TRUNCATED.extract(dataRecord);
            if (outBytes != null && outBytes > 0) {
                if (!hasValidValueForVxxIdKeyField) {
                    UnsignedLong id =
                            DataRecordExtractors.COMBINED_VXX_ID_OR_INVALID_VALUE.extract(dataRecord);
                    hasValidValueForVxxIdKeyField = !NFResources.INVALID_UNSIGNED_LONG.equals(id);
                }
            } else {
                i.remove();
            }
        }

        return hasValidValueForVxxIdKeyField ? Collections.emptyList() :
                CollectionUtils.toImmutableList(SnmpInfoElements.LIVEACTION_VXX_ID.getId(),
                        SnmpInfoElements.VIPTELA_VPN_ID.getId(),
                        SnmpInfoElements.ROUTING_VRF_SERVICE.getId(),
                        SnmpInfoElements.ROUTING_VRF_INPUT.getId(),
                        SnmpInfoElements.LIVEACTION_VXLAN_VNI.getId());
    }

    private String generateFlexSearchString(boolean isSrcSitePhantom) {
        ComposedFilter.Builder flexSearchBuilder = ComposedFilter.getBuilder(flexSearch);
        // Starts from a copy builder of the user's filter and adds WAN entity, source site and
        // destination site show elements.
        flexSearchBuilder.addShowElement(FlexSearchStringUtils.ENTITY_WAN_FLEX_SYNTAX)
                .addShowElement(FlexSearchStringUtils.SITE_SOURCE_FLEX_SYNTAX, srcSite)
                .addShowElement(FlexSearchStringUtils.SITE_DESTINATION_FLEX_SYNTAX, dstSite);
        // The site entity filter is skipped for the literal names Internet and Unknown and for a
        // phantom source site.
        if (!srcSite.equals("Internet") && !srcSite.equals("Unknown") && !isSrcSitePhantom) {
            flexSearchBuilder.addShowElement(FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX, srcSite);
        }

        if (hideSmartProbeData) {
            FilterElement filterElement = flexSearch.getElements().get(FlexSearchStringUtils.APP_FLEX_SYNTAX);
            // Hides the application only if the user's filter has no application element or
            // excludes with NOT_EQUALS. A user filter that selects applications with any other
            // operator is left as it is.
            if (filterElement == null || filterElement.getOperator().equals(FilterOperator.NOT_EQUALS)) {
                flexSearchBuilder.addHideElement(FlexSearchStringUtils.APP_FLEX_SYNTAX, SMART_PROBE_APP);
            }
        }
        return flexSearchBuilder.build().getFlexSearchString();
    }

    /**
     * Unlike the basic search, this search ignores the user's filter and puts the site entity
     * filter on the destination site, with the same Internet, Unknown and phantom exceptions.
     */
    private String generateMedianetFlexSearchString(String srcSite, String dstSite, boolean isDstSitePhantom) {
        ComposedFilter.Builder flexSearchBuilder = ComposedFilter.getBuilder();
        flexSearchBuilder
                .addShowElement(FlexSearchStringUtils.SITE_SOURCE_FLEX_SYNTAX, srcSite)
                .addShowElement(FlexSearchStringUtils.SITE_DESTINATION_FLEX_SYNTAX, dstSite)
                .addShowElement(FlexSearchStringUtils.ENTITY_WAN_FLEX_SYNTAX);

        if (!dstSite.equals("Internet") && !dstSite.equals("Unknown") && !isDstSitePhantom) {
            flexSearchBuilder.addShowElement(FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX, dstSite);
        }
        return flexSearchBuilder.build().getFlexSearchString();
    }

    /**
     * Returns the same string as the medianet search for the same arguments.
     */
    private String generatePfrFlexSearchStringForDetSite(String srcSite, String dstSite, boolean isDstSitePhantom) {
        return generateMedianetFlexSearchString(srcSite, dstSite, isDstSitePhantom);
    }

    /**
     * Publishes the key for cancel() before the blocking call. A null result is treated as a
     * cancelled request and raised as IllegalStateException. Cancellation is logged at info level
     * and other failures at error level, and both are rethrown. The finally block clears the key
     * on every exit, so cancel() between queries finds null.
     */
    private NFTopAggregationGrabResult getResultsFromCacheManager(FlowReportCacheKey cacheKey) throws Exception {
        try {
            currentlyRunningKey = cacheKey;
            NFTopAggregationGrabResult result = cacheManager.get(cacheKey);
            if (result == null) {
                throw new IllegalStateException("Request is cancelled. No Data Available.");
            }
            return result;
        } catch (ReportExecutionTask.CancelledException e) {
            LOGGER.info("Request was cancelled");
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error retrieving data from cache manager.", e);
            throw e; // rethrow
        } finally {
            currentlyRunningKey = null;
        }
    }

    /**
     * Sums OUT_BYTES per application name. Records missing either field are skipped, and records
     * that throw InvalidDataException are logged and skipped. The names are then sorted by total
     * bytes, highest first. Example: web 400, web 100 and mail 300 give [web, mail] with totals
     * 500 and 300. Names with equal totals come out in the HashMap's iteration order.
     */
    private static List<String> getTopApplicationsByBytes(List<FlexDataEntry> resultList) {
        List<String> topNApplications = new ArrayList<>();
        Map<String, Long> applicationToBytesMap = new HashMap<>();
        for (FlexDataEntry dataEntry : resultList) {
            try {
                String applicationName =
                        dataEntry.getFlexDataRecord().readFieldValueOrNull(SnmpInfoElements.APPLICATION_NAME);
                UnsignedLong bytes =
                        dataEntry.getFlexDataRecord().readFieldValueOrNull(SnmpInfoElements.OUT_BYTES);
                if (applicationName == null || bytes == null) {
                    continue;
                }
                Long existingBytes = applicationToBytesMap.get(applicationName);
                applicationToBytesMap.put(applicationName,
                        existingBytes == null ? bytes.longValue() : existingBytes + bytes.longValue());
            } catch (InvalidDataException e) {
                LOGGER.error("Invalid data record", e);
            }

        }

        List<Map.Entry<String, Long>> list = new ArrayList<>(applicationToBytesMap.entrySet());
        Comparator<Map.Entry<String, Long>> comparator = Comparator.comparing(Map.Entry::getValue);
        Collections.sort(list, comparator.reversed());

        for (int i = 0; i < list.size(); i++) {
            topNApplications.add(list.get(i).getKey());
        }

        return topNApplications;
    }

    /**
     * Unwraps the first list of top entries into plain data records. No entries give an empty
     * list, which process() treats as no data for that source.
     */
    private static List<DataRecord> getResultAsDataRecords(NFTopAggregationGrabResult result) {
        List<DataRecord> resultList = new ArrayList<>();
        List<FlexDataEntry> flexDataEntries = result.getTopNFlexDataEntries().get(0);
        for (FlexDataEntry flexDataEntry : flexDataEntries) {
            resultList.add(flexDataEntry.getDataRecord());
        }
        return resultList;
    }

    /**
     * Aggregates the flex records in memory with the report's key makers and a new application
     * group properties instance. Only the aggregated entries are returned; the second list of the
     * pair is ignored.
     */
    @SuppressWarnings("unchecked")
    private static List<FlexDataEntry> postProcessSankeyReportData(ReportDefinition postProcessReport, List<FlexDataEntry> flexDataEntries) {
        List<FlexDataRecord> dataRecords = flexDataEntries.stream().map(record -> record.getFlexDataRecord()).collect(Collectors.toList());
        FlexInMemoryAggregationTask aggregationTask = new FlexInMemoryAggregationTask();
        Pair<List<FlexDataEntry>, List<DataRecord>> postResult =
                aggregationTask.aggregateFlexDataRecords(
                        postProcessReport, postProcessReport.getFlexKeyMakers(),
                        dataRecords,
                        new ApplicationGroupPropertiesImpl());
        return postResult.getFirst();
    }

    /**
     * Defines the in-memory re-aggregation. Its dataset uses FlexSankeyPostProcessKeyMaker,
     * OUT_BYTES is the only aggregated field and is summed, and the display elements and their
     * labels shape the core table. The status reference id is among the display elements, which
     * keeps the link to the status reference table. Data direction is turned off.
     */
    private static ReportDefinition createSankeyPostProcessReport(Set<String> applicationsToKeep, boolean showOther) {
        ReportDefinition siteToSiteApplicationStatusReport = new ReportDefinition("Post Process Sankey Report",
                ReportGroup.APPLICATIONS,
                ReportTypeDto.SITE_TO_SITE_APPLICATION_STATUS,
                FlowTechnologyType.NETFLOW,
                Arrays.asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE),
                TotalDataSortBy.BIT_RATE,
                true,
                true);

        siteToSiteApplicationStatusReport.setGetAllDeviceToInterfaceMap(true);
        siteToSiteApplicationStatusReport.setIsFastLane(true);
        siteToSiteApplicationStatusReport.setDatasetDefinitions(new DatasetDefinition(
                new FlexSankeyPostProcessKeyMaker(applicationsToKeep, showOther)));
        siteToSiteApplicationStatusReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        // The aggregated template holds the single OUT_BYTES field, matching the one summed field
        // in the aggregation definition below.
        Template outBytesAggregationTemplate = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.OUT_BYTES).build();
        siteToSiteApplicationStatusReport.setAggregatedTemplate(outBytesAggregationTemplate);
        FlexAggregationAlgorithmDefinition outBytesAggregationDefinition =
                FlexAggregationAlgorithmDefinition.builder()
                        .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_BYTES.getId(), FlexAggregationAlgorithms.SUM)
                        .build();
        siteToSiteApplicationStatusReport.setAggregationDefinition(outBytesAggregationDefinition);
        siteToSiteApplicationStatusReport.setUseDataDirection(false);
        siteToSiteApplicationStatusReport.setDisplayInfoElementIds(
                SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                SnmpInfoElements.LIVEACTION_VXX_ID.getId(),
                SnmpInfoElements.APPLICATION_NAME.getId(),
                SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
                SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(),
                SnmpInfoElements.OUT_BYTES.getId(),
                SnmpInfoElements.LIVEACTION_APP_STATUS_REFERENCE_ID.getId(),
                SnmpInfoElements.LIVEACTION_BIT_RATE.getId());
        // Labels for the display elements above, in the same set of ids.
        Map<InfoElementId, String> nameMapping = new HashMap<>();
        nameMapping.put(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), "Source Site");
        nameMapping.put(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), "Destination Site");
        nameMapping.put(SnmpInfoElements.LIVEACTION_VXX_ID.getId(), "VRF");
        nameMapping.put(SnmpInfoElements.APPLICATION_NAME.getId(), "Application");
        nameMapping.put(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), "DSCP");
        nameMapping.put(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(), "Service Provider");
        nameMapping.put(SnmpInfoElements.LIVEACTION_APP_STATUS_REFERENCE_ID.getId(), "Status Id");
        nameMapping.put(SnmpInfoElements.OUT_BYTES.getId(), "Out Byte");
        nameMapping.put(SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), "Output Bit Rate");
        siteToSiteApplicationStatusReport.setDisplayNames(nameMapping);
        return siteToSiteApplicationStatusReport;
    }

    /**
     * Key for the basic query: all devices and interfaces, sorted by bytes, outbound, NETFLOW, no
     * business-hours limit, five-minute bins and aggregation chart. Only username, device set,
     * window and search string vary between calls.
     */
    private FlowReportCacheKey createSankeyReportKey(String username, Long startTime, Long endTime,
                                                     String flexSearchString,
                                                     Set<DeviceSerial> userViewableDevice) {

        return new FlowReportCacheKey(username, userViewableDevice,
                ReportTypeDto.SITE_TO_SITE_APPLICATION_STATUS,
                ReportingConstants.ALL_DEVICES_SERIAL, "All Interfaces", TotalDataSortBy.BYTE, "Outbound",
                startTime, endTime, flexSearchString, FlowTechnologyType.NETFLOW, BusinessHoursRange.NONE,
                FlowBinDuration.FIVE_MINUTES, ChartType.AGGREGATION);
    }

    /**
     * Same shape as the basic key, but for the medianet jitter report, sorted by jitter mean,
     * inbound, with MEDIANET technology.
     */
    private FlowReportCacheKey createMedianetInboundReportKey(String username, Long startTime, Long endTime,
                                                              String flexSearchString,
                                                              Set<DeviceSerial> userViewableDevice) {

        return new FlowReportCacheKey(username, userViewableDevice,
                ReportTypeDto.PERFMON_SITE_TO_SITE_APPLICATION_JITTER,
                ReportingConstants.ALL_DEVICES_SERIAL, "All Interfaces", TotalDataSortBy.JITTER_MEAN, "Inbound",
                startTime, endTime, flexSearchString, FlowTechnologyType.MEDIANET, BusinessHoursRange.NONE,
                FlowBinDuration.FIVE_MINUTES, ChartType.AGGREGATION);
    }

    /**
     * Same shape again for the PFR performance report, sorted by average loss, inbound, with PFR
     * technology.
     */
    private FlowReportCacheKey createPfrReportKey(String username, Long startTime, Long endTime, String flexSearchString,
                                                  Set<DeviceSerial> userViewableDevice) {
        return new FlowReportCacheKey(username, userViewableDevice,
                ReportTypeDto.PFR_PERFORMANCE_ALL,
                ReportingConstants.ALL_DEVICES_SERIAL, "All Interfaces", TotalDataSortBy.PFR_LOSS_AVG, "Inbound",
                startTime, endTime, flexSearchString, FlowTechnologyType.PFR, BusinessHoursRange.NONE,
                FlowBinDuration.FIVE_MINUTES, ChartType.AGGREGATION);
    }
}
