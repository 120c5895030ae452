/*
 * Serves the REST endpoints under /sda that feed the SD Access Sankey chart: one splits a
 * user-selected time range into 5-minute-aligned sub ranges, the other builds the chart data for
 * the whole range or for a chosen span of those sub ranges. getSankeyData validates the request,
 * builds one FlowReportCacheKey per queried range through a CacheKeyGenerator lambda, and reads
 * the report results from the ReportCacheManager. It then concatenates the flow entries,
 * post-processes them with SdaSankeyProcessor and an SdAccessDataRecordMerger, and fills in VN
 * names and user ids. Finally it drops entries without positive out bytes and converts the rest to
 * a table resource with IP, SGT and VNI field mappers. Metadata for the table comes from the first
 * result and the first key, so the key list must never be empty by the time those lookups run.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.netflow.report.SdAccessDataRecordMerger;
import com.melritix.lanet.common.core.netflow.report.SdaSankeyProcessor;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.flexentry.util.IpWithStringMapper;
import com.melritix.lanet.commons.core.flexentry.util.VxlanWithStringMapper;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexServerSideDatasetAggregator;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.services.ReplicateIpAddressProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionTask;
import com.melritix.lanet.server.core.sdaccess.VnNameResolver;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.core.tech.netflow.task.UserWarningMessage;
import com.melritix.lanet.server.core.tech.netflow.util.NFFilterUtils;
import com.melritix.lanet.server.core.user.UserType;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.FlexSearchUtils;
import com.melritix.lanet.server.rest.controllers.sankey.SankeyUtils;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.reports.cachestore.FlowReportCacheKey;
import com.melritix.lanet.server.rest.reports.cachestore.ReportCacheManager;
import com.melritix.lanet.server.rest.requests.SdaSankeyRequest;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.responses.ResponseUtils;
import com.melritix.lanet.server.rest.responses.SankeyMetadataResponse;
import com.melritix.lanet.server.rest.responses.SankeyResultResponse;
import com.melritix.lanet.server.rest.responses.SubTimeRangesResponse;
import com.melritix.lanet.server.rest.responses.reporting.DetailedAggregationDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReferencedTableData;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/sda", description = "For the SD Access Sankey Chart")
@Path("/sda")
public class SdAccessSankeyController extends AuthenticatedController {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used by every error response, so that REST exceptions are built against the current request.
     */
    @Context
    private UriInfo uriInfo;

    @Context
    private RemoteServerServices remoteServerServices;

    @Context
    private SdfConfigManager sdfConfigManager;

    @Context
    private UserDefinedEntityProperties userDefinedEntityProperties;

    @Context
    private GroupService groupService;

    /**
     * Source of every report result; each result is looked up with a FlowReportCacheKey built by
     * createSankeyReportKey.
     */
    @Context
    private ReportCacheManager cacheManager;

    @Context
    private SdfConfigManager configManager;

    @Context
    private UserAccountManager userAccountManager;

    @Context
    private HistoricalDeviceInfoService historicalDeviceInfoService;

    @Context
    private PxGridSessionStorageManager pxGridSessionStorageManager;

    @Context
    private UserIdManager userIdManager;

    @Context
    private VnNameResolver vnNameResolver;

    /**
     * Get list of sub time ranges from the time range selected by the end user.
     * The sub time ranges and the full time range are normalized to 5 minute intervals.
     *
     * @return List of sub time ranges from the selected time range.
     */
    @GET
    @Path("timeBreakDown")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the sub time ranges of the provided time range.",
            notes = "Currently only 5 minutes, 15 minutes, 1 hour, 6 hours, 1 day, 1 week are supported.",
            response = SubTimeRangesResponse.class
    )
    public SubTimeRangesResponse getTimeRangeBreakDowns(@ApiParam(value = "The start time of the full time range in epoch milliseconds", required = true) @QueryParam("timeRangeStart") Long timeRangeStart,
                                                        @ApiParam(value = "The end time of the full time range in epoch milliseconds", required = true) @QueryParam("timeRangeEnd") Long timeRangeEnd) {
        try {
            // The || short-circuits, so the end < start comparison only unboxes the two Longs
            // after both null checks pass. Equal start and end pass this check.
            if (timeRangeStart == null || timeRangeEnd == null || timeRangeEnd < timeRangeStart) {
                throw new IllegalArgumentException("Invalid time inputs, start time cannot be greater than end time.");
            }

            // The sub ranges come from the shared Sankey configuration. The same configuration
            // also decides in getSankeyData whether a duration is supported, so both endpoints
            // split a given range the same way.
            List<TimeRange> subTimeRanges = SankeyUtils.SANKEY_REPORT_SUB_TIME_RANGES_CONFIG.breakIntoSubTimeRanges(timeRangeStart, timeRangeEnd);

            /**
             * The timeranges are to be normalized to 5min interval.
             * The full timerange is normalized too so that we get the aligned timestamp.
             */
            List<TimeRange> normalizedSubTimeRanges = normalizeTo5MinInterval(subTimeRanges);
            // The full range is normalized on its own instead of being taken from the first and
            // last sub range, so the response's overall bounds use the same 5-minute alignment the
            // data query uses.
            TimeRange normalizedTimeRange = DateTimeUtils.normalizeToFiveMins(timeRangeStart, timeRangeEnd);
            long normalizedTimeRangeStartMillis = normalizedTimeRange.getStartMillis();
            long normalizedTimeRangeEndMillis = normalizedTimeRange.getEndMillis();

            return SankeyUtils.createSubTimeRangesResponse(normalizedSubTimeRanges, normalizedTimeRangeStartMillis, normalizedTimeRangeEndMillis);
        } catch (Exception exception) {
            // Any failure, including the IllegalArgumentException above, is logged and turned into
            // a 400 response that carries the exception message.
            LOGGER.error("", exception);
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, exception.getMessage(), uriInfo);
        }
    }

    /**
     * Get the data for the sankey chart
     * <p>
     * An exception is thrown if the selected time range cannot be broken down into sub time ranges.
     *
     * @param sankeyRequest details to build the sankey chart.
     * @return SankeyResultResponse that contains all the data for the sankey chart
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the data for the sankey chart", notes = "notes", response = SankeyResultResponse.class)
    public SankeyResultResponse getSankeyData(@ApiParam(value = "query params for the sankey", required = true) SdaSankeyRequest sankeyRequest) {
        try {
            // A null request body fails here and ends up as a 400 response through the catch block
            // at the end of the method.
            ValidationUtils.checkNull(sankeyRequest);

            // A null showOther flag is treated as false. It is passed on to the post-process
            // report definition together with the applications to keep.
            boolean showOther = false;
            if (sankeyRequest.getShowOther() != null) {
                showOther = sankeyRequest.getShowOther();
            }

            Integer startIndex = sankeyRequest.getStartIndex();
            Integer endIndex = sankeyRequest.getEndIndex();
            long timeRangeStart = sankeyRequest.getTimeRangeStartTime();
            long timeRangeEnd = sankeyRequest.getTimeRangeEndTime();
            if (timeRangeEnd < timeRangeStart) {
                throw new IllegalArgumentException("Invalid time inputs, start time cannot be greater than end time.");
            }

            // A null flex search string is replaced with "" so that generateCacheKeys can call
            // isEmpty on it without a null check.
            String flexSearchString = FlexSearchUtils.fromRequest(sankeyRequest.getFlexSearch()).getFlexSearchString();
            if (flexSearchString == null) {
                flexSearchString = "";
            }

            // The supported-duration check runs before breakIntoSubTimeRanges, so unsupported
            // durations are rejected with a clear message instead of failing later inside the
            // split.
            if (!SankeyUtils.SANKEY_REPORT_SUB_TIME_RANGES_CONFIG.isTimeRangeSupported(timeRangeStart, timeRangeEnd)) {
                throw new IllegalArgumentException("Invalid duration. Cannot break down the time ranges.");
            }

            // This is the timerange normalized, meaning it has been rounded to the nearest 5 minute range.
            // This is just to get the timerange for generating the cache key and query construction.
            TimeRange normalizeTimeRange = DateTimeUtils.normalizeToFiveMins(timeRangeStart, timeRangeEnd);
            long normalizeTimeRangeStartMillis = normalizeTimeRange.getStartMillis();
            long normalizeTimeRangeEndMillis = normalizeTimeRange.getEndMillis();

            // The split uses the raw request times, and each piece is then normalized on its own.
            // The cache keys are built from these normalized pieces, or from the normalized full
            // range.
            List<TimeRange> subTimeRanges = SankeyUtils.SANKEY_REPORT_SUB_TIME_RANGES_CONFIG.breakIntoSubTimeRanges(timeRangeStart, timeRangeEnd);

            subTimeRanges = normalizeTo5MinInterval(subTimeRanges);

            // Missing indices default to the whole list. For example, with 6 sub ranges a request
            // without indices resolves to 0 and 5, which isFullTimeRangeQuery treats as a full
            // query.
            int resolvedStartIndex = (startIndex == null) ? 0 : startIndex;
            int resolvedEndIndex = (endIndex == null) ? subTimeRanges.size() - 1 : endIndex;

            if (!SankeyUtils.areValidIndices(subTimeRanges, resolvedStartIndex, resolvedEndIndex)) {
                // The message shows the indices as sent, so an index the request left out appears
                // as null here.
                throw new IllegalArgumentException("Invalid startIndex: " + startIndex + ", endIndex: " + endIndex);
            }

            boolean isFullTimeRangeQuery = isFullTimeRangeQuery(resolvedStartIndex, resolvedEndIndex, subTimeRanges);
            // The viewable device set is computed once and captured by the lambda below, so every
            // cache key of this request carries the same username and device set.
            Set<DeviceSerial> userViewableDevice = UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, sdfConfigManager, getUsername(), true);

            CacheKeyGenerator cacheKeyGenerator = (s, e, f) -> createSankeyReportKey(s, e, f, userViewableDevice);
            List<FlowReportCacheKey> reportCacheKeys = generateCacheKeys(isFullTimeRangeQuery, subTimeRanges, resolvedStartIndex, resolvedEndIndex, normalizeTimeRangeStartMillis, normalizeTimeRangeEndMillis, flexSearchString, cacheKeyGenerator);

            // Each key's result is fetched in key order. Any missing, cancelled or failing entry
            // aborts the whole request, so the results list matches the keys one to one.
            List<NFTopAggregationGrabResult> reportResults = getResultsFromCacheManager(reportCacheKeys);

            List<FlexDataEntry> sankeyResult = extractFlexDataEntry(reportResults);

            // A copy is made because the set may be filled below. When the request names no
            // applications, the top applications by bytes from the unprocessed entries are kept
            // instead.
            Set<String> applicationsToKeep = new HashSet<>(extractApplicationNames(sankeyRequest.getApplications()));

            // The top applications are ranked from the combined raw entries before any filtering.
            // The same list is returned to the client in the response.
            List<String> topApplications = SdaSankeyProcessor.getTopApplicationsByBytes(sankeyResult);

            if (applicationsToKeep.isEmpty()) {
                applicationsToKeep.addAll(topApplications);
            }

            ReportDefinition postProcessReportDefinition = SdaSankeyProcessor.createSankeyPostProcessReport(applicationsToKeep, showOther);

            // The merger is given VNI and SGT as a set, an ordered list of seven elements ending
            // in OUT_BYTES, the flow id element and two predicates. It is used only inside
            // postProcessSankeyReportData.
            SdAccessDataRecordMerger sdAccessDataRecordMerger = new SdAccessDataRecordMerger(
                    CollectionUtils.toImmutableSet(new InfoElement[]{SnmpInfoElements.LIVEACTION_VXLAN_VNI, SnmpInfoElements.VXLAN_SGT}),
                    CollectionUtils.toImmutableList(new InfoElement[]{
                            SnmpInfoElements.VXLAN_SGT,
                            SnmpInfoElements.LIVEACTION_VXLAN_VNI,
                            SnmpInfoElements.APPLICATION_NAME,
                            SnmpInfoElements.IPV4_SRC_ADDR,
                            SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS,
                            SnmpInfoElements.IPV4_DST_ADDR,
                            SnmpInfoElements.OUT_BYTES
                    }),
                    SnmpInfoElements.FLOW_ID,
                    SdAccessDataRecordMerger.IS_SDA_FLOW_PREDICATE,
                    SdaSankeyProcessor.VNI_EXISTENCE_PREDICATE);

            // process/transform the data for the sankey
            List<FlexDataEntry> postProcessedResults = SdaSankeyProcessor.postProcessSankeyReportData(postProcessReportDefinition, sdAccessDataRecordMerger, sankeyResult);
            // VN names are set on every post-processed record, before entries with no positive out
            // bytes are removed.
            NFJobUtils.setVnName(postProcessedResults.stream().map(FlexDataEntry::getFlexDataRecord).collect(Collectors.toList()), vnNameResolver);

            // remove any entries with out_bytes <=0
            removeInvalidEntries(postProcessedResults);

            // convert the list of FlexDataEntries to Map<Integer, List<FlexDataEntry>> for the user id lookup
            // The key value here does not have any particular meaning
            Map<Integer, List<FlexDataEntry>> singleResultMap = new HashMap<>();
            singleResultMap.put(0, postProcessedResults);
            // The user id lookup always gets the normalized full time range, even when only some
            // sub ranges were queried. It also gets empty maps for its two map arguments.
            NFJobUtils.setUserIdLookup(singleResultMap, userIdManager, pxGridSessionStorageManager, normalizeTimeRangeStartMillis, normalizeTimeRangeEndMillis, CollectionUtils.emptyImmutableMap(), CollectionUtils.emptyImmutableMap(),
                    UserType.SRC_OR_DST_USER);

            // The dataset names, options manager and warning message are all taken from the first
            // result only. In a sub-range query, results after the first add entries but no
            // metadata.
            Map<Integer, String> datasetNameMap = reportResults.get(0).getDatasetNameMap();
            FlexFlowOptionsManager flexFlowOptionsManager = reportResults.get(0).getFlexFlowOptionsManager();
            UserWarningMessage userMessage = reportResults.get(0).getUserMessage();

            // Keys built here differ only in their start time, end time and (fixed per request)
            // flex search string. The params therefore use the first queried range's times, which
            // is the full range for a full query.
            NetFlowReportParams netFlowReportParams = convert(reportCacheKeys.get(0));
            TotalDataSortBy totalDataSortBy = reportCacheKeys.get(0).getDataSortBy();
            List<AggregationResultsResource> resultResource = parseResults(
                    postProcessReportDefinition,
                    netFlowReportParams,
                    postProcessedResults,
                    datasetNameMap,
                    totalDataSortBy,
                    flexFlowOptionsManager,
                    userMessage
            );

            // Put in here the sub timeranges to easily construct the dropdown in the front end.
            SubTimeRangesResponse subTimeRangesResponse = SankeyUtils.createSubTimeRangesResponse(subTimeRanges, normalizeTimeRangeStartMillis, normalizeTimeRangeEndMillis);

            // Both extra search strings are always sent empty; only the SD Access flex search
            // string given by the user is returned with content.
            String medianetFlexSearchString = "";
            String pfrFlexSearchString = "";

            // set the name for UI
            AggregationResultsResource aggregationResultsResource = resultResource.get(0);
            // Only the first parsed resource is used in the response; any further resources from
            // parseResults are dropped.
            aggregationResultsResource.setName("CoreTable");

            DetailedAggregationDataResponse detailedAggregationDataResponse = new DetailedAggregationDataResponse(aggregationResultsResource, uriInfo);
            // The referenced table pairs the detailed response with a null second element.
            ReferencedTableData tableData = ReferencedTableData.from(new ImmutablePair<>(detailedAggregationDataResponse, null));
            SankeyMetadataResponse sankeyMetadataResponse = new SankeyMetadataResponse(sankeyRequest);

            return new SankeyResultResponse(sankeyMetadataResponse, subTimeRangesResponse, tableData, topApplications, flexSearchString, pfrFlexSearchString, medianetFlexSearchString);
        } catch (Exception exception) {
            // Any exception, including the REST exceptions raised by the helper methods, is logged
            // at info level and rethrown as a new 400 response carrying its message.
            LOGGER.info("", exception);
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, exception.getMessage(), uriInfo);
        }
    }

    /**
     * Filters the list in place, so the caller's list loses the entries; the caller goes on to use
     * the same list afterwards.
     */
    private void removeInvalidEntries(List<FlexDataEntry> entries) {
        // An explicit Iterator is used because removing through a for-each loop would throw
        // ConcurrentModificationException.
        Iterator<FlexDataEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            FlexDataEntry flexDataEntry = iterator.next();
            DataRecord dataRecord = flexDataEntry.getFlexDataRecord().getDataRecord();
            // The signed, truncated extractor can yield null or a non-positive value, and both
            // cases are dropped.
            Long outBytes = DataRecordExtractors.OUT_BYTES_SIGNED_TRUNCATED.extract(dataRecord);

            // Remove entries where outBytes == null or outBytes <= 0
            if (outBytes == null || outBytes <= 0) {
                iterator.remove();
            }
        }
    }

    /**
     * getSankeyData always passes resolved, non-null indices, so only the comparisons with 0 and
     * the last index matter there. For example, with 4 sub ranges, 0 and 3 give true, while 1 and
     * 3 give false and lead to three separate keys.
     */
    private static boolean isFullTimeRangeQuery(Integer startIndex, Integer endIndex, List<TimeRange> subTimeRanges) {
        // Check if the query is to fetch data for the full time range.
        return (startIndex == null || startIndex == 0) && (endIndex == null || endIndex == subTimeRanges.size() - 1);
    }

    /**
     * Merges a list of NFTopAggregationGrabResult into a single list
     *
     * @param resultList list of NFTopAggregationGrabResult to merge
     * @return merged list
     */
    private List<FlexDataEntry> extractFlexDataEntry(List<NFTopAggregationGrabResult> resultList) {
        // An empty result list gives an empty merged list; a null list fails here.
        ValidationUtils.checkNull(resultList);

        List<FlexDataEntry> mergedList = new ArrayList<>();
        for (NFTopAggregationGrabResult result : resultList) {
            // Only the first list in each result's top-N entries is taken. Entries are appended in
            // key order and are not combined across sub ranges here.
            mergedList.addAll(result.getTopNFlexDataEntries().get(0));
        }
        return mergedList;
    }

    /**
     * Keys are resolved one by one in order, and the first failure stops the loop.
     */
    private List<NFTopAggregationGrabResult> getResultsFromCacheManager(List<FlowReportCacheKey> cacheKeys) {
        ValidationUtils.checkNull(cacheKeys);

        List<NFTopAggregationGrabResult> results = new ArrayList<>();
        for (FlowReportCacheKey key : cacheKeys) {
            try {
                NFTopAggregationGrabResult result = cacheManager.get(key);
                if (result != null) {
                    results.add(result);
                } else {
                    // A null result is reported as no data. Because this throw is inside the try,
                    // it is caught by the generic handler below and rethrown with the
                    // cache-manager prefix added.
                    throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Request is cancelled. No Data Available.", uriInfo);
                }
            } catch (ReportExecutionTask.CancelledException e) {
                LOGGER.info("Request was cancelled");
                throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "The request was cancelled", uriInfo);
            } catch (Exception e) {
                LOGGER.error("Error retrieving data from cache manager.", e);
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Unable to obtain the result. Error retrieving data from cache manager. " + e.getMessage(), uriInfo);
            }
        }
        return results;
    }

    private List<FlowReportCacheKey> generateCacheKeys(boolean isFullTimeRangeQuery, List<TimeRange> subTimeRanges, int startIndex, int endIndex, Long startTime, Long endTime, String flexSearchString, CacheKeyGenerator generator) {
        List<FlowReportCacheKey> cacheKeys = new ArrayList<>();

        // Every query is limited to the sda tag. For example, a user search "app=http" becomes
        // "tag=sda & app=http", and an empty search leaves only "tag=sda".
        String sdaFlexSearchString = "tag=sda";
        if (!flexSearchString.isEmpty()) {
            sdaFlexSearchString += " & " + flexSearchString;
        }

        // A full time range query needs a single key, otherwise one key per selected sub time range.
        if (isFullTimeRangeQuery) {
            cacheKeys.add(generator.generate(startTime, endTime, sdaFlexSearchString));
        } else {
            // Indices are inclusive at both ends, so 1 to 3 produces three keys, one for each of
            // the sub ranges 1, 2 and 3.
            for (int i = startIndex; i <= endIndex; i++) {
                cacheKeys.add(generator.generate(subTimeRanges.get(i).getStartMillis(), subTimeRanges.get(i).getEndMillis(), sdaFlexSearchString));
            }
        }
        return cacheKeys;
    }

    /**
     * Splits a comma-separated list and trims each name. The set removes duplicates, so "a, b,a"
     * becomes {"a", "b"}. A null string gives an empty set, which makes the caller fall back to
     * the top applications.
     */
    private static Set<String> extractApplicationNames(String applications) {
        if (applications == null) {
            return Collections.emptySet();
        }

        return Arrays.stream(applications.split(","))
                .map(String::trim)
                .collect(Collectors.toSet());
    }

    /**
     * 1. replace iplookup fields.
     * 2. replace SGT and VNI lookup fields.
     */
    private List<AggregationResultsResource> parseResults(ReportDefinition reportDefinition, NetFlowReportParams netFlowReportParams, List<FlexDataEntry> postProcessResult, Map<Integer, String> datasetNameMap,
                                                          TotalDataSortBy totalDataSortBy,
                                                          FlexFlowOptionsManager flexFlowOptionsManager,
                                                          UserWarningMessage userMessage) {

        // Gathers the derived element ids of every dataset aggregator in the post-process
        // definition and passes them to the parser as elements to ignore.
        Set<InfoElementId> infoElementIdsToIgnore = new HashSet<>();
        List<FlexServerSideDatasetAggregator> datasetAggregators = reportDefinition.getFlexAggregationDefinition().getDatasetAggregators();
        for (FlexServerSideDatasetAggregator flexServerSideDatasetAggregator : datasetAggregators) {
            Set<InfoElementId> derivedInfoElementIds = flexServerSideDatasetAggregator.getDerivedInfoElementIds();
            infoElementIdsToIgnore.addAll(derivedInfoElementIds);
        }

        ReplicateIpAddressProperties replicateIpAddressProperties = remoteServerServices.getReplicateIpAddressProperties();
        // The two IP mappers pair the IPv4 source and destination address with the source and
        // destination user element and pass "Unknown" to each. The two VXLAN mappers cover the SGT
        // and VNI element ids.
        List<FlexFieldMapper> mappers = Arrays.asList(
                new IpWithStringMapper(SnmpInfoElements.IPV4_SRC_ADDR, SnmpInfoElements.LIVEACTION_SOURCE_USER, replicateIpAddressProperties, "Unknown"),
                new IpWithStringMapper(SnmpInfoElements.IPV4_DST_ADDR, SnmpInfoElements.LIVEACTION_DESTINATION_USER, replicateIpAddressProperties, "Unknown"),
                new VxlanWithStringMapper(SnmpInfoElements.VXLAN_SGT.getId()),
                new VxlanWithStringMapper(SnmpInfoElements.LIVEACTION_VXLAN_VNI.getId())
        );

        List<AggregationResultsResource> resources = ResponseUtils.parseResults(
                remoteServerServices.getPortAssignmentsManager(),
                reportDefinition,
                netFlowReportParams,
                postProcessResult,
                infoElementIdsToIgnore,
                mappers,
                datasetNameMap,
                totalDataSortBy,
                flexFlowOptionsManager,
                userMessage
        );
        return resources;
    }

    /**
     * The sort order is passed as the enum's name, which is BYTE for every key built by
     * createSankeyReportKey. No display filter is applied, and the epoch-millisecond times become
     * Dates.
     */
    private static NetFlowReportParams convert(FlowReportCacheKey cacheKey) {
        ValidationUtils.checkNull(cacheKey);
        return new NetFlowReportParams(
                cacheKey.getDeviceSerial(),
                cacheKey.getDeviceInterface(),
                cacheKey.getDataSortBy().name(),
                cacheKey.getDirection(),
                NFDisplayFilter.newInstance(NFFilterUtils.getNoDisplayFilter()),
                new Date(cacheKey.getStartTime()),
                new Date(cacheKey.getEndTime()),
                cacheKey.getFlexSearchString());
    }

    /**
     * Every field except the start time, end time and flex search string is fixed for SD Access
     * reports. The username and viewable device set are part of the key, so users with different
     * device access get different keys.
     */
    private FlowReportCacheKey createSankeyReportKey(Long startTime, Long endTime, String flexSearchString, Set<DeviceSerial> userViewableDevice) {
        return new FlowReportCacheKey(getUsername(),
                userViewableDevice,
                ReportTypeDto.SD_ACCESS,
                ReportingConstants.ALL_DEVICES_SERIAL,
                "All Interfaces",
                TotalDataSortBy.BYTE,
                "Inbound",
                startTime,
                endTime,
                flexSearchString,
                FlowTechnologyType.NETFLOW,
                BusinessHoursRange.NONE,
                FlowBinDuration.FIVE_MINUTES,
                ChartType.AGGREGATION);
    }

    /**
     * Convert the sub time ranges to 5-min aligned timeranges.
     *
     * @param subTimeRanges the sub time ranges to be aligned.
     * @return List of 5-min aligned time range objects.
     */
    private static List<TimeRange> normalizeTo5MinInterval(List<TimeRange> subTimeRanges) {
        // Keeps the input order and produces one normalized range per input range; an empty list
        // gives an empty list.
        List<TimeRange> normalizedTimeRanges = new ArrayList<>();
        for (TimeRange timeRange : subTimeRanges) {
            normalizedTimeRanges.add(DateTimeUtils.normalizeToFiveMins(timeRange.getStartMillis(), timeRange.getEndMillis()));
        }
        return normalizedTimeRanges;
    }

    /**
     * Lets generateCacheKeys build keys from times and a search string alone, while the lambda in
     * getSankeyData supplies the per-request device set.
     */
    private interface CacheKeyGenerator {
        FlowReportCacheKey generate(long s, long e, String f);
    }
}
