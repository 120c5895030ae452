/*
 * Computes, for one device serial and time range, each selected interface's average inbound and
 * outbound rate over the whole range and over a daily working window, plus per-direction QoS
 * class-drop flags and top-level policy names. call() first creates per-interface averagers for
 * the selected interfaces. It then streams interface counter records and turns each consecutive
 * pair of samples into a rate. Next it streams policy class records to track drop counters per QoS
 * object. Finally it folds the averagers into maps keyed by interface name. All results live in
 * instance maps filled during call(), so the public getters only hold data once call() has
 * finished.
 */
package com.melritix.lanet.node.distribution.qos;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.AverageAggregator;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.netflow.util.FileNameUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.core.tech.snmp.store.ErrorWrapException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.qos.QosOptionsManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.InterfaceOptionsManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QueryBandwidthAndClassDropsTask {
    private static final Logger LOGGER = LogManager.getLogger();

    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final FlowStore snmpStore;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final SdfConfigManager configManager;
    private final DeviceSerial serial;
    private final long startDate;
    private final long endDate;

    /**
     * Returned by the policy-name getters for interfaces where no top-level policy record was seen
     * in that direction.
     */
    private static String NO_POLICY_NAME = "";

    private InterfaceOptionsManager interfaceOptions;
    private QosOptionsManager qosOptions;

    /**
     * Offsets added to the day start: 32400000 ms is 9 hours and 61200000 ms is 17 hours.
     */
    private static final long MILLIS_FOR_NINE_AM = 32400000L;
    private static final long MILLIS_FOR_FIVE_PM = 61200000L;
    private final long workStartTime;
    private final long workEndTime;

    /**
     * One shared factory; each interface, direction and window gets its own Aggregate from it.
     */
    private final AverageAggregator<Float> aggregator = new AverageAggregator(Float.class);

    /**
     * Keyed by interface name and filled only by processBandwidthResults; an interface is absent
     * when it was not selected or its average is negative.
     */
    private final Map<String, Float> inputBandwidthMap = new HashMap<>();
    private final Map<String, Float> outputBandwidthMap = new HashMap<>();
    private final Map<String, Float> workingHoursInputBandwidthMap = new HashMap<>();
    private final Map<String, Float> workingHoursOutputBandwidthMap = new HashMap<>();

    /**
     * Keyed by ifIndex and seeded in initialize only for selected interfaces, so a containsKey
     * check on inBitRateAveragerMap also acts as the selection filter for counter records.
     */
    private final Map<Integer, Aggregate<Float, Float>> inBitRateAveragerMap = new HashMap<>();
    private final Map<Integer, Aggregate<Float, Float>> inBitRateWorkingAveragerMap = new HashMap<>();
    private final Map<Integer, Aggregate<Float, Float>> outBitRateAveragerMap = new HashMap<>();
    private final Map<Integer, Aggregate<Float, Float>> outBitRateWorkingAveragerMap = new HashMap<>();
    /**
     * Previous counter sample per ifIndex; a rate needs two samples, so the first record for an
     * interface only seeds these maps.
     */
    private final Map<Integer, DataValue<Long>> lastInStatsMap = new HashMap<>();
    private final Map<Integer, DataValue<Long>> lastOutStatsMap = new HashMap<>();

    /**
     * Interfaces that already have drops in both directions; later class records for them are
     * ignored.
     */
    private Set<String> doneInterfaces = new HashSet<>();
    /**
     * Previous drop-counter sample per QoS object and ifIndex, kept separately per direction so an
     * ingress and an egress class with the same key do not overwrite each other.
     */
    private Map<QosInterfaceClassKey, DataValue<Long>> prevInStatsMap = new HashMap<>();
    private Map<QosInterfaceClassKey, DataValue<Long>> prevOutStatsMap = new HashMap<>();

    private Map<String, Boolean> hasInDropsMap = new HashMap<>();
    private Map<String, Boolean> hasOutDropsMap = new HashMap<>();

    private Map<String, String> inPolicyNameMap = new HashMap<>();
    private Map<String, String> outPolicyNameMap = new HashMap<>();

    public QueryBandwidthAndClassDropsTask(FlowStore snmpStore, SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager, HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager configManager, DeviceSerial serial, long startDate, long endDate) throws DataAccessException {
        this.snmpStore = snmpStore;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.configManager = configManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.serial = serial;
        this.startDate = startDate;
        this.endDate = endDate;

        // With a one-day resolution (86400000 ms), the window runs from the aligned day of endDate
        // plus 9 h to that day plus 17 h; a sample at exactly day start + 61200000 still counts.
        long zeroTimeForDay = FileNameUtils.adjustTimeToResolution(endDate, 86400000L);
        this.workStartTime = zeroTimeForDay + MILLIS_FOR_NINE_AM;
        this.workEndTime = zeroTimeForDay + MILLIS_FOR_FIVE_PM;
    }

    /**
     * initialize must run first, because call2 reads interfaceOptions and qosOptions and uses the
     * averager maps to pick selected interfaces.
     */
    public void call() {
        this.initialize();
        this.call2();
    }

    private void initialize() {
        this.interfaceOptions = SnmpStoreCalcUtils.getInterfaceOptions(this.historicalDeviceInfoService, this.configManager, this.serial, false);
        Map<Integer, String> indexToName = this.interfaceOptions.getIfIndexToInterfaceNameMap();

        this.qosOptions = QosOptionsManager.createQosOptionsManager(this.snmpStore, this.serial, this.startDate, this.endDate);

        // Only interfaces whose name is in the selected set get averagers. All four maps receive
        // the same keys, so any index found in inBitRateAveragerMap also finds its other three
        // averagers.
        for (Map.Entry<Integer, String> e : indexToName.entrySet()) {
            if (!this.interfaceOptions.getSelectedInterfaces().contains(e.getValue())) {
                continue;
            }
            Integer idx = e.getKey();
            this.inBitRateAveragerMap.put(idx, this.aggregator.createAggregate());
            this.inBitRateWorkingAveragerMap.put(idx, this.aggregator.createAggregate());
            this.outBitRateAveragerMap.put(idx, this.aggregator.createAggregate());
            this.outBitRateWorkingAveragerMap.put(idx, this.aggregator.createAggregate());
        }
    }

    private void call2() {
        // Counter records are consumed first and class-drop records second, each in its own
        // try-with-resources so the iterator is closed however the loop ends.
        try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryInterfaceStat(this.snmpStore, this.snmpStoreSchemaVersionManager, Arrays.asList(this.serial), this.startDate, this.endDate)){
            while (iterator.hasNext()) {
                try {
                    DataRecord dr = iterator.next();
                    this.processBandwidthRecord(dr);
                } catch (Exception e) {
                    LOGGER.error("", e);
                }
            }
        }
        try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryPolicyClassHistoricalChartData(this.snmpStore, Arrays.asList(this.serial), this.startDate, this.endDate)) {
            while (iterator.hasNext()) {
                try {
                    DataRecord dr = iterator.next();
                    this.processClassDropsRecord(dr);
                } catch (Exception e) {
                    LOGGER.error("", e);
                }
            }
        }

        // Averages are only final after every counter record has been seen, so this runs last.
        this.processBandwidthResults();
    }

    private void processBandwidthRecord(DataRecord dr) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException, IllegalArgumentException {
        // Records without the high-capacity inbound counter carry no bandwidth data for this task.
        if (!dr.hasInfoElementId(SnmpInfoElements.IF_HC_IN_OCTETS.getId())) {
            return;
        }

        long time = dr.getTimeMillis();

        Integer ifindex = dr.<UnsignedInteger>readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();
        if (!this.inBitRateAveragerMap.containsKey(ifindex)) {
            return;
        }
        DataValue<Long> lastInValue = this.lastInStatsMap.get(ifindex);
        DataValue<Long> lastOutValue = this.lastOutStatsMap.get(ifindex);

        Aggregate<Float, Float> inBitRateAverager = this.inBitRateAveragerMap.get(ifindex);
        Aggregate<Float, Float> inBitRateWorkingAverager = this.inBitRateWorkingAveragerMap.get(ifindex);
        Aggregate<Float, Float> outBitRateAverager = this.outBitRateAveragerMap.get(ifindex);
        Aggregate<Float, Float> outBitRateWorkingAverager = this.outBitRateWorkingAveragerMap.get(ifindex);

        long inTime = dr.<DateTime>readFieldValue(SnmpInfoElements.IF_IN_OCTETS_POLL_TIME).getTime();
        long inBytes = dr.<UnsignedLong>readFieldValue(SnmpInfoElements.IF_HC_IN_OCTETS).longValue();
        DataValue<Long> inValue = DataValue.make(inTime, inBytes);

        long outTime = dr.<DateTime>readFieldValue(SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME).getTime();
        long outBytes = dr.<UnsignedLong>readFieldValue(SnmpInfoElements.IF_HC_OUT_OCTETS).longValue();
        DataValue<Long> outValue = DataValue.make(outTime, outBytes);

        // lastIn and lastOut are always written together, so checking only the inbound one tells
        // whether the interface has a previous sample at all.
        if (lastInValue == null) {
            this.lastInStatsMap.put(ifindex, inValue);
            this.lastOutStatsMap.put(ifindex, outValue);
            return;
        }

        try {
            // The rate pairs this sample with the previous one. If getKbpsRate throws
            // ErrorWrapException, the sample adds nothing to either average, but the last values
            // below are still replaced, so the next rate starts from this sample.
            Float inBitRate = SnmpStoreCalcUtils.getKbpsRate(inValue, lastInValue);
            inBitRateAverager.addElement(inBitRate);
            // Working time is judged from the record's own timestamp, not from the poll times used
            // for the rate.
            if (isWorkingTime(time)) {
                inBitRateWorkingAverager.addElement(inBitRate);
            }
        } catch (ErrorWrapException e) { /* skip */ }

        try {
            Float outBitRate = SnmpStoreCalcUtils.getKbpsRate(outValue, lastOutValue);
            outBitRateAverager.addElement(outBitRate);
            if (isWorkingTime(time)) {
                outBitRateWorkingAverager.addElement(outBitRate);
            }
        } catch (ErrorWrapException e) { /* skip */ }

        this.lastInStatsMap.put(ifindex, inValue);
        this.lastOutStatsMap.put(ifindex, outValue);
    }

    private void processBandwidthResults() {
        for (Integer ifindex : this.inBitRateAveragerMap.keySet()) {
            Aggregate<Float, Float> inBitRateAverager = this.inBitRateAveragerMap.get(ifindex);
            Aggregate<Float, Float> inBitRateWorkingAverager = this.inBitRateWorkingAveragerMap.get(ifindex);
            Aggregate<Float, Float> outBitRateAverager = this.outBitRateAveragerMap.get(ifindex);
            Aggregate<Float, Float> outBitRateWorkingAverager = this.outBitRateWorkingAveragerMap.get(ifindex);

            // An averager that never received an element may give null. ensureValue maps that to
            // 0.0, so an interface with no usable rates still gets a 0.0 entry.
            Float averageInBitRate = ensureValue(inBitRateAverager.getAggregate());
            Float averageWorkingInBitRate = ensureValue(inBitRateWorkingAverager.getAggregate());
            Float averageOutBitRate = ensureValue(outBitRateAverager.getAggregate());
            Float averageWorkingOutBitRate = ensureValue(outBitRateWorkingAverager.getAggregate());

            String key = this.interfaceOptions.getIfIndexToInterfaceNameMap().get(ifindex);

            // includeValue keeps zero and positive averages and drops negative ones, which leaves
            // the interface absent from that result map.
            if (includeValue(averageInBitRate)) {
                this.inputBandwidthMap.put(key, averageInBitRate);
            }
            if (includeValue(averageWorkingInBitRate)) {
                this.workingHoursInputBandwidthMap.put(key, averageWorkingInBitRate);
            }
            if (includeValue(averageOutBitRate)) {
                this.outputBandwidthMap.put(key, averageOutBitRate);
            }
            if (includeValue(averageWorkingOutBitRate)) {
                this.workingHoursOutputBandwidthMap.put(key, averageWorkingOutBitRate);
            }
        }
    }

    /**
     * Both bounds are inclusive. Because they are absolute times, only samples on the day derived
     * from endDate can qualify.
     */
    private boolean isWorkingTime(long time) {
        return time >= this.workStartTime && time <= this.workEndTime;
    }

    /**
     * This unboxes value, so callers pass it through ensureValue first.
     */
    private static boolean includeValue(Float value) {
        return value >= 0.0f;
    }

    private static Float ensureValue(Float value) {
        return value != null ? value : 0.0f;
    }

    /**
     * Returns null before call() has completed, and for any interface without an included average.
     */
    public Float getInputBandwidth(String interfaceName) {
        return this.inputBandwidthMap.get(interfaceName);
    }

    public Float getOutputBandwidth(String interfaceName) {
        return this.outputBandwidthMap.get(interfaceName);
    }

    public Float getWorkingHoursInputBandwidth(String interfaceName) {
        return this.workingHoursInputBandwidthMap.get(interfaceName);
    }

    public Float getWorkingHoursOutputBandwidth(String interfaceName) {
        return this.workingHoursOutputBandwidthMap.get(interfaceName);
    }

    /**
     * Identifies one QoS object on one interface. The constructor takes qosObjectsIndex before
     * ifindex, the reverse of the field order, so callers must keep that order. The class is
     * non-static so that toString can print the outer task's serial.
     */
    private class QosInterfaceClassKey {
        private Integer ifindex;
        private Integer qosObjectsIndex;

        public QosInterfaceClassKey(Integer qosObjectsIndex, Integer ifindex) {
            this.ifindex = ifindex;
            this.qosObjectsIndex = qosObjectsIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (o == this) return true;
            if (!(o instanceof QosInterfaceClassKey)) return false;
            QosInterfaceClassKey k = (QosInterfaceClassKey) o;
            // Both fields must match, compared null-safely, which matches the fields hashCode
            // combines.
            return Objects.equals(this.ifindex, k.ifindex) && Objects.equals(this.qosObjectsIndex, k.qosObjectsIndex);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(ifindex) ^ Objects.hash(qosObjectsIndex);
        }

        @Override
        public String toString() {
            return "Key[" + QueryBandwidthAndClassDropsTask.this.serial.getSerialString() + ", ifindex=" + this.ifindex + ", qosObjectsIndex=" + this.qosObjectsIndex + "]";
        }
    }

    private void processClassDropsRecord(DataRecord dr) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException, IllegalArgumentException {
        if (!dr.hasInfoElementId(SnmpInfoElements.CB_QOS_CM_DROP_BYTE64.getId())) {
            return;
        }

        Integer ifindex = dr.<UnsignedInteger>readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();

        String interfaceName = this.interfaceOptions.getIfIndexToInterfaceNameMap().get(ifindex);
        // An interface unknown to the options map falls back to its decimal ifIndex: index 7
        // becomes "7". It is then processed only if that string is in the selected set.
        if (interfaceName == null) {
            interfaceName = "" + ifindex;
        }

        // Once an interface has drops in both directions, nothing more about it is read, including
        // policy names from later records.
        if (!this.interfaceOptions.getSelectedInterfaces().contains(interfaceName) || this.doneInterfaces.contains(interfaceName)) {
            return;
        }

        InterfaceDirection direction = SnmpStoreCalcUtils.getDirection(dr.<Byte>readFieldValue(SnmpInfoElements.POLICY_DIRECTION));
        // Any direction other than INPUT is handled as egress.
        boolean isIngressRecord = InterfaceDirection.INPUT.equals(direction);

        // Top-level policy record: remember the policy name for this interface and direction
        if (dr.<UnsignedInteger>readFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX).getUnsignedValue()
                == dr.<UnsignedInteger>readFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_INDEX).getUnsignedValue()
                || dr.<UnsignedInteger>readFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX).getUnsignedValue()
                == 0) {
            // The name comes from qosOptions by config index, with the index's decimal string as
            // fallback. A later top-level record for the same interface and direction replaces it.
            Integer configIndex = dr.<UnsignedInteger>readFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX).getUnsignedValue();
            String policyName = this.qosOptions.getName(configIndex, "" + configIndex);
            putInPolicyMap(interfaceName, policyName, isIngressRecord);
        }

        Integer qosObjectsIndex = dr.<UnsignedInteger>readFieldValue(SnmpInfoElements.QOS_OBJECTS_INDEX).getUnsignedValue();
        QosInterfaceClassKey key = new QosInterfaceClassKey(qosObjectsIndex, ifindex);

        long dropTime = dr.<DateTime>readFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_BYTE_POLL_TIME).getTime();
        Long dropBytes = dr.<UnsignedLong>readFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_BYTE64).longValue();
        DataValue<Long> dropValue = DataValue.make(dropTime, dropBytes);

        DataValue<Long> prevStats = isIngressRecord ? this.prevInStatsMap.get(key) : this.prevOutStatsMap.get(key);
        // With no earlier sample for this key and direction, the sample is paired with itself
        // rather than skipped.
        if (prevStats == null) {
            prevStats = dropValue;
        }
        // The previous value is replaced before the rate is computed, so it advances even when
        // getRate64 throws.
        putPrevStatsMap(key, dropValue, isIngressRecord);
        try {
            Float dropRate = SnmpStoreCalcUtils.getRate64(dropValue, prevStats, 8);
            // Any positive rate marks the direction. On ErrorWrapException the flags stay as they
            // were.
            boolean hasDrops = dropRate > 0.0f;
            putHasDropsMap(interfaceName, hasDrops, isIngressRecord);
        } catch (ErrorWrapException e) { /* skip */ }

        // An interface is only marked done once both directions have shown drops; one-sided drops
        // keep its later records in play.
        if (Boolean.TRUE.equals(this.hasInDropsMap.get(interfaceName)) && Boolean.TRUE.equals(this.hasOutDropsMap.get(interfaceName))) {
            this.doneInterfaces.add(interfaceName);
        }
    }

    /**
     * Last write wins, so the newest top-level record per interface and direction decides the
     * reported name.
     */
    private void putInPolicyMap(String interfaceName, String policyName, boolean ingress) {
        if (ingress) {
            this.inPolicyNameMap.put(interfaceName, policyName);
        } else {
            this.outPolicyNameMap.put(interfaceName, policyName);
        }
    }

    private void putPrevStatsMap(QosInterfaceClassKey key, DataValue<Long> dropValue, boolean ingress) {
        if (ingress) {
            this.prevInStatsMap.put(key, dropValue);
        } else {
            this.prevOutStatsMap.put(key, dropValue);
        }
    }

    /**
     * The first call for an interface sets both directions to FALSE, so both flags exist even if
     * only one direction ever reports. After that, a flag only moves from FALSE to TRUE, never
     * back.
     */
    private void putHasDropsMap(String interfaceName, boolean hasDrops, boolean ingress) {
        if (!hasInDropsMap.containsKey(interfaceName)) {
            this.hasInDropsMap.put(interfaceName, Boolean.FALSE);
            this.hasOutDropsMap.put(interfaceName, Boolean.FALSE);
        }
        if (hasDrops) {
            if (ingress) {
                this.hasInDropsMap.put(interfaceName, Boolean.TRUE);
            } else {
                this.hasOutDropsMap.put(interfaceName, Boolean.TRUE);
            }
        }
    }

    /**
     * Unknown interfaces report false. Stored values are never null, since only Boolean constants
     * are put.
     */
    public boolean hasInClassDrops(String interfaceName) {
        if (this.hasInDropsMap.containsKey(interfaceName)) {
            return this.hasInDropsMap.get(interfaceName);
        }
        return false;
    }

    /**
     * Returns NO_POLICY_NAME when no top-level inbound policy record was kept for this interface.
     */
    public String getInPolicyName(String interfaceName) {
        if (this.inPolicyNameMap.containsKey(interfaceName)) {
            return this.inPolicyNameMap.get(interfaceName);
        }
        return NO_POLICY_NAME;
    }

    /**
     * Same lookup as hasInClassDrops against the egress flags that putHasDropsMap maintains.
     */
    public boolean hasOutClassDrops(String interfaceName) {
        if (this.hasOutDropsMap.containsKey(interfaceName)) {
            return this.hasOutDropsMap.get(interfaceName);
        }
        return false;
    }

    /**
     * Returns NO_POLICY_NAME when no top-level egress policy record was kept for this interface.
     */
    public String getOutputPolicyName(String interfaceName) {
        if (this.outPolicyNameMap.containsKey(interfaceName)) {
            return this.outPolicyNameMap.get(interfaceName);
        }
        return NO_POLICY_NAME;
    }
}
