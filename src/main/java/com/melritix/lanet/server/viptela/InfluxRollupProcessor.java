/*
 * Aggregates time-stamped records into fixed-length time bins and writes each finished bin to
 * InfluxDB, optionally forwarding it to a chained processor with a coarser interval. Records are
 * first grouped by a time-unique key into a RollupBin. Within that bin they are grouped by a
 * record key, their values are folded with the value aggregator, and each record is restamped to
 * the bin's inclusive end time. A bin is flushed when a later record passes its end. For a
 * processor fed by another rollup processor, it is also flushed as soon as its last record sits
 * exactly at that end. A flush hands the records to the next processor's accept while this
 * processor's lock is still held, so locks are taken in chain order, and the Influx write is
 * queued on a class-wide executor; during load, both happen inline.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.influx.manager.RetentionPolicy;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
import com.melritix.lanet.server.influx.ServerInfluxUtils;
import com.melritix.lanet.server.viptela.influx.TimedRecord;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.influxdb.dto.Point;

// T is a record key that uniquely identifies a time range. It will be used to aggregate records with the same key for the
// same time range. If only aggregating by time this would be just a time thing. If aggregating by time + some other fields that
// identify a record then this would be a key with more fields
//
// K is the record key, V is the record value
public class InfluxRollupProcessor<T, K, V extends TimedRecord> {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String MAX_CONCURRENT_INSERTION_THREADS_PROPERTY_NAME = "viptela.rollup-processor.max-insertion-threads";
    /**
     * Shared by every instance and created once when the class is initialized, so batch inserts
     * from all processors queue on the same executor.
     */
    private static final ExecutorService INSERTION_EXECUTOR = createInsertionExecutor();

    /**
     * Receives the size of each batch given to accept; it is built with INFO level, a message
     * naming the bin duration and a four-minute interval in milliseconds.
     */
    private final BatchingItemLogger THROTTLING_LOGGER;
    private final String influxDatabaseName;
    private final RetentionPolicy retentionPolicy;
    private final Influx influx;
    private final Function<V, K> keyExtrator;
    private final BiFunction<V, V, V> valueAggregator;
    private final Function<Collection<V>, List<Point>> pointConverter;
    private final Function<V, T> timeUniqueKeyExtractor;
    /**
     * Length of every bin; a bin runs from its normalized start to start plus this duration minus
     * one nanosecond.
     */
    private final Duration rollupDuration;
    private final String measurement;

    /**
     * Downstream processor set by pipe; while null, finished bins are only written to Influx.
     */
    private InfluxRollupProcessor<T, K, V> nextInfluxRollupProcessor;
    /**
     * Set only through an upstream processor's pipe; it enables the early-flush pass at the end of
     * accept.
     */
    private boolean previousProcessorPerformsRollup = false;
    /**
     * True only while load runs, which switches flushing from asynchronous insertion to inline
     * work.
     */
    private boolean isLoadingData = false;

    // Intermediate map that will be used to aggregate the results and flush when needed
    private Map<T, RollupBin> uniqueTimeKeyToRollupBinMap = new HashMap<>();

    public InfluxRollupProcessor(String influxDatabaseName,
                                 RetentionPolicy retentionPolicy,
                                 String measurement,
                                 Influx influx,
                                 InfluxManager influxManager,
                                 Duration rollupDuration,
                                 Function<V, K> keyExtractor,
                                 BiFunction<V, V, V> valueAggregator,
                                 Function<Collection<V>, List<Point>> pointConverter,
                                 Function<V, T> timeUniqueKeyExtractor) throws InfluxException {
        ValidationUtils.checkNull(influxDatabaseName);
        ValidationUtils.checkNull(retentionPolicy);
        ValidationUtils.checkNull(keyExtractor);
        ValidationUtils.checkNull(valueAggregator);
        ValidationUtils.checkNull(pointConverter);
        ValidationUtils.checkNull(rollupDuration);
        ValidationUtils.checkNull(influx);
        ValidationUtils.checkNull(influxManager);
        ValidationUtils.checkNull(measurement);
        ValidationUtils.checkNull(timeUniqueKeyExtractor);

        this.influxDatabaseName = influxDatabaseName;
        this.retentionPolicy = retentionPolicy;
        this.influx = influx;
        this.keyExtrator = keyExtractor;
        this.valueAggregator = valueAggregator;
        this.pointConverter = pointConverter;
        this.rollupDuration = rollupDuration;
        this.measurement = measurement;
        this.timeUniqueKeyExtractor = timeUniqueKeyExtractor;

        // The database and retention policy are created when the processor is built, so a failure
        // here surfaces as an InfluxException from the constructor.
        influxManager.createDatabase(influxDatabaseName);
        influxManager.createOrUpdateRetentionPolicy(retentionPolicy);

        // Just to get some insight*
        this.THROTTLING_LOGGER = new BatchingItemLogger(
                new BatchingItemLogger.BatchingItemLoggerConfigBuilder(LOGGER, Level.INFO, "Processing {} records for bin: " + rollupDuration, Duration.ofMinutes(4).toMillis()).build()
        );
    }

    private static ExecutorService createInsertionExecutor() {
        // A missing, zero or negative property value falls back to the shared executor from
        // ThreadManagement.
        Integer insertionThreads = ApplicationProperties.getIntProperty(MAX_CONCURRENT_INSERTION_THREADS_PROPERTY_NAME);

        if (insertionThreads != null && insertionThreads > 0) {
            LOGGER.info("InfluxRollupProcessor using a fixed thread pool of size {} for insertions", insertionThreads);
            return Executors.newFixedThreadPool(insertionThreads, new SequentialNameThreadFactory("InfluxRollupProcessor.InsertionTask"));
        } else {
            LOGGER.info("InfluxRollupProcessor using the default shared executor service for insertions");
            return ThreadManagement.getSharedExecutorService();
        }
    }

    /**
     * Returns the argument rather than this, so calls chain as a.pipe(b).pipe(c) to build a
     * pipeline of growing intervals.
     */
    public synchronized InfluxRollupProcessor<T, K, V> pipe(InfluxRollupProcessor<T, K, V> nextInfluxRollupProcessor) {
        ValidationUtils.checkNull(nextInfluxRollupProcessor);

        // The error message requires the next duration to be a multiple of this one, such as 5
        // minutes after 1 minute, so an upstream bin end such as 299,999,999,999 ns also equals a
        // downstream bin end and the downstream early flush lines up.
        if (!DateTimeUtils.isExactMultiple(nextInfluxRollupProcessor.getRollupDuration(), this.rollupDuration)) {
            throw new IllegalArgumentException("The next rollup processor's duration must be multiple of the current rollup duration!");
        }

        this.nextInfluxRollupProcessor = nextInfluxRollupProcessor;
        // Marks the downstream processor as fed by a rollup, which turns on its early-flush pass.
        this.nextInfluxRollupProcessor.setPreviousProcessorPerformsRollup(this.rollupDuration != null);
        return nextInfluxRollupProcessor;
    }

    public Duration getRollupDuration() {
        return this.rollupDuration;
    }

    private void setPreviousProcessorPerformsRollup(boolean previousProcessorPerformsRollup) {
        this.previousProcessorPerformsRollup = previousProcessorPerformsRollup;
    }

    /**
     * Runs accept with isLoadingData set, so any bin flushed during this call is loaded downstream
     * and inserted synchronously before load returns.
     */
    public synchronized void load(Collection<V> records) {
        ValidationUtils.checkNull(records);
        this.isLoadingData = true;
        this.accept(records);
        this.isLoadingData = false;
    }

    public synchronized void accept(Collection<V> records) {
        ValidationUtils.checkNull(records);

        THROTTLING_LOGGER.addItem(String.valueOf(records.size()));

        // Merge the current records with the previous ones
        for (V record : records) {
            // Each time-unique key owns one bin that is reused from interval to interval; a record
            // with no key is logged and dropped.
            T uniqueKey = this.timeUniqueKeyExtractor.apply(record);

            if (uniqueKey == null) {
                LOGGER.error("Error in roll up processing, cannot extract unique time key from record: {}", this.rollupDuration);
                continue;
            }

            long recordTimeInNanos = record.getTimeStampInNanos();
            RollupBin rollupBin = this.uniqueTimeKeyToRollupBinMap.computeIfAbsent(uniqueKey, key -> new RollupBin());

            // Error checking in case records were not scanned in sorted time order
            if (recordTimeInNanos < rollupBin.getLastRecordTimeInNanos()) {
                LOGGER.error("Error in roll up processing, records are not sorted in timed order for key: {}, interval: {}",
                        uniqueKey, this.rollupDuration);
                continue;
            }

            // If the current timestamp is greater than the end time of the interval, start a new interval
            if (recordTimeInNanos > rollupBin.getEndTimeOfBinInNanos()) {
                // If this is the first time, it's already done by default (end time for first is 0 and current time is not)
                if (rollupBin.getEndTimeOfBinInNanos() != 0L) {
                    processFinishedIntervalAndStartNew(rollupBin);
                }
                // Starting a new interval so normalize the current interval
                long normalizedRecordTimeNanos = DateTimeUtils.normalizeTimeBackwardNanos(recordTimeInNanos, this.rollupDuration);
                // Example: with a 5-minute duration and a normalized start of 300,000,000,000 ns,
                // the bin end becomes 300,000,000,000 + 300,000,000,000 - 1 = 599,999,999,999 ns.
                rollupBin.setEndTimeOfBinInNanos(normalizedRecordTimeNanos + this.rollupDuration.toNanos() - 1);
            }

            // Change record timestamp to end of interval
            record = (V) record.withTimeStampInNanos(rollupBin.getEndTimeOfBinInNanos());
            // Records in this bin that share a record key are combined through valueAggregator.
            rollupBin.mergeRollupData(this.keyExtrator.apply(record), record, this.valueAggregator);

            // Save the last record time to this roll up bin
            rollupBin.setLastRecordTimeInNanos(recordTimeInNanos);
        }

        // When the previous processor performs a rollup, a bin whose last record lies at the bin's end time
        // is complete, so it is flushed right away instead of waiting for a record of the next interval
        if (this.previousProcessorPerformsRollup) {
            // A bin whose last record time is still 0 has never received a record and is skipped.
            for (Map.Entry<T, RollupBin> mapEntry : this.uniqueTimeKeyToRollupBinMap.entrySet()) {
                RollupBin rollupBin = mapEntry.getValue();
                T timeUniqueKey = mapEntry.getKey();

                // If the last record is the end of the interval, we have to flush
                if (rollupBin.getLastRecordTimeInNanos() != 0L &&
                        rollupBin.getLastRecordTimeInNanos() == rollupBin.getEndTimeOfBinInNanos()) {

                    LOGGER.info("Finished (early detection) rollup for key: {}, size: {}, interval: {} for bin: {}",
                            timeUniqueKey,
                            rollupBin.getRollupDataEntryCount(),
                            this.rollupDuration,
                            getBinEndTimeString(rollupBin));

                    processFinishedIntervalAndStartNew(rollupBin);

                    // The end moves forward by exactly one duration instead of being renormalized,
                    // e.g. 599,999,999,999 becomes 899,999,999,999 ns with a 5-minute duration, so
                    // the next upstream record of that interval stays in this bin.
                    rollupBin.setEndTimeOfBinInNanos(rollupBin.getEndTimeOfBinInNanos() + this.rollupDuration.toNanos());
                }
            }
        }
    }

    private String getBinEndTimeString(RollupBin rollupBin) {
        ValidationUtils.checkNull(rollupBin);
        // Converts the nanosecond end to milliseconds and prints it as date, a literal T, time,
        // milliseconds and zone offset.
        return String.format("%1$tFT%1$tT.%1$tL%1$tz", rollupBin.getEndTimeOfBinInNanos() / 1000000);
    }

    private void processFinishedIntervalAndStartNew(RollupBin rollupBin) {
        ValidationUtils.checkNull(rollupBin);
        // Takes the bin's merged values and leaves the bin empty for the next interval; updating
        // the bin's end time is left to the caller.
        final Collection<V> finishedRecords = rollupBin.getAndClearRollupData();

        if (!this.isLoadingData) {

            // this must happen synchronously otherwise a continuous query by the downstream processor
            // may not see these values
            if (this.nextInfluxRollupProcessor != null) {
                this.nextInfluxRollupProcessor.accept(finishedRecords);
            }

            // This can happen asynchronously
            INSERTION_EXECUTOR.submit(() -> batchInsert(finishedRecords));
        } else {
            if (this.nextInfluxRollupProcessor != null) {
                // Uses load rather than accept, so the downstream processor also flushes inline
                // and the whole chain finishes before this call returns.
                this.nextInfluxRollupProcessor.load(finishedRecords);
            }

            this.batchInsert(finishedRecords);
        }
    }

    private void insertPoints(List<Point> points) {
        ValidationUtils.checkNull(points);

        try {
            // Failures are logged and not rethrown, so an error in one batch does not propagate
            // out of batchInsert.
            influx.insert(this.influxDatabaseName, this.retentionPolicy.getName(), points);
        } catch (InfluxException e) {
            LOGGER.error("Error inserting points to influx", e);
        }
    }

    private void batchInsert(Collection<V> records) {
        ValidationUtils.checkNull(records);

        ServerApiPollManager.performBatchedJob(() -> records, this.pointConverter, this::insertPoints, 10_000L);

        // Create an end of bin record
        Optional<V> lastRecordOptional = records.stream().skip(Math.max(0, records.size() - 1)).findFirst();
        if (lastRecordOptional.isPresent()) {
            V lastRecord = lastRecordOptional.get();

            // The marker uses time 0 and one tag value per measurement; Influx keeps one point per
            // measurement, tag set and timestamp, so each flush overwrites the previous
            // lastRecordTime with the last flushed record's timestamp.
            Point.Builder pointBuilder = Point.measurement("LastBfdRecord");
            pointBuilder.time(0L, TimeUnit.NANOSECONDS)
                    .tag("bfdMeasurement", this.measurement)
                    .addField("lastRecordTime", lastRecord.getTimeStampInNanos());

            try {
                influx.insert(this.influxDatabaseName, ServerInfluxUtils.ETERNAL_RETENTION_POLICY.getName(), Arrays.asList(pointBuilder.build()));
            } catch (InfluxException e) {
                LOGGER.error("Error inserting points to influx", e);
            }
        }
    }

    /**
     * Holds the state for one time-unique key: the inclusive end of the current interval, the
     * original timestamp of its latest accepted record, and the values merged so far by record
     * key; an end of 0 means no interval has started yet.
     */
    private class RollupBin {
        private long endTimeOfBinInNanos = 0L;
        private long lastRecordTimeInNanos = 0L;
        private ImmutableMapBuilder<K, V> data = new ImmutableMapBuilder<>();

        private RollupBin() {

        }

        private long getLastRecordTimeInNanos() {
            return this.lastRecordTimeInNanos;
        }

        private void setLastRecordTimeInNanos(long lastRecordTimeInNanos) {
            this.lastRecordTimeInNanos = lastRecordTimeInNanos;
        }

        private long getEndTimeOfBinInNanos() {
            return this.endTimeOfBinInNanos;
        }

        private void setEndTimeOfBinInNanos(long endTimeOfBinInNanos) {
            this.endTimeOfBinInNanos = endTimeOfBinInNanos;
        }

        private void mergeRollupData(K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
            data.merge(key, value, remappingFunction);
        }

        private Collection<V> getAndClearRollupData() {
            Collection<V> finishedBinData = this.data.freeze().values();
            // A fresh builder replaces the frozen one so the next interval starts with no entries.
            data = new ImmutableMapBuilder<>();
            return finishedBinData;
        }

        private int getRollupDataEntryCount() {
            return this.data.size();
        }
    }

}
