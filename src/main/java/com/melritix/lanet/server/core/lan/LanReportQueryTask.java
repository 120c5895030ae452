/*
 * Builds a LAN interface report for one request by reading SNMP interface records per device from
 * a flow store and turning them into per-interface time series of in/out value pairs. call() walks
 * each requested device in order, streams its start/stop and counter records between the request's
 * start and end dates, drops polls that come too close together, and fills stopped polling periods
 * with zero-valued points. The mutable maps it builds are then deep-copied into an immutable
 * LanReportQueryResult. cancel() sets a volatile flag that call() checks before and during the
 * scan; once set, call() returns an empty list.
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.LanReportDatum;
import com.melritix.lanet.commons.core.lan.LanReportRequest;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A cancellable task that runs one report query; call() may be invoked after cancel(), in which
 * case it does no store queries.
 */
public class LanReportQueryTask implements Cancellable<Collection<NodeResult>> {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final long MIN_TIME_DIFFERENCE = 5000; // If two consecutive polls were less than n ms apart, discard the second one.
    private static final AtomicInteger INSTANCE_NUM = new AtomicInteger(0);

    private final int instanceNum = 0;
    private final LanReportRequest request;
    private final FlowStore snmpStore;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    /**
     * Volatile so that a cancel() from another thread is seen by the loops inside call() without
     * locking.
     */
    private volatile boolean isCanceled = false;

    /**
     * Every argument is passed to ValidationUtils.checkNull before being stored.
     */
    public LanReportQueryTask(LanReportRequest request, FlowStore snmpStore,
                              SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager) {
        ValidationUtils.checkNull(request);
        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        this.request = request;
        this.snmpStore = snmpStore;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
    }

    private void logDebugMessage(Supplier<String> message) {
    }

    @Override
    public void cancel() {
        isCanceled = true;
        logDebugMessage(() -> "cancel() invoked for queryId=" + request.getQueryId());
    }

    @Override
    public Collection<NodeResult> call() throws Exception {

        logDebugMessage(() -> "call() started for queryId=" + request.getQueryId());
        if (isCanceled) {
            logDebugMessage(() -> "cancel() completed for queryId=" + request.getQueryId());
            return Collections.emptyList();
        }

        // A LinkedHashMap keeps devices in the order the request lists them; devices that yield no
        // interface data are never added.
        Map<DeviceSerial, Map<Integer, Map<Long, com.melritix.commons.collection.tuple.Pair<LanReportDatum, LanReportDatum>>>> devicesInterfaceDataMap = new LinkedHashMap<>();
        long start = request.getStartDate().getTime();
        long end = request.getEndDate().getTime();
        List<DeviceSerial> deviceSerials = request.getDeviceSerials();
        for (DeviceSerial deviceSerial : deviceSerials) {
            if (isCanceled) {
                logDebugMessage(() -> "cancel() completed for queryId=" + request.getQueryId());
                return Collections.emptyList();
            }

            Map<Integer, Map<Long, com.melritix.commons.collection.tuple.Pair<LanReportDatum, LanReportDatum>>> ifIndexToTimeDataMap = new HashMap<>();
            // Holds, per interface index, the in-octets poll time of the most recent qualifying
            // record, including records that were later discarded as too close.
            Map<Integer, Long> interfaceDrMap = new HashMap<>();

            // Iterate through interface start/stop records to figure out what periods were monitored, and use that information to identify when polling was restarted after shut down.

            boolean isStarted = false;
            // Record time and poll time of the last stored datum across all interfaces of this
            // device; 0 means nothing has been stored yet, which suppresses the fill-in point
            // below.
            long previousDataTime = 0;
            long previousDataPollTime = 0;
            try (ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil.queryInterfaceStatStartStop(snmpStore, snmpStoreSchemaVersionManager, Arrays.asList(deviceSerial),
                    start, end)) {
                // The cancel flag is rechecked per record so a long scan can stop early; the
                // iterator is closed by try-with-resources either way.
                while (iter.hasNext() && !isCanceled) {
                    try {
                        DataRecord dr = iter.next();
                        long time = dr.getTimeMillis();

                        // Start/stop records do not carry counter data; they only add zero-valued
                        // markers to interfaces that already have data.
                        if (dr.hasInfoElementId(SnmpInfoElements.INTERFACE_POLL_START_STOP.getId())) {
                            Integer interfaceStatStart = dr.readFieldValue(SnmpInfoElements.INTERFACE_POLL_START_STOP);
                            boolean pollingStopped = interfaceStatStart == 0; // If true, then SnmpInfoElements.INTERFACE_POLL_START_STOP == INTERFACE_STAT_STOP

                            long startStopTimeValue = (pollingStopped) ? time + 1 : time - 1;  // Place the marker just after a stop or just before a start.

                            boolean is64bit = (request.getReportType() == LanReportType.BANDWIDTH) && dr.hasInfoElementId(SnmpInfoElements.IF_HC_IN_OCTETS.getId());
                            long insertTime;
                            // The expression reduces to !pollingStopped, so a fill-in point is
                            // added on every start marker once some data exists. Example: last
                            // data at 10000 ms with poll time 9990 gives a zero point at 10001
                            // with poll time 9991.
                            if (((isStarted && !pollingStopped) || !pollingStopped) && previousDataTime > 0) {
                                insertTime = previousDataTime + 1; // Insert a zero datapoint immediately after the last data, so the unpolled area is filled in.
                                long pollTime = previousDataPollTime + 1;
                                LanReportDatum inValue = new LanReportDatum(pollTime, 0, is64bit);
                                LanReportDatum outValue = new LanReportDatum(pollTime, 0, is64bit);
                                // Only interfaces already present in ifIndexToTimeDataMap receive
                                // markers, so an interface first seen later has no points before
                                // its first real datum.
                                for (Map<Long, com.melritix.commons.collection.tuple.Pair<LanReportDatum, LanReportDatum>> timeToDataMap : ifIndexToTimeDataMap.values()) {
                                    timeToDataMap.put(insertTime, new ImmutablePair<>(inValue, outValue));
                                }
                            }
                            insertTime = startStopTimeValue;

                            // Shifts the last poll time by the same gap as the record times.
                            // Example: previous data time 10000, poll time 9990, stop at 20000
                            // gives insertTime 20001 and pollTime 9990 + 10001 = 19991. With no
                            // earlier data the poll time is 0.
                            long pollTime = (previousDataPollTime > 0) ? previousDataPollTime + (insertTime - previousDataTime) : 0; // Fake the poll time to be consistent with the real time.

                            LanReportDatum inValue = new LanReportDatum(pollTime, 0, is64bit);
                            LanReportDatum outValue = new LanReportDatum(pollTime, 0, is64bit);
                            for (Map<Long, com.melritix.commons.collection.tuple.Pair<LanReportDatum, LanReportDatum>> timeToDataMap : ifIndexToTimeDataMap.values()) {
                                timeToDataMap.put(insertTime, new ImmutablePair<>(inValue, outValue));
                            }

                            // isStarted is assigned here from each marker record.
                            isStarted = !pollingStopped;
                        } else if (dr.hasInfoElementId(SnmpInfoElements.INTERFACE_LAN_PORT_TYPE.getId())) {
                            int portType = dr.readFieldValue(SnmpInfoElements.INTERFACE_LAN_PORT_TYPE);
                            // Only records whose port type equals 2 contribute data; all others
                            // are skipped.
                            if (portType == 2) {
                                int ifIndex = dr.<UnsignedInteger>readFieldValue(SnmpInfoElements.INTERFACE_INDEX).intValue();

                                // Poll times are used instead of record times for comparing sequential polls.
                                long inPollTime = dr.<DateTime>readFieldValue(SnmpInfoElements.IF_IN_OCTETS_POLL_TIME).getTime();
                                long outPollTime = dr.<DateTime>readFieldValue(SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME).getTime();

                                // Fall back to the record time when a poll time is missing.
                                if (inPollTime <= 0) {
                                    inPollTime = time;
                                }
                                if (outPollTime <= 0) {
                                    outPollTime = time;
                                }

                                // put() returns the previous poll time and records the new one in
                                // a single step, so each record is compared with the record just
                                // before it, not with the last one kept.
                                Long lastPollTime = interfaceDrMap.put(ifIndex, inPollTime);
                                if (lastPollTime != null) {
                                    // If two consecutive polls were less than n ms apart, discard the second one.
                                    // Warnings: Might drop real data, and still report bad data if data is really bad.
                                    long diff = inPollTime - lastPollTime;
                                    // Example: polls at 0, 3000 and 9000 ms for the same
                                    // interface. 3000 is dropped (difference 3000 < 5000), then
                                    // 9000 is compared with 3000 (difference 6000) and kept. A
                                    // negative difference is also dropped.
                                    if (diff < 0 || diff < MIN_TIME_DIFFERENCE) {
                                        continue;
                                    }
                                }

                                com.melritix.commons.collection.tuple.Pair<LanReportDatum, LanReportDatum> ifInOutDataPair = null; // If both in and out are not present, this stays null, and the following if does not get executed.
                                // BANDWIDTH prefers the 32-bit octet counters and uses the
                                // high-capacity ones, flagged as 64-bit, only when the 32-bit ones
                                // are absent. DROPS uses the discard counters. Any other report
                                // type leaves the pair null, so the record adds nothing.
                                switch (request.getReportType()) {
                                    case BANDWIDTH:
                                        if (dr.hasInfoElementId(SnmpInfoElements.IF_IN_OCTETS.getId())) {
                                            LanReportDatum inValue = new LanReportDatum(inPollTime, dr.<UnsignedInteger>readFieldValue(SnmpInfoElements.IF_IN_OCTETS).floatValue(), false);
                                            LanReportDatum outValue = new LanReportDatum(outPollTime, dr.<UnsignedInteger>readFieldValue(SnmpInfoElements.IF_OUT_OCTETS).floatValue(), false);
                                            ifInOutDataPair = ImmutablePair.makePair(inValue, outValue);
                                        } else if (dr.hasInfoElementId(SnmpInfoElements.IF_HC_IN_OCTETS.getId())) {
                                            LanReportDatum inValue = new LanReportDatum(inPollTime, dr.<UnsignedLong>readFieldValue(SnmpInfoElements.IF_HC_IN_OCTETS).floatValue(), true);
                                            LanReportDatum outValue = new LanReportDatum(outPollTime, dr.<UnsignedLong>readFieldValue(SnmpInfoElements.IF_HC_OUT_OCTETS).floatValue(), true);
                                            ifInOutDataPair = ImmutablePair.makePair(inValue, outValue);
                                        }
                                        break;
                                    case DROPS:
                                        LanReportDatum inValue = new LanReportDatum(inPollTime, dr.<UnsignedInteger>readFieldValue(SnmpInfoElements.IF_IN_DISCARDS).floatValue(), false);
                                        LanReportDatum outValue = new LanReportDatum(outPollTime, dr.<UnsignedInteger>readFieldValue(SnmpInfoElements.IF_OUT_DISCARDS).floatValue(), false);
                                        ifInOutDataPair = ImmutablePair.makePair(inValue, outValue);
                                        break;
                                }
                                // Per-interface maps are TreeMaps keyed by record time, so points
                                // and markers end up in time order. A later value with the same
                                // time replaces the earlier one.
                                if (ifInOutDataPair != null) {
                                    Map<Long, Pair<LanReportDatum, LanReportDatum>> timeToDataMap = ifIndexToTimeDataMap.get(ifIndex);
                                    if (timeToDataMap == null) {
                                        timeToDataMap = new TreeMap<>();
                                        ifIndexToTimeDataMap.put(ifIndex, timeToDataMap);
                                    }
                                    timeToDataMap.put(time, ifInOutDataPair);
                                    // Tracking is updated only when a datum is stored, so later
                                    // markers are placed relative to the latest kept record of any
                                    // interface on the device.
                                    previousDataTime = time;
                                    previousDataPollTime = inPollTime;
                                }
                            }
                        }
                    } catch (InvalidDataException ex) {
                        LOGGER.error("Unable to read record", ex);
                    }
                }
            }
            // Devices whose scan was cancelled or produced no interface data are left out of the
            // result.
            if (!isCanceled && !ifIndexToTimeDataMap.isEmpty()) {
                devicesInterfaceDataMap.put(deviceSerial, ifIndexToTimeDataMap);
            }
        }

        logDebugMessage(() -> "call() ended for queryId=" + request.getQueryId());
        // The flag is checked once more because a cancel may arrive after the last device has been
        // scanned.
        if (!isCanceled) {
            return Collections.singletonList(LanReportQueryResult.createSuccessfulResult(devicesInterfaceDataMap));
        } else {
            logDebugMessage(() -> "cancel() completed for queryId=" + request.getQueryId());
            return Collections.emptyList();
        }
    }

    /**
     * Holds either the full device → interface → time → data map or a Throwable, and never both.
     * Nested maps are immutable copies, so the result does not change if the task's working maps
     * change.
     */
    @Immutable
    public static class LanReportQueryResult implements NodeResult, Serializable {

        // Data structure: DeviceSerial -> Interface Index -> Time -> Data
        private final ImmutableMap<DeviceSerial, ImmutableMap<Integer, ImmutableMap<Long, ImmutablePair<LanReportDatum, LanReportDatum>>>> devicesInterfaceDataMap;
        private final Throwable t;

        /**
         * Rejects both arguments being null or both being non-null. A non-empty map is copied
         * level by level through ImmutableMapBuilder and frozen. A null or empty map, including
         * the failure case, becomes an empty immutable map, so getDevicesInterfaceDataMap()
         * returns a map rather than null in both outcomes.
         */
        private LanReportQueryResult(Map<DeviceSerial, Map<Integer, Map<Long, com.melritix.commons.collection.tuple.Pair<LanReportDatum, LanReportDatum>>>> devicesInterfaceDataMap, Throwable t) {
            if (devicesInterfaceDataMap != null && t != null) {
                throw new IllegalArgumentException("Both devicesInterfaceDataMap and t cannot be non-null.");
            } else if (devicesInterfaceDataMap == null && t == null) {
                throw new IllegalArgumentException("Both devicesInterfaceDataMap and t cannot be null.");
            } else {
                if (devicesInterfaceDataMap != null && !devicesInterfaceDataMap.isEmpty()) {
                    ImmutableMapBuilder<DeviceSerial, ImmutableMap<Integer, ImmutableMap<Long, ImmutablePair<LanReportDatum, LanReportDatum>>>> devicesInterfaceDataMapCopy =
                            new ImmutableMapBuilder<>(true);
                    for (Map.Entry<DeviceSerial, Map<Integer, Map<Long, com.melritix.commons.collection.tuple.Pair<LanReportDatum, LanReportDatum>>>> deviceEntry : devicesInterfaceDataMap.entrySet()) {
                        DeviceSerial deviceSerial = deviceEntry.getKey();
                        Map<Integer, Map<Long, com.melritix.commons.collection.tuple.Pair<LanReportDatum, LanReportDatum>>> ifIndexDataMap = deviceEntry.getValue();
                        ImmutableMapBuilder<Integer, ImmutableMap<Long, ImmutablePair<LanReportDatum, LanReportDatum>>> ifIndexDataMapCopy = new ImmutableMapBuilder<>(true);
                        for (Map.Entry<Integer, Map<Long, com.melritix.commons.collection.tuple.Pair<LanReportDatum, LanReportDatum>>> interfaceEntry : ifIndexDataMap.entrySet()) {
                            Integer ifIndex = interfaceEntry.getKey();
                            Map<Long, com.melritix.commons.collection.tuple.Pair<LanReportDatum, LanReportDatum>> timeInterfaceDataMap = interfaceEntry.getValue();
                            ImmutableMapBuilder<Long, ImmutablePair<LanReportDatum, LanReportDatum>> timeInterfaceDataMapCopy = new ImmutableMapBuilder<>(true);
                            for (Map.Entry<Long, com.melritix.commons.collection.tuple.Pair<LanReportDatum, LanReportDatum>> timeEntry : timeInterfaceDataMap.entrySet()) {
                                Long time = timeEntry.getKey();
                                Pair<LanReportDatum, LanReportDatum> inputOutputPair = timeEntry.getValue();
                                // Pairs that are already ImmutablePair are reused as they are; any
                                // other Pair is rebuilt from its first and second elements.
                                ImmutablePair<LanReportDatum, LanReportDatum> inputOutputPairCopy = (inputOutputPair instanceof ImmutablePair) ? (ImmutablePair<LanReportDatum, LanReportDatum>) inputOutputPair : new ImmutablePair<>(inputOutputPair.getFirst(), inputOutputPair.getSecond());
                                timeInterfaceDataMapCopy.put(time, inputOutputPairCopy);
                            }
                            ifIndexDataMapCopy.put(ifIndex, timeInterfaceDataMapCopy.freeze());
                        }
                        devicesInterfaceDataMapCopy.put(deviceSerial, ifIndexDataMapCopy.freeze());
                    }
                    this.devicesInterfaceDataMap = devicesInterfaceDataMapCopy.freeze();
                } else {
                    this.devicesInterfaceDataMap = CollectionUtils.emptyImmutableMap();
                }
                this.t = t;
            }
        }

        /**
         * Passes a null Throwable, so the map must be non-null or the constructor throws; an empty
         * map is allowed.
         */
        public static LanReportQueryResult createSuccessfulResult(Map<DeviceSerial, Map<Integer, Map<Long, com.melritix.commons.collection.tuple.Pair<LanReportDatum, LanReportDatum>>>> devicesInterfaceDataMap) {
            return new LanReportQueryResult(devicesInterfaceDataMap, null);
        }

        /**
         * The Throwable must be non-null or the constructor throws IllegalArgumentException.
         */
        public static LanReportQueryResult createFailureResult(Throwable t) {
            return new LanReportQueryResult(null, t);
        }

        /**
         * True only for results made by createFailureResult.
         */
        public boolean isThrowableResult() {
            return t != null;
        }

        public ImmutableMap<DeviceSerial, ImmutableMap<Integer, ImmutableMap<Long, ImmutablePair<LanReportDatum, LanReportDatum>>>> getDevicesInterfaceDataMap() {
            return devicesInterfaceDataMap;
        }
    }
}
