/*
 * Accumulates one interval's traffic totals (bytes, packets and an entry count) from flow data
 * records, reading each counter from whichever of several IPFIX or NetFlow v9 fields a record
 * carries. aggregateDataRecord uses the IPFIX element set when the record template's flow version
 * is IPFIX and the NetFlow v9 set otherwise. It tries a fixed fallback order for bytes and
 * packets, scales single-field values by an optional sampler multiplier, and adds the results into
 * three long fields. aggregate and getAggregatedValue offer keyed access to those same fields by
 * info element id. convertToFlexIntervalData hands the totals and the end time to
 * FlexIntervalDataImpl, and compareTo orders instances by byte total.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexFastByteIntervalDataImpl extends FlexFastByteIntervalData {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Each counter element is resolved once per flow version, so per record aggregateDataRecord
     * only chooses between two prebuilt constants; any version other than IPFIX falls to the
     * NetFlow v9 constant because the choice rests on isIpfix alone.
     */
    private static final InfoElement<UnsignedLong> IPFIX_OUT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.OUT_BYTES);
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


    /**
     * Grows by TOTAL_FLOWS_EXP values from records, by one per addEntryCount call, and by
     * aggregate calls; setEntryCount replaces it outright.
     */
    private long entryCount;

    /**
     * Running sum of byte counts; it holds both sampler-scaled single-field values and unscaled
     * ART client plus server sums.
     */
    private long bytesAggregate;

    private long packetsAggregate;

    /**
     * Only the end of the interval is kept; the start-time setter is a no-op and its getter
     * returns 0.
     */
    private long intervalEndTime;

    public FlexFastByteIntervalDataImpl() {
    }

    /**
     * The int argument is widened to long, so end times beyond the int range must go through
     * setIntervalEndTime instead.
     */
    public FlexFastByteIntervalDataImpl(int intervalEndTime) {
        this.intervalEndTime = intervalEndTime;
    }

    /**
     * Copies all four fields, giving copy() an independent instance whose later aggregation does
     * not touch the source.
     */
    public FlexFastByteIntervalDataImpl(FlexFastByteIntervalDataImpl flexIntervalData) {
        entryCount = flexIntervalData.entryCount;
        bytesAggregate = flexIntervalData.bytesAggregate;
        packetsAggregate = flexIntervalData.packetsAggregate;
        intervalEndTime = flexIntervalData.intervalEndTime;
    }

    @Override
    public FlexFastByteIntervalDataImpl newInstance() {
        // Unlike copy(), the new instance starts with zero totals and an end time of 0.
        return new FlexFastByteIntervalDataImpl();
    }

    @Override
    public FlexFastByteIntervalDataImpl copy() {
        return new FlexFastByteIntervalDataImpl(this);
    }

    @Override
    public FlexIntervalData convertToFlexIntervalData(FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
        // The interval start time is not passed on, since this class does not keep one.
        return FlexIntervalDataImpl.convertFastByteInterval(flexAggregationDefinition, intervalEndTime, bytesAggregate, packetsAggregate, entryCount);
    }

    @Override
    public void aggregateDataRecord(FlexDataRecord dataRecord, boolean isUsingLongTermStore, Integer samplerMultiplier, MutableBoolean samplerMultiplierUsed) {
        // The three counters are read in separate try blocks, so an InvalidDataException while
        // reading bytes is logged and packets and entry count are still aggregated for the same
        // record.
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        boolean isIpfix = flowVersion == FlowVersion.IPFIX;

        InfoElement<UnsignedLong> infoElementToGet;
        if (isIpfix) {
            infoElementToGet = IPFIX_OUT_BYTES;
        } else {
            infoElementToGet = NETFLOW_OUT_BYTES;
        }
        try {
            // Bytes are looked up in order: out bytes, then in bytes, then in permanent bytes, and
            // finally the ART client and server byte pair; the first non-null single field wins.
            UnsignedLong byteUnsignedLongValue = dataRecord.readFieldValueOrNull(infoElementToGet);

            if (byteUnsignedLongValue == null) {
                if (isIpfix) {
                    infoElementToGet = IPFIX_IN_BYTES;
                } else {
                    infoElementToGet = NETFLOW_IN_BYTES;
                }
                byteUnsignedLongValue = dataRecord.readFieldValueOrNull(infoElementToGet);
                if (byteUnsignedLongValue == null) {
                    if (isIpfix) {
                        infoElementToGet = IPFIX_IN_PERMANENT_BYTES;
                    } else {
                        infoElementToGet = NETFLOW_IN_PERMANENT_BYTES;
                    }
                    byteUnsignedLongValue = dataRecord.readFieldValueOrNull(infoElementToGet);

                    if (byteUnsignedLongValue == null) {
                        InfoElement<UnsignedLong> artClientBytesInfoElement;
                        if (isIpfix) {
                            artClientBytesInfoElement = IPFIX_ART_CLIENT_BYTES;
                        } else {
                            artClientBytesInfoElement = NETFLOW_ART_CLIENT_BYTES;
                        }

                        // The server byte field is read only when the client field is present, and
                        // the pair is added only when both values are present.
                        UnsignedLong clientBytesValue = dataRecord.readFieldValueOrNull(artClientBytesInfoElement);
                        if (clientBytesValue != null) {
                            InfoElement<UnsignedLong> artServerBytesInfoElement;
                            if (isIpfix) {
                                artServerBytesInfoElement = IPFIX_ART_SERVER_BYTES;
                            } else {
                                artServerBytesInfoElement = NETFLOW_ART_SERVER_BYTES;
                            }
                            UnsignedLong serverBytesValue = dataRecord.readFieldValueOrNull(artServerBytesInfoElement);
                            if (clientBytesValue != null && serverBytesValue != null) {
                                // This sum bypasses the sampler multiplier and leaves
                                // samplerMultiplierUsed untouched: client 1200 and server 3400 add
                                // 4600 whatever the multiplier is.
                                aggregateBytes(clientBytesValue.longValue() + serverBytesValue.longValue());
                            }
                        }

                        // Clearing the element marks the record as handled by the ART branch, so
                        // the shared block below adds nothing more for it.
                        infoElementToGet = null;
                    }
                }
            }

            // Reached with a value from one of the first three byte fields. With 1500 bytes and a
            // multiplier of 100, 150000 is added and the flag is set.
            if (byteUnsignedLongValue != null && infoElementToGet != null) {
                long byteValue = byteUnsignedLongValue.longValue();
                if (samplerMultiplier != null) {
                    if (samplerMultiplierUsed != null) {
                        // The flag is only ever set to true here, never reset, so a caller-owned
                        // MutableBoolean reports whether any value in a run of records was scaled.
                        samplerMultiplierUsed.set(true);
                    }
                    byteValue *= samplerMultiplier;
                }
                aggregateBytes(byteValue);
            }
        } catch (InvalidDataException e) {
            // Adding happens only after every read for the record, so a failure on any read leaves
            // bytesAggregate unchanged for that record.
            LOGGER.error("invalid byte data", e);
        }

        if (isIpfix) {
            infoElementToGet = IPFIX_OUT_PKTS;
        } else {
            infoElementToGet = NETFLOW_OUT_PKTS;
        }

        try {
            // Packets follow the same pattern with a shorter chain: out packets, then in packets,
            // then the ART client and server packet pair.
            UnsignedLong packetUnsignedLongValue = dataRecord.readFieldValueOrNull(infoElementToGet);
            if (packetUnsignedLongValue == null) {
                if (isIpfix) {
                    infoElementToGet = IPFIX_IN_PKTS;
                } else {
                    infoElementToGet = NETFLOW_IN_PKTS;
                }

                packetUnsignedLongValue = dataRecord.readFieldValueOrNull(infoElementToGet);
                if (packetUnsignedLongValue == null) {
                    // These two elements are looked up on each call with the record's own flow
                    // version, rather than taken from the constants above.
                    InfoElement<UnsignedLong> artClientPacketsInfoElement = SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.ART_CLIENT_PACKETS_IOSXE);
                    InfoElement<UnsignedLong> artServerPacketsInfoElement = SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.ART_SERVER_PACKETS_IOSXE);

                    UnsignedLong clientsValue = dataRecord.readFieldValueOrNull(artClientPacketsInfoElement);
                    UnsignedLong serverValue = dataRecord.readFieldValueOrNull(artServerPacketsInfoElement);
                    if (clientsValue != null && serverValue != null) {
                        // As with bytes, the ART packet sum is added unscaled, and only when both
                        // client and server values are present.
                        aggregatePackets(clientsValue.longValue() + serverValue.longValue());
                    }
                    infoElementToGet = null;
                }
            }
            if (packetUnsignedLongValue != null && infoElementToGet != null) {
                long packetValue = packetUnsignedLongValue.longValue();
                if (samplerMultiplier != null) {
                    if (samplerMultiplierUsed != null) {
                        samplerMultiplierUsed.set(true);
                    }
                    packetValue *= samplerMultiplier;
                }
                // A single-field packet value is scaled like the byte value: 20 packets with
                // multiplier 100 add 2000.
                aggregatePackets(packetValue);
            }
        } catch (InvalidDataException e) {
            LOGGER.error("invalid byte data", e);
        }

        if (isIpfix) {
            infoElementToGet = IPFIX_TOTAL_FLOWS_EXP;
        } else {
            infoElementToGet = NETFLOW_TOTAL_FLOWS_EXP;
        }
        try {
            // The exported-flows total is added without any sampler scaling; a record lacking the
            // field leaves entryCount unchanged.
            UnsignedLong totalValues = dataRecord.readFieldValueOrNull(infoElementToGet);
            if (totalValues != null) {
                aggregateEntryCount(totalValues.longValue());
            }
        } catch (InvalidDataException e) {
            LOGGER.error("invalid byte data", e);
        }
    }

    /**
     * Overwrites rather than adds, discarding counts gathered so far.
     */
    public void setEntryCount(long entryCount) {
        this.entryCount = entryCount;
    }

    @Override
    public void addEntryCount() {
        this.entryCount += 1;
    }

    @Override
    public long getEntryCount() {
        return entryCount;
    }

    @Override
    public void setIntervalStartTime(long intervalStartTime) {
    }

    @Override
    public long getIntervalStartTime() {
        return 0;
    }

    @Override
    public void setIntervalEndTime(long intervalEndTime) {
        this.intervalEndTime = intervalEndTime;
    }

    @Override
    public long getIntervalEndTime() {
        return intervalEndTime;
    }

    @Override
    protected void aggregateBytes(long value) {
        bytesAggregate += value;
    }

    @Override
    protected void aggregatePackets(long value) {
        packetsAggregate += value;
    }

    @Override
    protected void aggregateEntryCount(long value) {
        entryCount += value;
    }

    @Override
    public long getBytes() {
        return bytesAggregate;
    }

    @Override
    public long getPackets() {
        return packetsAggregate;
    }

    @Override
    public void aggregate(InfoElementId infoElementId, long value) {
        // Only the version-independent OUT_BYTES, OUT_PKTS and TOTAL_FLOWS_EXP ids are matched;
        // any other id, including in-bytes or in-packets ids, is ignored and changes nothing.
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
        // Mirrors aggregate: the same three ids map to the three totals, and any other id yields
        // null, which compareTo treats as a missing value.
        if (SnmpInfoElements.OUT_BYTES.getId().equals(aggregatedInfoElementId)) {
            return bytesAggregate;
        } else if (SnmpInfoElements.OUT_PKTS.getId().equals(aggregatedInfoElementId)) {
            return packetsAggregate;
        } else if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(aggregatedInfoElementId)) {
            return entryCount;
        } else {
            return null;
        }
    }

    @Override
    public int compareTo(FlexIntervalData object) {
        // An argument of any other FlexIntervalData type compares as equal rather than raising an
        // error.
        if (!(object instanceof  FlexFastByteIntervalDataImpl)) {
            return 0;
        }
        FlexFastByteIntervalDataImpl flexIntervalData = (FlexFastByteIntervalDataImpl) object;
        // Comparaison des agrégats
        InfoElementId comparableInfoElementId = SnmpInfoElements.OUT_BYTES.getId();
        // Because the id is OUT_BYTES, both lookups return the byte totals, so the final branch
        // decides: 5000 bytes against 3000 gives a positive result.
        Long thisVal = getAggregatedValue(comparableInfoElementId);
        Long anotherVal = flexIntervalData.getAggregatedValue(comparableInfoElementId);
        if (thisVal == null && anotherVal == null) {
            if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(comparableInfoElementId)) {
                return Long.valueOf(getEntryCount()).compareTo(object.getEntryCount());
            } else {
                return 0;
            }
        } else if (thisVal != null && anotherVal == null) {
            // A present value sorts above a missing one, and a missing one sorts below, so
            // intervals without data come first in ascending order.
            return 1;
        } else if (thisVal == null && anotherVal != null) {
            return -1;
        } else {
            return thisVal.compareTo(anotherVal);
        }
    }
}
