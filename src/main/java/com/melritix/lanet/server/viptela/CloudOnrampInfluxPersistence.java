/*
 * Persists polled cloud on-ramp statistics to Influx and answers performance and halo queries over
 * them. On write, accept drops entries whose exit type is "None" and hands the rest to the raw
 * store processor. That processor converts them to CloudOnrampStatistics with convertToRawRecords,
 * then to points with convertToPoints. On read, each public query builds an InfluxQL string, and
 * performQuery runs it and passes each returned row to a commit callback that fills a Recordset
 * through a RecordWriter, then post-processes the recordset. Every public entry point brackets its
 * work with the shared ShutdownSynchronizer, so calls made after shutdown fail with
 * IllegalStateException.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxQuery;
import com.melritix.commons.influx.InfluxQueryResult;
import com.melritix.commons.influx.InfluxQueryStringBuilder;
import com.melritix.commons.influx.InfluxQueryStringBuilder.EmptyExpr;
import com.melritix.commons.influx.InfluxQueryStringBuilder.WhereResult;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.influx.RelationalOperator;
import com.melritix.commons.influx.impl.InfluxImpl;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.influx.manager.RetentionPolicy;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.recordset.query.BasicQuery;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.site.IndexedDeviceToSiteResolver;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.IndexedInterfaceToServiceProviderResolver;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.server.viptela.apiModel.CloudOnrampStatisticsApiModel;
import com.melritix.lanet.server.viptela.dto.CloudOnrampStatistics;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.influxdb.dto.Point;

import static com.melritix.commons.collection.CollectionUtils.emptyImmutableSet;
import static com.melritix.commons.influx.InfluxQueryStringBuilder.as;
import static com.melritix.commons.influx.InfluxQueryStringBuilder.keyValue;
import static com.melritix.commons.influx.InfluxQueryStringBuilder.select;
import static com.melritix.commons.text.StringUtils.join;
import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.server.viptela.CloudOnrampRecordsetUtils.createHaloAggregatingAppender;
import static com.melritix.lanet.server.viptela.CloudOnrampRecordsetUtils.createHaloRecordset;
import static com.melritix.lanet.server.viptela.CloudOnrampRecordsetUtils.createNewPerformanceTSRecordset;

public class CloudOnrampInfluxPersistence {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Measurement name that convertToPoints writes and every query builder reads from, so the two
     * must stay equal.
     */
    private static final String ON_RAMP_RAW_MEASUREMENT = "OnrampRaw";
    /**
     * Retention policy name used both when the store processor is built and in every query's from
     * clause.
     */
    private static final String ON_RAMP_RETENTION = "CloudOnramp";

    /**
     * Raw on-ramp points are kept for 60 days under the policy built in the constructor; queries
     * reaching further back find nothing.
     */
    private static final Duration ON_RAMP_RAW_RETENTION_DURATION = Duration.ofDays(60);

    /**
     * Tag and field names shared by the write path (convertToPoints) and the read path (where,
     * groupBy and InfluxRecord getters); renaming one side alone leaves stored points unreadable
     * by the queries.
     */
    public static final String DEVICE_SERIAL_KEY = "deviceSerial";

    public static final String INTERFACE_NAME_KEY = "interfaceName";

    public static final String APPLICATION_KEY = "application";

    public static final String VPN_ID_KEY = "vpnId";

    public static final String VQOE_SCORE_KEY = "vqoeScore";

    public static final String LATENCY_KEY = "latency";

    public static final String LOSS_KEY = "loss";

    public static final String EXIT_TYPE_KEY = "exitType";

    public static final String SITE_ID_KEY = "siteId";

    /**
     * Column aliases given to the aggregate functions in the select clauses, so the commit methods
     * can fetch each aggregate by a fixed name from the InfluxRecord.
     */
    public static final String AVG_VQOE_SCORE = "avgVqoeScore";

    public static final String LOWEST_VQOE_SCORE = "lowestVqoeScore";

    public static final String PEAK_LATENCY = "peakLatency";

    public static final String AVG_LATENCY = "avgLatency";

    public static final String AVG_LOSS = "avgLoss";

    public static final String PEAK_LOSS = "peakLoss";

    private static final String ERROR_CLOUD_ON_RAMP_PERSISTENCE_CLOSED = "Cloud onRamp persistence is closed";

    private static final String COMMIT_ERROR = "Failed to commit raw record from influx";

    /**
     * Thresholds for getBinSize, compared against the length of the requested time range.
     */
    private static final Duration SEVEN_DAYS = Duration.ofDays(7);
    private static final Duration ONE_DAY = Duration.ofDays(1);
    private static final Duration SIX_HOURS = Duration.ofHours(6);

    /**
     * Number of top aggregation rows for which getPerformanceTSStatistics runs a separate
     * time-series query.
     */
    private static final int TS_LIMIT = 10;


    /**
     * Exit type value meaning no exit was in use; accept compares it case-insensitively, so "none"
     * and "NONE" are dropped as well.
     */
    private static final String INVALID_EXIT_TYPE_STRING = "None";
    /**
     * Writes incoming API models to Influx. It is built with both converters, so data goes from
     * API model to CloudOnrampStatistics to Point.
     */
    private final InfluxRawStoreProcessor<CloudOnrampStatisticsApiModel, CloudOnrampStatistics> rawStoreProcessor;

    private final Influx influx;

    /**
     * Supplies the known-device check and the device-name-to-serial mapping used in
     * convertToRawRecords.
     */
    private final SdwanDevicesManager sdwanDevicesManager;

    /**
     * Gates every public operation: acquire must succeed before work starts, and release runs in a
     * finally block, so shutdown can tell when in-flight calls have ended.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    public CloudOnrampInfluxPersistence(final Influx influx, final InfluxManager influxManager, final SdwanDevicesManager sdwanDevicesManager) throws InfluxException {
        // All three collaborators are required; the Influx client is kept for queries, and the
        // manager is only passed on to the store processor.
        checkAllNull(influx, influxManager, sdwanDevicesManager);
        this.influx = influx;
        this.sdwanDevicesManager = sdwanDevicesManager;

        // This database name is also hard-coded in each query builder's from clause, so changing
        // it here alone would split writes from reads.
        final String influxDatabaseName = "livenx";
        // The policy is built with the 60-day duration, and validateAndAdjust is applied before
        // the processor receives it.
        final RetentionPolicy retentionPolicy = new RetentionPolicy(influxDatabaseName, ON_RAMP_RETENTION).withDuration(ON_RAMP_RAW_RETENTION_DURATION).validateAndAdjust();

        rawStoreProcessor = new InfluxRawStoreProcessor<>(
                influxDatabaseName,
                retentionPolicy,
                influx,
                influxManager,
                this::convertToRawRecords,
                CloudOnrampInfluxPersistence::convertToPoints);
    }

    public void accept(List<CloudOnrampStatisticsApiModel> polledData) {
        checkNull(polledData);

        // After shutdown, acquire returns false and the write is rejected before any data is
        // touched.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_CLOUD_ON_RAMP_PERSISTENCE_CLOSED);
        }

        try {
            // An empty poll skips the store processor entirely.
            if (!polledData.isEmpty()) {
                // We want to filter out any records that have None exit type;
                // they mean that no exit was currently used.
                final List<CloudOnrampStatisticsApiModel> filteredRecords = polledData.stream()
                        .filter(entry -> !INVALID_EXIT_TYPE_STRING.equalsIgnoreCase(entry.getExitType()))
                        .collect(Collectors.toList());

                rawStoreProcessor.accept(filteredRecords);
                // The count logged is the size of the list received, taken before the exit-type
                // filter.
                LOGGER.info("Cloud onRamp persistence accepted {} records", polledData.size());
            }
        } finally {
            // Released in finally so an exception from the processor still lets shutdown complete.
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns a pair whose left side is the time series for the worst rows and whose right side is
     * the sorted aggregation recordset. First the whole range is aggregated per device, interface,
     * application, VPN and exit type. The rows are ordered by the requested sort, and for at most
     * TS_LIMIT of them a per-row binned query fills one shared time-series recordset.
     */
    public Pair<Recordset, Recordset> getPerformanceTSStatistics(final long startTimeMillis,
                                                                 final long endTimeMillis,
                                                                 final Set<DeviceEntityId> deviceEntityIdSet,
                                                                 final Set<InterfaceEntityId> interfaceEntityIds,
                                                                 final Set<String> applications,
                                                                 final Set<String> vpnIds,
                                                                 final TotalDataSortBy totalDataSortBy,
                                                                 final IndexedDeviceToSiteResolver indexedDeviceToSiteResolver,
                                                                 final IndexedInterfaceToServiceProviderResolver indexedInterfaceToServiceProviderResolver) throws InfluxException {
        checkNull(deviceEntityIdSet);
        checkNull(interfaceEntityIds);
        checkNull(applications);
        checkNull(vpnIds);
        checkNull(indexedDeviceToSiteResolver);
        checkNull(indexedInterfaceToServiceProviderResolver);
        checkNull(totalDataSortBy);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_CLOUD_ON_RAMP_PERSISTENCE_CLOSED);
        }

        try {
            final Recordset aggRecordset = getPerformanceAggregationStatistics(
                    startTimeMillis,
                    endTimeMillis,
                    deviceEntityIdSet,
                    interfaceEntityIds,
                    applications,
                    vpnIds,
                    indexedDeviceToSiteResolver,
                    indexedInterfaceToServiceProviderResolver);

            // Sorting is applied to the unsorted aggregation result, and the sorted copy is both
            // iterated here and returned to the caller.
            final BasicQuery.SimpleSelectResult simpleSelectResult = aggRecordset.selectAll();
            final Recordset sortedAggRecordset = orderResultBy(totalDataSortBy, simpleSelectResult).toRecordset();

            // Only the first TS_LIMIT rows get a time-series query, so at most ten extra Influx
            // queries are made per call; the aggregation with 25 rows still runs only ten more.
            final RecordsetCursor resultRecordsetCursor = sortedAggRecordset.selectAll().limit(TS_LIMIT).execute().getResult();
            final Recordset newPerformanceTSRecordset = createNewPerformanceTSRecordset();

            // One appender is created for the whole loop, so the rows from every per-row query
            // land in the same recordset.
            final RecordWriter appender = newPerformanceTSRecordset.createAppender();
            while (resultRecordsetCursor.hasNext()) {

                resultRecordsetCursor.next();
                // get selected device serials and interfaces from basic agg records
                final DeviceSerial deviceSerial = (DeviceSerial) resultRecordsetCursor.getFieldValue("DeviceSerial");
                final String interfaceName = (String) resultRecordsetCursor.getFieldValue("Interface");
                final String application = (String) resultRecordsetCursor.getFieldValue("Application");
                final String exitType = (String) resultRecordsetCursor.getFieldValue("ExitType");
                // VPN is stored as a Long from influxRecord.getLong, but the query filter takes
                // strings, so it is turned back into its decimal text.
                final String vpnId = ((Long) resultRecordsetCursor.getFieldValue("VPN")).toString();

                // The suppliers hand performQuery the shared recordset and appender, so its return
                // value is that same recordset and is not needed here; Function.identity skips any
                // post-processing.
                performQuery(
                        // query string supplier
                        () -> {
                            Set<String> exitTypes = Collections.singleton(exitType);
                            // No device filter is needed because the interface filter already pins
                            // the device serial together with the interface name.
                            Set<DeviceEntityId> emptyDevices = emptyImmutableSet();
                            Set<InterfaceEntityId> interfaces = Collections.singleton(new InterfaceEntityId(deviceSerial, interfaceName));
                            Set<String> appSet = Collections.singleton(application);
                            Set<String> vpnIdSet= Collections.singleton(vpnId);
                            return buildPerformanceStatsQueryString(startTimeMillis, endTimeMillis, emptyDevices, interfaces, appSet, vpnIdSet, exitTypes);
                        },
                        // recordset supplier
                        () -> newPerformanceTSRecordset,
                        // record writer function
                        recordset -> appender,
                        // commit to recordset consumer
                        (influxRecord, recordWriter) -> {
                            try {
                                // Time-series mode writes EpochTimeMillis and skips site and
                                // service-provider lookups; a failed commit is logged and the loop
                                // goes on with the next record.
                                commitPerformanceStatsToRecordset(influxRecord, recordWriter, indexedDeviceToSiteResolver, indexedInterfaceToServiceProviderResolver, true);
                            } catch (InfluxException e) {
                                LOGGER.warn(COMMIT_ERROR);
                            }
                        },
                        // post processing consumer
                        Function.identity());
            }

            // Both recordsets are built inside this call and returned as a new pair.
            return new ImmutablePair<>(newPerformanceTSRecordset, sortedAggRecordset);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Picks the row order that puts the worst rows first for the chosen metric. Peak loss and peak
     * round-trip delay sort descending. Every other TotalDataSortBy value sorts ascending by
     * MinScore, so the lowest quality score comes first.
     */
    private static BasicQuery.SimpleOrderByResult orderResultBy(TotalDataSortBy totalDataSortBy, BasicQuery.SimpleSelectResult simpleSelectResult) {
        checkAllNull(totalDataSortBy, simpleSelectResult);

        if (TotalDataSortBy.BFD_LOSS_PEAK.equals(totalDataSortBy)) {
            return simpleSelectResult.orderByDesc("PeakLossRate");
        }
        else if (TotalDataSortBy.BFD_ROUND_TRIP_DELAY_PEAK.equals(totalDataSortBy)) {
            return simpleSelectResult.orderByDesc("PeakRoundTripDelay");
        }
        else {
            // Any other sort order falls back to the lowest score first
            return simpleSelectResult.orderBy("MinScore");
        }
    }

    /**
     * Aggregates the raw points per device, interface, application, VPN and exit type over time
     * bins sized by getBinSize. Each bin is fed to the aggregating appender with site and service
     * provider resolved, and the recordset is then post-processed. Empty filter sets add no
     * condition, so passing all empty sets covers every stored series in the range.
     */
    public Recordset getPerformanceAggregationStatistics(
            final long startTimeMillis,
            final long endTimeMillis,
            final Set<DeviceEntityId> deviceEntityIdSet,
            final Set<InterfaceEntityId> interfaceEntityIds,
            final Set<String> applications,
            final Set<String> vpnIds,
            final IndexedDeviceToSiteResolver indexedDeviceToSiteResolver,
            final IndexedInterfaceToServiceProviderResolver indexedInterfaceToServiceProviderResolver) throws InfluxException {
        checkNull(deviceEntityIdSet);
        checkNull(interfaceEntityIds);
        checkNull(applications);
        checkNull(vpnIds);
        checkNull(indexedDeviceToSiteResolver);
        checkNull(indexedInterfaceToServiceProviderResolver);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_CLOUD_ON_RAMP_PERSISTENCE_CLOSED);
        }

        try {
            return performQuery(
                    // query string supplier
                    () -> buildPerformanceStatsQueryString(startTimeMillis, endTimeMillis, deviceEntityIdSet, interfaceEntityIds, applications, vpnIds, emptyImmutableSet()),
                    // recordset supplier
                    CloudOnrampRecordsetUtils::createNewPerformanceAggregationRecordset,
                    // record writer function
                    CloudOnrampRecordsetUtils::createPerformanceAggregatingAppender,
                    // commit to recordset consumer
                    (influxRecord, recordset) -> {
                        try {
                            // isTimeSeries false makes the commit resolve site and service
                            // provider and set Count, and omit EpochTimeMillis.
                            commitPerformanceStatsToRecordset(influxRecord, recordset, indexedDeviceToSiteResolver, indexedInterfaceToServiceProviderResolver, false);
                        } catch (InfluxException e) {
                            LOGGER.warn(COMMIT_ERROR);
                        }
                    },
                    // post processing consumer
                    CloudOnrampRecordsetUtils::postProcessPerformanceRecordset);

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Builds per-site, per-application minimum scores. Halo points are binned by device, interface
     * and application only, so VPNs and exit types within a bin are merged by the min aggregate.
     * The recordset and its aggregating appender are created once, before the query, so both
     * suppliers return those same instances.
     */
    public Recordset getHaloStats(
            final long startTimeMillis,
            final long endTimeMillis,
            final Set<DeviceEntityId> deviceEntityIdSet,
            final Set<InterfaceEntityId> interfaceEntityIds,
            final Set<String> applications,
            final Set<String> vpnIds,
            final IndexedDeviceToSiteResolver indexedDeviceToSiteResolver) throws InfluxException {
        checkNull(deviceEntityIdSet);
        checkNull(interfaceEntityIds);
        checkNull(applications);
        checkNull(vpnIds);
        checkNull(indexedDeviceToSiteResolver);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_CLOUD_ON_RAMP_PERSISTENCE_CLOSED);
        }

        try {
            final Recordset haloRecordset = createHaloRecordset();
            final RecordWriter haloAggregatingAppender = createHaloAggregatingAppender(haloRecordset);

            return performQuery(
                    // query string supplier
                    () -> buildHaloQueryString(startTimeMillis, endTimeMillis, deviceEntityIdSet, interfaceEntityIds, applications, vpnIds, emptyImmutableSet()),
                    // recordset supplier
                    () -> haloRecordset,
                    // record writer function
                    recordset -> haloAggregatingAppender,
                    // commit to recordset consumer
                    (influxRecord, recordWriter) -> {
                        try {
                            // A record that fails to commit is logged and skipped, so one bad row
                            // does not abort the whole query.
                            commitHaloStatsToRecordset(influxRecord, recordWriter, indexedDeviceToSiteResolver);
                        } catch (InfluxException e) {
                            LOGGER.warn(COMMIT_ERROR);
                        }
                    },
                    // post processing consumer
                    CloudOnrampRecordsetUtils::postProcessHaloRecordset);

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Same aggregates as the performance query, but grouped by device, interface, VPN and
     * application without exit type. Each row is committed with site, service provider and
     * application and no device or interface columns, then post-processed with the same step as
     * the performance aggregation.
     */
    public Recordset getHaloPopupStats(
            final long startTimeMillis,
            final long endTimeMillis,
            final Set<DeviceEntityId> deviceEntityIdSet,
            final Set<InterfaceEntityId> interfaceEntityIds,
            final Set<String> applications,
            final Set<String> vpnIds,
            final IndexedDeviceToSiteResolver indexedDeviceToSiteResolver,
            final IndexedInterfaceToServiceProviderResolver indexedInterfaceToServiceProviderResolver) throws InfluxException {
        checkNull(deviceEntityIdSet);
        checkNull(interfaceEntityIds);
        checkNull(applications);
        checkNull(vpnIds);
        checkNull(indexedDeviceToSiteResolver);
        checkNull(indexedInterfaceToServiceProviderResolver);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_CLOUD_ON_RAMP_PERSISTENCE_CLOSED);
        }

        try {
            return performQuery(
                    // query string supplier
                    () -> buildHaloPopupQueryString(startTimeMillis, endTimeMillis, deviceEntityIdSet, interfaceEntityIds, applications, vpnIds, emptyImmutableSet()),
                    // recordset supplier
                    CloudOnrampRecordsetUtils::createHaloPopupRecordset,
                    // record writer function
                    CloudOnrampRecordsetUtils::createHaloPopupAggregatingAppender,
                    // commit to recordset consumer
                    (influxRecord, recordset) -> {
                        try {
                            commitToHaloPopupRecordset(influxRecord, recordset, indexedDeviceToSiteResolver, indexedInterfaceToServiceProviderResolver);
                        } catch (InfluxException e) {
                            LOGGER.warn("Failed to commit raw record to Influx");
                        }
                    },
                    // post processing consumer
                    CloudOnrampRecordsetUtils::postProcessPerformanceRecordset);

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Shared query pipeline. It creates the recordset, derives the writer from it, runs the query,
     * passes each result row with the writer to the commit callback, and finally post-processes
     * the recordset. The writer must exist before the query runs because every row is committed
     * through it. Query errors propagate as InfluxException, while the callbacks in this class
     * catch their own commit errors.
     */
    private Recordset performQuery(
            final Supplier<String> queryStringSupplier,
            final Supplier<Recordset> recordsetSupplier,
            final Function<Recordset, RecordWriter> recordWriterFunction,
            final BiConsumer<InfluxRecord, RecordWriter> commitToRecordsetConsumer,
            final Function<Recordset, Recordset> postProcessingRecordsetConsumer) throws InfluxException {
        checkAllNull(
                queryStringSupplier,
                recordsetSupplier,
                recordWriterFunction,
                commitToRecordsetConsumer,
                postProcessingRecordsetConsumer);

        final Recordset recordset = recordsetSupplier.get();
        final RecordWriter recordWriter = recordWriterFunction.apply(recordset);

        // The query string is produced only now, after the recordset and writer exist.
        final InfluxQueryResult queryResult = influx.query(new InfluxQuery(queryStringSupplier.get()));

        while (queryResult.hasNext()) {
            commitToRecordsetConsumer.accept(queryResult.next(), recordWriter);
        }

        // What is returned is whatever the post-processing function gives back, not necessarily
        // the supplied recordset.
        return postProcessingRecordsetConsumer.apply(recordset);
    }

    /**
     * Fills one halo-popup row from an aggregated Influx bin. Site and service provider are
     * resolved from the device serial and interface; a missing site becomes the unspecified site
     * name and a missing provider becomes "Unknown".
     */
    private void commitToHaloPopupRecordset(
            final InfluxRecord influxRecord,
            final RecordWriter recordWriter,
            final IndexedDeviceToSiteResolver indexedDeviceToSiteResolver,
            final IndexedInterfaceToServiceProviderResolver indexedInterfaceToServiceProviderResolver) throws InfluxException {
        checkAllNull(influxRecord, recordWriter, indexedDeviceToSiteResolver, indexedInterfaceToServiceProviderResolver);

        final DeviceSerial deviceSerial = new DeviceSerial(influxRecord.getString(DEVICE_SERIAL_KEY));

        final EntityTag serviceProvider = indexedInterfaceToServiceProviderResolver.getServiceProvider(new InterfaceEntityId(deviceSerial, influxRecord.getString(INTERFACE_NAME_KEY)));
        final String serviceProviderString = serviceProvider != null ? serviceProvider.getName() : "Unknown";

        final EntityTag site = indexedDeviceToSiteResolver.getSite(deviceSerial);
        recordWriter.setFieldValue("Site", site != null ? site.getName() : SiteConstants.UNSPECIFIED_SITE.getSiteName());
        recordWriter.setFieldValue("ServiceProvider", serviceProviderString);
        recordWriter.setFieldValue("Application", influxRecord.getString(APPLICATION_KEY));

        final Double avgScoreFromInflux = influxRecord.getDouble(AVG_VQOE_SCORE);
        // The bin's average score goes into SumScore, and the average latency and loss likewise go
        // into the Sum fields.
        recordWriter.setFieldValue("SumScore", avgScoreFromInflux);

        recordWriter.setFieldValue("MinScore", influxRecord.getLong(LOWEST_VQOE_SCORE));
        recordWriter.setFieldValue("SumRoundTripDelay", influxRecord.getDouble(AVG_LATENCY));
        recordWriter.setFieldValue("PeakRoundTripDelay", influxRecord.getLong(PEAK_LATENCY));
        recordWriter.setFieldValue("SumLossRate", influxRecord.getDouble(AVG_LOSS));
        recordWriter.setFieldValue("PeakLossRate", influxRecord.getLong(PEAK_LOSS));

        // Count is set to 1 only when the bin has an average score; bins without one leave Count
        // unset.
        if (avgScoreFromInflux != null) {
            recordWriter.setFieldValue("Count", 1L);
        }

        recordWriter.commit();
    }

    /**
     * Turns polled API entries into storable statistics. Entries without a device name, or whose
     * device is not known to the SD-WAN manager, are dropped before mapping. The others need a
     * time and all tag values (interface, application, exit type, VPN and resolved serial) to be
     * kept.
     */
    private List<CloudOnrampStatistics> convertToRawRecords(final List<CloudOnrampStatisticsApiModel> polledData) {
        checkNull(polledData);
        final List<CloudOnrampStatistics> convertedRecords = polledData.stream()
                .filter(entry -> entry.getvDeviceName() != null)
                .filter(entry -> sdwanDevicesManager.isDeviceAlreadyAdded(entry.getvDeviceName()))
                .map(entry -> {
                    final Long entryTime = entry.getEntryTime();
                    final String vDeviceName = entry.getvDeviceName();
                    final String interfaceName = entry.getInterfaceName();
                    final String application = entry.getApplication();
                    final String exitType = entry.getExitType();
                    final Long vpnId = entry.getVpnId();

                    // Needed for raw persistence
                    final DeviceSerial deviceSerial = sdwanDevicesManager.getDeviceSerial(vDeviceName);

                    if (entryTime != null) {
                        // Entry time is in epoch milliseconds and is stored in nanoseconds; for
                        // example, 1500 ms becomes 1,500,000,000 ns.
                        final long timeStampInNanos = Duration.ofMillis(entryTime).toNanos();
                        if (vDeviceName != null && interfaceName != null && application != null && exitType != null && vpnId != null && deviceSerial != null) {
                            return new CloudOnrampStatistics(
                                    timeStampInNanos,
                                    deviceSerial,
                                    interfaceName,
                                    application,
                                    vpnId,
                                    entry.getVqeScore(),
                                    entry.getLatency(),
                                    entry.getLoss(),
                                    exitType,
                                    entry.getSiteId());
                        }
                    }

                    // A null is returned when the time or any required value is missing or the
                    // serial cannot be resolved, and the nonNull filter below removes it.
                    return null;
                })
                // Filters out records with missing values or without a known device serial.
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // The log shows how many entries survived the filters; for example, "Converted 8 records
        // of 10 polled records" means two were dropped.
        LOGGER.info("Converted {} records of {} polled records", convertedRecords.size(), polledData.size());

        return convertedRecords;
    }

    /**
     * Marks the synchronizer as shut down so later acquire calls fail, and waits only when that
     * call returns true.
     */
    public void shutdown() {
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * Writes one aggregated bin into a recordset via the given writer, in two modes. Time-series
     * mode stamps EpochTimeMillis and commits only bins that have an average score. Aggregation
     * mode adds site, service provider and Count instead. Both modes then write the key columns
     * and the six metric aliases.
     */
    private static void commitPerformanceStatsToRecordset(
            final InfluxRecord influxRecord,
            final RecordWriter aggregatingAppender,
            final IndexedDeviceToSiteResolver indexedDeviceToSiteResolver,
            final IndexedInterfaceToServiceProviderResolver indexedInterfaceToServiceProviderResolver,
            final boolean isTimeSeries) throws InfluxException {
        checkAllNull(influxRecord, aggregatingAppender, indexedDeviceToSiteResolver, indexedInterfaceToServiceProviderResolver);
        final Double avgScoreFromInflux = influxRecord.getDouble(AVG_VQOE_SCORE);
        final DeviceSerial deviceSerial = new DeviceSerial(influxRecord.getString(DEVICE_SERIAL_KEY));
        final String interfaceName = influxRecord.getString(INTERFACE_NAME_KEY);
        // In time-series mode a bin with no data has a null average, and returning before commit
        // keeps empty buckets out of the series.
        if (isTimeSeries) {
            aggregatingAppender.setFieldValue("EpochTimeMillis", influxRecord.getTimeMillis());

            if (avgScoreFromInflux == null) {
                return;
            }
        } else {
            EntityTag site = indexedDeviceToSiteResolver.getSite(deviceSerial);
            // When the device has no site, the row falls back to the unspecified site name rather
            // than null.
            String siteName = site != null ? site.getName() : SiteConstants.UNSPECIFIED_SITE.getSiteName();
            aggregatingAppender.setFieldValue("Site", siteName);

            final EntityTag serviceProvider = indexedInterfaceToServiceProviderResolver.getServiceProvider(new InterfaceEntityId(deviceSerial, interfaceName));
            final String serviceProviderString = serviceProvider != null ? serviceProvider.getName() : "Unknown";

            aggregatingAppender.setFieldValue("ServiceProvider", serviceProviderString);

            // Count is 1 only for bins with a score; unscored bins are still committed but carry
            // no Count.
            if (avgScoreFromInflux != null) {
                aggregatingAppender.setFieldValue("Count", 1L);
            }
        }

        aggregatingAppender.setFieldValue("DeviceSerial", deviceSerial);
        aggregatingAppender.setFieldValue("Interface", interfaceName);
        aggregatingAppender.setFieldValue("Application", influxRecord.getString(APPLICATION_KEY));
        aggregatingAppender.setFieldValue("VPN", influxRecord.getLong(VPN_ID_KEY));
        aggregatingAppender.setFieldValue("ExitType", influxRecord.getString(EXIT_TYPE_KEY));
        // SumScore, SumRoundTripDelay and SumLossRate receive bin averages, while MinScore,
        // PeakRoundTripDelay and PeakLossRate receive the bin's min or max.
        aggregatingAppender.setFieldValue("SumScore", avgScoreFromInflux);
        aggregatingAppender.setFieldValue("MinScore", influxRecord.getLong(LOWEST_VQOE_SCORE));
        aggregatingAppender.setFieldValue("SumRoundTripDelay", influxRecord.getDouble(AVG_LATENCY));
        aggregatingAppender.setFieldValue("PeakRoundTripDelay", influxRecord.getLong(PEAK_LATENCY));
        aggregatingAppender.setFieldValue("SumLossRate", influxRecord.getDouble(AVG_LOSS));
        aggregatingAppender.setFieldValue("PeakLossRate", influxRecord.getLong(PEAK_LOSS));
        aggregatingAppender.commit();
    }

    /**
     * Writes only site, application and lowest score for a halo bin. The device serial is used
     * solely to look up the site and is not stored, so the row's identity is the site and
     * application.
     */
    private static void commitHaloStatsToRecordset(final InfluxRecord influxRecord, final RecordWriter aggregatingAppender, final IndexedDeviceToSiteResolver indexedDeviceToSiteResolver) throws InfluxException {
        checkAllNull(influxRecord, aggregatingAppender, indexedDeviceToSiteResolver);
        final DeviceSerial deviceSerial = new DeviceSerial(influxRecord.getString(DEVICE_SERIAL_KEY));
        EntityTag site = indexedDeviceToSiteResolver.getSite(deviceSerial);
        String siteName = site != null ? site.getName() : SiteConstants.UNSPECIFIED_SITE.getSiteName();
        aggregatingAppender.setFieldValue("Site", siteName);
        aggregatingAppender.setFieldValue("Application", influxRecord.getString(APPLICATION_KEY));
        aggregatingAppender.setFieldValue("MinScore", influxRecord.getLong(LOWEST_VQOE_SCORE));
        aggregatingAppender.commit();
    }

    /**
     * Builds the binned performance query: six aggregates over the raw measurement within the time
     * range, filtered by any non-empty sets, and grouped by device, interface, application, VPN,
     * exit type and time bin. Each non-empty set becomes a parenthesised OR group joined to the
     * time condition with AND.
     */
    private static String buildPerformanceStatsQueryString(final long startTimeMillis,
                                                          final long endTimeMillis,
                                                          final Set<DeviceEntityId> deviceEntityIdSet,
                                                          final Set<InterfaceEntityId> wanInterfaces,
                                                          final Set<String> applications,
                                                          final Set<String> vpnIds,
                                                          final Set<String> exitTypes) {
        checkAllNull(deviceEntityIdSet, wanInterfaces, applications, vpnIds, exitTypes);

        // The bin size depends only on the range length; for example, start 0 and end 10,800,000
        // ms is three hours, which gets 5m bins.
        final Duration timeRangeDuration = Duration.ofMillis(endTimeMillis - startTimeMillis);

        // Each aggregate is aliased to a constant so the commit methods can read it by that alias.
        WhereResult whereResult = select(
                // Select average score as avgVqoeScore, min score as lowestVqoeScore, etc, for ease of extraction from InfluxRecord
                as(InfluxQueryStringBuilder.avg(VQOE_SCORE_KEY), AVG_VQOE_SCORE),
                as(InfluxQueryStringBuilder.min(VQOE_SCORE_KEY), LOWEST_VQOE_SCORE),
                as(InfluxQueryStringBuilder.avg(LATENCY_KEY), AVG_LATENCY),
                as(InfluxQueryStringBuilder.max(LATENCY_KEY), PEAK_LATENCY),
                as(InfluxQueryStringBuilder.avg(LOSS_KEY), AVG_LOSS),
                as(InfluxQueryStringBuilder.max(LOSS_KEY), PEAK_LOSS))
                .from("livenx", ON_RAMP_RETENTION, ON_RAMP_RAW_MEASUREMENT)
                .whereTimeBetweenMillis(startTimeMillis, endTimeMillis);

        // An empty set means no filter on that dimension, not a match on nothing, which is why an
        // empty set never reaches orSet here.
        if (!deviceEntityIdSet.isEmpty()) {
            whereResult = whereResult.and(getDevicesQueryString(deviceEntityIdSet));
        }

        if (!wanInterfaces.isEmpty()) {
            whereResult = whereResult.and(getInterfacesQueryString(wanInterfaces));
        }

        if (!applications.isEmpty()) {
            whereResult = whereResult.and(orSet(APPLICATION_KEY, applications));
        }

        if (!vpnIds.isEmpty()) {
            whereResult = whereResult.and(orSet(VPN_ID_KEY, vpnIds));
        }

        if (!exitTypes.isEmpty()) {
            whereResult = whereResult.and(orSet(EXIT_TYPE_KEY, exitTypes));
        }

        // The grouping tags decide row identity; each distinct combination of the five tags yields
        // its own series of bins.
        return whereResult.groupBy(DEVICE_SERIAL_KEY, INTERFACE_NAME_KEY, APPLICATION_KEY, VPN_ID_KEY, EXIT_TYPE_KEY, getBinSize(timeRangeDuration)).build();
    }

    /**
     * Builds the halo query: only the minimum score is selected, with the same optional filters,
     * grouped by device, interface and application plus the time bin. VPN and exit type are not
     * grouped, so their points are merged within each bin.
     */
    private static String buildHaloQueryString(final long startTimeMillis,
                                               final long endTimeMillis,
                                               final Set<DeviceEntityId> deviceEntityIdSet,
                                               final Set<InterfaceEntityId> interfaces,
                                               final Set<String> applications,
                                               final Set<String> vpnIds,
                                               final Set<String> exitTypes) {
        checkAllNull(deviceEntityIdSet, interfaces, applications, vpnIds, exitTypes);

        final Duration timeRangeDuration = Duration.ofMillis(endTimeMillis - startTimeMillis);

        WhereResult whereResult = new EmptyExpr(new InfluxQueryStringBuilder())
                .select(as(InfluxQueryStringBuilder.min(VQOE_SCORE_KEY), LOWEST_VQOE_SCORE))
                .from("livenx", ON_RAMP_RETENTION, ON_RAMP_RAW_MEASUREMENT)
                .whereTimeBetweenMillis(startTimeMillis, endTimeMillis);

        if (!deviceEntityIdSet.isEmpty()) {
            whereResult = whereResult.and(getDevicesQueryString(deviceEntityIdSet));
        }

        if (!interfaces.isEmpty()) {
            whereResult = whereResult.and(getInterfacesQueryString(interfaces));
        }

        if (!applications.isEmpty()) {
            whereResult = whereResult.and(orSet(APPLICATION_KEY, applications));
        }

        if (!vpnIds.isEmpty()) {
            whereResult = whereResult.and(orSet(VPN_ID_KEY, vpnIds));
        }

        if (!exitTypes.isEmpty()) {
            whereResult = whereResult.and(orSet(EXIT_TYPE_KEY, exitTypes));
        }

        // Unlike the performance query, this grouping leaves out VPN and exit type, which matches
        // the halo commit writing only site, application and MinScore.
        return whereResult.groupBy(DEVICE_SERIAL_KEY, INTERFACE_NAME_KEY, APPLICATION_KEY, getBinSize(timeRangeDuration)).build();
    }

    /**
     * Builds the halo-popup query: the same six aggregates as the performance query, grouped by
     * device, interface, VPN and application plus the time bin, so different exit types are merged
     * within a bin.
     */
    private static String buildHaloPopupQueryString(final long startTimeMillis,
                                                    final long endTimeMillis,
                                                    final Set<DeviceEntityId> deviceEntityIdSet,
                                                    final Set<InterfaceEntityId> interfaces,
                                                    final Set<String> applications,
                                                    final Set<String> vpnIds,
                                                    final Set<String> exitTypes) {
        checkAllNull(deviceEntityIdSet, interfaces, applications, vpnIds, exitTypes);

        final Duration timeRangeDuration = Duration.ofMillis(endTimeMillis - startTimeMillis);

        WhereResult whereResult = new EmptyExpr(new InfluxQueryStringBuilder()).select(
                // Select average score as avgVqoeScore, min score as lowestVqoeScore, etc, for ease of extraction from InfluxRecord
                as(InfluxQueryStringBuilder.avg(VQOE_SCORE_KEY), AVG_VQOE_SCORE),
                as(InfluxQueryStringBuilder.min(VQOE_SCORE_KEY), LOWEST_VQOE_SCORE),
                as(InfluxQueryStringBuilder.avg(LATENCY_KEY), AVG_LATENCY),
                as(InfluxQueryStringBuilder.max(LATENCY_KEY), PEAK_LATENCY),
                as(InfluxQueryStringBuilder.avg(LOSS_KEY), AVG_LOSS),
                as(InfluxQueryStringBuilder.max(LOSS_KEY), PEAK_LOSS))
                .from("livenx", ON_RAMP_RETENTION, ON_RAMP_RAW_MEASUREMENT)
                .whereTimeBetweenMillis(startTimeMillis, endTimeMillis);

        if (!deviceEntityIdSet.isEmpty()) {
            whereResult = whereResult.and(getDevicesQueryString(deviceEntityIdSet));
        }

        if (!interfaces.isEmpty()) {
            whereResult = whereResult.and(getInterfacesQueryString(interfaces));
        }

        if (!applications.isEmpty()) {
            whereResult = whereResult.and(orSet(APPLICATION_KEY, applications));
        }

        if (!vpnIds.isEmpty()) {
            whereResult = whereResult.and(orSet(VPN_ID_KEY, vpnIds));
        }

        if (!exitTypes.isEmpty()) {
            whereResult = whereResult.and(orSet(EXIT_TYPE_KEY, exitTypes));
        }

        return whereResult.groupBy(DEVICE_SERIAL_KEY, INTERFACE_NAME_KEY, VPN_ID_KEY, APPLICATION_KEY, getBinSize(timeRangeDuration)).build();
    }

    /**
     * Produces a parenthesised OR of key = value conditions, one per set element; for example,
     * {"a","b"} gives "(application = 'a' OR application = 'b')" in the builder's format. Element
     * order follows the set's iteration order, and an empty set yields "()", so callers check
     * isEmpty first.
     */
    private static String orSet(String key, Set<String> set) {
        checkAllNull(key, set);

        return set.stream()
                .map(entry -> keyValue(key, RelationalOperator.EQUALS, entry))
                .collect(Collectors.joining(" OR ", "(", ")"));
    }

    /**
     * Converts each device to its entity string and collects them into a set, so duplicate strings
     * appear once in the OR group.
     */
    private static String getDevicesQueryString(final Set<DeviceEntityId> devices) {
        checkNull(devices);

        // Example: (deviceSerial = 'xxx' OR deviceSerial = 'yyy')
        return orSet(DEVICE_SERIAL_KEY, devices.stream()
                .map(DeviceEntityId::getEntityString)
                .collect(Collectors.toSet()));
    }

    /**
     * Each interface becomes a "( serial AND interface )" pair, and the pairs are joined by OR
     * inside outer parentheses, so an interface name only matches on its own device. Two
     * interfaces give "(( ... AND ... ) OR ( ... AND ... ))".
     */
    private static String getInterfacesQueryString(final Set<InterfaceEntityId> interfaces) {
        checkNull(interfaces);

        // Example: (deviceSerial = 'xxx' AND interfaceName = 'eth2')
        return interfaces.stream()
                .map(interfaceEntityId -> join(Arrays.asList(
                        "(",
                        keyValue(DEVICE_SERIAL_KEY, RelationalOperator.EQUALS, interfaceEntityId.getDeviceSerial().getSerialString()),
                        "AND",
                        keyValue(INTERFACE_NAME_KEY, RelationalOperator.EQUALS, interfaceEntityId.getInterfaceName()),
                        ")" ), " "))
                .collect(Collectors.joining(" OR ", "(", ")"));
    }

    /**
     * Maps each statistic to one Influx point with a nanosecond timestamp. Device serial,
     * interface, VPN, exit type and application become tags, which the queries filter and group
     * on. Score, latency, loss and site ID are stored as fields.
     */
    private static List<Point> convertToPoints(final Collection<CloudOnrampStatistics> rawRecords) {
        checkNull(rawRecords);
        return rawRecords.stream()
                .map(rawRecord -> Point.measurement(ON_RAMP_RAW_MEASUREMENT)
                        .time(rawRecord.getTimeStampInNanos(), TimeUnit.NANOSECONDS)
                        .tag(DEVICE_SERIAL_KEY, rawRecord.getDeviceSerial().getSerialString())
                        .tag(INTERFACE_NAME_KEY, rawRecord.getInterfaceName())
                        .tag(VPN_ID_KEY, rawRecord.getVpnId().toString())
                        .tag(EXIT_TYPE_KEY, rawRecord.getExitType())
                        .tag(APPLICATION_KEY, rawRecord.getApplication())
                        .addField(VQOE_SCORE_KEY, rawRecord.getVqoeScore())
                        .addField(LATENCY_KEY, rawRecord.getLatency())
                        .addField(LOSS_KEY, rawRecord.getLoss())
                        .addField(SITE_ID_KEY, rawRecord.getSiteId())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Chooses the group-by bin from the range length: at least 7 days gives 8h, at least 1 day
     * gives 1h, at least 6 hours gives 15m, and anything shorter, including a negative range,
     * gives 5m. For example, a 7-day range yields 21 bins per series and a 2-day range yields 48.
     */
    private static String getBinSize(final Duration queryDuration) {
        checkNull(queryDuration);

        if (queryDuration.compareTo(SEVEN_DAYS) >= 0) {
            return InfluxQueryStringBuilder.time("8h");
        } else if (queryDuration.compareTo(ONE_DAY) >= 0) {
            return InfluxQueryStringBuilder.time("1h");
        } else if (queryDuration.compareTo(SIX_HOURS) >= 0) {
            return InfluxQueryStringBuilder.time("15m");
        } else {
            return InfluxQueryStringBuilder.time("5m");
        }
    }

    public static void main(String[] args) {
        String ADDRESS = String.format("http://%s:%d", "127.0.0.1", 8086);
        String USERNAME = "root";
        String PASSWORD = "root";
        // A range of 5 to 10 ms is shorter than six hours, so the printed halo query uses 5m bins,
        // and its empty sets add only the time condition.
        System.out.println(buildHaloQueryString(5, 10, emptyImmutableSet(), emptyImmutableSet(), emptyImmutableSet(), emptyImmutableSet(), emptyImmutableSet()));

        String query = new EmptyExpr(new InfluxQueryStringBuilder())
                .select(as(InfluxQueryStringBuilder.avg(VQOE_SCORE_KEY), AVG_VQOE_SCORE),
                        as(InfluxQueryStringBuilder.min(VQOE_SCORE_KEY), LOWEST_VQOE_SCORE),
                        as(InfluxQueryStringBuilder.avg(LATENCY_KEY), AVG_LATENCY),
                        as(InfluxQueryStringBuilder.max(LATENCY_KEY), PEAK_LATENCY),
                        as(InfluxQueryStringBuilder.avg(LOSS_KEY), AVG_LOSS),
                        as(InfluxQueryStringBuilder.max(LOSS_KEY), PEAK_LOSS))
                .from("livenx", "CloudOnramp", "OnrampRaw")
                .where("time > 0")
                .groupBy(DEVICE_SERIAL_KEY, INTERFACE_NAME_KEY, APPLICATION_KEY, VPN_ID_KEY, EXIT_TYPE_KEY, InfluxQueryStringBuilder.time("1d")).build();

        final InfluxImpl influxImpl = new InfluxImpl(ADDRESS, USERNAME, PASSWORD, 30, 300, 300);

        query = new EmptyExpr(new InfluxQueryStringBuilder())
                .select(as(InfluxQueryStringBuilder.min(VQOE_SCORE_KEY), LOWEST_VQOE_SCORE))
                .from("livenx", "CloudOnramp", "OnrampRaw")
                .where("time > 0")
                .groupBy(DEVICE_SERIAL_KEY, INTERFACE_NAME_KEY, VPN_ID_KEY, APPLICATION_KEY, InfluxQueryStringBuilder.time("1d")).build();
    }
}
