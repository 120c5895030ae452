/*
 * Turns polled BFD app-route statistics into stored raw data and time rollups. accept passes each
 * non-empty poll to listeners and then to a raw store processor. That processor resolves device
 * serials and WAN interfaces, works out per-SLA-class jitter, loss and latency statuses, and
 * writes every tunnel twice, once from each end. Each stored raw batch also updates a
 * last-record-time point and is split into one rollup record per SLA class. Those records go to
 * the 5-minute processor, which pipes into the 15-minute, 1-hour and 8-hour processors in turn. At
 * construction the service reads or records the V2 start time, replays stored rows into any rollup
 * whose last record time lags its source, and only then wires the live chain.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxQuery;
import com.melritix.commons.influx.InfluxQueryResult;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.influx.manager.RetentionPolicy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.server.influx.ServerInfluxUtils;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAppRouteStatisticsModel;
import com.melritix.lanet.server.viptela.dto.TunnelSlaClassKey2;
import com.melritix.lanet.server.viptela.influx.BfdRollupRecord2;
import com.melritix.lanet.server.viptela.influx.TimedRecord;
import com.melritix.lanet.server.viptela.influx.ViptelaAppRouteStats2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.influxdb.dto.Point;

/**
 * Service responsible for processing polled Viptela API data, storing it raw and rolling it up.
 */
public class ViptelaBfdRollupService {
    private final static Logger LOGGER = LogManager.getLogger();

    // Raw BFD data recorded per-poll
    public static final String RAW_BFD_RETENTION_POLICY = "BfdRaw";
    public static final String RAW_BFD_MEASUREMENT = "ViptelaAppRouteStats";
    /**
     * Raw points are written to this measurement and read back from it during recovery. Its name
     * is also the tag value under which the last raw record time is tracked in LastBfdRecord.
     */
    public static final String RAW_BFD_MEASUREMENT_2 = "ViptelaAppRouteStats2";
    /**
     * Tag on raw and rollup points holding the serial of the device whose perspective the row
     * takes; in the mirrored row it holds the remote serial instead. isV2Record also tests for it.
     */
    public static final String BFD_LOCAL_DEVICE_SERIAL = "localDeviceSerial";
    public static final String BFD_LOCAL_INTERFACE_NAME = "localInterfaceName";
    public static final String BFD_REMOTE_DEVICE_SERIAL = "remoteDeviceSerial";
    public static final String BFD_REMOTE_INTERFACE_NAME = "remoteInterfaceName";
    public static final String BFD_LOCAL_WAN_IP = "localWanIp";
    public static final String BFD_LOCAL_COLOR = "localColor";
    public static final String BFD_LOCAL_SYSTEM_IP = "localSystemIp";
    /**
     * Tag set to BFD_LOCAL_TO_REMOTE_TRUE on the row as polled and to BFD_LOCAL_TO_REMOTE_FALSE on
     * the mirrored row, so recovery queries can read each tunnel only once.
     */
    public static final String BFD_LOCAL_TO_REMOTE = "localToRemote";
    public static final String BFD_REMOTE_WAN_IP = "remoteWanIp";
    public static final String BFD_REMOTE_COLOR = "remoteColor";
    public static final String BFD_REMOTE_SYSTEM_IP = "remoteSystemIp";
    public static final String BFD_STATE = "state";
    public static final String BFD_LATENCY = "latency";
    public static final String BFD_LOSS = "loss";
    public static final String BFD_JITTER = "jitter";
    public static final String BFD_JITTER_MAX = "jitterMax";
    public static final String BFD_JITTER_MIN = "jitterMin";
    public static final String BFD_JITTER_SUM = "jitterSum";
    public static final String BFD_JITTER_COUNT = "jitterCount";
    public static final String BFD_LOSS_MAX = "lossMax";
    public static final String BFD_LOSS_MIN = "lossMin";
    public static final String BFD_LOSS_SUM = "lossSum";
    public static final String BFD_LOSS_COUNT = "lossCount";
    public static final String BFD_LATENCY_MAX = "latencyMax";
    public static final String BFD_LATENCY_MIN = "latencyMin";
    public static final String BFD_LATENCY_SUM = "latencySum";
    public static final String BFD_LATENCY_COUNT = "latencyCount";
    /**
     * Stored as tag values, so queries match them as the quoted strings 'true' and 'false'.
     */
    public static final String BFD_LOCAL_TO_REMOTE_TRUE = "true";
    public static final String BFD_LOCAL_TO_REMOTE_FALSE = "false";
    /**
     * Field holding the sorted, comma-joined new SLA class indexes that the poll listed for the
     * tunnel. The next constant does the same for the device's remaining known classes, and
     * availableSlaClasses, stored as a tag, joins both.
     */
    public static final String BFD_IN_POLICY_SLA_CLASS_INDEXES = "inPolicySlaClasses";
    public static final String BFD_OUT_OF_POLICY_SLA_CLASS_INDEXES = "outOfPolicySlaClasses";
    public static final String BFD_AVAILABLE_SLA_CLASS_INDEXES = "availableSlaClasses";

    // Common
    public static final String BFD_SLA_CLASS_INDEX = "slaClassIndex";
    /**
     * Used both to split the SLA class list from a poll and to join index lists for storage, so
     * stored lists use the same separator that is split on.
     */
    public static final String BFD_SLA_CLASS_INDEX_DELIMITER = ",";

    // Fields common to the raw record and rollup records
    public static final String BFD_JITTER_SLA_CLASS_STATUS = "jitterStatus";
    public static final String BFD_LOSS_SLA_CLASS_STATUS = "lossStatus";
    public static final String BFD_LATENCY_SLA_CLASS_STATUS = "latencyStatus";
    /**
     * Joins a status prefix and an SLA class index into a raw field name, so jitterStatus with
     * index 10 becomes jitterStatus_10. Rollup points instead use the prefixes alone as tag keys.
     */
    public static final String BFD_STATUS_DELIMITER = "_";

    // 5 minute bfd summary stats
    public static final String FIVE_MIN_ROLLUP_MEASUREMENT = "BfdFiveMinRollup";
    public static final String FIVE_MIN_ROLLUP_MEASUREMENT_2 = "BfdFiveMinRollup2";
    /**
     * Each rollup retention policy is named after the measurement without the 2 suffix, while
     * rollup points are written into it under the measurement ending in 2.
     */
    public static final String FIVE_MIN_ROLLUP_RETENTION_POLICY = FIVE_MIN_ROLLUP_MEASUREMENT;

    // 15 minute bfd summary stats
    public static final String FIFTEEN_MIN_ROLLUP_MEASUREMENT = "BfdFifteenMinRollup";
    public static final String FIFTEEN_MIN_ROLLUP_MEASUREMENT_2 = "BfdFifteenMinRollup2";
    public static final String FIFTEEN_MIN_ROLLUP_RETENTION_POLICY = FIFTEEN_MIN_ROLLUP_MEASUREMENT;

    // 1 hour bfd summary stats
    public static final String ONE_HOUR_ROLLUP_MEASUREMENT = "BfdOneHourRollup";
    public static final String ONE_HOUR_ROLLUP_MEASUREMENT_2 = "BfdOneHourRollup2";
    public static final String ONE_HOUR_ROLLUP_RETENTION_POLICY = ONE_HOUR_ROLLUP_MEASUREMENT;

    // 8 hour bfd summary stats
    public static final String EIGHT_HOUR_ROLLUP_MEASUREMENT = "BfdEightHourRollup";
    public static final String EIGHT_HOUR_ROLLUP_MEASUREMENT_2 = "BfdEightHourRollup2";
    public static final String EIGHT_HOUR_ROLLUP_RETENTION_POLICY = EIGHT_HOUR_ROLLUP_MEASUREMENT;

    // Bin key time durations.
    public static final Duration FIVE_MIN_DURATION = Duration.ofMinutes(5);
    /**
     * Bin widths handed to the rollup processors. load sorts processors by these, so each bin
     * feeds the next longer one: 5, 15, 60 and then 480 minutes.
     */
    public static final Duration FIFTEEN_MIN_DURATION = Duration.ofMinutes(15);
    public static final Duration ONE_HOUR_DURATION = Duration.ofHours(1);
    public static final Duration EIGHT_HOUR_DURATION = Duration.ofHours(8);

    // BFD Record tracking measurement
    public static final String LAST_BFD_RECORD_MEASUREMENT = "LastBfdRecord";
    /**
     * LastBfdRecord points are tagged with the measurement whose progress they track and carry
     * that measurement's last record time in nanoseconds. They are written at time 0, so a new
     * write with the same tag replaces the old point and one value per tracked measurement
     * remains.
     */
    public static final String LAST_BFD_RECORD_MEASUREMENT_KEY = "bfdMeasurement";
    public static final String LAST_BFD_RECORD_TIME_NANOS_KEY = "lastRecordTime";

    // BFD TimeStamps measurement. Used to store the start time of the V2 BFD records.
    public static final String BFD_TIME_STAMPS_MEASUREMENT = "BfdTimeStamps";
    /**
     * The V2 start time is kept as one point at time 0 in the eternal policy, tagged
     * keyIdentifier=BfdRecordV2StartTime, with the nanosecond time in the timeStamp field.
     */
    public static final String BFD_TIME_STAMPS_MEASUREMENT_KEY = "keyIdentifier";
    public static final String BFD_TIME_STAMPS_MEASUREMENT_VALUE = "timeStamp";
    public static final String BFD_RECORD_V2_START_TIME = "BfdRecordV2StartTime";

    /**
     * Rollups are kept for 730 days and raw points for 60 days.
     */
    private static final Duration BFD_ROLLUP_RETENTION_DURATION = Duration.ofDays(730);
    private static final Duration BFD_RAW_RETENTION_DURATION = Duration.ofDays(60);
    /**
     * Recovery hands records to a rollup processor in lists of about this size rather than all at
     * once. A list can slightly exceed the size because one source row may yield several records.
     */
    private static final long RECOVERY_BATCH_SIZE = 100_000;
    /**
     * Read from or written to Influx once in the constructor and fixed after that; exposed through
     * getBfdV2RecordStartTimeInNanos.
     */
    private final long bfdV2RecordStartTimeInNanos;
    private final String influxDatabaseName;

    /**
     * Converts each API batch to raw records with convertApiDataToRawRecords and stores them as
     * points built by convertRawRecordToInfluxPoint. It then passes the raw record lists to
     * consumers registered through chain, as the two chained lambdas in this class receive them.
     */
    private final InfluxRawStoreProcessor<ViptelaApiAppRouteStatisticsModel, ViptelaAppRouteStats2> influxRawStoreProcessor;
    private final ViptelaSlaClassManager slaClassesManager;
    private final SdwanDevicesManager sdwanDevicesManager;
    private final WanService wanService;
    /**
     * Listeners get each non-empty API batch from accept through the dispatching proxy, before raw
     * storage.
     */
    private final EventDispatcher<ViptelaBfdRollupServiceListener> rollupDataListeners = EventDispatcher
            .makeDispatcher(ViptelaBfdRollupServiceListener.class);

    /**
     * Order matters here. The database name field is set before
     * loadV2StartTimeOrWriteTimeStampToInflux reads it, and the eternal policy is created before
     * that method queries and writes into it. The last-record-time consumer is chained before load
     * wires the rollup chain. An InfluxException from these steps leaves the constructor, except a
     * failure during rollup recovery, which load only logs.
     */
    public ViptelaBfdRollupService(final String influxDatabaseName, final Influx influx,
                                 final InfluxManager influxManager, ViptelaSlaClassManager slaClassManager,
                                  SdwanDevicesManager sdwanDevicesManager, WanService wanService)
            throws InfluxException {

        ValidationUtils.checkEmptyString(influxDatabaseName);
        ValidationUtils.checkNull(influx);
        ValidationUtils.checkNull(influxManager);
        ValidationUtils.checkNull(slaClassManager);
        ValidationUtils.checkNull(sdwanDevicesManager);
        ValidationUtils.checkNull(wanService);

        this.slaClassesManager = slaClassManager;
        this.sdwanDevicesManager = sdwanDevicesManager;
        this.wanService = wanService;
        this.influxDatabaseName = influxDatabaseName;

        // Set up the store for the raw BFD data.
        final RetentionPolicy rawRetentionPolicy = new RetentionPolicy(influxDatabaseName, RAW_BFD_RETENTION_POLICY)
                .withDuration(BFD_RAW_RETENTION_DURATION).validateAndAdjust();

        // The eternal policy holds the LastBfdRecord and BfdTimeStamps points that later steps
        // read and write.
        influxManager.createOrUpdateRetentionPolicy(ServerInfluxUtils.ETERNAL_RETENTION_POLICY);
        // Reads the stored V2 start time, or stores the current time as a new one when none
        // exists.
        this.bfdV2RecordStartTimeInNanos = loadV2StartTimeOrWriteTimeStampToInflux(influx);

        // The raw processor stores into the raw retention policy as built and adjusted above.
        this.influxRawStoreProcessor = new InfluxRawStoreProcessor<>(influxDatabaseName, rawRetentionPolicy, influx,
                influxManager, this::convertApiDataToRawRecords, ViptelaBfdRollupService::convertRawRecordToInfluxPoint);

        // Runs for every stored raw batch, so the last raw record time in LastBfdRecord follows
        // live data and tells recovery how far the raw measurement reaches.
        this.influxRawStoreProcessor
                .chain(records -> {
                    // Upon receiving data, store the last bfd record received in the lastBfdRecord measurement
                    storeLastBfdRecordTime(records, influx, influxDatabaseName);
                });

        // Load the data.
        this.load(influxDatabaseName, influx, influxManager);
    }

    /**
     * Writes the greatest timestamp in the batch as the last raw record time. Example: records at
     * 100, 300 and 200 ns write 300. An empty list writes nothing, and an insert failure is only
     * logged, so it does not stop the batch from moving on.
     */
    private static <R extends TimedRecord> void storeLastBfdRecordTime(List<R> records, Influx influx,
                                                                      String influxDatabaseName) {
        ValidationUtils.checkAllNull(records, influx, influxDatabaseName);

        // Retrieve the most recently received BFD record in the set
        Optional<R> lastRecordOptional = records.stream().max(Comparator.comparing(TimedRecord::getTimeStampInNanos));

        if (lastRecordOptional.isPresent()) {
            R lastRecord = lastRecordOptional.get();
            Point.Builder pointBuilder = Point.measurement(LAST_BFD_RECORD_MEASUREMENT);
            // Time 0 plus the fixed tag value means each write replaces the previous last-record
            // point instead of adding another.
            pointBuilder.time(0, TimeUnit.NANOSECONDS)
                        .tag(LAST_BFD_RECORD_MEASUREMENT_KEY, ViptelaBfdRollupService.RAW_BFD_MEASUREMENT_2)
                        .addField(LAST_BFD_RECORD_TIME_NANOS_KEY, lastRecord.getTimeStampInNanos());
            try {
                influx.insert(influxDatabaseName, ServerInfluxUtils.ETERNAL_RETENTION_POLICY.getName(),
                        Arrays.asList(pointBuilder.build()));
            } catch (InfluxException e) {
                LOGGER.error("Error inserting points to influx", e);
            }
        }
    }

    /**
     * Returns the V2 start time in nanoseconds. If a row exists with a non-null value, that value
     * is returned unchanged. If the row is missing, or is present with a null value, the current
     * time is converted from milliseconds to nanoseconds and written as a new point, which
     * replaces the null one. A query or insert failure propagates to the constructor.
     */
    private long loadV2StartTimeOrWriteTimeStampToInflux(Influx influx) throws InfluxException {
        // Query influx for the start time for V2 Bfd record.
        String queryString = String.format("SELECT %s from %s.%s.%s WHERE %s = '%s'",
                BFD_TIME_STAMPS_MEASUREMENT_VALUE, this.influxDatabaseName,
                ServerInfluxUtils.ETERNAL_RETENTION_POLICY.getName(), BFD_TIME_STAMPS_MEASUREMENT,
                BFD_TIME_STAMPS_MEASUREMENT_KEY, BFD_RECORD_V2_START_TIME);

        // Try-with-resources closes the result on every path, including the early return.
        try (InfluxQueryResult queryResult = influx.query(new InfluxQuery(queryString))) {
            if (queryResult.hasNext()) {
                // Read the start time
                InfluxRecord influxRecord = queryResult.next();
                Long timeStampInNanos = influxRecord.getLong(BFD_TIME_STAMPS_MEASUREMENT_VALUE);
                if (timeStampInNanos != null) {
                    LOGGER.info("Bfd V2 Record start time read from influx is: {}", timeStampInNanos);
                    return timeStampInNanos;
                }
                // warn and use the current time instead.
                LOGGER.warn("Bfd V2 Record start time entry is found, but time stamp is null. Use current time instead.");
            }

            // The current time represents the V2 record start time, in Nanos.
            Long timeStampInNanos = System.currentTimeMillis() * 1_000_000;

            // Write the start time to influx.
            Point.Builder pointBuilder = Point.measurement(BFD_TIME_STAMPS_MEASUREMENT);
            // Example of the conversion above: 1,700,000,000,000 ms becomes
            // 1,700,000,000,000,000,000 ns.
            Point timeStampPoint = pointBuilder.time(0, TimeUnit.NANOSECONDS)
                    .tag(BFD_TIME_STAMPS_MEASUREMENT_KEY, BFD_RECORD_V2_START_TIME)
                    .addField(BFD_TIME_STAMPS_MEASUREMENT_VALUE, timeStampInNanos)
                    .build();
            influx.insert(this.influxDatabaseName, ServerInfluxUtils.ETERNAL_RETENTION_POLICY.getName(), timeStampPoint);
            LOGGER.info("Bfd V2 Record start time not found, creating new: {}", timeStampInNanos);
            return timeStampInNanos;
        }
    }

    /**
     * Tells raw rows apart by field presence: a row carrying localDeviceSerial counts as V2, and
     * any other row does not.
     */
    public static boolean isV2Record(InfluxRecord record) {
        // V2 records carry the local device serial
        return record.hasField(BFD_LOCAL_DEVICE_SERIAL);
    }

    /**
     * Builds the four rollup processors, replays any stored data they are missing, then wires live
     * data through them. Recovery runs before definePipeChain adds the raw-batch consumer. A
     * recovery failure is logged and not rethrown, so the service still starts with live rollups.
     */
    private void load(String influxDatabaseName, Influx influx, InfluxManager influxManager) throws InfluxException {
        LinkedHashMap<Triple<RetentionPolicy, String, Duration>, InfluxRollupProcessor<DeviceSerial, TunnelSlaClassKey2, BfdRollupRecord2>> measurementProcessorMap = defineProcessors(
                influxDatabaseName, influx, influxManager);
        try {
            this.loadProcessors(influxDatabaseName, influx, measurementProcessorMap);
        } catch (InfluxException ie) {
            LOGGER.info("Unable to load missing data into rollup processors");
        }

        // Sorting by rollup duration allows you to properly define the measurement relationships.
        // (For example, fifteen minute rollups requires five minute rollups to exist first.)
        List<InfluxRollupProcessor<DeviceSerial, TunnelSlaClassKey2, BfdRollupRecord2>> processors = new ArrayList<>(
                measurementProcessorMap.values());
        // The map already holds the 5, 15, 60 and 480 minute processors in that order. Sorting by
        // bin duration keeps that order even if the definitions change, which definePipeChain
        // needs because each processor feeds the next longer one.
        Collections.sort(processors, Comparator.comparing(p -> p.getRollupDuration()));
        definePipeChain(processors);
    }

    /**
     * Builds one processor per bin width, keyed by its retention policy, measurement and duration.
     * The LinkedHashMap keeps insertion order, which loadProcessors relies on to treat each
     * entry's predecessor as its source. All four policies get the same 730-day duration.
     */
    private static LinkedHashMap<Triple<RetentionPolicy, String, Duration>, InfluxRollupProcessor<DeviceSerial, TunnelSlaClassKey2, BfdRollupRecord2>> defineProcessors(
            String influxDatabaseName, Influx influx, InfluxManager influxManager) throws InfluxException {

        LinkedHashMap<Triple<RetentionPolicy, String, Duration>, InfluxRollupProcessor<DeviceSerial, TunnelSlaClassKey2, BfdRollupRecord2>> processorMap = new LinkedHashMap<>();

        //we use slightly different rollup measurement names when storing the records to influx.
        RetentionPolicy fiveMinRetentionPolicy = new RetentionPolicy(influxDatabaseName,
                FIVE_MIN_ROLLUP_RETENTION_POLICY).withDuration(BFD_ROLLUP_RETENTION_DURATION);
        RetentionPolicy fifteenMinRetentionPolicy = new RetentionPolicy(influxDatabaseName,
                FIFTEEN_MIN_ROLLUP_RETENTION_POLICY).withDuration(BFD_ROLLUP_RETENTION_DURATION);
        RetentionPolicy oneHourRetentionPolicy = new RetentionPolicy(influxDatabaseName, ONE_HOUR_ROLLUP_RETENTION_POLICY)
                .withDuration(BFD_ROLLUP_RETENTION_DURATION);
        RetentionPolicy eightHourRetentionPolicy = new RetentionPolicy(influxDatabaseName,
                EIGHT_HOUR_ROLLUP_RETENTION_POLICY).withDuration(BFD_ROLLUP_RETENTION_DURATION);

        //NOTE: Order is important for rollups!
        List<ImmutableTriple<RetentionPolicy, String, Duration>> rollupTriples = Arrays.asList(
                new ImmutableTriple<>(fiveMinRetentionPolicy, FIVE_MIN_ROLLUP_MEASUREMENT_2, FIVE_MIN_DURATION),
                new ImmutableTriple<>(fifteenMinRetentionPolicy, FIFTEEN_MIN_ROLLUP_MEASUREMENT_2, FIFTEEN_MIN_DURATION),
                new ImmutableTriple<>(oneHourRetentionPolicy, ONE_HOUR_ROLLUP_MEASUREMENT_2, ONE_HOUR_DURATION),
                new ImmutableTriple<>(eightHourRetentionPolicy, EIGHT_HOUR_ROLLUP_MEASUREMENT_2, EIGHT_HOUR_DURATION)
                                                                              );

        // Define all processors and store them in the processor map.
        for (Triple<RetentionPolicy, String, Duration> rollupTripleKey : rollupTriples) {
            // Each processor writes to the measurement and policy in its own triple.
            processorMap.put(rollupTripleKey,
                    defineProcessor(influxDatabaseName, rollupTripleKey.getFirst(), influx, influxManager,
                            rollupTripleKey.getSecond(), rollupTripleKey.getThird()));
        }

        return processorMap;
    }

    /**
     * Wires the BFD-specific functions into a generic rollup processor. extractKey builds each
     * record's tunnel and SLA class key, and aggregateRecords merges two records into one.
     * transformToPoints turns results into points for this processor's measurement, and
     * BfdRollupRecord2::getLocalDeviceSerial supplies the DeviceSerial the processor is typed on.
     */
    private static InfluxRollupProcessor<DeviceSerial, TunnelSlaClassKey2, BfdRollupRecord2> defineProcessor(
            String influxDatabaseName, RetentionPolicy rollupRetentionPolicy, Influx influx, InfluxManager influxManager,
            String rollupMeasurement, Duration binDuration) throws InfluxException {

        InfluxRollupProcessor<DeviceSerial, TunnelSlaClassKey2, BfdRollupRecord2> rollupProcessor = new InfluxRollupProcessor<>(
                influxDatabaseName, rollupRetentionPolicy, rollupMeasurement, influx, influxManager, binDuration,
                ViptelaBfdRollupService::extractKey, ViptelaBfdRollupService::aggregateRecords,
                records -> transformToPoints(records, rollupMeasurement), BfdRollupRecord2::getLocalDeviceSerial
        );
        return rollupProcessor;
    }

    /**
     * Wires live data. The first processor, which has the shortest bin, is fed from each stored
     * raw batch, and each later processor is piped from the one before it. With an empty list
     * nothing is wired.
     */
    private void definePipeChain(List<InfluxRollupProcessor<DeviceSerial, TunnelSlaClassKey2, BfdRollupRecord2>> processors) {
        InfluxRollupProcessor<DeviceSerial, TunnelSlaClassKey2, BfdRollupRecord2> previousProcessor = null;

        for (InfluxRollupProcessor<DeviceSerial, TunnelSlaClassKey2, BfdRollupRecord2> processor : processors) {
            if (previousProcessor != null) {
                previousProcessor.pipe(processor);
            } else {
                // Registered on the raw store processor as a second chained consumer, after the
                // last-record-time consumer from the constructor.
                this.influxRawStoreProcessor.chain(rawRecords -> {
                    // Convert the raw data structure into a bfd rollup record and pipe it to the 5 min processor.

                    List<BfdRollupRecord2> rollupRecords = new ArrayList<>();

                    for (ViptelaAppRouteStats2 appRouteStats : rawRecords) {
                        // Each raw record yields one rollup record per SLA class in its jitter
                        // status map, which may be none.
                        rollupRecords.addAll(convertFromRawRecordToBfdRollupRecord(appRouteStats));
                    }

                    // The conversion runs inside the chained consumer, but the processor receives
                    // the list on the shared executor. A fresh list is built for each batch, so
                    // tasks never share one.
                    ThreadManagement.getSharedExecutorService().submit(() -> processor.accept(rollupRecords));
                });
            }

            previousProcessor = processor;
        }
    }

    /**
     * Recovers rollups missed while the service was down. For each processor in map order, it
     * compares the last record time of its source with its own. The source is the raw measurement
     * for the first processor and the previous rollup measurement for the rest. When
     * findUpdateRollupStartTimeNanos returns a time, source rows from that time on are replayed
     * into the processor through load.
     */
    private void loadProcessors(String influxDatabaseName, Influx influx,
                                LinkedHashMap<Triple<RetentionPolicy, String, Duration>, InfluxRollupProcessor<DeviceSerial, TunnelSlaClassKey2, BfdRollupRecord2>> processors)
            throws InfluxException {
        Map.Entry<Triple<RetentionPolicy, String, Duration>, InfluxRollupProcessor<DeviceSerial, TunnelSlaClassKey2, BfdRollupRecord2>> previousEntry = null;

        for (Map.Entry<Triple<RetentionPolicy, String, Duration>, InfluxRollupProcessor<DeviceSerial, TunnelSlaClassKey2, BfdRollupRecord2>> processorEntry : processors
                .entrySet()) {
            if (previousEntry != null) {
                // The previous rollup measurement is the source for this rollup.
                Optional<Long> isRollupUpToDate = findUpdateRollupStartTimeNanos(influx, influxDatabaseName,
                        previousEntry.getKey().getSecond(), processorEntry.getKey().getSecond());

                // Later rollups read the previous rollup's rows from that rollup's retention
                // policy and convert them with convertToRollupRecord.
                if (isRollupUpToDate.isPresent()) {
                    loadRollup(influx, influxDatabaseName, previousEntry.getKey().getFirst().getName(),
                            previousEntry.getKey().getSecond(), isRollupUpToDate.get(), this::convertToRollupRecord,
                            processorEntry.getValue());
                }
            } else {
                Optional<Long> isRollupUpToDate = findUpdateRollupStartTimeNanos(influx, influxDatabaseName,
                        ViptelaBfdRollupService.RAW_BFD_MEASUREMENT_2, processorEntry.getKey().getSecond());

                if (isRollupUpToDate.isPresent()) {
                    // The first rollup is fed from the raw records.
                    loadRollup(influx, influxDatabaseName, ViptelaBfdRollupService.RAW_BFD_RETENTION_POLICY,
                            ViptelaBfdRollupService.RAW_BFD_MEASUREMENT_2, isRollupUpToDate.get(),
                            influxRecord -> {
                                // Raw rows are rebuilt into raw records, with devices resolved by
                                // sdwanDevicesManager, and then split per SLA class the same way
                                // as live data.
                                ViptelaAppRouteStats2 viptelaAppRouteStats = ViptelaAppRouteStats2
                                        .convertFromInfluxRecordToViptelaAppRouteStats(influxRecord, sdwanDevicesManager);
                                return ViptelaBfdRollupService.convertFromRawRecordToBfdRollupRecord(viptelaAppRouteStats);
                            },
                            processorEntry.getValue());
                }
            }

            // Remembered so that the next entry uses this one as its source.
            previousEntry = processorEntry;
        }
    }

    /**
     * Adapts BfdRollupRecord2.convert to the list-returning converter that loadRollup expects. A
     * row it cannot convert comes back as null and contributes no records.
     */
    public List<BfdRollupRecord2> convertToRollupRecord(InfluxRecord record) {
        BfdRollupRecord2 rollupRecord = BfdRollupRecord2.convert(record, wanService);

        if (rollupRecord == null) {
            return Collections.emptyList();
        }

        return Collections.singletonList(rollupRecord);
    }

    public Long getBfdV2RecordStartTimeInNanos() {
        return this.bfdV2RecordStartTimeInNanos;
    }

    /**
     * Decides whether a rollup measurement lags its source, using the LastBfdRecord points of
     * both. No source point gives empty, so nothing is replayed. A source point with no target
     * point gives 0, so everything stored is replayed. With both present, the result is the target
     * time if it is earlier than the source time, else empty. Example: target 1,000 and source
     * 5,000 yield 1,000, so rows from 1,000 on are replayed. An Influx error is logged and yields
     * empty.
     */
    private static Optional<Long> findUpdateRollupStartTimeNanos(Influx influx, String influxDatabaseName,
                                                                String previousMeasurement, String measurement) {
        ValidationUtils.checkAllNull(influx, influxDatabaseName, previousMeasurement, measurement);

        InfluxQueryResult previousMeasurementQueryResult = null;
        InfluxQueryResult queryResult = null;

        try {

            // The field name is joined in directly. The placeholders then take database, retention
            // policy, measurement, tag key and tracked measurement name, in that order.
            String query = "SELECT " + LAST_BFD_RECORD_TIME_NANOS_KEY + " FROM %s.%s.%s WHERE %s = '%s'";

            String previousQueryString = String.format(query, influxDatabaseName,
                    ServerInfluxUtils.ETERNAL_RETENTION_POLICY.getName(), LAST_BFD_RECORD_MEASUREMENT,
                    LAST_BFD_RECORD_MEASUREMENT_KEY, previousMeasurement);
            previousMeasurementQueryResult = influx.query(new InfluxQuery(previousQueryString));

            String queryString = String.format(query, influxDatabaseName,
                    ServerInfluxUtils.ETERNAL_RETENTION_POLICY.getName(), LAST_BFD_RECORD_MEASUREMENT,
                    LAST_BFD_RECORD_MEASUREMENT_KEY, measurement);
            queryResult = influx.query(new InfluxQuery(queryString));

            // Only the first row of each result is read, since each tracked measurement has one
            // point at time 0.
            if (previousMeasurementQueryResult.hasNext()) {
                if (queryResult.hasNext()) {
                    Long lastRecordTimeNanos = queryResult.next().getLong(LAST_BFD_RECORD_TIME_NANOS_KEY);
                    Long previousLastRecordTimeNanos = previousMeasurementQueryResult.next()
                            .getLong(LAST_BFD_RECORD_TIME_NANOS_KEY);

                    if (lastRecordTimeNanos < previousLastRecordTimeNanos) {
                        return Optional.of(lastRecordTimeNanos);
                    }

                    return Optional.empty();
                }

                return Optional.of(0L);
            }

            return Optional.empty();
        } catch (InfluxException e) {
            LOGGER.error("Unable to retrieve last record time for rollup recovery", e);
        } finally {
            // Both results are closed here because they are opened outside try-with-resources.
            // Either may still be null if an earlier query failed.
            if (previousMeasurementQueryResult != null) {
                previousMeasurementQueryResult.close();
            }

            if (queryResult != null) {
                queryResult.close();
            }
        }

        return Optional.empty();
    }

    /**
     * Streams source rows from lastTime on, converts each one with the given converter, and hands
     * the records to the processor's load in batches. The same list is reused and cleared after
     * each load call. Example: with rows yielding 3 records each, the list first passes the check
     * at 100,002 records. Whatever remains after the last row is loaded at the end.
     */
    private static void loadRollup(Influx influx, String influxDatabaseName, String retentionPolicy,
                                   String previousMeasurement, long lastTime,
                                   Function<InfluxRecord, List<BfdRollupRecord2>> influxRecordToBfdRollupRecordConverter,
                                   InfluxRollupProcessor<DeviceSerial, TunnelSlaClassKey2, BfdRollupRecord2> rollupProcessor)
            throws InfluxException {
        // Each tunnel is stored in both directions; read only the local to remote rows.
        String queryString = String.format("SELECT * FROM %s.%s.%s WHERE time >= %d AND %s = '%s'", influxDatabaseName,
                retentionPolicy, previousMeasurement, lastTime, BFD_LOCAL_TO_REMOTE, BFD_LOCAL_TO_REMOTE_TRUE);

        List<BfdRollupRecord2> rollupRecords = new ArrayList<>();

        // Bare integers in an InfluxQL time comparison are read as nanoseconds, matching the
        // nanosecond last-record times passed in as lastTime.
        try (InfluxQueryResult queryResult = influx.query(new InfluxQuery(queryString))) {
            while (queryResult.hasNext()) {
                InfluxRecord queriedRecord = queryResult.next();
                rollupRecords.addAll(influxRecordToBfdRollupRecordConverter.apply(queriedRecord));

                if (rollupRecords.size() >= RECOVERY_BATCH_SIZE) {
                    rollupProcessor.load(rollupRecords);
                    rollupRecords.clear();
                }
            }

            // Loads the remainder that is smaller than a batch; nothing is loaded when the query
            // returned no rows.
            if (!rollupRecords.isEmpty()) {
                rollupProcessor.load(rollupRecords);
                rollupRecords.clear();
            }
        }
    }

    /**
     * Entry point for each poll. An empty list returns before listeners or storage see it, and a
     * null list fails the check.
     */
    public void accept(List<ViptelaApiAppRouteStatisticsModel> apiData) {
        ValidationUtils.checkNull(apiData);

        if (apiData.isEmpty()) {
            return;
        }

        // First send the list of data to anyone listening to the API data coming in.
        this.rollupDataListeners.getDispatchingProxy().receiveData(apiData);

        // Now send the data on to the influx processor for raw storage and subsequent rollup processing.
        this.influxRawStoreProcessor.accept(apiData);
    }

    /**
     * Listeners added here receive each non-empty API batch passed to accept.
     */
    public void addRollupServiceListener(ViptelaBfdRollupServiceListener rollupServiceListener) {
        ValidationUtils.checkNull(rollupServiceListener);

        this.rollupDataListeners.addListener(rollupServiceListener);
    }

    public void removeRollupServiceListener(ViptelaBfdRollupServiceListener rollupServiceListener) {
        ValidationUtils.checkNull(rollupServiceListener);

        this.rollupDataListeners.removeListener(rollupServiceListener);
    }

    /**
     * Closes only the listener dispatcher; the raw and rollup processors are not closed here.
     */
    public void close() {
        rollupDataListeners.close();
    }

    /**
     * Turns one poll into raw records. It drops any entry whose local or remote device, or either
     * WAN interface, cannot be resolved by sdwanDevicesManager. The list must be in entry-time
     * order, because equal timestamps are only detected between neighbouring entries. An exception
     * on one entry is logged and only that entry is dropped.
     */
    private List<ViptelaAppRouteStats2> convertApiDataToRawRecords(List<ViptelaApiAppRouteStatisticsModel> sortedPollData) {
        ValidationUtils.checkNull(sortedPollData);

        // The timestamp of the previous BFD raw record. The value is remembered so that we can
        // adjust the time stamps as needed to avoid duplicate time stamps for BFD records from
        // different edge nodes while rolling up the data.
        long previousTimeStampNano =  !sortedPollData.isEmpty() ? sortedPollData.get(0).getEntryTime() * 1000000 - 1 : 0;
        // Starting one below the first entry's time means the first kept entry never matches, so
        // it keeps its own time; the shift starts at 1.
        long shiftedNanoSeconds = 1;
        List<ViptelaAppRouteStats2> result = new ArrayList<>();

        for (ViptelaApiAppRouteStatisticsModel appRouteStatisticsModel : sortedPollData) {
            try {
                final String localSystemIp = appRouteStatisticsModel.getLocalSystemIp();
                DeviceSerial localDeviceSerial = sdwanDevicesManager.getDeviceSerial(localSystemIp);

                if (localDeviceSerial == null) // We do not care about those records.
                    continue;

                final String remoteSystemIp = appRouteStatisticsModel.getRemoteSystemIp();
                DeviceSerial remoteDeviceSerial = sdwanDevicesManager.getDeviceSerial(remoteSystemIp);

                if (remoteDeviceSerial == null) // If we can't find the remote device, then skip
                    continue;

                final String localColor = appRouteStatisticsModel.getLocalColor();
                String localInterfaceName = sdwanDevicesManager.getWanInterfaceName(localSystemIp, localColor);

                if (localInterfaceName == null) // If interface info is not available.
                    continue;

                final String remoteColor = appRouteStatisticsModel.getRemoteColor();
                String remoteInterfaceName = sdwanDevicesManager.getWanInterfaceName(remoteSystemIp, remoteColor);

                if (remoteInterfaceName == null) // If the remote interface info is not available.
                    continue; // Skip this record.

                // Entry times are in milli seconds, so several BFD entries can share the same time stamp.
                // For each further BFD entry with the same time, we add 1 more Nanos second to the raw data time.
                long correctedTimeStamp;
                // Example: entries at 1,000 ms, 1,000 ms, 1,000 ms and 1,001 ms get 1,000,000,000,
                // 1,000,000,001, 1,000,000,002 and 1,001,000,000 ns.
                final long timeStampNano = appRouteStatisticsModel.getEntryTime() * 1000000;

                if (timeStampNano == previousTimeStampNano) {
                    correctedTimeStamp = timeStampNano + shiftedNanoSeconds++;
                } else {
                    correctedTimeStamp = timeStampNano;
                    shiftedNanoSeconds = 1; // Reset the shifted nanos.
                }

                // The uncorrected time is remembered, so later entries in the same millisecond
                // keep matching while the shift keeps growing. Skipped entries leave it unchanged.
                previousTimeStampNano = timeStampNano;

                // Assemble the SLA class indexes for the device tunnel.
                // First, retrieve the correct device ID to use.
                final String deviceIdToUse = slaClassesManager.getDeviceIdToUseForLookup(appRouteStatisticsModel);
                // These stay empty when no device ID is found, so the raw record is stored without
                // SLA data and yields no rollup records.
                Set<String> inPolicyClassIndexes = new HashSet<>();
                Set<String> outOfPolicyClassIndexes = new HashSet<>();
                Map<String, FlowStatus> jitterStatus = new HashMap<>();
                Map<String, FlowStatus> lossPercentageStatus = new HashMap<>();
                Map<String, FlowStatus> latencyStatus = new HashMap<>();

                if (deviceIdToUse != null) {
                    // Next, get the SLA class indexes that are in use for the SLA classes.
                    final String inPolicySlaClassIndexes = appRouteStatisticsModel.getSlaClassList();
                    // Both sets come from the same comma list in the poll. In-policy indexes are
                    // mapped to new indexes, and out-of-policy ones are the device's remaining old
                    // indexes, also mapped.
                    inPolicyClassIndexes = getInPolicySlaClassIndexes(deviceIdToUse, inPolicySlaClassIndexes);
                    outOfPolicyClassIndexes = getOutOfPolicySlaClassIndexes(deviceIdToUse, inPolicySlaClassIndexes);

                    // Save the upgraded slaclass specific status metrics
                    jitterStatus = getClassIndexToMetricStatusMap(appRouteStatisticsModel.getJitter(), deviceIdToUse,
                            ViptelaSlaClass::getJitterThreshold);
                    final Long lossPercentageValue = appRouteStatisticsModel.getLossPercentage();
                    lossPercentageStatus = getClassIndexToMetricStatusMap(lossPercentageValue, deviceIdToUse,
                            ViptelaSlaClass::getLossPercentageThreshold);
                    latencyStatus = getClassIndexToMetricStatusMap(appRouteStatisticsModel.getLatency(), deviceIdToUse,
                            ViptelaSlaClass::getLatencyThreshold);
                }

                // Convert the data to raw data record.
                result.add(new ViptelaAppRouteStats2(correctedTimeStamp, localDeviceSerial, localInterfaceName,
                        remoteDeviceSerial, remoteInterfaceName, appRouteStatisticsModel.getLocalSystemIp(),
                        appRouteStatisticsModel.getRemoteSystemIp(), appRouteStatisticsModel.getLocalColor(),
                        appRouteStatisticsModel.getRemoteColor(), appRouteStatisticsModel.getState(),
                        appRouteStatisticsModel.getJitter(), appRouteStatisticsModel.getLossPercentage(),
                        appRouteStatisticsModel.getLatency(), inPolicyClassIndexes, outOfPolicyClassIndexes,
                        jitterStatus, lossPercentageStatus, latencyStatus));
            } catch (Exception e) {
                // Catches anything thrown while resolving or converting one entry, so one bad
                // entry does not drop the rest of the poll.
                LOGGER.error("Error with polled data.", e);
            }
        }

        return result;
    }

    /**
     * Gives every SLA class configured for the device a status for this one metric. Each status is
     * keyed by the class's own index and judged against the threshold that thresholdGetter reads
     * from that class. A device with no classes gives an empty map.
     */
    private Map<String, FlowStatus> getClassIndexToMetricStatusMap(Long value,
            String deviceId, Function<ViptelaSlaClass, Long> thresholdGetter) {

        ValidationUtils.checkAllNull(deviceId, thresholdGetter);

        Map<String, FlowStatus> classIndexToStatusMap = new HashMap<>();
        final Set<ViptelaSlaClass> slaClasses = this.slaClassesManager.getSlaClasses(deviceId);

        for (ViptelaSlaClass slaClass : slaClasses) {
            Long threshold = thresholdGetter.apply(slaClass);
            String newIndex = slaClass.getClassIndex();
            classIndexToStatusMap.put(newIndex, getFlowStatus(value, threshold));
        }

        return classIndexToStatusMap;
    }

    /**
     * Classifies a metric against a threshold. A missing value is NO_DATA, and a missing threshold
     * is NORMAL. Otherwise, with threshold 100: 100 or more is CRITICAL, 80 up to 99 is WARNING
     * because 80 equals 80.0, and 79 or less is NORMAL. The 0.8 product is a double, so the value
     * is compared as a double.
     */
    private static FlowStatus getFlowStatus(Long value, Long threshold) {
        if (value == null) {
            return FlowStatus.NO_DATA;
        }

        if (threshold == null) {
            return FlowStatus.NORMAL;
        }

        if (value >= threshold) {
            return FlowStatus.CRITICAL;
        } else if (value >= (threshold * 0.8)) {
            return FlowStatus.WARNING;
        }

        return FlowStatus.NORMAL;
    }

    /**
     * Maps each index in the poll's comma list to the device's new SLA class index. Indexes the
     * manager cannot map are dropped, and repeated ones collapse in the set.
     */
    private Set<String> getInPolicySlaClassIndexes(String deviceId, String inPolicyIndexes) {
        ValidationUtils.checkNull(deviceId, inPolicyIndexes);

        Set<String> inPolicyClasses = new HashSet<>();
        final String[] indexes = inPolicyIndexes.split(BFD_SLA_CLASS_INDEX_DELIMITER);

        for (String indexString : indexes) {
            final String newSlaClassIndex = this.slaClassesManager.getNewSlaClassIndex(deviceId, indexString);

            if (newSlaClassIndex != null) {
                inPolicyClasses.add(newSlaClassIndex);
            }
        }

        return inPolicyClasses;
    }

    /**
     * Returns the device's old SLA class indexes that the poll did not list, mapped to new
     * indexes. Example: old indexes 1, 2 and 3 with a poll list of 1,3 leave 2, which is then
     * mapped, and unmappable results are dropped. A device with no old indexes returns an empty
     * set straight away.
     */
    private Set<String> getOutOfPolicySlaClassIndexes(String deviceId, String inPolicyIndexes) {
        ValidationUtils.checkNull(deviceId, inPolicyIndexes);

        // First, get the old class indexes
        Set<String> outOfPolicyIndexes = new HashSet<>(this.slaClassesManager.getOldSlaClassIndexes(deviceId));

        if (outOfPolicyIndexes.isEmpty()) {
            return new HashSet<>();
        }

        final String[] indexes = inPolicyIndexes.split(BFD_SLA_CLASS_INDEX_DELIMITER);

        // Next, remove the in-policy indexes
        for (String indexString : indexes) {
            // Matching is by exact string equality, so a poll entry only removes an old index
            // written the same way.
            outOfPolicyIndexes.remove(indexString);
        }

        // Finally, upgrade the remaining old indexes.
        return outOfPolicyIndexes.stream()
                .map(oldIndex -> this.slaClassesManager.getNewSlaClassIndex(deviceId, oldIndex))
                .filter(index -> index != null)
                .collect(Collectors.toSet());
    }

    /**
     * Converts BFD data into Influx DB points, one point per direction of each tunnel.
     */
    private static List<Point> convertRawRecordToInfluxPoint(Collection<ViptelaAppRouteStats2> bfdDataList) {
        // Each raw record becomes two points with the same timestamp: the row as polled, tagged
        // localToRemote true, and a mirror with local and remote swapped, tagged false. Both carry
        // the same metrics, state, index lists and per-class status fields. If converting a record
        // throws, the exception is logged and both of its points are skipped, without affecting
        // the other records.
        ValidationUtils.checkNull(bfdDataList);

        List<Point> bfdPoints = new ArrayList<>();

        bfdDataList.stream().forEach(appRouteStats -> {
            try {
                List<String> inPolicyClassIndexes = new ArrayList<>(appRouteStats.getInPolicyClassIndexes());
                List<String> outPolicyClassIndexes = new ArrayList<>(appRouteStats.getOutOfPolicyClassIndexes());
                List<String> availablePolicyClassIndexes = new ArrayList<>();

                // The available SLA classes include both the in-policy and out-of-policy indexes.
                availablePolicyClassIndexes.addAll(inPolicyClassIndexes);
                availablePolicyClassIndexes.addAll(outPolicyClassIndexes);

                // Sort so that the resulting strings are always built in the same order.
                Collections.sort(inPolicyClassIndexes);
                // Sorting is by string, so indexes 2, 10 and 1 join as 1,10,2.
                Collections.sort(outPolicyClassIndexes);
                Collections.sort(availablePolicyClassIndexes);

                // Now create comma-delimited strings
                final String inPolicyIndexes = inPolicyClassIndexes.stream().collect(Collectors.joining(BFD_SLA_CLASS_INDEX_DELIMITER));
                final String outOfPolicyIndexes = outPolicyClassIndexes.stream().collect(Collectors.joining(BFD_SLA_CLASS_INDEX_DELIMITER));
                // availableSlaClasses is written as a tag, so each distinct set of classes forms
                // its own series alongside the device and interface tags.
                final String availablePolicyIndexes = createAvailableSlaClassesIndexString(availablePolicyClassIndexes);
                final Map<String, FlowStatus> jitterStatusMap = appRouteStats.getClassIndexToJitterStatusMap();
                final Map<String, FlowStatus> lossStatusMap = appRouteStats.getClassIndexToLossStatusMap();
                final Map<String, FlowStatus> latencyStatusMap = appRouteStats.getClassIndexToLatencyStatusMap();
                Point.Builder pointBuilder = Point.measurement(RAW_BFD_MEASUREMENT_2);

                // Adds one field per SLA class for each metric, such as jitterStatus_10,
                // lossStatus_10 and latencyStatus_10.
                addMetricStatusFields(pointBuilder, jitterStatusMap, BFD_JITTER_SLA_CLASS_STATUS);
                addMetricStatusFields(pointBuilder, lossStatusMap, BFD_LOSS_SLA_CLASS_STATUS);
                addMetricStatusFields(pointBuilder, latencyStatusMap, BFD_LATENCY_SLA_CLASS_STATUS);

                // Create the row from local to remote perspective first
                Point localToRemotePoint = pointBuilder.time(appRouteStats.getEntryTimeNanos(), TimeUnit.NANOSECONDS)
                        .tag(BFD_LOCAL_DEVICE_SERIAL, appRouteStats.getLocalDeviceSerial().getSerialString())
                        .tag(BFD_LOCAL_INTERFACE_NAME, appRouteStats.getLocalInterfaceName())
                        .tag(BFD_LOCAL_TO_REMOTE, BFD_LOCAL_TO_REMOTE_TRUE)
                        .tag(BFD_AVAILABLE_SLA_CLASS_INDEXES, availablePolicyIndexes)
                        .addField(BFD_REMOTE_DEVICE_SERIAL, appRouteStats.getRemoteDeviceSerial().getSerialString())
                        .addField(BFD_REMOTE_INTERFACE_NAME, appRouteStats.getRemoteInterfaceName())
                        .addField(BFD_LOCAL_SYSTEM_IP, appRouteStats.getLocalSystemIp())
                        .addField(BFD_LOCAL_COLOR, appRouteStats.getLocalColor())
                        .addField(BFD_REMOTE_SYSTEM_IP, appRouteStats.getRemoteSystemIp())
                        .addField(BFD_REMOTE_COLOR, appRouteStats.getRemoteColor())
                        .addField(BFD_STATE, appRouteStats.getState())
                        .addField(BFD_LATENCY, appRouteStats.getLatency())
                        .addField(BFD_LOSS, appRouteStats.getLoss())
                        .addField(BFD_JITTER, appRouteStats.getJitter())
                        .addField(BFD_IN_POLICY_SLA_CLASS_INDEXES, inPolicyIndexes)
                        .addField(BFD_OUT_OF_POLICY_SLA_CLASS_INDEXES, outOfPolicyIndexes)
                        .build();

                // A fresh builder keeps the first point's tags and fields out of the mirror, which
                // is why the status fields are added again.
                pointBuilder = Point.measurement(RAW_BFD_MEASUREMENT_2);
                addMetricStatusFields(pointBuilder, jitterStatusMap, BFD_JITTER_SLA_CLASS_STATUS);
                addMetricStatusFields(pointBuilder, lossStatusMap, BFD_LOSS_SLA_CLASS_STATUS);
                addMetricStatusFields(pointBuilder, latencyStatusMap, BFD_LATENCY_SLA_CLASS_STATUS);


                // Now create the same row from remote to local perspective
                Point remoteToLocalPoint = pointBuilder.time(appRouteStats.getEntryTimeNanos(), TimeUnit.NANOSECONDS)
                        .tag(BFD_LOCAL_DEVICE_SERIAL, appRouteStats.getRemoteDeviceSerial().getSerialString())
                        .tag(BFD_LOCAL_INTERFACE_NAME, appRouteStats.getRemoteInterfaceName())
                        .tag(BFD_LOCAL_TO_REMOTE, BFD_LOCAL_TO_REMOTE_FALSE)
                        .tag(BFD_AVAILABLE_SLA_CLASS_INDEXES, availablePolicyIndexes)
                        .addField(BFD_REMOTE_DEVICE_SERIAL, appRouteStats.getLocalDeviceSerial().getSerialString())
                        .addField(BFD_REMOTE_INTERFACE_NAME, appRouteStats.getLocalInterfaceName())
                        .addField(BFD_LOCAL_SYSTEM_IP, appRouteStats.getRemoteSystemIp())
                        .addField(BFD_LOCAL_COLOR, appRouteStats.getRemoteColor())
                        .addField(BFD_REMOTE_SYSTEM_IP, appRouteStats.getLocalSystemIp())
                        .addField(BFD_REMOTE_COLOR, appRouteStats.getLocalColor())
                        .addField(BFD_STATE, appRouteStats.getState())
                        .addField(BFD_LATENCY, appRouteStats.getLatency())
                        .addField(BFD_LOSS, appRouteStats.getLoss())
                        .addField(BFD_JITTER, appRouteStats.getJitter())
                        .addField(BFD_IN_POLICY_SLA_CLASS_INDEXES, inPolicyIndexes)
                        .addField(BFD_OUT_OF_POLICY_SLA_CLASS_INDEXES, outOfPolicyIndexes)
                        .build();

                // Add the new points to the resulting list
                bfdPoints.add(localToRemotePoint);
                bfdPoints.add(remoteToLocalPoint);
            } catch (Exception exception) {
                // If any single record conversion goes awry, don't cancel the whole thing
                LOGGER.info("Unable to convert raw BFD record to influx point. Skipping...", exception);
            }
        });

        return bfdPoints;
    }

    /**
     * Writes one status field per class index in the map, holding the FlowStatus stored value; an
     * empty map adds nothing.
     */
    private static void addMetricStatusFields(Point.Builder builder, Map<String, FlowStatus> statusMap,
            String statusFieldName) {
        ValidationUtils.checkAllNull(builder, statusMap, statusFieldName);

        // Create the field(s) for the status metric(s). The format is e.g. 'jitterStatus_10'
        for (Map.Entry<String, FlowStatus> entry : statusMap.entrySet()) {
            createAndConsumeFieldName(statusFieldName, entry.getKey(),
                    filedName -> builder.addField(filedName, entry.getValue().getStoredValue()));
        }
    }

    /**
     * Composes the status field name and passes it to the consumer. An empty prefix or class index
     * fails in buildStatusColumnName before the consumer runs.
     */
    public static void createAndConsumeFieldName(String statusFiledName, String classIndex,
            Consumer<String> fieldNameConsumer) {
        // Create the field name for the status metric. The format is e.g. 'jitterStatus_10'
        fieldNameConsumer.accept(buildStatusColumnName(statusFiledName, classIndex));
    }

    private static String buildStatusColumnName(String statusName, String classIndex) {
        ValidationUtils.checkEmptyString(statusName);
        ValidationUtils.checkEmptyString(classIndex);

        return statusName + BFD_STATUS_DELIMITER + classIndex;
    }

    /**
     * Sorts the list passed in, in place, before joining. In convertRawRecordToInfluxPoint the
     * list is already sorted, so the order does not change.
     */
    private static String createAvailableSlaClassesIndexString(List<String> indexes) {
        ValidationUtils.checkNull(indexes);

        indexes.sort(String::compareTo);
        return indexes.stream().collect(Collectors.joining(BFD_SLA_CLASS_INDEX_DELIMITER));
    }

    /**
     * Creates BFD Rollup records, one per SLA class, from the provided raw record.
     */
    private static List<BfdRollupRecord2> convertFromRawRecordToBfdRollupRecord(ViptelaAppRouteStats2 rawRecord) {
        // Splits a raw record into one rollup record per entry in its jitter status map, taking
        // the loss and latency statuses for the same index. In records built by
        // convertApiDataToRawRecords, all three maps are filled from the same SLA class lookup.
        // Each metric starts as a single sample: jitter 7 becomes status, max 7, min 7, sum 7,
        // count 1, ready for mergeStatusMetric. A null record, or one without SLA classes, yields
        // an empty list.
        List<BfdRollupRecord2> rollupRecords = new ArrayList<>();

        if (rawRecord != null) {
            for (Map.Entry<String, FlowStatus> entry : rawRecord.getClassIndexToJitterStatusMap().entrySet()) {
                final String slaClassIndex = entry.getKey();
                final FlowStatus jitterStatus = entry.getValue();
                final FlowStatus lossStatus = rawRecord.getClassIndexToLossStatusMap().get(slaClassIndex);
                final FlowStatus latencyStatus = rawRecord.getClassIndexToLatencyStatusMap().get(slaClassIndex);
                final Long jitter = rawRecord.getJitter();
                final Long loss = rawRecord.getLoss();
                final Long latency = rawRecord.getLatency();
                rollupRecords.add(new BfdRollupRecord2(rawRecord.getEntryTimeNanos(), rawRecord.getLocalDeviceSerial(),
                        rawRecord.getLocalInterfaceName(), rawRecord.getRemoteDeviceSerial(),
                        rawRecord.getRemoteInterfaceName(), slaClassIndex,
                        new ViptelaStatusMetric(jitterStatus, jitter, jitter, jitter, 1l),
                        new ViptelaStatusMetric(lossStatus, loss, loss, loss, 1l),
                        new ViptelaStatusMetric(latencyStatus, latency, latency, latency, 1l)));
            }
        }

        return rollupRecords;
    }

    /**
     * Writes each rollup record as two points, the local-to-remote row and its mirror. Each point
     * is tagged with the SLA class and the three statuses and carries max, min, sum and count per
     * metric. Example: three records with bin time T get T, T-1 and T-2, with both points of a
     * record sharing one time. A record that throws is logged and skipped, and because the shift
     * grows only after both points are added, the next record takes its offset.
     */
    private static List<Point> transformToPoints(Collection<BfdRollupRecord2> rollupRecords, String measurement) {
        ValidationUtils.checkNull(rollupRecords);
        ValidationUtils.checkEmptyString(measurement);

        List<Point> points = new ArrayList<>();
        long shiftedNanos = 0L;

        // Each record's timestamp is shifted back by one more nano than the previous record's
        // so that records falling into the same bin keep distinct timestamps.
        for (BfdRollupRecord2 rollupRecord : rollupRecords) {
            try {
                final String slaClassIndex = rollupRecord.getSlaClassIndex();
                Point.Builder pointBuilder = Point.measurement(measurement);

                // Create the point for the local to remote data
                Point localToRemotePoint = pointBuilder.time(rollupRecord.getTimeStampInNanos() - shiftedNanos, TimeUnit.NANOSECONDS)
                        .tag(BFD_LOCAL_DEVICE_SERIAL, rollupRecord.getLocalDeviceSerial().getSerialString())
                        .tag(BFD_LOCAL_INTERFACE_NAME, rollupRecord.getLocalInterfaceName())
                        .tag(BFD_LOCAL_TO_REMOTE, BFD_LOCAL_TO_REMOTE_TRUE)
                        .tag(BFD_SLA_CLASS_INDEX, slaClassIndex)
                        .addField(BFD_REMOTE_DEVICE_SERIAL, rollupRecord.getRemoteDeviceSerial().getSerialString())
                        .addField(BFD_REMOTE_INTERFACE_NAME, rollupRecord.getRemoteInterfaceName())
                        .tag(BFD_JITTER_SLA_CLASS_STATUS, rollupRecord.getJitterStatusMetric().getStatus().getStoredValue())
                        .addField(BFD_JITTER_MAX, rollupRecord.getJitterStatusMetric().getMax())
                        .addField(BFD_JITTER_MIN, rollupRecord.getJitterStatusMetric().getMin())
                        .addField(BFD_JITTER_SUM, rollupRecord.getJitterStatusMetric().getSum())
                        .addField(BFD_JITTER_COUNT, rollupRecord.getJitterStatusMetric().getRecordCount())
                        .tag(BFD_LOSS_SLA_CLASS_STATUS, rollupRecord.getLossStatusMetric().getStatus().getStoredValue())
                        .addField(BFD_LOSS_MAX, rollupRecord.getLossStatusMetric().getMax())
                        .addField(BFD_LOSS_MIN, rollupRecord.getLossStatusMetric().getMin())
                        .addField(BFD_LOSS_SUM, rollupRecord.getLossStatusMetric().getSum())
                        .addField(BFD_LOSS_COUNT, rollupRecord.getLossStatusMetric().getRecordCount())
                        .tag(BFD_LATENCY_SLA_CLASS_STATUS, rollupRecord.getLatencyStatusMetric().getStatus().getStoredValue())
                        .addField(BFD_LATENCY_MAX, rollupRecord.getLatencyStatusMetric().getMax())
                        .addField(BFD_LATENCY_MIN, rollupRecord.getLatencyStatusMetric().getMin())
                        .addField(BFD_LATENCY_SUM, rollupRecord.getLatencyStatusMetric().getSum())
                        .addField(BFD_LATENCY_COUNT, rollupRecord.getLatencyStatusMetric().getRecordCount())
                        .build();

                pointBuilder = Point.measurement(measurement);

                // Create the point for the remote to local data
                Point remoteToLocalPoint = pointBuilder.time(rollupRecord.getTimeStampInNanos() - shiftedNanos, TimeUnit.NANOSECONDS)
                        .tag(BFD_LOCAL_DEVICE_SERIAL, rollupRecord.getRemoteDeviceSerial().getSerialString())
                        .tag(BFD_LOCAL_INTERFACE_NAME, rollupRecord.getRemoteInterfaceName())
                        .tag(BFD_LOCAL_TO_REMOTE, BFD_LOCAL_TO_REMOTE_FALSE)
                        .tag(BFD_SLA_CLASS_INDEX, slaClassIndex)
                        .addField(BFD_REMOTE_DEVICE_SERIAL, rollupRecord.getLocalDeviceSerial().getSerialString())
                        .addField(BFD_REMOTE_INTERFACE_NAME, rollupRecord.getLocalInterfaceName())
                        .tag(BFD_JITTER_SLA_CLASS_STATUS, rollupRecord.getJitterStatusMetric().getStatus().getStoredValue())
                        .addField(BFD_JITTER_MAX, rollupRecord.getJitterStatusMetric().getMax())
                        .addField(BFD_JITTER_MIN, rollupRecord.getJitterStatusMetric().getMin())
                        .addField(BFD_JITTER_SUM, rollupRecord.getJitterStatusMetric().getSum())
                        .addField(BFD_JITTER_COUNT, rollupRecord.getJitterStatusMetric().getRecordCount())
                        .tag(BFD_LOSS_SLA_CLASS_STATUS, rollupRecord.getLossStatusMetric().getStatus().getStoredValue())
                        .addField(BFD_LOSS_MAX, rollupRecord.getLossStatusMetric().getMax())
                        .addField(BFD_LOSS_MIN, rollupRecord.getLossStatusMetric().getMin())
                        .addField(BFD_LOSS_SUM, rollupRecord.getLossStatusMetric().getSum())
                        .addField(BFD_LOSS_COUNT, rollupRecord.getLossStatusMetric().getRecordCount())
                        .tag(BFD_LATENCY_SLA_CLASS_STATUS, rollupRecord.getLatencyStatusMetric().getStatus().getStoredValue())
                        .addField(BFD_LATENCY_MAX, rollupRecord.getLatencyStatusMetric().getMax())
                        .addField(BFD_LATENCY_MIN, rollupRecord.getLatencyStatusMetric().getMin())
                        .addField(BFD_LATENCY_SUM, rollupRecord.getLatencyStatusMetric().getSum())
                        .addField(BFD_LATENCY_COUNT, rollupRecord.getLatencyStatusMetric().getRecordCount())
                        .build();

                // Add the points to the list
                points.add(localToRemotePoint);
                points.add(remoteToLocalPoint);
                ++shiftedNanos;
            } catch (Exception exception) {
                // If any single record conversion goes awry, don't cancel the whole thing
                LOGGER.info("Unable to tranform BFD record to influx point. Skipping...", exception);
            }
        }

        return points;
    }

    /**
     * The key holds the two tunnel ends, both interfaces and the SLA class index; time and metrics
     * are left out.
     */
    private static TunnelSlaClassKey2 extractKey(BfdRollupRecord2 record) {
        ValidationUtils.checkNull(record);

        return new TunnelSlaClassKey2(record.getLocalDeviceSerial(), record.getLocalInterfaceName(),
                record.getRemoteDeviceSerial(), record.getRemoteInterfaceName(), record.getSlaClassIndex());
    }

    /**
     * Keeps a's timestamp and identity fields and takes only the metrics from b, so both records
     * must share a key from extractKey.
     */
    private static BfdRollupRecord2 aggregateRecords(BfdRollupRecord2 a, BfdRollupRecord2 b) {
        ValidationUtils.checkAllNull(a, b);

        return new BfdRollupRecord2(a.getTimeStampInNanos(), a.getLocalDeviceSerial(),
                a.getLocalInterfaceName(), a.getRemoteDeviceSerial(), a.getRemoteInterfaceName(), a.getSlaClassIndex(),
                mergeStatusMetric(a.getJitterStatusMetric(), b.getJitterStatusMetric()),
                mergeStatusMetric(a.getLossStatusMetric(), b.getLossStatusMetric()),
                mergeStatusMetric(a.getLatencyStatusMetric(), b.getLatencyStatusMetric())
        );
    }

    /**
     * Merges two metric summaries. The status that comes later in FlowStatus declaration order
     * wins, and max is taken from the summary holding that status. Only equal statuses take the
     * larger of both maxes. Example: if a's status sorts after b's, a with max 50 and b with max
     * 90 give a's status and max 50.
     */
    public static ViptelaStatusMetric mergeStatusMetric(ViptelaStatusMetric a, ViptelaStatusMetric b) {
        ValidationUtils.checkAllNull(a, b);

        FlowStatus worstStatus;
        Long max;
        int compareResult = a.getStatus().compareTo(b.getStatus());

        if (compareResult > 0) {
            worstStatus = a.getStatus();
            max = a.getMax();
        } else if (compareResult < 0) {
            worstStatus = b.getStatus();
            max = b.getMax();
        } else {
            worstStatus = a.getStatus();
            max = CollectionUtils.maxNullable(a.getMax(), b.getMax());
        }

        // Min, sum and count ignore status, so sum divided by count gives the mean over every
        // merged sample. Example: sums 30 and 20 with counts 3 and 2 give 50 over 5, a mean of 10.
        Long min = CollectionUtils.minNullable(a.getMin(), b.getMin());
        Long sum = CollectionUtils.sumNullable(Long.class, a.getSum(), b.getSum());
        Long recordCount = CollectionUtils.sumNullable(Long.class, a.getRecordCount(), b.getRecordCount());

        return new ViptelaStatusMetric(worstStatus, max, min, sum, recordCount);
    }

}
