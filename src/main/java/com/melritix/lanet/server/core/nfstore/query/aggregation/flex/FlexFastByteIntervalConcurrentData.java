/*
 * Accumulates byte, packet and flow-count totals for one time interval from flow data records,
 * keeping each total in its own AtomicLong so several threads can add to one instance.
 * aggregateDataRecord takes the flow version from the record's template, reads a byte count
 * through a chain of fallback elements, then a packet count the same way, then the exported-flow
 * count, and adds each through the aggregate hooks declared by the abstract parent. The parent's
 * aggregateFlexIntervalData merges another instance through those same hooks.
 * convertToFlexIntervalData hands the end time and the three totals to the general interval type;
 * no start time is kept.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexFastByteIntervalConcurrentData extends FlexFastByteIntervalData {
    private static final Logger LOGGER = LogManager.getLogger();

    //
    // Fields required for fast path
    //

    private static final InfoElement<UnsignedLong> IPFIX_OUT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.OUT_BYTES);
    /**
     * Each element is resolved once at class load in an IPFIX form and a NetFlow v9 form, and
     * aggregateDataRecord picks one of each pair by the record's flow version.
     */
    private static final InfoElement<UnsignedLong> NETFLOW_OUT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUT_BYTES);
    private static final InfoElement<UnsignedLong> IPFIX_IN_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.IN_BYTES);
    private static final InfoElement<UnsignedLong> NETFLOW_IN_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IN_BYTES);
    private static final InfoElement<UnsignedLong> IPFIX_IN_PERMANENT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.IN_PERMANENT_BYTES);
    private static final InfoElement<UnsignedLong> NETFLOW_IN_PERMANENT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IN_PERMANENT_BYTES);

    private static final InfoElement<UnsignedLong> IPFIX_ART_CLIENT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.ART_CLIENT_BYTES);
    private static final InfoElement<UnsignedLong> NETFLOW_ART_CLIENT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ART_CLIENT_BYTES);
    private static final InfoElement<UnsignedLong> IPFIX_ART_SERVER_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.ART_SERVER_BYTES);
    private static final InfoElement<UnsignedLong> NETFLOW_ART_SERVER_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ART_SERVER_BYTES);

    private static final InfoElement<UnsignedLong> IPFIX_OUT_PKTS = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.OUT_PKTS);
    private static final InfoElement<UnsignedLong> NETFLOW_OUT_PKTS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUT_PKTS);
    private static final InfoElement<UnsignedLong> IPFIX_IN_PKTS = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.IN_PKTS);
    private static final InfoElement<UnsignedLong> NETFLOW_IN_PKTS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IN_PKTS);

    private static final InfoElement<UnsignedLong> IPFIX_TOTAL_FLOWS_EXP = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.TOTAL_FLOWS_EXP);
    private static final InfoElement<UnsignedLong> NETFLOW_TOTAL_FLOWS_EXP = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.TOTAL_FLOWS_EXP);

    //
    // Aggregated info/elements values.
    //
    private final AtomicLong entryCount = new AtomicLong();
    /**
     * Each counter is atomic on its own, but they are not updated together, so a reader taking
     * several at once may see a record's bytes already added and its packets not yet.
     */
    private final AtomicLong bytesAggregate = new AtomicLong();
    private final AtomicLong packetsAggregate = new AtomicLong();
    private final AtomicLong intervalEndTime = new AtomicLong();

    public FlexFastByteIntervalConcurrentData() {
    }

    /**
     * The int end time is widened to long; the no-argument constructor leaves it at 0.
     */
    public FlexFastByteIntervalConcurrentData(int intervalEndTime) {
        this.intervalEndTime.set(intervalEndTime);
    }

    /**
     * The source counters are read one at a time, so copying an instance that other threads are
     * updating may mix values from different moments.
     */
    public FlexFastByteIntervalConcurrentData(FlexFastByteIntervalConcurrentData flexIntervalData) {
        entryCount.set(flexIntervalData.entryCount.get());
        bytesAggregate.set(flexIntervalData.bytesAggregate.get());
        packetsAggregate.set(flexIntervalData.packetsAggregate.get());
        intervalEndTime.set(flexIntervalData.intervalEndTime.get());
    }

    @Override
    public FlexFastByteIntervalConcurrentData newInstance() {
        // Unlike copy, this returns a zeroed instance with end time 0.
        return new FlexFastByteIntervalConcurrentData();
    }

    @Override
    public FlexFastByteIntervalConcurrentData copy() {
        return new FlexFastByteIntervalConcurrentData(this);
    }

    @Override
    public FlexIntervalData convertToFlexIntervalData(FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
        // The entry count passed on is the sum of exported-flow counts and addEntryCount
        // increments, not simply the number of records seen.
        return FlexIntervalDataImpl.convertFastByteInterval(flexAggregationDefinition, intervalEndTime.get(), bytesAggregate.get(), packetsAggregate.get(), entryCount.get());
    }

    @Override
    public void aggregateDataRecord(FlexDataRecord dataRecord, boolean isUsingLongTermStore, Integer samplerMultiplier, MutableBoolean samplerMultiplierUsed) {
        // Any version other than IPFIX falls to the NetFlow v9 elements in the lookups below.
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        boolean isIpfix = flowVersion == FlowVersion.IPFIX;

        //
        // Aggregate the bytes
        //
        InfoElement<UnsignedLong> infoElementToGet = isIpfix ? IPFIX_OUT_BYTES : NETFLOW_OUT_BYTES;
        // The first non-null of out bytes, in bytes and in permanent bytes wins; only if all three
        // are absent are the client and server ART byte elements tried.
        try {
            UnsignedLong byteUnsignedLongValue = dataRecord.readFieldValueOrNull(infoElementToGet);
            if (byteUnsignedLongValue == null) {
                infoElementToGet = isIpfix ? IPFIX_IN_BYTES : NETFLOW_IN_BYTES;
                byteUnsignedLongValue = dataRecord.readFieldValueOrNull(infoElementToGet);
                if (byteUnsignedLongValue == null) {
                    infoElementToGet = isIpfix ? IPFIX_IN_PERMANENT_BYTES : NETFLOW_IN_PERMANENT_BYTES;
                    byteUnsignedLongValue = dataRecord.readFieldValueOrNull(infoElementToGet);
                    if (byteUnsignedLongValue == null) {
                        // The ART total is added here directly, without the sampler multiplier and
                        // without setting samplerMultiplierUsed; client 1200 and server 800 adds
                        // 2000 even with a multiplier of 10. If either element is absent, nothing
                        // is added.
                        InfoElement<UnsignedLong> artClientBytesInfoElement = (isIpfix) ? IPFIX_ART_CLIENT_BYTES : NETFLOW_ART_CLIENT_BYTES;
                        UnsignedLong clientBytesValue = dataRecord.readFieldValueOrNull(artClientBytesInfoElement);
                        if (clientBytesValue != null) {
                            InfoElement<UnsignedLong> artServerBytesInfoElement = (isIpfix) ? IPFIX_ART_SERVER_BYTES : NETFLOW_ART_SERVER_BYTES;
                            UnsignedLong serverBytesValue = dataRecord.readFieldValueOrNull(artServerBytesInfoElement);
                            if (clientBytesValue != null && serverBytesValue != null) {
                                aggregateBytes(clientBytesValue.longValue() + serverBytesValue.longValue());
                            }
                        }

                        // Nothing will be in byteUnsignedLongValue, we've added the total to the aggregate.
                        infoElementToGet = null;
                    }
                }
            }

            // The null element marks the ART path, which has already added its own total.
            if (byteUnsignedLongValue != null && infoElementToGet != null) {
                long byteValue = byteUnsignedLongValue.longValue();
                // A multiplier of 100 turns 1500 sampled bytes into 150000; the flag tells the
                // caller sampling was applied, and a null flag holder is allowed. Long
                // multiplication wraps silently on overflow.
                if (samplerMultiplier != null) {
                    if (samplerMultiplierUsed != null) {
                        samplerMultiplierUsed.set(true);
                    }

                    byteValue = byteValue * samplerMultiplier;
                }

                aggregateBytes(byteValue);
            }
        } catch (InvalidDataException e) {
            // Only this section is skipped on a read failure, so packets and the flow count are
            // still aggregated.
            LOGGER.error("invalid byte data", e);
        }

        //
        // Aggregate the packets.
        //
        infoElementToGet = isIpfix ? IPFIX_OUT_PKTS : NETFLOW_OUT_PKTS;
        // Same chain as bytes: out packets, then in packets, then the ART client and server packet
        // elements.
        try {
            UnsignedLong packetUnsignedLongValue = dataRecord.readFieldValueOrNull(infoElementToGet);
            if (packetUnsignedLongValue == null) {
                infoElementToGet = isIpfix ? IPFIX_IN_PKTS : NETFLOW_IN_PKTS;
                packetUnsignedLongValue = dataRecord.readFieldValueOrNull(infoElementToGet);
                if (packetUnsignedLongValue == null) {

                    // These two elements are looked up on every call with the record's own flow
                    // version instead of coming from cached pairs.
                    InfoElement<UnsignedLong> artClientPacketsInfoElement = SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.ART_CLIENT_PACKETS_IOSXE);
                    InfoElement<UnsignedLong> artServerPacketsInfoElement = SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.ART_SERVER_PACKETS_IOSXE);

                    UnsignedLong clientsValue = dataRecord.readFieldValueOrNull(artClientPacketsInfoElement);
                    UnsignedLong serverValue = dataRecord.readFieldValueOrNull(artServerPacketsInfoElement);

                    if (clientsValue != null && serverValue != null) {
                        aggregatePackets(clientsValue.longValue() + serverValue.longValue());
                    }

                    // Nothing will be in packetUnsignedLongValue, we've manually added the totals already.
                    infoElementToGet = null;
                }
            }

            if (packetUnsignedLongValue != null && infoElementToGet != null) {
                long packetValue = packetUnsignedLongValue.longValue();
                // Same multiplier rule as for bytes; the ART packet sum above is not multiplied.
                if (samplerMultiplier != null) {
                    if (samplerMultiplierUsed != null) {
                        samplerMultiplierUsed.set(true);
                    }

                    packetValue = packetValue * samplerMultiplier;
                }

                aggregatePackets(packetValue);
            }
        } catch (InvalidDataException e) {
            LOGGER.error("invalid byte data", e);
        }

        //
        // Mark the flow aggregation count.
        //
        infoElementToGet = isIpfix ? IPFIX_TOTAL_FLOWS_EXP : NETFLOW_TOTAL_FLOWS_EXP;
        try {
            // A record without this element leaves the entry count unchanged.
            UnsignedLong totalFlows = dataRecord.readFieldValueOrNull(infoElementToGet);
            if (totalFlows != null) {
                aggregateEntryCount(totalFlows.longValue());
            }
        } catch (InvalidDataException e) {
            LOGGER.error("invalid byte data", e);
        }
    }

    /**
     * Overwrites the count instead of adding to it.
     */
    public void setEntryCount(long entryCount) {
        this.entryCount.set(entryCount);
    }

    @Override
    public void addEntryCount() {
        this.entryCount.getAndIncrement();
    }

    @Override
    public long getEntryCount() {
        return entryCount.get();
    }

    /**
     * No start time is stored: the setter discards its argument and the getter returns 0.
     */
    @Override
    public void setIntervalStartTime(long intervalStartTime) {

    }

    @Override
    public long getIntervalStartTime() {
        return 0;
    }

    @Override
    public void setIntervalEndTime(long intervalEndTime) {
        this.intervalEndTime.set(intervalEndTime);
    }

    @Override
    public long getIntervalEndTime() {
        return intervalEndTime.get();
    }

    @Override
    protected void aggregateBytes(long value) {
        // getAndAdd keeps concurrent additions from being lost.
        bytesAggregate.getAndAdd(value);
    }

    @Override
    protected void aggregatePackets(long value) {
        packetsAggregate.getAndAdd(value);
    }

    @Override
    protected void aggregateEntryCount(long value) {
        entryCount.getAndAdd(value);
    }

    @Override
    public long getBytes() {
        return bytesAggregate.get();
    }

    @Override
    public long getPackets() {
        return packetsAggregate.get();
    }

    @Override
    public void aggregate(InfoElementId infoElementId, long value) {
        // Matches only the three version-neutral ids and silently ignores any other; the byte,
        // packet and flow totals are keyed by these ids whichever element they were read from.
        if (SnmpInfoElements.OUT_BYTES.getId().equals(infoElementId)) {
            aggregateBytes(value);
        } else if (SnmpInfoElements.OUT_PKTS.getId().equals(infoElementId)) {
            aggregatePackets(value);
        } else if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(infoElementId)) {
            aggregateEntryCount(value);
        }
    }

    @Override
    public Long getAggregatedValue(InfoElementId aggregatedInfoElementId) {
        // Returns null for any id other than these three.
        if (SnmpInfoElements.OUT_BYTES.getId().equals(aggregatedInfoElementId)) {
            return bytesAggregate.get();
        } else if (SnmpInfoElements.OUT_PKTS.getId().equals(aggregatedInfoElementId)) {
            return packetsAggregate.get();
        } else if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(aggregatedInfoElementId)) {
            return entryCount.get();
        }

        return null;
    }

    @Override
    public int compareTo(FlexIntervalData object) {
        // An instance of any other type compares as equal.
        if (!(object instanceof FlexFastByteIntervalConcurrentData)) {
            return 0;
        }

        FlexFastByteIntervalConcurrentData flexIntervalData = (FlexFastByteIntervalConcurrentData) object;

        InfoElementId comparableInfoElementId = SnmpInfoElements.OUT_BYTES.getId();
        // The byte id always yields a value here, so the result is the comparison of byte totals:
        // 500 against 800 gives a negative number.
        Long thisVal = getAggregatedValue(comparableInfoElementId);
        Long anotherVal = flexIntervalData.getAggregatedValue(comparableInfoElementId);

        if (thisVal == null && anotherVal == null) {
            if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(comparableInfoElementId)) {
                return Long.valueOf(getEntryCount()).compareTo(object.getEntryCount());
            }

            // Since we expect thisVal and anotherVal to be null, we just compare 0.
            return 0;
        } else if (thisVal != null && anotherVal == null) {
            return 1;
        } else if (thisVal == null && anotherVal != null) {
            return -1;
        } else {
            return thisVal.compareTo(anotherVal);
        }
    }
}
