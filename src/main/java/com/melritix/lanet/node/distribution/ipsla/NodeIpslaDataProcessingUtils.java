/*
 * Folds IP SLA data records from exporters into per-test aggregate items, per-time-window health
 * items and per-test time-series items, and reads option records for test tags. Each data-record
 * method reads the test type and index from the record, finds or creates the item under its key,
 * returns early when the attempt count matches the stored one, and otherwise hands the record to
 * the type-specific routine of the supplied parser before putting the item back. The callers own
 * the maps and pass them in, so repeated calls build the results up across many records. Poll
 * start and stop records feed a date map that fillAndSortTimeSeriesData later adds as bare points
 * to each non-empty series before sorting it by date.
 */
package com.melritix.lanet.node.distribution.ipsla;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla.Type;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTimeSeriesPoint;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaHealthItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoPair;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTestHealthItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesItem;
import com.melritix.lanet.server.core.tech.ipsla.query.IpslaDataRecordAggregateItemParser;
import com.melritix.lanet.server.core.tech.ipsla.query.IpslaDataRecordHealthItemParser;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaReportQueryUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stateless apart from the shared comparator; every method is static and works only on the records
 * and maps passed in.
 */
public class NodeIpslaDataProcessingUtils {

    /**
     * Orders points by ascending getDate. Since Collections.sort is stable, points with equal
     * dates keep the order they had in the collection, so an existing point sorts before a poll
     * marker added later with the same date.
     */
    private static Comparator<IpslaTimeSeriesPoint> comparator = new Comparator<IpslaTimeSeriesPoint>() {

        @Override
        public int compare(final IpslaTimeSeriesPoint left, final IpslaTimeSeriesPoint right) {
            return left.getDate().compareTo(right.getDate());
        }
    };

    /**
     * Keeps one aggregate per device serial, test type and test index. Each record whose attempt
     * count differs from the stored one has its destination address reapplied and its
     * type-specific values merged in by the parser.
     */
    public static void processDataRecord(final DataRecord dr, final Map<IpslaTestHealthItem, IpslaAggregateItem> dataMap,
                                         final IpslaDataRecordAggregateItemParser aggregateItemParser) throws InvalidDataException, NoSuchFieldException {

        final DeviceSerial serial = dr.getExporterId().toDeviceSerial();

        // The raw type number is mapped to the Type enum, and the Type becomes part of the key, so
        // two tests with the same index but different types stay separate.
        final Integer typeIndex = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
        final Type type = IpSlaConstants.getTypeByInt(typeIndex);

        final Integer id = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
        final IpslaTestHealthItem key = new IpslaTestHealthItem(serial, type, id.toString());

        IpslaAggregateItem aggregateItem = dataMap.get(key);
        if (aggregateItem == null) {
            // A new item starts from its default attempt count, and only records whose count
            // differs from that value go on to be processed.
            aggregateItem = new IpslaAggregateItem(serial, type, id.toString());
        }

        //Skip entry if the number of attempts has not changed
        final long previousAttempts = aggregateItem.getAttempts();
        final Integer newAttempts = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS);
        // The Integer is unboxed to compare with the long. For example, a stored 12 and a new 12
        // mean the record adds nothing, so the method returns before the item is changed or put
        // back.
        if (previousAttempts == newAttempts) {
            return;
        }
        // The new count is stored before parsing, so the next record with the same count is
        // skipped.
        aggregateItem.setAttempts(newAttempts.intValue());

        //Process destination address
        IpslaDataRecordHealthItemParser.processDestinationAddress(dr, aggregateItem);

        // JITTER, ICMP_JITTER and VIDEO each have their own aggregate routine. Every other type,
        // HTTP included, goes through the data-app routine.
        switch (type) {
        case JITTER:
            aggregateItemParser.processVoiceAggregate(dr, aggregateItem);
            break;
        case ICMP_JITTER:
            aggregateItemParser.processIcmpJitterAggregate(dr, aggregateItem);
            break;
        case VIDEO:
            aggregateItemParser.processVideoAggregate(dr, aggregateItem);
            break;
        case HTTP:
            // An HTTP record without the completion-time element adds no values, yet the attempt
            // count is already updated and the item is still put into the map below.
            if (dr.hasInfoElementId(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId())) {
                aggregateItemParser.processDataAppAggregate(dr, aggregateItem);
            }
            break;
        default:
            aggregateItemParser.processDataAppAggregate(dr, aggregateItem);
            break;
        }

        // Putting the item back is what stores an item created above. For an existing item, the
        // same object goes back under the same key.
        dataMap.put(key, aggregateItem);
    }

    /**
     * Works like the first overload but handles only tests that have an entry in
     * healthItemSystemTestNameMap. Records for any other test are ignored, so no aggregate is
     * created for them.
     */
    public static void processDataRecord(final DataRecord dr, final Map<IpslaTestHealthItem, IpslaAggregateItem> dataMap,
                                         final IpslaDataRecordAggregateItemParser aggregateItemParser, final Map<IpslaTestHealthItem, String> healthItemSystemTestNameMap)
            throws InvalidDataException, NoSuchFieldException {

        final DeviceSerial serial = dr.getExporterId().toDeviceSerial();

        final Integer typeIndex = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
        final Type type = IpSlaConstants.getTypeByInt(typeIndex);

        final Integer id = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
        final IpslaTestHealthItem key = new IpslaTestHealthItem(serial, type, id.toString());

        // A key missing from the name map, or mapped to null, ends the method without touching
        // dataMap.
        if (healthItemSystemTestNameMap.get(key) != null) {
            IpslaAggregateItem aggregateItem = dataMap.get(key);
            // The system test name and destination address are set only when the item is first
            // created. Later records for the same key do not change them, unlike the first
            // overload, which applies the address on every new attempt count.
            if (aggregateItem == null) {
                aggregateItem = new IpslaAggregateItem(serial, type, id.toString());
                aggregateItem.setSystemTestName(healthItemSystemTestNameMap.get(key));

                //Process destination address
                IpslaDataRecordHealthItemParser.processDestinationAddress(dr, aggregateItem);
            }

            //Skip entry if the number of attempts has not changed
            final long previousAttempts = aggregateItem.getAttempts();
            final Integer newAttempts = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS);
            // Same skip as above: an unchanged attempt count returns before any field is updated.
            if (previousAttempts == newAttempts) {
                return;
            }
            aggregateItem.setAttempts(newAttempts.intValue());

            switch (type) {
            case JITTER:
                aggregateItemParser.processVoiceAggregate(dr, aggregateItem);
                break;
            case ICMP_JITTER:
                aggregateItemParser.processIcmpJitterAggregate(dr, aggregateItem);
                break;
            case VIDEO:
                aggregateItemParser.processVideoAggregate(dr, aggregateItem);
                break;
            case HTTP:
                if (dr.hasInfoElementId(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId())) {
                    aggregateItemParser.processDataAppAggregate(dr, aggregateItem);
                }
                break;
            default:
                aggregateItemParser.processDataAppAggregate(dr, aggregateItem);
                break;
            }

            dataMap.put(key, aggregateItem);
        }
    }

    /**
     * Builds a standalone id, type and tag triple from an option record without consulting any
     * map. The tag is trimmed of surrounding whitespace.
     */
    public static IpslaInfoPair processOptionRecord(final DataRecord or) throws InvalidDataException, NoSuchFieldException {
        final Integer typeIndex = or.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
        final Type type = IpSlaConstants.getTypeByInt(typeIndex);

        final Integer id = or.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
        final String tag = or.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TAG).trim();

        return new IpslaInfoPair(id.toString(), type, tag);
    }

    /**
     * Attaches the tag from an option record to the aggregate already stored under the same
     * serial, type and index key. If no data record has created that aggregate yet, the lookup
     * gives null and the helper does nothing.
     */
    public static void processOptionRecord(final DataRecord or, final Map<IpslaTestHealthItem, IpslaAggregateItem> dataMap)
            throws InvalidDataException, NoSuchFieldException {
        final DeviceSerial serial = or.getExporterId().toDeviceSerial();

        final Integer typeIndex = or.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
        final Type type = IpSlaConstants.getTypeByInt(typeIndex);

        final Integer id = or.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);

        final IpslaTestHealthItem key = new IpslaTestHealthItem(serial, type, id.toString());
        final IpslaAggregateItem aggregateItem = dataMap.get(key);

        processOptionRecordForItem(or, aggregateItem);
    }

    /**
     * For maps keyed only by test index string. Records of any other type return at once, so an
     * index shared by tests of different types cannot overwrite the wrong item's tag.
     */
    public static void processOptionRecordForType(final DataRecord or, final Map<String, ? extends IpslaAggregateItem> dataMap, final Type testType)
            throws InvalidDataException, NoSuchFieldException {
        final Integer typeIndex = or.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
        final Type type = IpSlaConstants.getTypeByInt(typeIndex);
        if (!type.equals(testType)) {
            return;
        }

        final Integer id = or.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
        final IpslaAggregateItem aggregateItem = dataMap.get(id.toString());

        processOptionRecordForItem(or, aggregateItem);
    }

    /**
     * Narrows processOptionRecordForType further to a single test index. For example, with testId
     * "7", a record for index 8 returns before the map is read.
     */
    public static void processOptionRecordForTest(final DataRecord or, final Map<String, ? extends IpslaAggregateItem> dataMap, final Type testType,
                                                  final String testId) throws InvalidDataException, NoSuchFieldException {
        final Integer typeIndex = or.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
        final Type type = IpSlaConstants.getTypeByInt(typeIndex);
        if (!type.equals(testType)) {
            return;
        }

        final Integer id = or.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
        // The index is compared as the decimal string Integer.toString produces, so testId must be
        // written the same way for a match.
        if (!id.toString().equals(testId)) {
            return;
        }

        final IpslaAggregateItem aggregateItem = dataMap.get(id.toString());

        processOptionRecordForItem(or, aggregateItem);
    }

    /**
     * Sets the trimmed tag only on an existing item. A null item means the tag is dropped and the
     * map is left unchanged.
     */
    private static void processOptionRecordForItem(final DataRecord or, final IpslaAggregateItem aggregateItem) throws InvalidDataException, NoSuchFieldException {
        if (aggregateItem != null) {
            final String tag = or.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TAG);
            aggregateItem.setTag(tag.trim());
        }
    }

    /**
     * Each series the item's type fills is replaced by a new date-sorted list holding its points
     * plus the poll markers. JITTER has seven series, VIDEO three and every other type only the
     * source-to-destination latency series, so series outside a type's case are left as they are.
     */
    public static void fillAndSortTimeSeriesData(final IpslaTimeSeriesItem timeSeriesItem, final Map<Date, Boolean> pollStartStopMap) {
        final Type type = timeSeriesItem.getType();

        Collection<IpslaTimeSeriesPoint> sorted;
        switch (type) {
        case JITTER:
            sorted = fillAndSortTimeSeriesData(timeSeriesItem.getLatencySDTimeSeries(), pollStartStopMap);
            timeSeriesItem.setLatencySDTimeSeries(sorted);

            sorted = fillAndSortTimeSeriesData(timeSeriesItem.getLatencyDSTimeSeries(), pollStartStopMap);
            timeSeriesItem.setLatencyDSTimeSeries(sorted);

            sorted = fillAndSortTimeSeriesData(timeSeriesItem.getJitterSDTimeSeries(), pollStartStopMap);
            timeSeriesItem.setJitterSDTimeSeries(sorted);

            sorted = fillAndSortTimeSeriesData(timeSeriesItem.getJitterDSTimeSeries(), pollStartStopMap);
            timeSeriesItem.setJitterDSTimeSeries(sorted);

            sorted = fillAndSortTimeSeriesData(timeSeriesItem.getLossSDTimeSeries(), pollStartStopMap);
            timeSeriesItem.setLossSDTimeSeries(sorted);

            sorted = fillAndSortTimeSeriesData(timeSeriesItem.getLossDSTimeSeries(), pollStartStopMap);
            timeSeriesItem.setLossDSTimeSeries(sorted);

            sorted = fillAndSortTimeSeriesData(timeSeriesItem.getMosTimeSeries(), pollStartStopMap);
            timeSeriesItem.setMosTimeSeries(sorted);
            break;
        case VIDEO:
            sorted = fillAndSortTimeSeriesData(timeSeriesItem.getLatencySDTimeSeries(), pollStartStopMap);
            timeSeriesItem.setLatencySDTimeSeries(sorted);

            sorted = fillAndSortTimeSeriesData(timeSeriesItem.getJitterSDTimeSeries(), pollStartStopMap);
            timeSeriesItem.setJitterSDTimeSeries(sorted);

            sorted = fillAndSortTimeSeriesData(timeSeriesItem.getLossSDTimeSeries(), pollStartStopMap);
            timeSeriesItem.setLossSDTimeSeries(sorted);
            break;
        default:
            sorted = fillAndSortTimeSeriesData(timeSeriesItem.getLatencySDTimeSeries(), pollStartStopMap);
            timeSeriesItem.setLatencySDTimeSeries(sorted);
            break;
        }
    }

    /**
     * Adds one date-only point per poll start or stop date, but only to a series that already has
     * points, so an empty series stays empty instead of holding only markers. The points are added
     * to the passed collection itself, then copied into the new list that is sorted and returned.
     */
    private static Collection<IpslaTimeSeriesPoint> fillAndSortTimeSeriesData(
                                                                              final Collection<IpslaTimeSeriesPoint> tsItems, final Map<Date, Boolean> pollStartStopMap) {
        if (!tsItems.isEmpty()) {
            for (final Date date : pollStartStopMap.keySet()) {
                // Only the marker dates are used here; the boolean start or stop flag stored with
                // each date is not read.
                tsItems.add(new IpslaTimeSeriesPoint(date));
            }
        }

        // Copy into a list before sorting by date
        final List<IpslaTimeSeriesPoint> sortedCollection = new ArrayList<IpslaTimeSeriesPoint>(tsItems);
        Collections.sort(sortedCollection, comparator);
        return sortedCollection;
    }

    /**
     * Builds health items keyed by normalized time window instead of by test, so records from
     * every test whose times fall in the same window share one item and its attempt count.
     */
    public static void processDataRecord(final DataRecord dr, final Map<Long, IpslaHealthItem> dataMap,
                                         final IpslaDataRecordAggregateItemParser aggregateItemParser, final int minuteWindow)
            throws InvalidDataException, NoSuchFieldException {

        final long date = dr.getTimeMillis();
        // getHealthItem has already put any new item into the map, so even a record skipped below
        // leaves an entry for its window.
        final ImmutablePair<Long, IpslaHealthItem> itemPair = getHealthItem(date, dataMap, minuteWindow);
        final Long normalizedDate = itemPair.getFirst();
        final IpslaHealthItem item = itemPair.getSecond();

        //Skip entry if the number of attempts has not changed
        final long previousAttempts = item.getAttempts();
        final Integer newAttempts = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS);
        // The comparison is made against the window's shared item. Two records in one window with
        // the same attempt count count once, even if they come from different tests.
        if (previousAttempts == newAttempts.intValue()) {
            return;
        }
        item.setAttempts(newAttempts.intValue());

        final Integer typeIndex = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
        final Type type = IpSlaConstants.getTypeByInt(typeIndex);

        //Populate health stats depending on IPSLA type

        switch (type) {
        case JITTER:
            processVoiceHealth(dr, item, aggregateItemParser);
            break;
        case VIDEO:
            processVideoHealth(dr, item, aggregateItemParser);
            break;
        case HTTP:
            if (dr.hasInfoElementId(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId())) {
                processDataAppHealth(dr, item, aggregateItemParser);
            }
            break;
        default:
            processDataAppHealth(dr, item, aggregateItemParser);
            break;
        }

        // The key from getHealthItem is used, so the item goes back under the same normalized
        // window it was read from.
        dataMap.put(normalizedDate, item);
    }

    /**
     * Applies the data-app thresholder to the latest round-trip completion time, read as an
     * unsigned value, but only when processError returns false and the completion-time element is
     * present.
     */
    private static void processDataAppHealth(final DataRecord dr, final IpslaHealthItem item, final IpslaDataRecordAggregateItemParser aggregateItemParser)
            throws InvalidDataException, NoSuchFieldException {
        if (!processError(dr, item)) {
            if (dr.hasInfoElementId(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId())) {
                final Integer rtt = dr.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME).getUnsignedValue();
                IpslaDataRecordHealthItemParser.processThreshold(aggregateItemParser.getDataAppThresholder(), new Float[]{rtt.floatValue()}, item);
            }
        }
    }

    /**
     * The video path needs the video one-way average element before reading anything, and skips
     * thresholding when processError returns true.
     */
    private static void processVideoHealth(final DataRecord dr, final IpslaHealthItem item, final IpslaDataRecordAggregateItemParser aggregateItemParser)
            throws InvalidDataException, NoSuchFieldException {
        if (dr.hasInfoElementId(SnmpInfoElements.IPSLA_LATEST_VIDEO_OW_AVG_SD.getId())) {
            if (!processError(dr, item)) {
                final Integer latencySd = dr.readFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_OW_AVG_SD).getUnsignedValue();
                final Integer jitterSd = dr.readFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_IA_JITTER_OUT).getUnsignedValue();
                final Integer lossSd = dr.readFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_PACKET_LOSS_SD).getUnsignedValue();

                // The values go to the thresholder in the order latency, loss, jitter, which is
                // not the order they are read in.
                IpslaDataRecordHealthItemParser.processThreshold(aggregateItemParser.getVideoThresholder(), new Float[]{latencySd.floatValue(),
                                lossSd.floatValue(), jitterSd.floatValue()}, item);
            }
        }
    }

    /**
     * The voice path is gated on the jitter one-way sum element, but what it reads and thresholds
     * is the MOS value.
     */
    private static void processVoiceHealth(final DataRecord dr, final IpslaHealthItem item, final IpslaDataRecordAggregateItemParser aggregateItemParser)
            throws InvalidDataException, NoSuchFieldException {
        if (dr.hasInfoElementId(SnmpInfoElements.RTT_MON_LATEST_JITTER_OW_SUM_SD.getId())) {
            if (!processError(dr, item)) {
                final Integer mos = dr.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_MOS).intValue();
                // MOS arrives as an integer scaled by 100 and is divided back, so a raw 435
                // becomes 4.35 before thresholding.
                final Float mosValue = mos.floatValue() / 100f;

                IpslaDataRecordHealthItemParser.processThreshold(aggregateItemParser.getVoiceThresholder(), new Float[]{mosValue}, item);
            }
        }
    }

    /**
     * Returns the window key together with its item, creating and storing an empty item when the
     * window has none yet. The key is whatever roundDownToNearestMinute returns for the minute
     * window and the record time, so every record sharing that value shares the item.
     */
    private static ImmutablePair<Long, IpslaHealthItem> getHealthItem(final long date, final Map<Long, IpslaHealthItem> healthMap, final int minuteWindow) {
        final long normalizedDate = IpslaReportQueryUtils.roundDownToNearestMinute(minuteWindow, date);
        IpslaHealthItem item = healthMap.get(normalizedDate);
        if (item == null) {
            item = new IpslaHealthItem();
            healthMap.put(normalizedDate, item);
        }
        return new ImmutablePair<Long, IpslaHealthItem>(normalizedDate, item);
    }

    /**
     * Delegates to the health-item parser. Its boolean result decides whether the callers above
     * skip thresholding.
     */
    private static boolean processError(final DataRecord dr, final IpslaHealthItem item) throws InvalidDataException, NoSuchFieldException {
        return IpslaDataRecordHealthItemParser.processError(dr, item);
    }

    /**
     * Aggregates a single test type into a map keyed only by test index string. Records of other
     * types are dropped before the map is touched, which keeps the index-only key unambiguous.
     */
    public static void processDataRecord(final DataRecord dr, final Map<String, IpslaAggregateItem> dataMap,
                                         final IpslaDataRecordAggregateItemParser aggregateItemParser, final Type testType) throws InvalidDataException,
            NoSuchFieldException {

        final Integer typeIndex = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
        final Type type = IpSlaConstants.getTypeByInt(typeIndex);
        if (!type.equals(testType)) {
            return;
        }

        final Integer id = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
        final String testId = id.toString();

        IpslaAggregateItem aggregateItem = dataMap.get(testId);
        // The exporter serial and destination address are read only when a test index is seen for
        // the first time.
        if (aggregateItem == null) {
            final DeviceSerial serial = dr.getExporterId().toDeviceSerial();
            aggregateItem = new IpslaAggregateItem(serial, type, testId);

            IpslaDataRecordHealthItemParser.processDestinationAddress(dr, aggregateItem);
        }

        //Skip entry if the number of attempts has not changed
        final long previousAttempts = aggregateItem.getAttempts();
        final Integer newAttempts = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS);
        // An unchanged attempt count returns before the map is written, so a newly created item is
        // discarded until a record with a different count arrives.
        if (previousAttempts == newAttempts.intValue()) {
            return;
        }
        aggregateItem.setAttempts(newAttempts.intValue());

        switch (type) {
        case JITTER:
            aggregateItemParser.processVoiceAggregate(dr, aggregateItem);
            break;
        case ICMP_JITTER:
            aggregateItemParser.processIcmpJitterAggregate(dr, aggregateItem);
            break;
        case VIDEO:
            aggregateItemParser.processVideoAggregate(dr, aggregateItem);
            break;
        case HTTP:
            if (dr.hasInfoElementId(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId())) {
                aggregateItemParser.processDataAppAggregate(dr, aggregateItem);
            }
            break;
        default:
            aggregateItemParser.processDataAppAggregate(dr, aggregateItem);
            break;
        }

        dataMap.put(testId, aggregateItem);
    }

    /**
     * Records a poll marker keyed by the record time moved by one millisecond. A start value of
     * zero counts as stopped and is stored one millisecond after the time; any other value counts
     * as started and is stored one millisecond before it.
     */
    public static void processPollStartAndStop(final DataRecord dr, final Map<Date, Boolean> pollStartStopMap) throws InvalidDataException, NoSuchFieldException {
        final Integer start = dr.readFieldValue(SnmpInfoElements.POLL_IPSLA_STAT_START);
        final long time = dr.getTimeMillis();

        final boolean pollingStopped = start.intValue() == 0;
        // For example, a record at time 5000 with start 0 is stored as 5001 mapped to true, and
        // with start 1 as 4999 mapped to false.
        final long startStopTimeValue = pollingStopped ? time + 1L : time - 1L;

        // Records carrying the same shifted time overwrite each other, so the latest flag wins for
        // that instant.
        pollStartStopMap.put(new Date(startStopTimeValue), pollingStopped);
    }

    /**
     * Same flow as the single-type aggregate method, but builds time-series items, whose routines
     * in the parser fill both the aggregate values and the per-record series.
     */
    public static void processDataRecordForTimeSeries(final DataRecord dr, final Map<String, IpslaTimeSeriesItem> dataMap,
                                                      final IpslaDataRecordAggregateItemParser aggregateItemParser, final Type type) throws InvalidDataException,
            NoSuchFieldException {

        final Integer typeIndex = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
        final Type testType = IpSlaConstants.getTypeByInt(typeIndex);
        // This overload reverses the names: the parameter is the wanted type and the local is the
        // record's type. The check still drops records of other types.
        if (!type.equals(testType)) {
            return;
        }

        final Integer id = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
        final String testId = id.toString();

        IpslaTimeSeriesItem timeSeriesItem = dataMap.get(testId);
        if (timeSeriesItem == null) {
            final DeviceSerial serial = dr.getExporterId().toDeviceSerial();
            timeSeriesItem = new IpslaTimeSeriesItem(serial, type, id.toString());
            IpslaDataRecordHealthItemParser.processDestinationAddress(dr, timeSeriesItem);
        }

        //Skip entry if the number of attempts has not changed
        final long previousAttempts = timeSeriesItem.getAttempts();
        final Integer newAttempts = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS);
        if (previousAttempts == newAttempts.intValue()) {
            return;
        }
        timeSeriesItem.setAttempts(newAttempts.intValue());

        switch (type) {
        case JITTER:
            aggregateItemParser.processVoiceAggregateAndTimeSeries(dr, timeSeriesItem);
            break;
        case ICMP_JITTER:
            aggregateItemParser.processIcmpJitterAggregateAndTimeSeries(dr, timeSeriesItem);
            break;
        case VIDEO:
            aggregateItemParser.processVideoAggregateAndTimeSeries(dr, timeSeriesItem);
            break;
        case HTTP:
            if (dr.hasInfoElementId(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId())) {
                aggregateItemParser.processDataAppAggregateAndTimeSeries(dr, timeSeriesItem);
            }
            break;
        default:
            aggregateItemParser.processDataAppAggregateAndTimeSeries(dr, timeSeriesItem);
            break;
        }

        dataMap.put(testId, timeSeriesItem);
    }

    /**
     * Updates a per-test aggregate and the health item for the record's time window in one pass,
     * so both maps come from the same records and the same attempt-count skip.
     */
    public static void processDataRecord(final DataRecord dr, final Map<IpslaTestHealthItem, IpslaAggregateItem> testDataMap,
                                         final Map<Long, IpslaHealthItem> timeSeriesDataMap, final IpslaDataRecordAggregateItemParser aggregateItemParser,
                                         final int minuteWindow) throws InvalidDataException, NoSuchFieldException {

        final DeviceSerial serial = dr.getExporterId().toDeviceSerial();

        final Integer typeIndex = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
        final Type type = IpSlaConstants.getTypeByInt(typeIndex);

        final Integer id = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
        final IpslaTestHealthItem key = new IpslaTestHealthItem(serial, type, id.toString());

        IpslaAggregateItem aggregateItem = testDataMap.get(key);
        if (aggregateItem == null) {
            aggregateItem = new IpslaAggregateItem(serial, type, id.toString());
        }

        //Skip entry if the number of attempts has not changed
        final long previousAttempts = aggregateItem.getAttempts();
        final Integer newAttempts = dr.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS);
        // The skip is decided by the per-test attempt count, unlike the window-keyed overload, and
        // happens before the window is computed, so a skipped record creates no health entry.
        if (previousAttempts == newAttempts.intValue()) {
            return;
        }
        aggregateItem.setAttempts(newAttempts.intValue());

        final long date = dr.getTimeMillis();
        final long normalizedDate = IpslaReportQueryUtils.roundDownToNearestMinute(minuteWindow, date);
        IpslaHealthItem tsItem = timeSeriesDataMap.get(normalizedDate);
        // A new health item is stored only by the put at the end of the method, not at creation as
        // in getHealthItem.
        if (tsItem == null) {
            tsItem = new IpslaHealthItem();
        }

        // ICMP_JITTER gets its own aggregate and the data-app health.
        switch (type) {
        case JITTER:
            aggregateItemParser.processVoiceAggregate(dr, aggregateItem);
            processVoiceHealth(dr, tsItem, aggregateItemParser);
            break;
        case ICMP_JITTER:
            aggregateItemParser.processIcmpJitterAggregate(dr, aggregateItem);
            processDataAppHealth(dr, tsItem, aggregateItemParser);
            break;
        case VIDEO:
            aggregateItemParser.processVideoAggregate(dr, aggregateItem);
            processVideoHealth(dr, tsItem, aggregateItemParser);
            break;
        case HTTP:
            if (dr.hasInfoElementId(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId())) {
                aggregateItemParser.processDataAppAggregate(dr, aggregateItem);
                processDataAppHealth(dr, tsItem, aggregateItemParser);
            }
            break;
        default:
            aggregateItemParser.processDataAppAggregate(dr, aggregateItem);
            processDataAppHealth(dr, tsItem, aggregateItemParser);
            break;
        }

        // Both items are stored even when an HTTP record lacks the completion-time element and
        // neither was changed apart from the attempt count.
        testDataMap.put(key, aggregateItem);
        timeSeriesDataMap.put(normalizedDate, tsItem);
    }
}
