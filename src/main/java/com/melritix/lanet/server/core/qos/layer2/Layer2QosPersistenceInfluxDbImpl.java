/*
 * Stores layer 2 QoS queue-threshold statistics and device poll-state events in InfluxDB, and
 * reads the statistics back as an aggregated Recordset. On the write path, insertData turns each
 * valid threshold entry into an Influx Point and hands the list to a BatchingProcessor, which
 * passes batches to insertPoints. Poll-state events from the inner listener go through the same
 * processor. On the read path, query builds an InfluxQL string limited by time, device serial and
 * queue direction, then feeds the rows through an aggregating appender and post-processing from
 * Layer2QosStatAggregationUtils. Public entry points first acquire the ShutdownSynchronizer and
 * throw IllegalStateException once shutdown has begun; the constructor creates or updates the
 * retention policy before any reads or writes.
 */
package com.melritix.lanet.server.core.qos.layer2;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxQuery;
import com.melritix.commons.influx.InfluxQueryResult;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.influx.manager.RetentionPolicy;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.lan.QosQueueThreshold;
import com.melritix.lanet.commons.core.lan.QosQueueThresholdData;
import com.melritix.lanet.commons.core.lan.QosQueueThresholdKey;
import com.melritix.lanet.commons.core.qos.QosInterfaceDirection;
import com.melritix.lanet.commons.core.report.ReportingConstants;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.influxdb.dto.Point;

public class Layer2QosPersistenceInfluxDbImpl implements Layer2QosPersistence {

    private static final Logger LOGGER = LogManager.getLogger();

    // Influx tag and field keys
    public static final String DEVICE_SERIAL_KEY = "deviceSerial";
    /**
     * deviceSerial, direction and queue are written as Influx tags; threshold, ifIndex, the packet
     * counts, rates, trust, cosMap, dscpRange and timeDeltaMillis are written as fields.
     */
    public static final String INTERFACE_NAME_KEY = "interfaceName";
    public static final String IF_INDEX_KEY = "ifIndex";
    public static final String PORT_TYPE_KEY = "portType";
    public static final String TRUST_KEY = "trust";
    public static final String DIRECTION_KEY = "direction";
    public static final String QUEUE_KEY = "queue";
    public static final String THRESHOLD_KEY = "threshold";
    public static final String TOTAL_PACKETS_DROPPED_KEY = "totalPacketsDropped";
    public static final String TOTAL_PACKETS_ENQUEUED_KEY = "totalPacketsEnqueued";
    /**
     * The query time min/max and min/max drop rate keys are never written to Influx; they exist
     * only as Recordset columns filled in convertQueryResultToRecordset.
     */
    public static final String QUERY_TIME_MIN_KEY = "queryTimeMin";
    public static final String QUERY_TIME_MAX_KEY = "queryTimeMax";
    public static final String COS_MAP_KEY = "cosMap";
    public static final String DSCP_RANGE_KEY = "dscpRange";
    public static final String AVG_DROP_RATE_KEY = "avgDropRate";
    public static final String MIN_DROP_RATE_KEY = "minDropRate";
    public static final String MAX_DROP_RATE_KEY = "maxDropRate";
    public static final String ENQUEUED_RATE_KEY = "enqueuedRate";
    public static final String TIME_DELTA_MILLIS_KEY = "timeDeltaMillis";

    // Device poll state event constants
    public static final String IS_START_POLL_KEY = "isStartPoll";
    /**
     * isStartPoll is the field of the start/stop poll measurement; ExceptionClassName and
     * errorMessage are the fields of the error poll measurement.
     */
    public static final String EXCEPTION_CLASS_NAME_KEY = "ExceptionClassName";
    public static final String ERROR_MESSAGE_KEY = "errorMessage";

    private static final String SHUTDOWN_MESSAGE = "Layer 2 Qos Persistence is closed";
    /**
     * Used both as the retention policy that every insert targets and as the middle part of the
     * fully qualified FROM clause in query, so the two must stay the same.
     */
    private static final String LAYER_2_RETENTION_POLICY = "Layer2Qos";
    private static final Duration LAYER_2_DURATION = Duration.ofDays(365L);
    private static final String LAYER_2_MEASUREMENT = "Layer2QosStats";
    private static final String LAYER_2_START_POLL_STATE_MEASUREMENT = "Layer2QosStartPollState";
    private static final String LAYER_2_ERROR_POLL_STATE_MEASUREMENT = "Layer2QosErrorPollState";


    // Allows for the addition of slight time offsets in nanoseconds in order for the database to keep all points
    // when they have the same precision
    private static final long POINT_TIME_OFFSET_NANOS = Duration.ofNanos(1).toNanos();
    /**
     * Has no surrounding spaces because the direction format string supplies them.
     */
    private static final String OR = "OR";
    /**
     * Has spaces on both sides because it serves as the StringJoiner delimiter and also as the
     * prefix of the filter clause that query appends after its time conditions.
     */
    private static final String AND = " AND ";

    /**
     * These limits are passed straight to BatchingProcessor: at most 10000 points per batch, with
     * durations of 2 s and 5 s.
     */
    private static final int MAX_BATCH_SIZE = 10000;
    private static final Duration BATCH_DURATION = Duration.ofSeconds(2L);
    private static final Duration MAX_BATCH_DURATION = Duration.ofSeconds(5L);

    /**
     * Holds the same constructor argument as databaseName; this copy is used for inserts and
     * databaseName is used in query strings.
     */
    private final String influxDatabaseName;
    private final Influx influx;
    private final String databaseName;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * A single shared instance that getListener returns to every caller.
     */
    private final InfluxLayer2QosPollingManagerListener listener = new InfluxLayer2QosPollingManagerListener();

    // Batching Insertion Processor (each queueThresholdData stored as separate points)
    private final BatchingProcessor<Point> batchInsertingProcessor;

    /**
     * Throws if any dependency is null or the name is empty. If creating or updating the retention
     * policy fails, the InfluxException propagates and no instance is returned.
     */
    public Layer2QosPersistenceInfluxDbImpl(HistoricalDeviceInfoService historicalDeviceInfoService, Influx influx, InfluxManager influxManager, String databaseName) throws InfluxException {
        ValidationUtils.checkAllNull(historicalDeviceInfoService, influx, influxManager);
        ValidationUtils.checkEmptyString(databaseName);

        this.influxDatabaseName = databaseName;
        this.influx = influx;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.databaseName = databaseName;

        // insertPoints returns Void, but it still fits Consumer because a method reference may
        // discard the return value.
        Consumer<List<Point>> insertPointsProcessor = this::insertPoints;

        // The consumer runs on a SerializingExecutor created for this instance, while timing comes
        // from the shared scheduled executor.
        batchInsertingProcessor = new BatchingProcessor<>(getClass().getSimpleName(),
                MAX_BATCH_SIZE,
                BATCH_DURATION,
                MAX_BATCH_DURATION,
                insertPointsProcessor,
                ThreadManagement.getSharedScheduledExecutorService(),
                new SerializingExecutor(getClass().getSimpleName() + "-DatabaseInsertionExecutor"));


        // Runs on every construction, so an existing policy with the same name is brought back to
        // the 365-day duration.
        RetentionPolicy retentionPolicy = new RetentionPolicy(databaseName, LAYER_2_RETENTION_POLICY).withDuration(LAYER_2_DURATION).validateAndAdjust();
        influxManager.createOrUpdateRetentionPolicy(retentionPolicy);
    }

    @Override
    public void insertData(QosQueueThresholdData data) {
        ValidationUtils.checkNull(data);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }

        try {
            List<Point> convertedPoints = convertQueueThresholdDataToPoints(data);
            batchInsertingProcessor.accept(convertedPoints);
        } catch (Exception e) {
            LOGGER.error("", e);
        } finally {
            // Releasing in finally keeps shutdownAndWait from blocking on a call that failed.
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Recordset query(long startTimeMillis, long endTimeMillis, DeviceSerial deviceSerial, Layer2QosStatsFilter filter, Map<DeviceSerial, Set<Integer>> deviceToIfIndexMap) throws InfluxException {
        ValidationUtils.checkAllNull(deviceSerial, filter, deviceToIfIndexMap);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }

        // Influx reads a bare integer time literal as nanoseconds, so the limits are converted.
        // For example, 1000 ms becomes 1000000000. The interval is start-inclusive and
        // end-exclusive.
        long startTimeNanos = Duration.ofMillis(startTimeMillis).toNanos();
        long endTimeNanos = Duration.ofMillis(endTimeMillis).toNanos();
        String deviceSerialFilterString = "";

        // The ALL_DEVICES_SERIAL sentinel leaves out the serial clause, so the query covers every
        // device. For any other serial, a value like AB'1 becomes 'AB\'1' in the clause.
        if (!ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial)) {
            // Escape the serial so it cannot break out of the quoted string literal
            String escapedSerial = deviceSerial.getSerialString().replace("\\", "\\\\").replace("'", "\\'");
            deviceSerialFilterString = String.format("AND %s = '%s'", DEVICE_SERIAL_KEY, escapedSerial);
        }

        // Produces either an empty string or a clause beginning with " AND ", so it can be
        // appended directly after the time conditions.
        String filterString = constructFilterString(filter);

        // Example result: SELECT * FROM db.Layer2Qos.Layer2QosStats WHERE time >= 0 AND time <
        // 1000000 AND deviceSerial = 'X' AND direction = 'EGRESS'.
        String queryString = String.format("SELECT * FROM %s.%s.%s " +
                        "WHERE time >= %d AND time < %d %s %s",
                databaseName,
                LAYER_2_RETENTION_POLICY,
                LAYER_2_MEASUREMENT,
                startTimeNanos,
                endTimeNanos,
                deviceSerialFilterString,
                filterString);

        // try-with-resources closes the result, and finally releases the gate, whether the query
        // or the conversion throws.
        try (InfluxQueryResult queryResult = influx.query(new InfluxQuery(queryString))) {
            Recordset recordset = convertQueryResultToRecordset(queryResult, deviceToIfIndexMap);
            return Layer2QosStatAggregationUtils.postProcessRecordset(recordset);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void shutdown() {
        // After this call, acquire fails, so insertData, query and getListener throw
        // IllegalStateException.
        shutdownSynchronizer.shutdownAndWait();
    }

    /**
     * Maps the inbound/outbound flags to direction tag values. Both flags give (direction =
     * 'INGRESS' OR direction = 'EGRESS'), inbound alone gives direction = 'INGRESS', and outbound
     * alone gives direction = 'EGRESS'. If neither is set, no direction clause is added and all
     * directions are returned.
     */
    private static String constructFilterString(Layer2QosStatsFilter filter) {
        ValidationUtils.checkNull(filter);

        StringJoiner stringJoiner = new StringJoiner(AND);

        // Outbound/Inbound filter
        if (filter.isInboundQueues() && filter.isOutboundQueues()) {
            stringJoiner.add(String.format("(%s = '%s' %s %s = '%s')", DIRECTION_KEY, QosInterfaceDirection.INGRESS.name(), OR, DIRECTION_KEY, QosInterfaceDirection.EGRESS.name()));
        }
        else if (filter.isInboundQueues()) {
            stringJoiner.add(String.format("%s = '%s'", DIRECTION_KEY, QosInterfaceDirection.INGRESS.name()));
        } else if (filter.isOutboundQueues()) {
            stringJoiner.add(String.format("%s = '%s'", DIRECTION_KEY, QosInterfaceDirection.EGRESS.name()));
        }

        // The joiner has a non-zero length only when at least one clause was added.
        if (stringJoiner.length() > 0) {
            return AND + stringJoiner.toString();
        }

        return "";
    }

    /**
     * Each surviving row is written once into the aggregating appender. Rows that fail while their
     * fields are being set are logged and skipped, so one bad point does not fail the whole query.
     */
    private Recordset convertQueryResultToRecordset(InfluxQueryResult queryResult, Map<DeviceSerial, Set<Integer>> deviceToIfIndexMap) throws InfluxException {
        ValidationUtils.checkAllNull(queryResult, deviceToIfIndexMap);

        Recordset resultRecordset = Layer2QosStatAggregationUtils.createNewRecordset();
        RecordWriter aggregatingAppender = Layer2QosStatAggregationUtils.createAggregatingAppender(resultRecordset);

        while (queryResult.hasNext()) {
            InfluxRecord queryResultRecord = queryResult.next();

            if (queryResultRecord.getLong(TIME_DELTA_MILLIS_KEY) == null) {
                continue; // Skip first insertion point
            }

            String deviceSerialString = queryResultRecord.getString(DEVICE_SERIAL_KEY);
            DeviceSerial deviceSerial = new DeviceSerial(deviceSerialString);
            Long ifIndex = queryResultRecord.getLong(IF_INDEX_KEY);

            // If the device or interface is one the system didn't know of then skip inserting its data into the map
            Set<Integer> ifIndexes = deviceToIfIndexMap.get(deviceSerial);

            // An empty map turns this check off. Otherwise, for example, with a map {S1: {3}}, a
            // row for S1 with ifIndex 5 is dropped, as is any row for a device missing from the
            // map.
            if (!deviceToIfIndexMap.isEmpty() && (ifIndexes == null || !ifIndexes.contains(ifIndex.intValue()))) {
                continue;
            }

            // The queue number is stored as a string tag (String.valueOf on write), so it is
            // parsed back to an int here.
            int queueNumber = Integer.parseInt(queryResultRecord.getString(QUEUE_KEY));
            Integer thresholdNumber = queryResultRecord.getInteger(THRESHOLD_KEY);
            String direction = queryResultRecord.getString(DIRECTION_KEY);

            try {
                // cosMap is written as one byte from convertCosMapStringToByte and read back as an
                // Integer. byteValue keeps the low 8 bits, so a stored 200 becomes -56, the same
                // byte.
                Integer cosMapInteger = queryResultRecord.getInteger(COS_MAP_KEY);
                Byte cosMap = null;

                if (cosMapInteger != null) {
                    cosMap = cosMapInteger.byteValue();
                }

                aggregatingAppender.setFieldValue(DEVICE_SERIAL_KEY, deviceSerial);
                aggregatingAppender.setFieldValue(DIRECTION_KEY, direction);
                aggregatingAppender.setFieldValue(QUEUE_KEY, queueNumber);
                aggregatingAppender.setFieldValue(THRESHOLD_KEY, thresholdNumber);
                aggregatingAppender.setFieldValue(IF_INDEX_KEY, ifIndex);
                aggregatingAppender.setFieldValue(TRUST_KEY, queryResultRecord.getString(TRUST_KEY));
                aggregatingAppender.setFieldValue(TOTAL_PACKETS_DROPPED_KEY, queryResultRecord.getDouble(TOTAL_PACKETS_DROPPED_KEY));
                aggregatingAppender.setFieldValue(TOTAL_PACKETS_ENQUEUED_KEY, queryResultRecord.getDouble(TOTAL_PACKETS_ENQUEUED_KEY));
                aggregatingAppender.setFieldValue(COS_MAP_KEY, cosMap);
                aggregatingAppender.setFieldValue(DSCP_RANGE_KEY, queryResultRecord.getLong(DSCP_RANGE_KEY));
                // A single point supplies both the min and max time, and its average drop rate
                // supplies both the min and max drop rate. Any spread between min and max comes
                // only from rows merged by the aggregating appender.
                aggregatingAppender.setFieldValue(QUERY_TIME_MIN_KEY, queryResultRecord.getTimeMillis());
                aggregatingAppender.setFieldValue(QUERY_TIME_MAX_KEY, queryResultRecord.getTimeMillis());
                aggregatingAppender.setFieldValue(MIN_DROP_RATE_KEY, queryResultRecord.getDouble(AVG_DROP_RATE_KEY));
                aggregatingAppender.setFieldValue(MAX_DROP_RATE_KEY, queryResultRecord.getDouble(AVG_DROP_RATE_KEY));
                aggregatingAppender.setFieldValue(TIME_DELTA_MILLIS_KEY, queryResultRecord.getLong(TIME_DELTA_MILLIS_KEY));
                aggregatingAppender.commit();
            } catch (Exception e) {
                LOGGER.error(String.format("Unable to convert the influx query result with key [%s, %s, %s, %s, %s] to a recordset entry, skipping...",
                        deviceSerial, ifIndex, queueNumber, thresholdNumber, direction), e);
            }
        }

        return resultRecordset;
    }

    /**
     * Timestamps start at the poll time and go down by one nanosecond per attempted entry. For
     * example, with a query time of 1000 ms, the first point is at 999999999 ns and the next at
     * 999999998 ns. Entries skipped as invalid use no offset.
     */
    private ImmutableList<Point> convertQueueThresholdDataToPoints(QosQueueThresholdData data) {
        ValidationUtils.checkNull(data);

        ImmutableListBuilder<Point> convertedPoints = new ImmutableListBuilder<>();
        DeviceSerial deviceSerial = data.getDeviceSerial();
        long queryTimeNanos = Duration.ofMillis(data.getQueryTime()).toNanos();
        Collection<QosQueueThreshold> qosQueueThresholds = data.values();
        boolean unsupportedDataTypeDetected = false;

        // Loop through all threshold data and convert to points
        for (QosQueueThreshold qosQueueThreshold : qosQueueThresholds) {
            if (!qosQueueThreshold.isDataValid()) { // ignore first set of data
                LOGGER.debug("Skipping insertion of {} layer 2 QoS data thresholds for {} because either it is the first poll or the device was restarted.",
                        () -> convertedPoints.size(),
                        () -> deviceSerial.getSerialString());

                continue;
            }

            QosQueueThresholdKey key = qosQueueThreshold.getQosQueueThresholdKey();
            // Convert to influx point and save
            try {
                Point.Builder pointBuilder = Point.measurement(LAYER_2_MEASUREMENT);

                // Ensure that each point has a unique time to avoid overwrites
                queryTimeNanos -= POINT_TIME_OFFSET_NANOS;
                Point convertedPoint = null;

                // DEFAULT points carry enqueue counts and rates. CISCO7600_CAT6500 points carry
                // trust state, cosMap and dscpRange instead. Any other type leaves convertedPoint
                // null.
                if (data.getType() == QosQueueThresholdData.DataType.DEFAULT) {
                    convertedPoint = pointBuilder.time(queryTimeNanos, TimeUnit.NANOSECONDS)
                            .tag(DEVICE_SERIAL_KEY, deviceSerial.getSerialString())
                            .tag(DIRECTION_KEY, QosInterfaceDirection.getEnumFromValue(key.getDirection()).name())
                            .tag(QUEUE_KEY, String.valueOf(key.getQueueNumber()))
                            .addField(THRESHOLD_KEY, key.getThresholdNumber())
                            .addField(IF_INDEX_KEY, key.getIfIndex())
                            .addField(TOTAL_PACKETS_DROPPED_KEY, qosQueueThreshold.getDefaultDeltaDropPackets())
                            .addField(AVG_DROP_RATE_KEY, qosQueueThreshold.getDefaultDropPacketRate())
                            .addField(TOTAL_PACKETS_ENQUEUED_KEY, qosQueueThreshold.getDefaultDeltaEnqueuePackets())
                            .addField(ENQUEUED_RATE_KEY, qosQueueThreshold.getDefaultEnqueuePacketRate())
                            .addField(TIME_DELTA_MILLIS_KEY, qosQueueThreshold.getTimeDeltaMillis())
                            .build();
                } else if (data.getType() == QosQueueThresholdData.DataType.CISCO7600_CAT6500) {
                    convertedPoint = pointBuilder.time(queryTimeNanos, TimeUnit.NANOSECONDS)
                            .tag(DEVICE_SERIAL_KEY, deviceSerial.getSerialString())
                            .tag(DIRECTION_KEY, QosInterfaceDirection.getEnumFromValue(key.getDirection()).name())
                            .tag(QUEUE_KEY, String.valueOf(key.getQueueNumber()))
                            .addField(THRESHOLD_KEY, key.getThresholdNumber())
                            .addField(IF_INDEX_KEY, key.getIfIndex())
                            .addField(TRUST_KEY, qosQueueThreshold.getTrustStateString())
                            .addField(TOTAL_PACKETS_DROPPED_KEY, qosQueueThreshold.getDeltaDropPackets())
                            .addField(AVG_DROP_RATE_KEY, qosQueueThreshold.getDropPacketsPerSecond())
                            .addField(COS_MAP_KEY, Layer2QosPersistenceUtils.convertCosMapStringToByte(qosQueueThreshold.getCosValueString()))
                            .addField(DSCP_RANGE_KEY, Layer2QosPersistenceUtils.convertDscpRangesToLong(qosQueueThreshold.getDscpValueString()))
                            .addField(TIME_DELTA_MILLIS_KEY, qosQueueThreshold.getTimeDeltaMillis())
                            .build();
                }

                // A null point is only counted through the flag, so it causes one warning per call
                // instead of one per entry.
                if (convertedPoint != null) {
                    convertedPoints.add(convertedPoint);
                } else {
                    unsupportedDataTypeDetected = true;
                }
            } catch (Exception e) {
                LOGGER.error(String.format("Unable to convert Layer 2 Queue Threshold data with key [%s, %s, %s, %s, %s] to influx point, skipping...",
                        deviceSerial, key.getIfIndex(), key.getQueueNumber(), key.getThresholdNumber(), key.getDirection()), e);
            }
        }

        if (unsupportedDataTypeDetected) {
            LOGGER.warn("{} layer 2 QoS data being saved for device {}",
                    () -> QosQueueThresholdData.DataType.UNSUPPORTED.name(), () -> deviceSerial.getSerialString());
        }

        LOGGER.debug("Inserted {} layer 2 QoS data thresholds for {}",
                () -> convertedPoints.size(),
                () -> deviceSerial.getSerialString());

        // freeze returns the ImmutableList that insertData passes to the batching processor.
        return convertedPoints.freeze();
    }

    /**
     * Called by the batching processor with each batch. An InfluxException is logged and the batch
     * is not retried here; the null return only satisfies the Void signature.
     */
    private Void insertPoints(List<Point> points) {
        ValidationUtils.checkNull(points);

        try {
            influx.insert(influxDatabaseName, LAYER_2_RETENTION_POLICY, points);
        } catch (InfluxException e) {
            LOGGER.error("Error inserting points to influx", e);
        }

        return null;
    }

    /**
     * Every call returns the same listener instance. The shutdown check applies only when the
     * listener is fetched, not to later event calls.
     */
    public Layer2QosPollingManagerListener getListener() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MESSAGE);
        }

        try {
            return listener;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Turns device poll-state events into points in two separate measurements and sends them
     * through the same batching processor as the statistics, so they share its batches and insert
     * path.
     */
    private class InfluxLayer2QosPollingManagerListener implements Layer2QosPollingManagerListener {

        @Override
        public void devicePollStateEvent(DevicePollStateEvent event) {
            ValidationUtils.checkNull(event);

            Point devicePollStateEventPoint;

            // STARTED_POLL and STOPPED_POLL go to the start-state measurement with isStartPoll
            // true or false, and ERROR_POLL goes to the error measurement. Any other state throws
            // IllegalArgumentException before anything is queued, while failures in the hand-off
            // below are only logged.
            switch (event.getState()) {
                case STARTED_POLL -> devicePollStateEventPoint = createDevicePollStateEventPoint(event.getDeviceSerial(), true, event.getTimestampMillis());
                case STOPPED_POLL -> devicePollStateEventPoint = createDevicePollStateEventPoint(event.getDeviceSerial(), false, event.getTimestampMillis());
                case ERROR_POLL -> devicePollStateEventPoint = createDevicePollStateEventPoint(event.getDeviceSerial(), event.getErrorException(), event.getTimestampMillis());
                default -> throw new IllegalArgumentException(String.format("Device poll state: %s not supported", event.getState()));
            }

            try {
                batchInsertingProcessor.accept(Collections.singletonList(devicePollStateEventPoint));
                LOGGER.debug("Inserted poll state {} point for device {}.", () -> event.getState(), () -> event.getDeviceSerial().getSerialString());
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        }

        /**
         * A null exception message falls back to the simple class name. For example, a
         * NullPointerException without a message is stored with errorMessage NullPointerException.
         * Time is kept at millisecond precision with no nanosecond offset, unlike the statistics
         * points.
         */
        private Point createDevicePollStateEventPoint(DeviceSerial deviceSerial, Exception exception, long timestampMillis) {
            ValidationUtils.checkAllNull(deviceSerial, exception);

            Point.Builder devicePollStateEventPointBuilder = Point.measurement(LAYER_2_ERROR_POLL_STATE_MEASUREMENT);
            String exceptionMessage = exception.getMessage();

            return devicePollStateEventPointBuilder.time(timestampMillis, TimeUnit.MILLISECONDS)
                        .tag(DEVICE_SERIAL_KEY, deviceSerial.getSerialString())
                        .addField(EXCEPTION_CLASS_NAME_KEY, exception.getClass().getSimpleName())
                        .addField(ERROR_MESSAGE_KEY, ((exceptionMessage != null) ? exceptionMessage : exception.getClass().getSimpleName()))
                        .build();
        }

        /**
         * Start and stop events share one measurement and are told apart only by the boolean
         * isStartPoll field.
         */
        private Point createDevicePollStateEventPoint(DeviceSerial deviceSerial, boolean isStartPoll, long timestampMillis) {
            ValidationUtils.checkAllNull(deviceSerial);

            Point.Builder devicePollStateEventPointBuilder = Point.measurement(LAYER_2_START_POLL_STATE_MEASUREMENT);

            return devicePollStateEventPointBuilder.time(timestampMillis, TimeUnit.MILLISECONDS)
                        .tag(DEVICE_SERIAL_KEY, deviceSerial.getSerialString())
                        .addField(IS_START_POLL_KEY, isStartPoll)
                        .build();
        }
    }
}
