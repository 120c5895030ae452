/*
 * Rolls time-ordered report records up into fixed bins of one hour, six hours or one day. Within
 * the current bin, records with equal keys are merged and each is stamped with the bin's end time.
 * When a record passes the bin end, the finished bin is handed to the next processor in the chain
 * and written to Influx in batches, together with a "lastFlowRecord" marker that holds the newest
 * accepted record time. `loadProcessor` reads those markers to find where each level stopped and
 * replays missed data through `accept`. The hourly level replays from the long-term flow store,
 * while the coarser levels replay from the next finer rollup measurement. The bin state is shared
 * by all these paths, and only the timeout flag is meant to be set from another thread.
 */
package com.melritix.lanet.server.core.tech.netflow.systemcache;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.concurrent.AtomicModuloCounter;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxQuery;
import com.melritix.commons.influx.InfluxQueryResult;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.influx.manager.RetentionPolicy;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.LongTermStoreSchemaManager;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.influxdb.dto.Point;

/**
 * The bin fields `endTimeOfBinInNanos`, `data` and `lastRecordTimeInNanos` are read and replaced
 * without synchronization, so calls to `accept`, `loadProcessor` and the flush methods must come
 * from a single thread. Only `timeoutLoadProcess` is volatile.
 */
@NotThreadSafe
public class InfluxReportStreamProcessor {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The last argument is five minutes expressed in milliseconds and sets the throttle interval,
     * so a stream of out-of-order records does not flood the error log.
     */
    private static final MsgLogger THROTTLED_LOGGER =
            Log4jMsgLoggers.createThrottled(
                    LOGGER, Level.ERROR, "Error in roll up processing, records are not sorted in timed order for stream processor: %s", Duration.ofMinutes(5).toMillis()
            );

    private final Influx influx;
    private final String databaseName;
    private final RetentionPolicy retentionPolicy;
    private final String measurement;
    private final InfluxReportSchema influxReportSchema;
    private final Duration rollupDuration;
    /**
     * Holds "1h", "6h" or "1d". It is appended to `measurement` to form the tag value of the
     * lastFlowRecord marker, and the finer levels' names take the same form.
     */
    private final String rollupName;
    /**
     * Decides which records in a bin share one aggregate. Two records with equal keys end up as a
     * single stored record.
     */
    private final Function<InfluxReportRecord, InfluxReportKey> keyExtractor;
    /**
     * Passed to `Map.merge`, so it is called with the stored record first and the incoming record
     * second, and its result replaces the stored one.
     */
    private final BiFunction<InfluxReportRecord, InfluxReportRecord, InfluxReportRecord> valueAggregator;
    /**
     * Feeds the supplier given to `convertToPoints` in `batchInsert`, adding a counter value to
     * END_OF_BIN_NANOS_OFFSET for the points written.
     */
    private final AtomicModuloCounter nanoSecCounter;
    /**
     * May be null because the constructor does not check it. A null value ends the chain, so
     * finished bins are only written by this level.
     */
    private final InfluxReportStreamProcessor nextStreamProcessor;
    private final FlowStore longTermFlowStore;
    private final LongTermStoreSchemaManager longTermStoreSchemaManager;

    /**
     * holds the last time of the current bin
     **/
    private long endTimeOfBinInNanos = 0;
    /**
     * holds the data for the current aggregations in the current bin
     **/
    private Map<InfluxReportKey, InfluxReportRecord> data = new HashMap<>();

    /**
     * keeps the time stamp of the last record
     **/
    private long lastRecordTimeInNanos = 0;

    /**
     * Recovery buffers this many converted records before pushing them through `accept`, which
     * bounds memory during a replay.
     */
    private static final int RECOVERY_BATCH_SIZE = 100000;
    /**
     * Maximum number of points per Influx insert call in `batchInsert`.
     */
    private static final int INSERT_BATCH_SIZE = 10000;
    /**
     * Sentinel returned by both resolvePrevious methods for the hourly level. It tells
     * `loadProcessor` to recover from the flow store instead of a finer rollup.
     */
    private static final String FLOW_STORE_RECOVERY = "flow store";

    /**
     * The recovery period is limited to 1 day.
     */
    private static final long RECOVERY_LIMIT_NANOS = Duration.ofDays(1).toNanos();

    /**
     * Volatile so that a `doTimeoutLoadProcess` call from another thread is seen by a running
     * recovery loop. Nothing in this class resets it, so once set, every later load in this chain
     * stops after its first full batch and does not cascade.
     */
    private volatile boolean timeoutLoadProcess = false;
    /**
     * Equals 1,000,000. It converts between the millisecond clock and the nanosecond timestamps
     * used for records and bins.
     */
    private static final long NANOS_PER_MILLIS = Duration.ofMillis(1).toNanos();


    /**
     * Every argument except `nextStreamProcessor` must be non-null. A rollup duration other than
     * 1h, 6h or 1d makes `resolveRollupName` throw, so construction fails.
     */
    public InfluxReportStreamProcessor(Influx influx, String databaseName,
                                       RetentionPolicy retentionPolicy,
                                       String measurementName, InfluxReportSchema influxReportSchema,
                                       Duration rollupDuration,
                                       Function<InfluxReportRecord, InfluxReportKey> keyExtractor,
                                       BiFunction<InfluxReportRecord, InfluxReportRecord, InfluxReportRecord> valueAggregator,
                                       AtomicModuloCounter nanoSecCounter,
                                       InfluxReportStreamProcessor nextStreamProcessor,
                                       FlowStore longTermFlowStore, LongTermStoreSchemaManager longTermStoreSchemaManager) {

        ValidationUtils.checkNull(influx);
        ValidationUtils.checkNull(databaseName);
        ValidationUtils.checkNull(retentionPolicy);
        ValidationUtils.checkNull(measurementName);
        ValidationUtils.checkNull(influxReportSchema);
        ValidationUtils.checkNull(rollupDuration);
        ValidationUtils.checkNull(keyExtractor);
        ValidationUtils.checkNull(valueAggregator);
        ValidationUtils.checkNull(nanoSecCounter);
        ValidationUtils.checkNull(longTermFlowStore);
        ValidationUtils.checkNull(longTermStoreSchemaManager);

        this.influx = influx;
        this.databaseName = databaseName;
        this.retentionPolicy = retentionPolicy;
        this.measurement = measurementName;
        this.influxReportSchema = influxReportSchema;
        this.rollupDuration = rollupDuration;
        // Must follow the assignment of `rollupDuration`, because `resolveRollupName` reads that
        // field.
        this.rollupName = resolveRollupName();
        this.keyExtractor = keyExtractor;
        this.valueAggregator = valueAggregator;
        this.nanoSecCounter = nanoSecCounter;
        this.nextStreamProcessor = nextStreamProcessor;
        this.longTermFlowStore = longTermFlowStore;
        this.longTermStoreSchemaManager = longTermStoreSchemaManager;
    }

    /**
     * Timestamps must be non-decreasing across all calls, because the last seen time is kept
     * between batches. Example: with a one-hour rollup and a bin normalized to start at 10:00, the
     * bin end is 10:59:59.999. Records up to that time merge into the bin, and a record at 11:05
     * flushes the bin and opens one ending at 11:59:59.999.
     */
    public void accept(final Collection<InfluxReportRecord> records) {
        ValidationUtils.checkNull(records);

        for (InfluxReportRecord record : records) {

            long recordTimeInNanos = record.getTimeStampInNanos();
            // The comparison is strict, so a record with the same timestamp as the previous one is
            // still accepted.
            if (recordTimeInNanos < lastRecordTimeInNanos) {
                // records out of time order are logged and skipped
                THROTTLED_LOGGER.log(measurement + rollupName);
                continue;
            }
            // Updated before the bin check, so a flush triggered by this record writes this
            // record's time into the marker.
            lastRecordTimeInNanos = recordTimeInNanos;

            // calculate the end time of the bin for the current record; when a record falls past
            // the current bin, the aggregated records of the finished bin are flushed first.

            if (lastRecordTimeInNanos > endTimeOfBinInNanos) {
                // A bin end of 0 means no bin has been opened since construction, so there is
                // nothing to flush for the first record.
                if (endTimeOfBinInNanos != 0) {
                    // The count logged is the size of the incoming collection, not the number of
                    // aggregates in the finished bin.
                    LOGGER.info("Finished rollup for interval: {} for bin: {} for measurement: {} with number of records: {}", this.rollupDuration, new Date(endTimeOfBinInNanos / NANOS_PER_MILLIS), measurement, records.size());
                    // Must run before `endTimeOfBinInNanos` moves, because the flushed records
                    // already carry the old bin end.
                    processFinishedIntervalAndStartNew();
                }
                // found the start of the aggregation interval for this record.
                long normalizedRecordTimeNanos = DateTimeUtils.normalizeTimeBackwardNanos(lastRecordTimeInNanos, rollupDuration);
                // set endTime according to start time of the bin and granularity.
                // the end time of a bin is not inclusive so we remove one millisecond from the end.
                endTimeOfBinInNanos = normalizedRecordTimeNanos + rollupDuration.toNanos() - Duration.ofMillis(1).toNanos();
            }

            // set the record time stamp to the end time of the bin
            record = record.withTimeStampInNanos(endTimeOfBinInNanos).withRollupName(rollupName);

            // The first record for a key is stored unchanged, and later ones are folded in by
            // `valueAggregator`.
            data.merge(keyExtractor.apply(record), record, valueAggregator);
        }
    }

    /**
     * Flushes the current bin even if it is not finished, and cascades down the chain. The next
     * level first accepts this bin and then flushes its own. The bin end is left as it was, so
     * records accepted afterwards within the same bin start a fresh aggregate map under the same
     * end time.
     */
    public void processMigrationFinishedInterval() {
        // An unmodifiable view of the map's values. It stays valid after the flush because the map
        // is replaced, not cleared.
        Collection<InfluxReportRecord> finishedRecords = Collections.unmodifiableCollection(data.values());
        // send the next process the finished records
        if (null != nextStreamProcessor) {
            this.nextStreamProcessor.accept(finishedRecords);
            this.nextStreamProcessor.processMigrationFinishedInterval();
        }

        batchInsert(finishedRecords);
        //starting a new interval
        this.data = new HashMap<>();
    }

    /**
     * Runs recovery for this level and then for each following level, in chain order. Recovered
     * records pass through `accept`, so finished bins also flow forward into the next processors
     * before their own load runs.
     */
    public void loadProcessor(ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportType);
        String previousRetentionPolicyName = resolvePreviousRetentionPolicyName();
        String previousMeasurementName = resolvePreviousMeasurementName();

        // Only the hourly level gets the sentinel, so the daily and six-hour levels take the
        // rollup path.
        if (!previousRetentionPolicyName.equals(FLOW_STORE_RECOVERY) && !previousMeasurementName.equals(FLOW_STORE_RECOVERY)) {
            // The lambda parameter shadows the field of the same name and does not set it. The bin
            // state is only updated through `accept`.
            findLastUpdateTimeNanos(previousMeasurementName, measurement + rollupName)
                    .ifPresent(lastRecordTimeInNanos -> loadRollup(previousRetentionPolicyName, previousMeasurementName, lastRecordTimeInNanos, reportType));
        } else {
            findLastUpdateTimeNanos(measurement + rollupName)
                    .ifPresent(lastRecordTimeInNanos -> recoverFromLongTermFlowData(lastRecordTimeInNanos, reportType));
        }

        if (nextStreamProcessor != null && !timeoutLoadProcess) {
            nextStreamProcessor.loadProcessor(reportType);
        }
    }

    /**
     * If both the previous and the current measurements have a last update time and the previous one is later than
     * the current one, the last update time of the current measurement is returned so that it can "catch up."  If only
     * the previous measurement has a last update time, zero is returned so that all records of the previous
     * measurement are processed.  Otherwise no catch-up is needed.
     *
     * @param previousMeasurement the name of the previous measurement
     * @param currentMeasurement  the name of the current measurement
     * @return The <code>Optional</code> object that will either contain the time in nanoseconds that the method will
     * use to retrieve previous rollup measurement records or will be empty if there was not need for catchup
     */
    private Optional<Long> findLastUpdateTimeNanos(String previousMeasurement, String currentMeasurement) {
        ValidationUtils.checkNull(previousMeasurement);
        ValidationUtils.checkNull(currentMeasurement);

        // Names are spliced in by `String.format`, with the measurement tag value placed inside
        // single quotes.
        String query = "SELECT lastRecordTime FROM %s.%s.%s WHERE %s = '%s'";
        // Both queries read the lastFlowRecord marker measurement in the eternal retention policy,
        // which `batchInsert` writes after each flush.
        String previousQueryString = String.format(query, databaseName, InfluxReportStoreImpl.RETENTION_POLICY_ETERNAL.getName(), "lastFlowRecord", "flowMeasurement", previousMeasurement);
        String queryString = String.format(query, databaseName, InfluxReportStoreImpl.RETENTION_POLICY_ETERNAL.getName(), "lastFlowRecord", "flowMeasurement", currentMeasurement);

        // Both results are closed by try-with-resources, in reverse order of opening.
        try (InfluxQueryResult previousMeasurementQueryResult = influx.query(new InfluxQuery(previousQueryString));
             InfluxQueryResult currentMeasurementQueryResult = influx.query(new InfluxQuery(queryString))) {


            if (previousMeasurementQueryResult.hasNext()) {
                if (currentMeasurementQueryResult.hasNext()) {
                    // Only the first row of each result is read, since each marker tag value is
                    // stored at a single timestamp.
                    Long currentLastRecordTimeNanos = currentMeasurementQueryResult.next().getLong("lastRecordTime");
                    Long previousLastRecordTimeNanos = previousMeasurementQueryResult.next().getLong("lastRecordTime");

                    // Example: current marker 100 and previous marker 250 returns 100, so the
                    // finer level is replayed from 100. If the current marker is equal or ahead,
                    // nothing is returned.
                    if (currentLastRecordTimeNanos < previousLastRecordTimeNanos) {
                        return Optional.of(currentLastRecordTimeNanos);
                    }
                } else {
                    //If the rollup process was not started at all we should process all records of the previous measurement
                    return Optional.of(0L);
                }
            }
        } catch (InfluxException e) {
            // An Influx failure is treated like "no catch-up needed", so the load skips this
            // level's recovery.
            LOGGER.error("failed to retrieve last record time for rollup recovery", e);
        }
        return Optional.empty();
    }

    /**
     * Unlike the two-argument form, this returns whatever marker time exists, without comparing it
     * to another level. A missing marker means no recovery.
     */
    private Optional<Long> findLastUpdateTimeNanos(String currentMeasurement) {
        ValidationUtils.checkEmptyString(currentMeasurement);

        String queryString = String.format("SELECT lastRecordTime FROM %s.%s.%s WHERE %s = '%s'", databaseName, InfluxReportStoreImpl.RETENTION_POLICY_ETERNAL.getName(), "lastFlowRecord", "flowMeasurement", currentMeasurement);

        try (InfluxQueryResult currentMeasurementQueryResult = influx.query(new InfluxQuery(queryString))) {

            if (currentMeasurementQueryResult.hasNext()) {
                Long currentLastRecordTimeNanos = currentMeasurementQueryResult.next().getLong("lastRecordTime");

                return Optional.of(currentLastRecordTimeNanos);
            }
        } catch (InfluxException e) {
            LOGGER.error("failed to retrieve last record time for rollup recovery", e);
        }
        return Optional.empty();
    }

    private void loadRollup(String previousRetentionPolicy, String previousMeasurement, long lastRecordTimeNanos, ReportTypeDto reportType) {

        long shortenedRecoveryStartTimeNanos = shortenRecoveryStartTime(lastRecordTimeNanos);
        // InfluxQL reads a bare integer time literal as nanoseconds, matching the unit of the
        // start time.
        String queryString = String.format("SELECT * FROM %s.%s.%s WHERE time >= %d",
                                           databaseName,
                                           previousRetentionPolicy,
                                           previousMeasurement,
                                           shortenedRecoveryStartTimeNanos);
        List<InfluxReportRecord> rollupRecords = new ArrayList<>();

        try (InfluxQueryResult queryResult = influx.query(new InfluxQuery(queryString))) {
            long recordsProcessedCount = 0L;
            while (queryResult.hasNext()) {
                InfluxRecord queriedRecord = queryResult.next();
                InfluxReportRecord record = convertToInfluxReportRecord(queriedRecord);
                // Rows that cannot be converted are dropped without failing the whole recovery.
                if (record != null) {
                    rollupRecords.add(record);
                }

                if (rollupRecords.size() >= RECOVERY_BATCH_SIZE) {
                    recordsProcessedCount += acceptAndClearRecordList(rollupRecords, recordsProcessedCount, reportType);
                    // The timeout is only checked between full batches, so up to one batch is
                    // processed after the flag is set.
                    if (timeoutLoadProcess) {
                        return;
                    }
                }
            }
            // Grab any leftover records

            if (!rollupRecords.isEmpty()) {
                acceptAndClearRecordList(rollupRecords, recordsProcessedCount, reportType);
            }
        } catch (InfluxException e) {

            // Records already accepted before the failure stay in the current bin and are flushed
            // normally later.
            LOGGER.error("failed to recover load-up records", e);
        }
    }

    /**
     * Rebuilds a record from a queried row using the schema's tag and field names. Returns null if
     * any tag or field is missing, or if anything throws.
     */
    private InfluxReportRecord convertToInfluxReportRecord(InfluxRecord queriedRecord) {
        List<Pair<String, String>> tags = new ArrayList<>();
        List<Pair<String, Object>> keyFields = new ArrayList<>();
        List<Triple<String, FlexAggregationAlgorithms, Long>> nonKeyFields = new ArrayList<>();

        try {
            //Resolve all of the tag values for the provided queried record
            for (Map.Entry<InfoElement<?>, String> entry : this.influxReportSchema.getTags().entrySet()) {
                String tagName = entry.getValue();
                String tagValue = queriedRecord.getString(tagName);

                if (tagValue == null) {
                    return null;
                }
                tags.add(ImmutablePair.makePair(tagName, tagValue));
            }

            // determine the fields and non-fields
            for (Map.Entry<InfoElement<?>, Pair<String, FlexAggregationAlgorithms>> entry : this.influxReportSchema.getFields().entrySet()) {
                String fieldName = entry.getValue().getFirst();
                FlexAggregationAlgorithms algorithm = entry.getValue().getSecond();
                Object fieldValue = queriedRecord.getObject(fieldName);

                if (fieldValue == null) {
                    return null;
                }

                // Numbers are narrowed with `longValue`, so a fractional value such as 2.7 becomes
                // 2.
                if (fieldValue instanceof Number) {
                    fieldValue = ((Number) fieldValue).longValue();
                }

                // key field
                if (algorithm == null) {
                    keyFields.add(ImmutablePair.makePair(fieldName, fieldValue));
                } else {
                    nonKeyFields.add(ImmutableTriple.makeTriple(fieldName,
                                                                algorithm,
                                                                fieldValue instanceof Long ? (Long) fieldValue : 0L));
                }
            }

            // Row time is read in milliseconds and scaled to nanoseconds, so any sub-millisecond
            // precision is lost.
            return new InfluxReportRecord(Duration.ofMillis(queriedRecord.getTimeMillis()).toNanos(), measurement, rollupName, tags, keyFields, nonKeyFields);

        } catch (Exception e) {
            LOGGER.error("failed to convert to influx report record", e);
        }
        return null;
    }

    /**
     * Forwards the finished bin to the next level before writing it here, so the next level may
     * flush its own bin first. Replacing the map afterwards opens the new bin empty.
     */
    private void processFinishedIntervalAndStartNew() {
        Collection<InfluxReportRecord> finishedRecords = Collections.unmodifiableCollection(data.values());
        // send the next process the finished records
        if (null != nextStreamProcessor) {
            this.nextStreamProcessor.accept(finishedRecords);
        }
        batchInsert(finishedRecords);
        //starting a new interval
        this.data = new HashMap<>();
    }

    private void batchInsert(Collection<InfluxReportRecord> records) {
        ValidationUtils.checkNull(records);


        try {
            int i = 0;
            // Runs size/10000 + 1 times. For 25,000 records this gives batches of 10,000, 10,000
            // and 5,000. For 20,000 records the third batch is empty and skipped. Each pass
            // re-streams from the start and skips the earlier batches.
            while (i <= records.size() / INSERT_BATCH_SIZE) {
                List<InfluxReportRecord> batchedRecords = records.stream()
                                                             .skip(i * INSERT_BATCH_SIZE)
                                                             .limit(INSERT_BATCH_SIZE)
                                                             .collect(Collectors.toList());
                if (!batchedRecords.isEmpty()) {
                    // The supplier draws a new counter value each time it is called, and the value
                    // is added to END_OF_BIN_NANOS_OFFSET.
                    influx.insert(databaseName, retentionPolicy.getName(), InfluxReportStoreUtils.convertToPoints(batchedRecords, () -> nanoSecCounter.incrementAndGet() + InfluxReportStoreImpl.END_OF_BIN_NANOS_OFFSET));
                }
                i++;
            }
        } catch (InfluxException e) {
            LOGGER.error("failed to insert points", e);
            // Returning here means the marker is not advanced when the points failed to be
            // written.
            return;
        }

        try {

            // The marker point is always written at time 0 with the same tag, so in Influx each
            // write overwrites the previous one for that measurement and rollup. This leaves the
            // single row that `findLastUpdateTimeNanos` reads.
            final Point.Builder pointBuilder = Point.measurement("lastFlowRecord");
            pointBuilder.time(0, TimeUnit.NANOSECONDS).tag("flowMeasurement", measurement + rollupName).addField("lastRecordTime", lastRecordTimeInNanos);

            influx.insert(databaseName, InfluxReportStoreImpl.RETENTION_POLICY_ETERNAL.getName(), Collections.singletonList(pointBuilder.build()));
        } catch (InfluxException e) {

            LOGGER.error("failed to insert last record time", e);

        }
    }

    /**
     * Maps each supported duration to the suffix used in marker tags and record rollup names.
     */
    private String resolveRollupName() {
        if (this.rollupDuration.equals(Duration.ofDays(1))) {
            return "1d";
        } else if (this.rollupDuration.equals(Duration.ofHours(6))) {
            return "6h";
        } else if (this.rollupDuration.equals(Duration.ofHours(1))) {
            return "1h";
        }

        throw new IllegalArgumentException("invalid roll-up duration");
    }

    /**
     * Determines the retention policy name for which this rollup processor will use to read from if the recovery process
     * is needed
     *
     * @return The retention policy name
     */
    private String resolvePreviousRetentionPolicyName() {
        // Each level reads from the next finer one: daily from 6h, six-hour from 1h, and hourly
        // from the flow store.
        if (this.rollupDuration.equals(Duration.ofDays(1))) {
            return InfluxReportStoreImpl.RETENTION_POLICY_6H.getName();
        } else if (this.rollupDuration.equals(Duration.ofHours(6))) {
            return InfluxReportStoreImpl.RETENTION_POLICY_1H.getName();
        } else if (this.rollupDuration.equals(Duration.ofHours(1))) {
            return FLOW_STORE_RECOVERY;
        }

        throw new IllegalArgumentException("invalid roll-up duration");
    }

    /**
     * Determines the measurement name for which this rollup processor will use to read from if the recovery process
     * is needed
     *
     * @return The measurement name
     */
    private String resolvePreviousMeasurementName() {
        // Uses the same measurement-plus-suffix form as `rollupName`, so the marker query finds
        // the finer level's progress under this name.
        if (this.rollupDuration.equals(Duration.ofDays(1))) {
            return measurement + "6h";
        } else if (this.rollupDuration.equals(Duration.ofHours(6))) {
            return measurement + "1h";
        } else if (this.rollupDuration.equals(Duration.ofHours(1))) {
            return FLOW_STORE_RECOVERY;
        }

        throw new IllegalArgumentException("invalid roll-up duration");
    }

    /**
     * Replays flow-store records from the clamped start time up to the current wall-clock time,
     * converted to flow-store time.
     */
    private void recoverFromLongTermFlowData(long recoveryStartTimeNanos, ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportType);

        long shortenedRecoveryStartTimeNanos = shortenRecoveryStartTime(recoveryStartTimeNanos);
        try (ResourceIterator<DataRecord> flowRecordsIterator =
                InfluxReportStoreImpl.getFlowRecordIterator(
                        longTermFlowStore,
                        longTermStoreSchemaManager,
                        reportType,
                        InfluxReportStoreUtils.convertInfluxTimeToFlowStoreTime(shortenedRecoveryStartTimeNanos),
                        Instant.now().toEpochMilli()
                )) {

            // Presized to the batch limit because the list is cleared and reused for every batch.
            final List<InfluxReportRecord> batchRecordsToProcess = new ArrayList<>(RECOVERY_BATCH_SIZE);
            long recordsProcessedCount = 0L;
            while (flowRecordsIterator.hasNext()) {
                DataRecord flowRecord = flowRecordsIterator.next();
                // Uses the flow record's own time in milliseconds. Records that cannot be built
                // are skipped at the next check.
                InfluxReportRecord influxRecord = InfluxReportStoreImpl.buildMigrationInfluxRecord(flowRecord.getTimeMillis(), measurement, influxReportSchema, flowRecord);

                if (influxRecord != null) {
                    batchRecordsToProcess.add(influxRecord);
                }

                if (batchRecordsToProcess.size() >= RECOVERY_BATCH_SIZE) {
                    recordsProcessedCount += acceptAndClearRecordList(batchRecordsToProcess, recordsProcessedCount, reportType);
                    if (timeoutLoadProcess) {
                        return;
                    }
                }
            }

            // Grab any leftover records
            if (!batchRecordsToProcess.isEmpty()) {
                acceptAndClearRecordList(batchRecordsToProcess, recordsProcessedCount, reportType);
            }
        }
    }

    /**
     * Feeds one buffered batch through `accept`, then empties the list so the caller can refill
     * it. Returns the batch size for the caller's running total. Example: with 100,000 already
     * processed and 100,000 in this batch, it logs 200,000 and returns 100,000.
     */
    private long acceptAndClearRecordList(Collection<InfluxReportRecord> batchRecordsToProcess, long recordsProcessedCount, ReportTypeDto reportType) {
        ValidationUtils.checkAllNull(batchRecordsToProcess, reportType);

        accept(batchRecordsToProcess);
        long currentBatchCount = batchRecordsToProcess.size();
        batchRecordsToProcess.clear();
        LOGGER.info(String.format("Rolled Up %d number of records for %s report type and %s roll up", (recordsProcessedCount + currentBatchCount), reportType, rollupName));
        return currentBatchCount;
    }

    /**
     * If the recovery start time is earlier than the recovery limit period, we'll shorten it to that period.
     *
     * @param recoveryStartTimeNanos The recovery start time, in nanoseconds
     * @return The shortened recovery start time, if applies, or the original recovery start time
     */
    private static long shortenRecoveryStartTime(long recoveryStartTimeNanos) {
        // Example: a start of 0, as produced when no current marker exists, is raised to now minus
        // 86,400,000,000,000 ns, so at most one day is replayed.
        ValidationUtils.checkNegative(recoveryStartTimeNanos);

        return Math.max(recoveryStartTimeNanos, (System.currentTimeMillis() * NANOS_PER_MILLIS) - RECOVERY_LIMIT_NANOS);
    }

    /**
     * Sets the flag on this level and every later level, so all recovery loops in the chain exit
     * after their current batch.
     */
    public void doTimeoutLoadProcess() {
        this.timeoutLoadProcess = true;
        if (nextStreamProcessor != null) {
            this.nextStreamProcessor.doTimeoutLoadProcess();
        }
    }
}
