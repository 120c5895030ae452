/*
 * Polls BFD app-route statistics from vManage on a five-minute schedule and answers performance
 * queries over the rolled-up rows stored in the "livenx" Influx database. The constructor builds a
 * rollup service and a query-version controller, then registers bulkPollBfd with the poll manager
 * so that each polled batch is handed to the rollup service. Each public query method splits a
 * time range into per-data-version query infos and turns the caller's filter into an InfluxQL
 * where clause, sometimes with an in-memory record predicate. The rows are then aggregated into
 * maps keyed by service provider, SLA class, site triple or tunnel. A shutdown synchronizer
 * brackets each query method so close() can wait for running queries before it closes the rollup
 * service.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.debug.DebugUtils;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxQuery;
import com.melritix.commons.influx.InfluxQueryResult;
import com.melritix.commons.influx.InfluxQueryStringBuilder;
import com.melritix.commons.influx.InfluxQueryStringBuilder.WhereResult;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.influx.impl.InfluxImpl;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.influx.manager.InfluxManagerImpl;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.XmlFilePropNodeStore;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.service.activator.ServerInfluxActivator;
import com.melritix.lanet.server.core.topology.webui.EntityPropertiesLookups;
import com.melritix.lanet.server.rest.Viptela.ViptelaReportHelperUtils;
import com.melritix.lanet.server.viptela.ViptelaPerformanceTSData.BfdTimeSeriesData;
import com.melritix.lanet.server.viptela.ViptelaPerformanceTSData.BfdTimeSeriesDataPoint;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAppRouteStatisticsModel;
import com.melritix.lanet.server.viptela.dto.SrcSiteSpToDstSiteKey;
import com.melritix.lanet.server.viptela.dto.SrcSiteSpToDstSitePerformanceDto.BfdTimeSeriesCombinedDataPoint;
import com.melritix.lanet.server.viptela.dto.SrcSiteSpToDstSitePerformanceResult;
import com.melritix.lanet.server.viptela.dto.TunnelSlaClassKey;
import com.melritix.lanet.server.viptela.dto.TunnelSlaClassPerformanceResult;
import com.melritix.lanet.server.viptela.influx.BfdRollupRecord2;
import com.melritix.lanet.server.viptela.influx.FilteredInfluxQueryResult;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The rollup service is created and closed by this class; the other collaborators are passed in
 * and are not closed by close().
 */
public class ViptelaBfdManager {
    public static final int INFLUX_BATCH_SIZE = 10000;

    /**
     * Combined count of local plus remote WAN interfaces above which a version 2 filter moves
     * interface matching from the Influx where clause into an in-memory record predicate. It is
     * read once from application properties and defaults to 5.
     */
    private static final int RECORD_FILTER_THRESHOLD = ApplicationProperties.getIntProperty("viptela.bfd.record-filtering.entity.threshold", 5);
    /**
     * Master switch for that in-memory record filtering. When false, interface matching always
     * stays in the where clause, however many interfaces the filter resolves to.
     */
    private static final boolean RECORD_FILTERING_ENABLED = ApplicationProperties.getBooleanProperty("viptela.bfd.record-filtering.enabled", true);
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Throttled error logger with a 60,000 ms interval. It is used when a version 1 group tag
     * cannot be turned into a service-provider key, so a burst of bad rows does not flood the log.
     */
    private static final MsgLogger RECORD_CONVERT_ERROR = Log4jMsgLoggers.createThrottled(LOGGER, Level.ERROR, "failed to convert record to key: %1$s",  60_000L);
    private static final String ERROR_VIPTELA_BFD_MANAGER_CLOSED = "Viptela BFD Manager is closed";

    /**
     * Serves both as the poll period and as the width of each polled time window, so each poll
     * covers exactly one bin.
     */
    private static final Duration BFD_POLL_DURATION = Duration.ofMinutes(5);
    /**
     * Offset after a bin boundary at which the first poll fires. This gives the remote side time
     * to have the just-finished bin available.
     */
    private static final long BFD_POLL_INITIAL_DELAY_MILLIS = Duration.ofMinutes(3).toMillis();

    /**
     * Gate for the public query methods: acquire() returns false once close() has started, and
     * each successful acquire is paired with a release() in a finally block.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final ServerApiPollManager apiPollManager;
    private final ViptelaConfigManager configManager;
    private final ViptelaSlaClassManager slaClassesManager;
    private final Influx influx;
    private final ViptelaBfdRollupService bfdRollupService;
    private final WanService wanService;
    private final ViptelaRecordAggregators viptelaRecordAggregators;
    private final SdwanDevicesManager sdwanDevicesManager;
    private final ViptelaInfluxQueryVersionController viptelaInfluxQueryController;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final InternetProxyManager internetProxyManager;
    /**
     * End time in millis of the next window to poll, advanced by one duration on each poll. Zero
     * means "not anchored yet" and forces re-anchoring on the next poll. It is an AtomicLong so
     * the read-and-advance in bulkPollBfd is a single atomic step.
     */
    private final AtomicLong bfdPollEndTimeMillis = new AtomicLong(0);

    public ViptelaBfdManager(ServerApiPollManager serverApiPollManager, InfluxManager influxManager, Influx influx,
                             ViptelaConfigManager viptelaConfigManager, ViptelaSlaClassManager slaClassesManager, WanService wanService,
                             SdwanDevicesManager sdwanDevicesManager, UserDefinedEntityProperties userDefinedEntityProperties,
                             InternetProxyManager internetProxyManager) throws Exception {
        ValidationUtils.checkNull(serverApiPollManager);
        ValidationUtils.checkNull(influxManager);
        ValidationUtils.checkNull(influx);
        ValidationUtils.checkNull(viptelaConfigManager);
        ValidationUtils.checkNull(slaClassesManager);
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(sdwanDevicesManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(internetProxyManager);

        this.apiPollManager = serverApiPollManager;
        this.influx = influx;
        this.configManager = viptelaConfigManager;
        this.slaClassesManager = slaClassesManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.internetProxyManager = internetProxyManager;
        // The database name passed here is the same "livenx" literal that every query string in
        // this class is built against.
        this.bfdRollupService = new ViptelaBfdRollupService("livenx", this.influx, influxManager,
                this.slaClassesManager, sdwanDevicesManager, wanService);
        // Must come after the rollup service, because the controller is seeded with that service's
        // version 2 record start time in nanoseconds. The query infos it later returns each carry
        // a data version, retention policy, measurement and time bounds.
        this.viptelaInfluxQueryController = new ViptelaInfluxQueryVersionController(this.bfdRollupService.getBfdV2RecordStartTimeInNanos());
        this.wanService = wanService;
        this.sdwanDevicesManager = sdwanDevicesManager;
        this.viptelaRecordAggregators = new ViptelaRecordAggregators(slaClassesManager, userDefinedEntityProperties);
        // Scheduling is the last step so the poll callback, which reads configManager,
        // slaClassesManager, sdwanDevicesManager and internetProxyManager, only runs after all
        // fields are assigned.
        addPollTasks();
    }

    /**
     * Computes the first-run delay so polls land three minutes past a five-minute boundary.
     * Example: if the normalized time is 10:00 and now is 10:01, the elapsed time is 1 minute, so
     * the delay is 3 - 1 = 2 minutes and the first run is at 10:03.
     */
    private void addPollTasks() {
        long currentTime = System.currentTimeMillis();
        long normalizedTime = DateTimeUtils.normalizeTimeBackwardMillis(currentTime, BFD_POLL_DURATION);
        long delayMillis = currentTime - normalizedTime;

        // We want to start at a 3 minute delay after the bin has been normalized to the duration
        if (delayMillis < BFD_POLL_INITIAL_DELAY_MILLIS) {
            delayMillis = BFD_POLL_INITIAL_DELAY_MILLIS - delayMillis;
        } else {
            delayMillis = BFD_POLL_DURATION.toMillis() - delayMillis + BFD_POLL_INITIAL_DELAY_MILLIS;
        }

        // Registers bulkPollBfd as the poll step, the identity function as the transform, and the
        // rollup service's accept as the consumer, repeating every five minutes after the computed
        // delay. The returned job id is only logged.
        int jobId = apiPollManager.addNewJob(this::bulkPollBfd, d -> d, bfdRollupService::accept,
                BFD_POLL_DURATION.toMillis(), delayMillis);
        LOGGER.info("Scheduled Viptela BFD Performance Poll Task with Job ID: {}", jobId);
    }

    /**
     * Fetches one bin of app-route statistics, keeps only rows whose two endpoints are imported
     * devices, and returns them sorted by entry time. It returns an empty list when the
     * integration is not configured, when SLA classes are not yet known, or when the request
     * fails.
     */
    private List<ViptelaApiAppRouteStatisticsModel> bulkPollBfd() {
        ViptelaConfiguration configuration = configManager.getConfiguration();
        // Resetting the anchor to zero here means the first poll after the integration is
        // configured re-anchors to the current bin instead of resuming from a stale window.
        if (configuration == null || !this.slaClassesManager.isInitialized()) {
            LOGGER.info("Not polling bfd data since {}", configuration == null ? "no SD-WAN integration" : "no sla class information.");
            bfdPollEndTimeMillis.set(0);
            return new ArrayList<>();
        }

        // Each bin should be end aligned with the Duration instead of the default start alignment
        long currentTimeMillis = System.currentTimeMillis();
        // The anchor is re-derived when it is unset, lies in the future (for example after the
        // clock moved back), or has fallen more than one duration behind now. Example: an anchor
        // of 10:15 with a call at 10:21 is 6 minutes behind, so it becomes 10:20 and bins before
        // 10:15 are not back-filled.
        if (bfdPollEndTimeMillis.get() == 0 || bfdPollEndTimeMillis.get() > currentTimeMillis
                || currentTimeMillis - bfdPollEndTimeMillis.get() > BFD_POLL_DURATION.toMillis()) {
            bfdPollEndTimeMillis.set(DateTimeUtils.normalizeTimeBackwardMillis(currentTimeMillis, BFD_POLL_DURATION));
        }

        // Normalize the time to the Duration
        long endTime = bfdPollEndTimeMillis.getAndAdd(BFD_POLL_DURATION.toMillis());
        long startTime = endTime - BFD_POLL_DURATION.toMillis();

        // The connector is closed by try-with-resources; it gets the current proxy configuration
        // on each poll, so proxy changes take effect at the next bin.
        try (ViptelaApiConnector viptelaApiConnector = new ViptelaApiConnector(configuration, "BFD", this.internetProxyManager.getConfiguration())) {
            List<ViptelaApiAppRouteStatisticsModel> polledData = viptelaApiConnector.getBfdBulk(startTime, endTime);
            LOGGER.info("polled total {} records for {} to {}", polledData.size(), new Date(startTime), new Date(endTime));

            // Remove records that do not pertain to imported sdwan devices
            polledData.removeIf(d -> !isDataForDevicesAlreadyAdded(d, this.sdwanDevicesManager));

            // Rows are handed to the rollup consumer in ascending entry-time order; equal entry
            // times keep their relative order because List.sort is stable.
            polledData.sort(Comparator.comparingLong(ViptelaApiAppRouteStatisticsModel::getEntryTime));

            LOGGER.info("keeping {} records", polledData.size());
            return polledData;
        } catch (Exception e) {
            // Any failure, including during filtering or sorting, is logged with the host and
            // window and turns into an empty batch rather than propagating into the poll manager.
            LOGGER.error("Error polling bfd data from vManage at {} for {} to {}", configuration.getHostname(), new Date(startTime), new Date(endTime), e);
            return new ArrayList<>();
        }
    }

    /**
     * Checks to see if both the local and remote system ips are for devices already added.
     */
    private static boolean isDataForDevicesAlreadyAdded(ViptelaApiAppRouteStatisticsModel appRouteStatisticsModel, SdwanDevicesManager sdwanDevicesManager) {
        ValidationUtils.checkAllNull(appRouteStatisticsModel, sdwanDevicesManager);
        String localSystemIp = appRouteStatisticsModel.getLocalSystemIp();
        String remoteSystemIp = appRouteStatisticsModel.getRemoteSystemIp();
        // A row is kept only when both system IPs are present and both are known to the devices
        // manager; a row with either side missing or unknown is dropped.
        return localSystemIp != null && sdwanDevicesManager.isDeviceAlreadyAdded(localSystemIp)
                && remoteSystemIp != null && sdwanDevicesManager.isDeviceAlreadyAdded(remoteSystemIp);
    }

    /**
     * Returns the shared aggregators only while the manager is open and throws
     * IllegalStateException after close() has begun; the returned object is not itself guarded by
     * the synchronizer afterwards.
     */
    public ViptelaRecordAggregators getRecordAggregators() {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_VIPTELA_BFD_MANAGER_CLOSED);
        }
        try {
            return this.viptelaRecordAggregators;
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * Fetches raw rollup rows for each version segment of the range and passes them all at once to
     * the given aggregator, together with a converter that turns each Influx row into a
     * BfdRollupRecord2 using the WAN service. InvalidFilterException and InfluxException from
     * filter resolution reach the caller.
     */
    public <K, V> Map<K, V> getPerformanceData(long startTimeMillis, long endTimeMillis, ViptelaBfdDataFilter filter,
                                               Aggregatable<BfdRollupRecord2, K, V> recordAggregator) throws InvalidFilterException, InfluxException {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_VIPTELA_BFD_MANAGER_CLOSED);
        }
        try {
            // breakDownQuery splits the requested range into one query info per stored data
            // version, so a range that spans version 1 and version 2 data yields separate queries
            // against different measurements.
            List<ViptelaBfdInfluxQueryInfo> queryInfos = this.viptelaInfluxQueryController.breakDownQuery(startTimeMillis, endTimeMillis);
            List<InfluxQueryResult> queryResults = new ArrayList<>();
            for (ViptelaBfdInfluxQueryInfo queryInfo : queryInfos) {
                // getRollupRecords returns null when the Influx query fails, so the list handed to
                // the aggregator may contain null entries.
                InfluxQueryResult queryResult = getRollupRecords(queryInfo, filter);
                queryResults.add(queryResult);
            }
            // The results are still open when passed on; this method does not close them, so
            // closing and null handling are left to the aggregator.
            return recordAggregator.aggregate(queryResults,  r-> BfdRollupRecord2.convert(r, wanService));
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * Builds per-source-service-provider jitter, loss and latency summaries over the range. Influx
     * and filter errors are logged and yield an empty map, because the result variable is only
     * replaced once mergeMaps has completed.
     */
    public Map<String, ViptelaPerformanceData> getSrcServiceProviderPerformanceData(long startTimeMillis, long endTimeMillis, ViptelaBfdDataFilter filter) {
        // The acquire check sits outside the try, so the finally block's release only runs after a
        // successful acquire.
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_VIPTELA_BFD_MANAGER_CLOSED);
        }

        Map<String, ViptelaPerformanceData> srcServiceProviderToPerformanceMap = new HashMap<>();
        try {
            List<ViptelaBfdInfluxQueryInfo> queryInfos = this.viptelaInfluxQueryController.breakDownQuery(startTimeMillis, endTimeMillis);

            Extractor<Ipv4Address, String> wanInterfaceIpToServiceProviderLookup = EntityPropertiesLookups.wanInterfaceIpToServiceProviderOrDefault(wanService, userDefinedEntityProperties);
            // Version 1 rows are grouped by local WAN IP. The first tag is parsed as an IPv4
            // address and mapped to its service provider; a parse or lookup failure is logged
            // through the throttled logger and returns null, which skips that row.
            Function<List<String>, String> v1GroupTagsToKeyConvertor = groupTags -> {
                if(groupTags == null || groupTags.isEmpty()) {
                    return null;
                }

                try {
                    Ipv4Address srcWanIp = new Ipv4Address(groupTags.get(0));
                    return wanInterfaceIpToServiceProviderLookup.extract(srcWanIp);
                } catch (Exception e) {
                    RECORD_CONVERT_ERROR.log(DebugUtils.getStackTraceString(e));
                    return null;
                }
            };
            Extractor<InterfaceEntityId,String> interfaceToServiceProviderLookup = EntityPropertiesLookups.interfaceEntityToServiceProviderOrDefault(userDefinedEntityProperties);
            // Version 2 rows are grouped by device serial and interface name. Because tags missing
            // from a row are left out of the list, a row lacking either tag gives a list of size
            // one and is skipped here by returning null.
            Function<List<String>, String> v2GroupTagsToKeyConvertor = groupTags -> {
                if(groupTags == null || groupTags.size() != 2) {
                    return null;
                }
                DeviceSerial deviceSerial = new DeviceSerial(groupTags.get(0));
                return interfaceToServiceProviderLookup.extract(new InterfaceEntityId(deviceSerial, groupTags.get(1)));
            };

            // These accumulators are shared across all query infos, so a provider seen in both
            // version 1 and version 2 segments is merged into one entry per metric.
            Map<String, ViptelaStatusMetric> srcSpToJitterPerformanceMap = new HashMap<>();
            Map<String, ViptelaStatusMetric> srcSpToLossPerformanceMap = new HashMap<>();
            Map<String, ViptelaStatusMetric> srcSpToLatencyPerformanceMap = new HashMap<>();
            Map<String, BfdSumMetrics> srcSpToSumMetricsMap = new HashMap<>();

            // The tag names used for grouping must match the Influx tag names of each version's
            // measurement; the key converters rely on their order.
            List<String> v1GroupByTags = Collections.singletonList("localWanIp");
            List<String> v2GroupByTags = Arrays.asList("localDeviceSerial", "localInterfaceName");

            for(ViptelaBfdInfluxQueryInfo queryInfo : queryInfos) {
                BfdInfluxDataVersion dataVersion = queryInfo.getDataVersion();

                // Version 1 stores peak values under plain column names while version 2 uses the
                // Max columns, so the same status columns are paired with different value columns
                // per version.
                switch (dataVersion) {
                    case VERSION_1: {
                        getWorstStatusPeakMetricPerGroupBy("jitter", "jitterStatus", v1GroupByTags, queryInfo, srcSpToJitterPerformanceMap, v1GroupTagsToKeyConvertor, filter);
                        getWorstStatusPeakMetricPerGroupBy("loss", "lossStatus", v1GroupByTags, queryInfo, srcSpToLossPerformanceMap, v1GroupTagsToKeyConvertor, filter);
                        getWorstStatusPeakMetricPerGroupBy("latency", "latencyStatus", v1GroupByTags, queryInfo, srcSpToLatencyPerformanceMap, v1GroupTagsToKeyConvertor, filter);
                        break;
                    }
                    case VERSION_2: {
                        getWorstStatusPeakMetricPerGroupBy("jitterMax", "jitterStatus", v2GroupByTags, queryInfo, srcSpToJitterPerformanceMap, v2GroupTagsToKeyConvertor, filter);
                        getWorstStatusPeakMetricPerGroupBy("lossMax", "lossStatus", v2GroupByTags, queryInfo, srcSpToLossPerformanceMap, v2GroupTagsToKeyConvertor, filter);
                        getWorstStatusPeakMetricPerGroupBy("latencyMax", "latencyStatus", v2GroupByTags, queryInfo, srcSpToLatencyPerformanceMap, v2GroupTagsToKeyConvertor, filter);
                        // Sum and count figures exist only for version 2 data; keys seen only in
                        // version 1 segments end up with metrics that carry no sums.
                        srcSpToSumMetricsMap = getTotalSumAndRecordCountPerGroupBy(v2GroupByTags, queryInfo, v2GroupTagsToKeyConvertor, filter);
                        break;
                    }
                    default:
                        throw new UnsupportedOperationException("Only version 1 and version 2 data is supported!");
                }
            }

            // Merge maps
            srcServiceProviderToPerformanceMap = mergeMaps(srcSpToJitterPerformanceMap, srcSpToLossPerformanceMap, srcSpToLatencyPerformanceMap,
                    srcSpToSumMetricsMap);
        } catch (InfluxException e) {
            // Logged at info level and swallowed, so callers cannot tell a failed query from a
            // range with no data.
            LOGGER.info("Error running influx query.", e);
        } catch (InvalidFilterException e) {
            LOGGER.info("Invalid filter", e);
        } finally {
            this.shutdownSynchronizer.release();
        }

        return srcServiceProviderToPerformanceMap;
    }

    public void addRollupServiceListener(ViptelaBfdRollupServiceListener rollupServiceListener) {
        ValidationUtils.checkNull(rollupServiceListener);
        this.bfdRollupService.addRollupServiceListener(rollupServiceListener);
    }

    public void removeRollupServiceListener(ViptelaBfdRollupServiceListener rollupServiceListener) {
        ValidationUtils.checkNull(rollupServiceListener);
        this.bfdRollupService.removeRollupServiceListener(rollupServiceListener);
    }

    /**
     * Returns a map with grouped by key the status and the corresponding peak metric for a specific BFD field (i.e. jitter, loss or latency)
     */
    private void getWorstStatusPeakMetricPerGroupBy(String valueColumnName, String statusColumnName, List<String> groupByTags,
                                                    ViptelaBfdInfluxQueryInfo queryInfo, Map<String, ViptelaStatusMetric> keyToMetricResultMap,
                                                    Function<List<String>, String> groupByTagsToKeyConverter, ViptelaBfdDataFilter filter) throws InfluxException,
            InvalidFilterException {
        ValidationUtils.checkEmptyString(valueColumnName);
        ValidationUtils.checkEmptyString(statusColumnName);
        ValidationUtils.checkEmptyCollection(groupByTags);
        ValidationUtils.checkNull(queryInfo);
        ValidationUtils.checkNull(keyToMetricResultMap);
        ValidationUtils.checkNull(groupByTagsToKeyConverter);

        // Record filtering is turned off for these grouped queries, so version 2 interface filters
        // stay in the where clause and resolvedFilter returns no predicate in this path.
        ViptelaBfdResolvedFilter resolvedFilter = resolveFilter(filter, queryInfo.getDataVersion(), false);
        String filterString = resolvedFilter.getWhereClause();
        Predicate<InfluxRecord> recordFilter = resolvedFilter.getRecordFilter();

        // The tags are joined with bare commas into the GROUP BY list, in the same order the loop
        // below reads them back.
        String groupByTagsString = String.join(",", groupByTags);

        String timeClause = ViptelaBfdInfluxQueryUtils.createTimeClause(queryInfo.getStartTimeNanos(), queryInfo.getEndTimeNanos());
        // Example for version 2 jitter grouped by serial and interface: SELECT
        // TOP(jitterMax,jitterStatus,4) as jitterMax FROM livenx.<policy>.<measurement> WHERE
        // <time and filter> GROUP BY localDeviceSerial,localInterfaceName. TOP returns up to four
        // of the largest values per group, with the status column as its second argument.
        String queryString = String.format("SELECT TOP(%s,%s,4) as %s FROM %s.%s.%s WHERE %s GROUP BY %s",
                valueColumnName, statusColumnName, valueColumnName, "livenx", queryInfo.getRetentionPolicyName(),
                queryInfo.getMeasurementName(), ViptelaBfdInfluxQueryUtils.combineClauses(timeClause, filterString), groupByTagsString);

        InfluxQueryResult query = influx.query(new InfluxQuery(queryString));
        // The raw result is wrapped only when a record predicate exists; either way
        // try-with-resources closes whichever result is iterated.
        try (InfluxQueryResult influxQueryResult = recordFilter == null ? query : new FilteredInfluxQueryResult(query, recordFilter)) {
            while (influxQueryResult.hasNext()) {
                InfluxRecord resultRecord = influxQueryResult.next();
                List<String> keyList = new ArrayList<>();
                // Tags absent from a row are skipped rather than added as null, so the key list
                // can be shorter than groupByTags and the converter decides whether that is
                // usable.
                for (String groupByTag : groupByTags) {
                    String groupByKey = resultRecord.getString(groupByTag);
                    if (groupByKey == null) {
                        continue;
                    }
                    keyList.add(groupByKey);
                }

                String resultMapKey = groupByTagsToKeyConverter.apply(keyList);
                if (resultMapKey == null) {
                    continue;
                }

                String status = resultRecord.getString(statusColumnName);
                Long value = resultRecord.getLong(valueColumnName);

                // Rows lacking a status or a value are ignored. Each remaining row becomes a
                // metric with only status and peak set, and rows sharing a key, whether from the
                // same TOP result or from another query info, are combined by the rollup service's
                // mergeStatusMetric.
                if (status != null && value != null) {
                    FlowStatus worstStatus = FlowStatus.getEnumForStoredValue(status);
                    ViptelaStatusMetric statusMetric = new ViptelaStatusMetric(worstStatus, value, null, null, null);

                    keyToMetricResultMap.merge(resultMapKey, statusMetric, ViptelaBfdRollupService::mergeStatusMetric);
                }
            }
        }
    }

    /**
     * Sums the per-group sum and count columns of one query info and returns a fresh map keyed by
     * the converter's output. Unlike the TOP method it does not accumulate into a caller-supplied
     * map.
     */
    private Map<String, BfdSumMetrics> getTotalSumAndRecordCountPerGroupBy(List<String> groupByTags, ViptelaBfdInfluxQueryInfo queryInfo,
                                                                           Function<List<String>, String> groupByTagsToKeyConverter, ViptelaBfdDataFilter filter)
            throws InfluxException, InvalidFilterException {
        ValidationUtils.checkEmptyCollection(groupByTags);
        ValidationUtils.checkNull(queryInfo);
        ValidationUtils.checkNull(groupByTagsToKeyConverter);

        ViptelaBfdResolvedFilter resolvedFilter = resolveFilter(filter, queryInfo.getDataVersion(), false);
        String filterString = resolvedFilter.getWhereClause();
        Predicate<InfluxRecord> recordFilter = resolvedFilter.getRecordFilter();

        Map<String, BfdSumMetrics> resultMap = new HashMap<>();

        String groupByTagsString = String.join(",", groupByTags);

        String timeClause = ViptelaBfdInfluxQueryUtils.createTimeClause(queryInfo.getStartTimeNanos(), queryInfo.getEndTimeNanos());

        // Each of the six columns is summed and aliased to its own name so the row can be read
        // back with the same names below; the time clause and filter are combined as in the TOP
        // query.
        String queryString = String.format(
                "SELECT SUM(%s) as %s, SUM(%s) as %s, SUM(%s) as %s, SUM(%s) as %s, SUM(%s) as %s, SUM(%s) as %s FROM %s.%s.%s WHERE %s GROUP BY %s",
                "jitterSum", "jitterSum", "jitterCount",
                "jitterCount", "lossSum", "lossSum",
                "lossCount", "lossCount", "latencySum",
                "latencySum", "latencyCount", "latencyCount",
                "livenx", queryInfo.getRetentionPolicyName(), queryInfo.getMeasurementName(),
                ViptelaBfdInfluxQueryUtils.combineClauses(timeClause, filterString), groupByTagsString);

        InfluxQueryResult query = influx.query(new InfluxQuery(queryString));
        try (InfluxQueryResult influxQueryResult = recordFilter == null ? query : new FilteredInfluxQueryResult(query, recordFilter)) {
            while (influxQueryResult.hasNext()) {
                InfluxRecord resultRecord = influxQueryResult.next();
                List<String> keyList = new ArrayList<>();
                for (String groupByTag : groupByTags) {
                    String groupByKey = resultRecord.getString(groupByTag);
                    if (groupByKey == null) {
                        continue;
                    }
                    keyList.add(groupByKey);
                }

                String resultMapKey = groupByTagsToKeyConverter.apply(keyList);
                if (resultMapKey == null) {
                    continue;
                }

                Long jitterSum = resultRecord.getLong("jitterSum");
                Long jitterCount = resultRecord.getLong("jitterCount");
                Long lossSum = resultRecord.getLong("lossSum");
                Long lossCount = resultRecord.getLong("lossCount");
                Long latencySum = resultRecord.getLong("latencySum");
                Long latencyCount = resultRecord.getLong("latencyCount");

                // A row is used only when all six totals are present. Rows mapping to the same key
                // are added field by field; for example, jitter 100 over 10 samples plus 50 over 5
                // gives 150 over 15.
                if (jitterSum != null && lossSum != null && latencySum != null && jitterCount != null && lossCount != null && latencyCount != null) {
                    BfdSumMetrics sumMetrics = new BfdSumMetrics(jitterSum, jitterCount, lossSum, lossCount, latencySum, latencyCount);
                    resultMap.merge(resultMapKey, sumMetrics, (a, b) -> new BfdSumMetrics(a.getJitterSum() + b.getJitterSum(),
                            a.getJitterCount() + b.getJitterCount(), a.getLossSum() + b.getLossSum(), a.getLossCount() + b.getLossCount(),
                            a.getLatencySum() + b.getLatencySum(), a.getLatencyCount() + b.getLatencyCount()));
                }
            }
        }
        return resultMap;
    }

    /**
     * Combines the three per-metric maps and the optional sums into one ViptelaPerformanceData per
     * key.
     */
    private Map<String, ViptelaPerformanceData> mergeMaps(Map<String, ViptelaStatusMetric> jitterMap, Map<String, ViptelaStatusMetric> lossMap,
                                                          Map<String, ViptelaStatusMetric> latencyMap, Map<String, BfdSumMetrics> sumMetricsMap) {
        ValidationUtils.checkNull(jitterMap);
        ValidationUtils.checkNull(lossMap);
        ValidationUtils.checkNull(latencyMap);
        ValidationUtils.checkNull(sumMetricsMap);

        Map<String, ViptelaPerformanceData> resultMap = new HashMap<>();

        // The key set comes from the jitter map alone; a key present only in the loss or latency
        // map does not appear in the result.
        for(Map.Entry<String, ViptelaStatusMetric> entry : jitterMap.entrySet()) {
            BfdSumMetrics sumMetrics = sumMetricsMap.get(entry.getKey());
            ViptelaStatusMetric jitterMetric = entry.getValue();
            ViptelaStatusMetric lossMetric = lossMap.get(entry.getKey());
            ViptelaStatusMetric latencyMetric = latencyMap.get(entry.getKey());

            // When sums exist for the key, each metric is rebuilt with the same status and peak
            // plus its sum and count; otherwise the metrics keep only status and peak.
            if(sumMetrics != null) {
                jitterMetric = new ViptelaStatusMetric(jitterMetric.getStatus(), jitterMetric.getMax(), null, sumMetrics.getJitterSum(), sumMetrics.getJitterCount());
                lossMetric = new ViptelaStatusMetric(lossMetric.getStatus(), lossMetric.getMax(), null, sumMetrics.getLossSum(), sumMetrics.getLossCount());
                latencyMetric = new ViptelaStatusMetric(latencyMetric.getStatus(), latencyMetric.getMax(), null, sumMetrics.getLatencySum(), sumMetrics.getLatencyCount());
            }

            // Entry key is the same between these maps so we can directly pull from them
            resultMap.merge(entry.getKey(), new ViptelaPerformanceData(jitterMetric, lossMetric, latencyMetric),
                    ViptelaRecordAggregators::aggregatePerformanceData);
        }

        return resultMap;
    }

    /**
     * Same flow as the service-provider summary but grouped by SLA class index and keyed by SLA
     * class name. Influx and filter errors are logged and give an empty map.
     */
    public Map<String, ViptelaPerformanceData> getSlaClassPerformanceData(long startTimeMillis, long endTimeMillis, ViptelaBfdDataFilter filter) {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_VIPTELA_BFD_MANAGER_CLOSED);
        }

        Map<String, ViptelaPerformanceData> slaClassNameToPerformanceMap = new HashMap<>();
        // Maps the first group tag, the class index, to its name through the SLA class manager; a
        // null name skips the row, and an empty tag list also returns null.
        Function<List<String>, String> groupByTagsToKeyConvertor = groupByTags -> {
            if (groupByTags == null || groupByTags.isEmpty()) {
                return null;
            }
            return this.slaClassesManager.getSlaClassName(groupByTags.get(0));
        };

        try {
            Map<String, ViptelaStatusMetric> slaClassToJitterMetricMap = new HashMap<>();
            Map<String, ViptelaStatusMetric> slaClassToLossMetricMap = new HashMap<>();
            Map<String, ViptelaStatusMetric> slaClassToLatencyMetricMap = new HashMap<>();
            Map<String, BfdSumMetrics> slaClassToSumMetricsMap = new HashMap<>();

            // A single group tag, so for both versions the key list holds at most one element.
            List<String> groupByTags = Collections.singletonList("slaClassIndex");

            List<ViptelaBfdInfluxQueryInfo> queryInfos = this.viptelaInfluxQueryController.breakDownQuery(startTimeMillis, endTimeMillis);
            for (ViptelaBfdInfluxQueryInfo queryInfo : queryInfos) {
                BfdInfluxDataVersion dataVersion = queryInfo.getDataVersion();

                switch (dataVersion) {
                    case VERSION_1: {
                        getWorstStatusPeakMetricPerGroupBy("jitter", "jitterStatus", groupByTags, queryInfo, slaClassToJitterMetricMap, groupByTagsToKeyConvertor, filter);
                        getWorstStatusPeakMetricPerGroupBy("loss", "lossStatus", groupByTags, queryInfo, slaClassToLossMetricMap, groupByTagsToKeyConvertor, filter);
                        getWorstStatusPeakMetricPerGroupBy("latency", "latencyStatus", groupByTags, queryInfo, slaClassToLatencyMetricMap, groupByTagsToKeyConvertor, filter);
                        break;
                    }
                    case VERSION_2: {
                        getWorstStatusPeakMetricPerGroupBy("jitterMax", "jitterStatus", groupByTags, queryInfo, slaClassToJitterMetricMap, groupByTagsToKeyConvertor, filter);
                        getWorstStatusPeakMetricPerGroupBy("lossMax", "lossStatus", groupByTags, queryInfo, slaClassToLossMetricMap, groupByTagsToKeyConvertor, filter);
                        getWorstStatusPeakMetricPerGroupBy("latencyMax", "latencyStatus", groupByTags, queryInfo, slaClassToLatencyMetricMap, groupByTagsToKeyConvertor, filter);
                        // As in the service-provider summary, only version 2 segments contribute
                        // sum and count figures.
                        slaClassToSumMetricsMap = getTotalSumAndRecordCountPerGroupBy(groupByTags, queryInfo, groupByTagsToKeyConvertor, filter);
                        break;
                    }
                    default:
                        throw new UnsupportedOperationException("Only version 1 and version 2 data are supported!");
                }
            }

            // Merge maps
            slaClassNameToPerformanceMap = mergeMaps(slaClassToJitterMetricMap, slaClassToLossMetricMap, slaClassToLatencyMetricMap,
                    slaClassToSumMetricsMap);
        } catch (InfluxException e) {
            // The result stays the empty map created before the try, so errors surface only in the
            // log.
            LOGGER.info("Error running influx query.", e);
        } catch (InvalidFilterException e) {
            LOGGER.info("Invalid filter", e);
        } finally {
            this.shutdownSynchronizer.release();
        }
        return slaClassNameToPerformanceMap;
    }

    /**
     * Builds per-site-pair time series from five-minute rollup rows. Each series is keyed by
     * source site, source service provider and destination site, holds one combined point per
     * timestamp and is sorted by time.
     */
    public SrcSiteSpToDstSitePerformanceResult getSiteToSitePerformanceResult(long startTimeMillis, long endTimeMillis, ViptelaBfdDataFilter filter)
            throws InvalidFilterException, InfluxException {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_VIPTELA_BFD_MANAGER_CLOSED);
        }
        try {
            Map<SrcSiteSpToDstSiteKey, Map<Long, BfdTimeSeriesCombinedDataPoint>> unsortedTimeSeriesData = new HashMap<>();

            // The lookups are built once per call and reused for every row, so tag changes made
            // during the call are not picked up midway.
            Extractor<DeviceSerial, String> deviceToSiteNameLookup = EntityPropertiesLookups.deviceToSiteNameOrDefault(userDefinedEntityProperties);
            Extractor<InterfaceEntityId, String> interfaceToServiceProviderLookup = EntityPropertiesLookups.interfaceEntityToServiceProviderOrDefault(userDefinedEntityProperties);
            // Uses the five-minute rollup variant of the range breakdown, so each point
            // corresponds to a five-minute bin.
            List<ViptelaBfdInfluxQueryInfo> queryInfos = this.viptelaInfluxQueryController.breakDownQueryWithFiveMinutesRollUp(startTimeMillis, endTimeMillis);
            for (ViptelaBfdInfluxQueryInfo queryInfo : queryInfos) {
                // getFiveMinutesRollupRecords returns null on an Influx error; try-with-resources
                // does not close a null resource and the loop's null check skips it.
                try (InfluxQueryResult queryResult = getFiveMinutesRollupRecords(queryInfo, filter)) {
                    while (queryResult != null && queryResult.hasNext()) {
                        BfdRollupRecord2 record = BfdRollupRecord2.convert(queryResult.next(), this.wanService);
                        if (record != null) {
                            //Create key
                            DeviceSerial localDeviceSerial = record.getLocalDeviceSerial();
                            String srcSite = deviceToSiteNameLookup.extract(localDeviceSerial);
                            DeviceSerial remoteDeviceSerial = record.getRemoteDeviceSerial();
                            String dstSite = deviceToSiteNameLookup.extract(remoteDeviceSerial);
                            String localInterfaceName = record.getLocalInterfaceName();
                            String srcSp = interfaceToServiceProviderLookup.extract(new InterfaceEntityId(localDeviceSerial, localInterfaceName));
                            // The key ignores the remote interface and the SLA class, so rows from
                            // several tunnels between the same sites and provider share a key and
                            // collide on the same timestamps.
                            SrcSiteSpToDstSiteKey key = new SrcSiteSpToDstSiteKey(srcSite, srcSp, dstSite);

                            // Create combined data points
                            long timeStamp = record.getTimeStampInNanos();
                            Long jitterMax = record.getJitterStatusMetric().getMax();
                            Long lossMax = record.getLossStatusMetric().getMax();
                            Long latencyMax = record.getLatencyStatusMetric().getMax();

                            // Points with all -- values are not included
                            if (jitterMax == null && lossMax == null && latencyMax == null) {
                                continue;
                            }
                            BfdTimeSeriesCombinedDataPoint combinedDataPoint = new BfdTimeSeriesCombinedDataPoint(timeStamp, record.getJitterStatusMetric(),
                                    record.getLatencyStatusMetric(), record.getLossStatusMetric());

                            // Creates the per-key map on first sight. A second point at a
                            // timestamp already present is folded in per metric by keeping the
                            // larger peak; for example, jitter peaks of 30 and 45 keep the 45
                            // metric.
                            unsortedTimeSeriesData.putIfAbsent(key, new HashMap<>());

                            // Merging
                            Map<Long, BfdTimeSeriesCombinedDataPoint> dataPoints = unsortedTimeSeriesData.get(key);
                            if (dataPoints.containsKey(timeStamp)) {
                                BfdTimeSeriesCombinedDataPoint previousPoint = dataPoints.get(timeStamp);
                                dataPoints.put(timeStamp, mergeWorstCaseCombinedDataPoints(previousPoint, combinedDataPoint));
                            } else {
                                dataPoints.put(timeStamp, combinedDataPoint);
                            }
                        }
                    }
                }
            }

            // The per-timestamp maps are unordered, so each series is copied into a list and
            // sorted by timestamp before being returned.
            Map<SrcSiteSpToDstSiteKey, List<BfdTimeSeriesCombinedDataPoint>> sortedTimeSeriesData = new HashMap<>();
            for (Map.Entry<SrcSiteSpToDstSiteKey, Map<Long, BfdTimeSeriesCombinedDataPoint>> entry : unsortedTimeSeriesData.entrySet()) {
                List<BfdTimeSeriesCombinedDataPoint> sortedSeriesData = new ArrayList<>(entry.getValue().values());
                sortedSeriesData.sort(Comparator.comparingLong(BfdTimeSeriesCombinedDataPoint::getTimeStamp));
                sortedTimeSeriesData.put(entry.getKey(), sortedSeriesData);
            }
            return new SrcSiteSpToDstSitePerformanceResult(sortedTimeSeriesData);
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * Ranks tunnel and SLA class combinations over the range, then fetches full time series for at
     * most the first ten. Keys for which no segment returns data are left out of the time-series
     * map.
     */
    public TunnelSlaClassPerformanceResult getTunnelSlaClassPerformance(long startTimeMillis, long endTimeMillis,
                                                                        ViptelaBfdDataFilter filter, TotalDataSortBy totalDataSortBy) throws InvalidFilterException, InfluxException {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_VIPTELA_BFD_MANAGER_CLOSED);
        }
        try {
            // This call acquires the shutdown synchronizer again while this method already holds
            // it, and reuses the tunnel SLA class aggregator.
            Map<TunnelSlaClassKey, ViptelaPerformanceData> aggregationResult = getPerformanceData(startTimeMillis, endTimeMillis, filter, this.viptelaRecordAggregators.getTunnelSlaClassAggregator());
            // Sorting and limiting follow the requested sort field; the limit applied here comes
            // from the helper, and the loop below caps time series at ten separately.
            List<Pair<TunnelSlaClassKey, ViptelaPerformanceData>> topAggregationResult = ViptelaReportHelperUtils.getSortedLimitedResults(aggregationResult, totalDataSortBy);

            Map<TunnelSlaClassKey, ViptelaPerformanceTSData> topTenTimeSeriesData = new HashMap<>();
            // The range breakdown is computed once and reused for every ranked key.
            List<ViptelaBfdInfluxQueryInfo> queryInfos = this.viptelaInfluxQueryController.breakDownQuery(startTimeMillis, endTimeMillis);
            for (int i = 0; i < topAggregationResult.size() && i < 10; i++) {
                TunnelSlaClassKey key = topAggregationResult.get(i).getFirst();
                ViptelaPerformanceTSData fullTimeSeries = null;
                // Segments are visited in the order breakDownQuery returns them; each non-null
                // segment is appended to the series built so far, and segments with no complete
                // rows are skipped.
                for (ViptelaBfdInfluxQueryInfo queryInfo : queryInfos) {
                    ViptelaPerformanceTSData timeSeries = getTimeSeriesData(queryInfo, key);
                    if (timeSeries == null) {
                        continue;
                    }
                    if (fullTimeSeries == null) {
                        fullTimeSeries = timeSeries;
                    } else {
                        fullTimeSeries = mergeTimeSeries(fullTimeSeries, timeSeries);
                    }
                }
                if (fullTimeSeries != null) {
                    topTenTimeSeriesData.put(key, fullTimeSeries);
                }
            }
            return new TunnelSlaClassPerformanceResult(topAggregationResult, topTenTimeSeriesData);
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * Merges the two time series by extending the first time series with the second time series, separately for
     * jitter, loss and latency. A bin present at the end of the first series and at the start of the second series
     * is merged into one bin holding the worst case of the two.
     */
    private ViptelaPerformanceTSData mergeTimeSeries(ViptelaPerformanceTSData result1, ViptelaPerformanceTSData result2) {
        ValidationUtils.checkNull(result1);
        ValidationUtils.checkNull(result2);
        BfdTimeSeriesData mergedJitterResult = mergeTimeSeries(result1.getJitterTs(), result2.getJitterTs());
        BfdTimeSeriesData mergedLossResult = mergeTimeSeries(result1.getLossTs(), result2.getLossTs());
        BfdTimeSeriesData mergedLatencyResult = mergeTimeSeries(result1.getLatencyTs(), result2.getLatencyTs());

        return new ViptelaPerformanceTSData(mergedJitterResult, mergedLossResult, mergedLatencyResult);
    }

    /**
     * Requires both series to be non-empty, since it reads the first point of the second and the
     * last point of the first. getTimeSeriesData returns null instead of empty series, so its
     * callers meet this. Example: points at 900 and 1000 merged with points at 1000 and 1100 give
     * 900, 1000 and 1100.
     */
    private BfdTimeSeriesData mergeTimeSeries(BfdTimeSeriesData result1, BfdTimeSeriesData result2) {
        ValidationUtils.checkAllNull(result1, result2);
        List<BfdTimeSeriesDataPoint> dataPoints = new ArrayList<>(result1.getDataPoints());

        Long version2TimeSeriesStartBinTime = result2.getDataPoints().get(0).getX();
        Long version1TimeSeriesEndBinTime = dataPoints.get(dataPoints.size() - 1).getX();

        // Merge only the overlapping bin
        if (version2TimeSeriesStartBinTime.equals(version1TimeSeriesEndBinTime)) {
            ViptelaStatusMetric version2Metric = result2.getDataPoints().get(0).getStatusMetric();
            ViptelaStatusMetric version1Metric = dataPoints.get(dataPoints.size() - 1).getStatusMetric();
            // Merge the last bin of the first series with the first bin of the second series and choose the "worst case"
            // between the two
            BfdTimeSeriesDataPoint mergedDataPoint = new BfdTimeSeriesDataPoint(version2TimeSeriesStartBinTime,
                    version2Metric.compareTo(version1Metric) > 0 ? version2Metric : version1Metric);

            dataPoints.set(dataPoints.size() - 1, mergedDataPoint);
            // Add the rest of the bins from the second series
            dataPoints.addAll(result2.getDataPoints().subList(1, result2.getDataPoints().size()));

            // Only add the second series if there is no overlapping bin
        } else {
            dataPoints.addAll(result2.getDataPoints());
        }
        return new BfdTimeSeriesData(dataPoints);
    }

    /**
     * Both points share a timestamp because they are merged only when they land on the same map
     * key; point1's timestamp is used for the result.
     */
    private BfdTimeSeriesCombinedDataPoint mergeWorstCaseCombinedDataPoints(BfdTimeSeriesCombinedDataPoint point1, BfdTimeSeriesCombinedDataPoint point2) {
        ViptelaStatusMetric jitterMetric = getWorstMetric(point1.getJitterMetric(), point2.getJitterMetric());
        ViptelaStatusMetric latencyMetric = getWorstMetric(point1.getLatencyMetric(), point2.getLatencyMetric());
        ViptelaStatusMetric lossMetric = getWorstMetric(point1.getPacketLossMetric(), point2.getPacketLossMetric());
        return new BfdTimeSeriesCombinedDataPoint(point1.getTimeStamp(), jitterMetric, latencyMetric, lossMetric);
    }

    /**
     * A metric without a peak loses to one with a peak, and when both lack one the second is
     * returned. Otherwise the larger peak wins, with ties going to metricOne; for example, 45
     * against 30 returns the 45 metric.
     */
    private static ViptelaStatusMetric getWorstMetric(ViptelaStatusMetric metricOne, ViptelaStatusMetric metricTwo) {
        // NULL values are excluded
        if (metricOne.getMax() == null) {
            return metricTwo;
        }
        if (metricTwo.getMax() == null) {
            return metricOne;
        }
        return metricOne.getMax() >= metricTwo.getMax() ? metricOne : metricTwo;
    }

    /**
     * Queries one segment for a single tunnel and SLA class and returns its jitter, loss and
     * latency series. It returns null when a version 1 WAN IP cannot be resolved or when no row
     * has all three peaks.
     */
    private ViptelaPerformanceTSData getTimeSeriesData(ViptelaBfdInfluxQueryInfo queryInfo, TunnelSlaClassKey tunnelSlaClassKey) {
        ValidationUtils.checkNull(queryInfo);
        ValidationUtils.checkNull(tunnelSlaClassKey);

        String queryString;
        String jitterMaxField;
        String lossMaxField;
        String latencyMaxField;
        BfdInfluxDataVersion dataVersion = queryInfo.getDataVersion();
        switch (dataVersion) {
            case VERSION_1: {
                // Version 1 rows are tagged by WAN IP rather than by device and interface, so both
                // tunnel ends must first be resolved through the WAN service.
                InterfaceEntityId localWanInterface = new InterfaceEntityId(tunnelSlaClassKey.getLocalDeviceSerial(), tunnelSlaClassKey.getLocalInterface());
                Ipv4Address localWanIp = this.wanService.getWanInterfaceIpFromInterfaceEntity(localWanInterface);
                if (localWanIp == null) {
                    return null;
                }
                InterfaceEntityId remoteWanInterface = new InterfaceEntityId(tunnelSlaClassKey.getRemoteDeviceSerial(), tunnelSlaClassKey.getRemoteInterface());
                Ipv4Address remoteWanIp = this.wanService.getWanInterfaceIpFromInterfaceEntity(remoteWanInterface);
                if (remoteWanIp == null) {
                    return null;
                }
                String localWanIpString = localWanIp.format();
                String remoteWanIpString = remoteWanIp.format();
                String slaClassIndex = tunnelSlaClassKey.getSlaClass();

                // Only rows stored with localToRemote 'true' are read, and every tag value is
                // inserted as a single-quoted literal into the where clause.
                queryString = String.format(
                        "SELECT %s, %s, %s, %s, %s, %s FROM %s.%s.%s WHERE time >= %d and time < %d and %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'",
                        "jitterStatus", "jitter", "lossStatus",
                        "loss", "latencyStatus", "latency",
                        "livenx", queryInfo.getRetentionPolicyName(), queryInfo.getMeasurementName(),
                        queryInfo.getStartTimeNanos(), queryInfo.getEndTimeNanos(), "localToRemote", "true",
                        "localWanIp", localWanIpString, "remoteWanIp", remoteWanIpString,
                        "slaClassIndex", slaClassIndex);

                // The field names chosen here must match the SELECT list above, because the row
                // loop reads values by these names.
                jitterMaxField = "jitter";
                lossMaxField = "loss";
                latencyMaxField = "latency";
                break;
            }
            case VERSION_2: {
                String localDeviceSerial = tunnelSlaClassKey.getLocalDeviceSerial().getSerialString();
                String localInterfaceName = tunnelSlaClassKey.getLocalInterface();
                String remoteDeviceSerial = tunnelSlaClassKey.getRemoteDeviceSerial().getSerialString();
                String remoteInterfaceName = tunnelSlaClassKey.getRemoteInterface();
                String classIndex = tunnelSlaClassKey.getSlaClass();
                queryString = String.format(
                        "SELECT %s, %s, %s, %s, %s, %s FROM %s.%s.%s WHERE time >= %d and time < %d and %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'",
                        "jitterStatus", "jitterMax", "lossStatus",
                        "lossMax", "latencyStatus", "latencyMax",
                        "livenx", queryInfo.getRetentionPolicyName(), queryInfo.getMeasurementName(),
                        queryInfo.getStartTimeNanos(), queryInfo.getEndTimeNanos(), "localToRemote", "true",
                        "localDeviceSerial", localDeviceSerial, "localInterfaceName", localInterfaceName,
                        "remoteDeviceSerial", remoteDeviceSerial, "remoteInterfaceName",
                        remoteInterfaceName, "slaClassIndex", classIndex);
                jitterMaxField = "jitterMax";
                lossMaxField = "lossMax";
                latencyMaxField = "latencyMax";
                break;
            }
            default:
                throw new UnsupportedOperationException("Only version 1 and version 2 data is supported!");
        }

        List<BfdTimeSeriesDataPoint> jitterDataPoints = new ArrayList<>();
        List<BfdTimeSeriesDataPoint> lossDataPoints = new ArrayList<>();
        List<BfdTimeSeriesDataPoint> latencyDataPoints = new ArrayList<>();
        try (InfluxQueryResult queryResult = influx.query(new InfluxQuery(queryString))) {
            while (queryResult.hasNext()) {
                InfluxRecord record = queryResult.next();
                // The timestamp is read in milliseconds here, unlike the nanosecond timestamps
                // used by the site-to-site series.
                long timeStamp = record.getTimeMillis("time");
                Long jitterMax = record.getLong(jitterMaxField);
                Long lossMax = record.getLong(lossMaxField);
                Long latencyMax = record.getLong(latencyMaxField);
                // There will be a null value in the case where we have different versions (1 & 2) merged by the same time bin.
                // This happens in the case where we have a tag only query spanning a time where data was in both V1 and V2
                if (jitterMax != null && lossMax != null && latencyMax != null) {
                    // The three lists grow in lockstep, since a point is added to all of them or
                    // to none, so they always have equal lengths and matching timestamps.
                    FlowStatus jitterStatus = FlowStatus.getEnumForStoredValue(record.getString("jitterStatus"));
                    FlowStatus lossStatus = FlowStatus.getEnumForStoredValue(record.getString("lossStatus"));
                    FlowStatus latencyStatus = FlowStatus.getEnumForStoredValue(record.getString("latencyStatus"));
                    jitterDataPoints.add(new BfdTimeSeriesDataPoint(timeStamp, new ViptelaStatusMetric(jitterStatus, jitterMax, null, null, null)));
                    lossDataPoints.add(new BfdTimeSeriesDataPoint(timeStamp, new ViptelaStatusMetric(lossStatus, lossMax, null, null, null)));
                    latencyDataPoints.add(new BfdTimeSeriesDataPoint(timeStamp, new ViptelaStatusMetric(latencyStatus, latencyMax, null, null, null)));
                }
            }
        } catch (InfluxException e) {
            LOGGER.error("Error query influx for time series data.", e);
        }

        // Because the lists grow together, this check reduces to "no complete row was found".
        if (jitterDataPoints.isEmpty() || lossDataPoints.isEmpty() || latencyDataPoints.isEmpty()) {
            return null;
        }

        return new ViptelaPerformanceTSData(new BfdTimeSeriesData(jitterDataPoints), new BfdTimeSeriesData(lossDataPoints),
                new BfdTimeSeriesData(latencyDataPoints));
    }

    /**
     * Returns an open, possibly predicate-wrapped result holding every column of the segment's
     * rows, or null when Influx fails. InvalidFilterException is not caught and reaches the
     * caller.
     */
    private InfluxQueryResult getRollupRecords(ViptelaBfdInfluxQueryInfo queryInfo, ViptelaBfdDataFilter filter) throws InvalidFilterException {
        ValidationUtils.checkNull(queryInfo);

        try {
            // Record filtering is allowed here, so large version 2 interface filters may become an
            // in-memory predicate instead of where-clause terms.
            ViptelaBfdResolvedFilter resolvedFilter = resolveFilter(filter, queryInfo.getDataVersion(), true);
            String filterString = resolvedFilter.getWhereClause();
            Predicate<InfluxRecord> recordFilter = resolvedFilter.getRecordFilter();

            String timeClause = ViptelaBfdInfluxQueryUtils.createTimeClause(queryInfo.getStartTimeNanos(), queryInfo.getEndTimeNanos());

            // The statement has the form SELECT * FROM livenx.<policy>.<measurement> WHERE <time
            // and filter>.
            String queryString = String.format("SELECT * FROM %s.%s.%s WHERE %s", "livenx",
                    queryInfo.getRetentionPolicyName(),
                    queryInfo.getMeasurementName(),
                    ViptelaBfdInfluxQueryUtils.combineClauses(timeClause, filterString));
            InfluxQueryResult query = influx.query(new InfluxQuery(queryString));
            return recordFilter == null ? query : new FilteredInfluxQueryResult(query, recordFilter);
        } catch (InfluxException influxException) {
            LOGGER.info("Unable to query influx records to raw records", influxException);
        }
        return null;
    }

    /**
     * Same contract as getRollupRecords, with the statement assembled through
     * InfluxQueryStringBuilder instead of String.format.
     */
    private InfluxQueryResult getFiveMinutesRollupRecords(ViptelaBfdInfluxQueryInfo queryInfo, ViptelaBfdDataFilter filter) throws InvalidFilterException {
        ValidationUtils.checkNull(queryInfo);
        try {
            ViptelaBfdResolvedFilter resolvedFilter = resolveFilter(filter, queryInfo.getDataVersion(), true);
            String filterString = resolvedFilter.getWhereClause();
            Predicate<InfluxRecord> recordFilter = resolvedFilter.getRecordFilter();

            String timeClause = ViptelaBfdInfluxQueryUtils.createTimeClause(queryInfo.getStartTimeNanos(), queryInfo.getEndTimeNanos());

            WhereResult whereResult = InfluxQueryStringBuilder.select("*")
                    .from("livenx", queryInfo.getRetentionPolicyName(), queryInfo.getMeasurementName())
                    .where(ViptelaBfdInfluxQueryUtils.combineClauses(timeClause, filterString));

            InfluxQuery query = new InfluxQuery(whereResult.build());
            InfluxQueryResult queryResult = influx.query(query);

            return recordFilter == null ? queryResult : new FilteredInfluxQueryResult(queryResult, recordFilter);
        } catch (InfluxException influxException) {
            LOGGER.info("Unable to query influx records to raw records", influxException);
        }
        return null;
    }

    /**
     * Dispatches on data version, because version 1 rows are tagged by WAN IP and version 2 rows
     * by device serial and interface name. Only version 2 honours supportsRecordFiltering.
     */
    private ViptelaBfdResolvedFilter resolveFilter(ViptelaBfdDataFilter filter, BfdInfluxDataVersion dataVersion, boolean supportsRecordFiltering)
            throws InvalidFilterException {

        ValidationUtils.checkNull(dataVersion);

        switch (dataVersion) {
            case VERSION_1:
                return resolveFilterV1(filter);
            case VERSION_2:
                return resolveFilterV2(filter, supportsRecordFiltering);
        }
        // Reached for any enum constant other than the two handled; a null version is rejected by
        // the check above.
        throw new UnsupportedOperationException("Unsupported version: " + dataVersion);
    }

    /**
     * Turns the filter into a version 1 where clause. A null filter selects only rows with
     * localToRemote true.
     */
    private ViptelaBfdResolvedFilter resolveFilterV1(ViptelaBfdDataFilter filter) throws InvalidFilterException {
        if (filter == null) {
            return new ViptelaBfdResolvedFilter(ViptelaBfdInfluxQueryUtils.createLocalToRemoteClause(true));
        }

        String slaClassClause = "";
        // Each SLA class name is mapped to its index. If names were given but the resulting set is
        // empty, the filter cannot match anything and is rejected rather than silently dropping
        // the SLA condition.
        Set<String> slaClassIndexes = filter.getSlaClassNames().stream()
                .map(this.slaClassesManager::getNewSlaClassIndex)
                .collect(ImmutableCollectors.toImmutableSet());
        if (!filter.getSlaClassNames().isEmpty() && slaClassIndexes.isEmpty()) {
            throw new InvalidFilterException("Invalid filter, cannot resolve sla classes to any known class indexes.");
        }
        slaClassClause = slaClassIndexes.stream().map(ViptelaBfdInfluxQueryUtils::createSlaClassIndexClause).collect(Collectors.joining(" or "));


        // Source sites and providers resolve to the local WAN IPs used for matching. An empty
        // result is acceptable only when the filter gives no source criteria at all.
        Set<Ipv4Address> localWanIps = CollectionUtils.toImmutableSet(this.wanService.getWanInterfaceIps(filter.getSrcSites(), filter.getSrcServiceProviders()));
        // The && binds tighter than ||, so this reads "no source criteria, or some source IPs
        // found"; the same form is used for the destination below.
        if (filter.getSrcSites().isEmpty() && filter.getSrcServiceProviders().isEmpty() || !localWanIps.isEmpty()) {
            Set<Ipv4Address> remoteWanIps = CollectionUtils.toImmutableSet(this.wanService.getWanInterfaceIps(filter.getDstSites(), filter.getDstServiceProviders()));
            if (filter.getDstSites().isEmpty() && filter.getDstServiceProviders().isEmpty() || !remoteWanIps.isEmpty()) {
                String localToRemoteClause;
                String localWanClause;
                String remoteWanClause;

                // With only destination IPs known, the query flips: it reads rows stored with
                // localToRemote false and matches the destination IPs against the localWanIp tag
                // instead of remoteWanIp.
                if (localWanIps.isEmpty() && !remoteWanIps.isEmpty()) {
                    localToRemoteClause = ViptelaBfdInfluxQueryUtils.createLocalToRemoteClause(false);
                    localWanClause = remoteWanIps.stream().map(ViptelaBfdInfluxQueryUtils::createLocalIpClause).collect(Collectors.joining(" or "));
                    remoteWanClause = "";
                } else {
                    localToRemoteClause = ViptelaBfdInfluxQueryUtils.createLocalToRemoteClause(true);
                    localWanClause = localWanIps.stream().map(ViptelaBfdInfluxQueryUtils::createLocalIpClause).collect(Collectors.joining(" or "));
                    remoteWanClause = remoteWanIps.stream().map(ViptelaBfdInfluxQueryUtils::createRemoteIpClause).collect(Collectors.joining(" or "));
                }

                // Blank clauses are dropped and each remaining one is parenthesised before the AND
                // join. Example: source IPs A and B plus one SLA class give (direction) and (A or
                // B) and (class). A filter with no criteria yields just the direction clause.
                String queryClause = Stream.of(localToRemoteClause, localWanClause, remoteWanClause, slaClassClause)
                        .filter(clause -> clause != null && !clause.isBlank()).map(clause -> "(" + clause + ")")
                        .collect(Collectors.joining(" and "));
                return new ViptelaBfdResolvedFilter(queryClause);
            }
        } else {
            // Source criteria were given but no tagged WAN interface IP matches them.
            throw new InvalidFilterException("Invalid filter, no WAN interface found for the Source parameters. Please make sure WAN " +
                    "interfaces are tagged correctly.");
        }

        // Reached only when source criteria passed but destination criteria were given and
        // resolved to no WAN interface IP.
        throw new InvalidFilterException("Invalid filter, no WAN interface found for the Destination parameters. Please make sure WAN interfaces " +
                "are tagged correctly.");
    }

    /**
     * Version 2 counterpart of resolveFilterV1 working with interface entities. It can also return
     * an in-memory record predicate, and it joins source and destination terms with OR when the
     * filter asks for source-or-destination matching.
     */
    private ViptelaBfdResolvedFilter resolveFilterV2(ViptelaBfdDataFilter filter, boolean supportsRecordFiltering) throws InvalidFilterException {
        if (filter == null) {
            return new ViptelaBfdResolvedFilter(ViptelaBfdInfluxQueryUtils.createLocalToRemoteClause(true));
        }

        String slaClassClause = "";
        Set<String> slaClassIndexes = filter.getSlaClassNames().stream()
                .map(this.slaClassesManager::getNewSlaClassIndex)
                .collect(ImmutableCollectors.toImmutableSet());
        if (!filter.getSlaClassNames().isEmpty() && slaClassIndexes.isEmpty()) {
            throw new InvalidFilterException("Invalid filter, cannot resolve sla classes to any known class indexes.");
        }
        slaClassClause = slaClassIndexes.stream().map(ViptelaBfdInfluxQueryUtils::createSlaClassIndexClause).collect(Collectors.joining(" or "));

        String wanInterfacesClause = "";
        // Source sites and providers resolve to local WAN interfaces; an empty result is accepted
        // only when no source criteria were given.
        Set<InterfaceEntityId> localWanInterfaces = CollectionUtils.toImmutableSet(this.wanService.getWanInterfaces(filter.getSrcSites(), filter.getSrcServiceProviders()));
        if (filter.getSrcSites().isEmpty() && filter.getSrcServiceProviders().isEmpty() || !localWanInterfaces.isEmpty()) {
            Set<InterfaceEntityId> remoteWanInterfaces = CollectionUtils.toImmutableSet(this.wanService.getWanInterfaces(filter.getDstSites(), filter.getDstServiceProviders()));
            if (filter.getDstSites().isEmpty() && filter.getDstServiceProviders().isEmpty() || !remoteWanInterfaces.isEmpty()) {
                String localToRemoteClause;
                String localWanClause;
                String remoteWanClause;
                Predicate<InfluxRecord> recordFilter = null;

                // As in version 1, destination-only filters flip direction and match the
                // destination interfaces through the local interface tags; this branch never
                // builds a record predicate.
                if (localWanInterfaces.isEmpty() && !remoteWanInterfaces.isEmpty()) {
                    localToRemoteClause = ViptelaBfdInfluxQueryUtils.createLocalToRemoteClause(false);
                    localWanClause = remoteWanInterfaces.stream().map(ViptelaBfdInfluxQueryUtils::createLocalInterfaceClause).collect(Collectors.joining(" or "));
                    remoteWanClause = "";
                } else {
                    localToRemoteClause = ViptelaBfdInfluxQueryUtils.createLocalToRemoteClause(true);
                    // Example: 4 local plus 3 remote interfaces give 7, which exceeds the default
                    // threshold of 5, so the interface terms are left out of the where clause and
                    // matched by a predicate. 3 plus 2 give 5, which is not above 5, so they stay
                    // in the clause.
                    if (supportsRecordFiltering && RECORD_FILTERING_ENABLED && (localWanInterfaces.size() + remoteWanInterfaces.size()) > RECORD_FILTER_THRESHOLD ) {
                        localWanClause = "";
                        remoteWanClause = "";
                        if (localWanInterfaces.isEmpty()) {
                            recordFilter = BfdInfluxRecordFilters.createRemoteInterfacesFilter(remoteWanInterfaces);
                        } else if (remoteWanInterfaces.isEmpty()) {
                            recordFilter = BfdInfluxRecordFilters.createLocalInterfacesFilter(localWanInterfaces);
                        } else {
                            // With both sides present, the predicate mirrors the clause join: OR
                            // of the local and remote interface tests for source-or-destination
                            // filters, AND otherwise.
                            recordFilter = filter.isSourceOrDestination() ? BfdInfluxRecordFilters.createLocalInterfacesFilter(localWanInterfaces)
                                    .or(BfdInfluxRecordFilters.createRemoteInterfacesFilter(remoteWanInterfaces)) :
                                    BfdInfluxRecordFilters.createLocalInterfacesFilter(localWanInterfaces)
                                    .and(BfdInfluxRecordFilters.createRemoteInterfacesFilter(remoteWanInterfaces));
                        }
                    } else {
                        localWanClause = localWanInterfaces.stream().map(ViptelaBfdInfluxQueryUtils::createLocalInterfaceClause).collect(Collectors.joining(" or "));
                        remoteWanClause = remoteWanInterfaces.stream().map(ViptelaBfdInfluxQueryUtils::createRemoteInterfaceClause).collect(Collectors.joining(" or "));
                    }
                }
                // When a predicate was built, both interface clauses are empty and this yields an
                // empty string, which the filter below then drops.
                wanInterfacesClause = Stream.of(localWanClause, remoteWanClause)
                        .filter(clause -> clause != null && !clause.isBlank())
                        .map(clause -> "(" + clause + ")")
                        .collect(Collectors.joining(filter.isSourceOrDestination() ? " or " : " and "));

                // Only empty strings are dropped at this step; the wan-interface clause is already
                // parenthesised per side and gets another pair of parentheses here.
                String queryClause = Stream.of(localToRemoteClause, wanInterfacesClause, slaClassClause)
                        .filter(clause -> clause != null && !clause.isEmpty())
                        .map(clause -> "(" + clause + ")")
                        .collect(Collectors.joining(" and "));
                return new ViptelaBfdResolvedFilter(queryClause, recordFilter);
            }

        } else {
            throw new InvalidFilterException("Invalid filter, no WAN interface found for the Source parameters. Please make sure WAN " +
                    "interfaces are tagged correctly.");
        }

        throw new InvalidFilterException("Invalid filter, no WAN interface found for the Destination parameters. Please make sure WAN interfaces " +
                "are tagged correctly.");
    }

    /**
     * Closes the BFD manager and its rollup service.
     */
    public void close() {
        // Only the call whose shutdown() returns true waits for in-flight acquirers. The rollup
        // service's close runs whether or not this call initiated shutdown.
        if (this.shutdownSynchronizer.shutdown()) {
            this.shutdownSynchronizer.waitForShutdown();
        }
        bfdRollupService.close();
    }

    /**
     * Holds per-key totals and sample counts for jitter, loss and latency; it is built only after
     * all six values have been checked as non-null and is replaced, not mutated, when totals are
     * added.
     */
    @Immutable
    private final class BfdSumMetrics {
        private final Long jitterSum;
        private final Long jitterCount;
        private final Long lossSum;
        private final Long lossCount;
        private final Long latencySum;
        private final Long latencyCount;

        public BfdSumMetrics(Long jitterSum, Long jitterCount, Long lossSum, Long lossCount, Long latencySum, Long latencyCount) {
            ValidationUtils.checkAllNull(jitterSum, lossSum, latencySum, jitterCount, lossCount, latencyCount);
            this.jitterSum = jitterSum;
            this.lossSum = lossSum;
            this.latencySum = latencySum;
            this.jitterCount = jitterCount;
            this.lossCount = lossCount;
            this.latencyCount = latencyCount;
        }

        public Long getJitterSum() {
            return this.jitterSum;
        }

        public Long getLossSum() {
            return this.lossSum;
        }

        public Long getLatencySum() {
            return this.latencySum;
        }

        public Long getJitterCount() {
            return this.jitterCount;
        }

        public Long getLossCount() {
            return this.lossCount;
        }

        public Long getLatencyCount() {
            return this.latencyCount;
        }
    }

    /**
     * Standalone debug harness: it removes the "livenx" database, stores a vManage configuration
     * through a config manager, then every three minutes prints each row of the
     * BfdRaw.ViptelaAppRouteStats measurement and the row count, looping until the process is
     * stopped.
     */
    public static void main(String[] args) throws Exception {
        PropNodeStore propNodeStore = new XmlFilePropNodeStore(new File("C:\\dev\\test\\testconfig"), "root");
        String ADDRESS = "http://localhost:8086";
        String USERNAME = "root";
        String PASSWORD = "root";
        boolean LOG_QUERIES = false;
        try (Influx influx = new InfluxImpl(ADDRESS, USERNAME, PASSWORD, LOG_QUERIES, ServerInfluxActivator.getInfluxConnectTimeout(),
                ServerInfluxActivator.getInfluxReadTimeout(), ServerInfluxActivator.getInfluxWriteTimeout())) {

            InfluxManager influxManager = new InfluxManagerImpl(influx);
            // Removing the database drops all stored BFD data in the connected Influx instance
            // before the loop starts.
            influxManager.removeDatabase("livenx");
            ViptelaConfigManager configManager = new ViptelaConfigManager(propNodeStore, null);
            configManager.updateConfiguration(new ViptelaConfiguration("10.1.2.151", "admin", "admin".toCharArray()));
            // The loop has no exit condition; it ends only when the thread is interrupted, which
            // leaves through the Thread.sleep call, or when the process stops.
            while (true) {
                Thread.sleep(Duration.ofMinutes(3).toMillis());
                System.out.println("Start Debug....");
                String showAllQueryString = String.format("select * from %s.%s.%s", "livenx",
                        "BfdRaw", "ViptelaAppRouteStats");
                InfluxQuery showAllQuery = new InfluxQuery(showAllQueryString);
                InfluxQueryResult showAllResult = influx.query(showAllQuery);
                int totalCount = 0;
                while (showAllResult.hasNext()) {
                    InfluxRecord record = showAllResult.next();
                    totalCount++;
                    String result = String.format("time: %s, localWanIp: %s, flipped: %s, remoteWanIntIp: %s, latency: %d, loss: %d, lossPercentage: %d, " +
                                    "jitter: %d",
                            new Date(record.getTimeMillis("time")), record.getString("localWanIp"), record.getString("localToRemote"),
                            record.getString("remoteWanIp"), record.getLong("latency"),
                            record.getLong("loss"), record.getLong("loss"),
                            record.getLong("jitter"));
                    System.out.println(result);
                }
                System.out.println("total records: " + totalCount);
                System.out.println("End Debug....");
            }
        }
    }
}
