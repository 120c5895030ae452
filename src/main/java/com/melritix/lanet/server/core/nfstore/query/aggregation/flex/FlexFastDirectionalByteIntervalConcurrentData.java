/*
 * Accumulates flow traffic for one interval in three atomic counters: ingress bytes, egress bytes
 * and an entry/flow count, plus an interval end time. aggregateDataRecord reads each record's
 * direction field and asks getBytesBasedOnDirectionByte for a byte count, which walks a chain of
 * fallback fields and applies the sampler multiplier. The count is then added to the ingress
 * counter, the egress counter or both. aggregate and getAggregatedValue map the IN_BYTES,
 * OUT_BYTES and TOTAL_FLOWS_EXP ids onto the same counters, and aggregateFlexIntervalData merges
 * another instance's counters into this one. Each counter changes atomically on its own, so there
 * is no lock, but reading several counters gives no single consistent snapshot.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A simplified FlexIntervalData with a coarser data model.
 * <p/>
 * This implementation only keeps track of the sum of all inbound traffic and
 * the sum of all outbound traffic. There is no data structure to keep track of
 * all matching interfaces and the associated traffic.
 * <p/>
 * Also, this doesn't track IP level, i.e. aggregated networks and networks
 * are both ignored since it only has interval end time, flows and the
 * aggregate byte values.
 * <p/>
 * This implementation also uses atomic types and doesn't require synchronized
 * methods.
 */
public class FlexFastDirectionalByteIntervalConcurrentData implements FlexIntervalData {

    /**
     * Read failures are logged here and never rethrown, so a bad field only lowers the totals
     * instead of aborting aggregation.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Each element is resolved once per flow version; at record time IPFIX templates use the IPFIX
     * constant, and every other flow version uses the NetFlow v9 one.
     */
    private static final InfoElement<UnsignedLong> IPFIX_OUT_BYTES = SnmpInfoElements
            .getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.OUT_BYTES);
    private static final InfoElement<UnsignedLong> NETFLOW_OUT_BYTES = SnmpInfoElements
            .getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUT_BYTES);

    private static final InfoElement<UnsignedLong> IPFIX_IN_BYTES = SnmpInfoElements
            .getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.IN_BYTES);
    private static final InfoElement<UnsignedLong> NETFLOW_IN_BYTES = SnmpInfoElements
            .getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IN_BYTES);

    private static final InfoElement<UnsignedLong> NETFLOW_TOTAL_FLOWS_EXP = SnmpInfoElements
            .getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.TOTAL_FLOWS_EXP);
    private static final InfoElement<UnsignedLong> IPFIX_TOTAL_FLOWS_EXP = SnmpInfoElements
            .getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.TOTAL_FLOWS_EXP);

    /**
     * Grows three ways: addEntryCount adds one, while TOTAL_FLOWS_EXP values read from records or
     * passed to aggregate add their full amount. It therefore counts exported flows as well as
     * calls, and setEntryCount overwrites it.
     */
    private AtomicLong entryCount;

    /**
     * Sums grow only by getAndAdd with no bound check, so they wrap as Java long addition does
     * once past Long.MAX_VALUE.
     */
    private AtomicLong ingressBytesAggregate;
    private AtomicLong egressByteAggregate;

    /**
     * Starts at 0 unless set; the interval start time has no field at all.
     */
    private AtomicLong intervalEndTime;

    public FlexFastDirectionalByteIntervalConcurrentData() {
        entryCount = new AtomicLong();

        ingressBytesAggregate = new AtomicLong();
        egressByteAggregate = new AtomicLong();

        intervalEndTime = new AtomicLong();
    }

    /**
     * this() must run first so the atomic fields exist before the end time is stored in one of
     * them.
     */
    public FlexFastDirectionalByteIntervalConcurrentData(long intervalEndTime) {
        this();
        this.intervalEndTime.set(intervalEndTime);
    }

    /**
     * Copy constructor
     *
     * @param flexIntervalData the instance to copy
     */
    public FlexFastDirectionalByteIntervalConcurrentData(FlexFastDirectionalByteIntervalConcurrentData flexIntervalData) {

        // Builds fresh atomics from one read of each source counter, so later updates to either
        // instance never reach the other; if the source is being updated concurrently, the four
        // values may come from different moments.
        entryCount = new AtomicLong();
        entryCount.set(flexIntervalData.entryCount.get());

        ingressBytesAggregate = new AtomicLong();
        ingressBytesAggregate.set(flexIntervalData.ingressBytesAggregate.get());

        egressByteAggregate = new AtomicLong();
        egressByteAggregate.set(flexIntervalData.egressByteAggregate.get());

        intervalEndTime = new AtomicLong();
        intervalEndTime.set(flexIntervalData.intervalEndTime.get());
    }

    @Override
    public FlexFastDirectionalByteIntervalConcurrentData newInstance() {
        // Returns an empty instance whose end time is 0, not this instance's end time.
        return new FlexFastDirectionalByteIntervalConcurrentData();
    }

    @Override
    public FlexFastDirectionalByteIntervalConcurrentData copy() {
        return new FlexFastDirectionalByteIntervalConcurrentData(this);
    }

    @Override
    public FlexIntervalData convertToFlexIntervalData(FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
        // Each counter is read separately and passed as a plain long to the conversion.
        return FlexIntervalDataImpl.convertFastDirectionalBytEInterval(flexAggregationDefinition, intervalEndTime.get(),
                ingressBytesAggregate.get(), egressByteAggregate.get(), entryCount.get());
    }

    @Override
    public void aggregateDataRecord(FlexDataRecord dataRecord, boolean isUsingLongTermStore, Integer samplerMultiplier,
                                    MutableBoolean samplerMultiplierUsed) {
        // The template's flow version picks the element set for every lookup below: IPFIX elements
        // only for IPFIX, v9 elements otherwise.
        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        boolean isIpfix = flowVersion == FlowVersion.IPFIX;

        Byte direction = null;
        InfoElement<UnsignedByte> directionInfoElementToGet = FlowVersion.IPFIX == flowVersion ? SnmpInfoElements.DIRECTION
                : SnmpInfoElementsV9.DIRECTION;
        // An unreadable direction is logged and leaves direction null, so the record falls to the
        // both-directions branch below.
        try {
            UnsignedByte readFieldOrNull = dataRecord.readFieldValueOrNull(directionInfoElementToGet);
            if (readFieldOrNull != null) {
                direction = readFieldOrNull.getUnsignedValue();
            }
        } catch (InvalidDataException e1) {
            LOGGER.error("invalid byte data", e1);
        }
        // ingress
        if ((direction != null) && direction == 0) {
            // Direction 0 counts as ingress and asks for IN_BYTES, whose lookup still falls back
            // to out bytes when in bytes are absent.
            aggregateIngressByte(getBytesBasedOnDirectionByte(flowVersion, dataRecord, SnmpInfoElements.IN_BYTES.getId(), samplerMultiplier, samplerMultiplierUsed));
        }
        // egress
        else if ((direction != null) && direction == 1) {
            // Direction 1 counts as egress and asks for OUT_BYTES.
            aggregateEgressByte(getBytesBasedOnDirectionByte(flowVersion, dataRecord, SnmpInfoElements.OUT_BYTES.getId(), samplerMultiplier, samplerMultiplierUsed));
        }
        // unknown or both
        else {
            // Missing or any other direction: one count from the OUT_BYTES chain is added to both
            // sides. For example, a record with 500 out bytes and no direction adds 500 to ingress
            // and 500 to egress.
            long byteValue = getBytesBasedOnDirectionByte(flowVersion, dataRecord, SnmpInfoElements.OUT_BYTES.getId(), samplerMultiplier, samplerMultiplierUsed);
            aggregateIngressByte(byteValue);
            aggregateEgressByte(byteValue);
        }

        // Flow count is added only when the field is present; an absent or unreadable field leaves
        // entryCount unchanged.
        InfoElement<UnsignedLong> infoElementToGet = NETFLOW_TOTAL_FLOWS_EXP;
        if (isIpfix) {
            infoElementToGet = IPFIX_TOTAL_FLOWS_EXP;
        }
        try {
            final UnsignedLong longValue = dataRecord.readFieldValueOrNull(infoElementToGet);
            if (longValue != null) {
                aggregateFlows(longValue.longValue());
            }
        } catch (InvalidDataException e) {
            LOGGER.error("invalid byte data", e);
        }
    }

    /**
     * Finds a byte count by trying fields in order, starting with the requested direction. For
     * OUT_BYTES the order is out bytes, then in bytes, then in-permanent bytes, then ART client
     * plus ART server bytes; for IN_BYTES the first two swap. It returns 0 when none is present or
     * the id is neither. For example, an IPFIX record holding only in bytes = 1000, asked for
     * OUT_BYTES with multiplier 10, yields 10000.
     */
    private long getBytesBasedOnDirectionByte(FlowVersion flowVersion, FlexDataRecord dataRecord, InfoElementId infoElementId, Integer samplerMultiplier, MutableBoolean samplerMultiplierUsed) {
        if (SnmpInfoElements.OUT_BYTES.getId().equals(infoElementId)) {
            InfoElement<UnsignedLong> infoElementToGet = NETFLOW_OUT_BYTES;
            if (flowVersion == FlowVersion.IPFIX) {
                infoElementToGet = IPFIX_OUT_BYTES;
            }
            // When the preferred direction's field is absent, the opposite direction's field is
            // used as the next choice.
            if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                infoElementToGet = NETFLOW_IN_BYTES;
                if (FlowVersion.IPFIX.equals(flowVersion)) {
                    infoElementToGet = IPFIX_IN_BYTES;
                }
                if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                    infoElementToGet = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IN_PERMANENT_BYTES : SnmpInfoElementsV9.IN_PERMANENT_BYTES);
                    if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                        final InfoElement<UnsignedLong> artClientBytesInfoElement = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ART_CLIENT_BYTES : SnmpInfoElementsV9.ART_CLIENT_BYTES);
                        final InfoElement<UnsignedLong> artServerBytesInfoElement = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ART_SERVER_BYTES : SnmpInfoElementsV9.ART_SERVER_BYTES);
                        // fall back to the sum of ART client and server bytes
                        if (!dataRecord.hasInfoElementId(artClientBytesInfoElement.getId()) || !dataRecord.hasInfoElementId(artServerBytesInfoElement.getId())) {
                            return 0;
                        } else {
                            try {
                                // The ART sum is returned unscaled, e.g. client 300 plus server
                                // 200 gives 500 whatever the sampler multiplier is.
                                final UnsignedLong clientBytesValue = dataRecord.readFieldValue(artClientBytesInfoElement);
                                final UnsignedLong serverBytesValue = dataRecord.readFieldValue(artServerBytesInfoElement);
                                return clientBytesValue.longValue() + serverBytesValue.longValue();
                            } catch (InvalidDataException | NoSuchFieldException e) {
                                LOGGER.error("invalid byte data", e);
                            }
                        }
                    }
                }
            }
            // infoElementToGet now names the first present field of the chain; its value is scaled
            // below.
            try {
                long longValue = dataRecord.readFieldValue(infoElementToGet).longValue();

                // The shared flag is only ever set to true here, never cleared, so it records
                // whether any record in a batch was scaled.
                if (samplerMultiplier != null) {
                    if (samplerMultiplierUsed != null) samplerMultiplierUsed.set(true);
                    longValue *= samplerMultiplier;
                }

                return longValue;
            } catch (InvalidDataException | NoSuchFieldException e) {
                LOGGER.error("invalid byte data", e);
            }
        }
        // Mirror of the OUT_BYTES branch with in bytes preferred, out bytes next, then the same
        // in-permanent and ART fallbacks.
        if (SnmpInfoElements.IN_BYTES.getId().equals(infoElementId)) {
            InfoElement<UnsignedLong> infoElementToGet = NETFLOW_IN_BYTES;
            if (flowVersion == FlowVersion.IPFIX) {
                infoElementToGet = IPFIX_IN_BYTES;
            }
            if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                infoElementToGet = NETFLOW_OUT_BYTES;
                if (FlowVersion.IPFIX.equals(flowVersion)) {
                    infoElementToGet = IPFIX_OUT_BYTES;
                }
                if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                    infoElementToGet = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IN_PERMANENT_BYTES : SnmpInfoElementsV9.IN_PERMANENT_BYTES);
                    if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                        final InfoElement<UnsignedLong> artClientBytesInfoElement = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ART_CLIENT_BYTES : SnmpInfoElementsV9.ART_CLIENT_BYTES);
                        final InfoElement<UnsignedLong> artServerBytesInfoElement = (flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ART_SERVER_BYTES : SnmpInfoElementsV9.ART_SERVER_BYTES);
                        // fall back to the sum of ART client and server bytes
                        if (!dataRecord.hasInfoElementId(artClientBytesInfoElement.getId()) || !dataRecord.hasInfoElementId(artServerBytesInfoElement.getId())) {
                            return 0;
                        } else {
                            try {
                                final UnsignedLong clientBytesValue = dataRecord.readFieldValue(artClientBytesInfoElement);
                                final UnsignedLong serverBytesValue = dataRecord.readFieldValue(artServerBytesInfoElement);
                                return clientBytesValue.longValue() + serverBytesValue.longValue();
                            } catch (InvalidDataException | NoSuchFieldException e) {
                                LOGGER.error("invalid byte data", e);
                            }
                        }
                    }
                }
            }
            try {
                long longValue = dataRecord.readFieldValue(infoElementToGet).longValue();

                // Same scaling as the egress branch, e.g. 1200 bytes with multiplier 4 returns
                // 4800.
                if (samplerMultiplier != null) {
                    if (samplerMultiplierUsed != null) samplerMultiplierUsed.set(true);
                    longValue *= samplerMultiplier;
                }

                return longValue;
            } catch (InvalidDataException | NoSuchFieldException e) {
                LOGGER.error("invalid byte data", e);
            }
        }

        // Reached when the id is neither IN_BYTES nor OUT_BYTES, or after a logged read error on
        // the chosen field.
        return 0;
    }

    @Override
    public void aggregateFlexIntervalData(FlexIntervalData flexIntervalData) {

        // Instances of other FlexIntervalData types are ignored silently, leaving every counter
        // unchanged.
        if (!(flexIntervalData instanceof FlexFastDirectionalByteIntervalConcurrentData)) {
            return;
        }

        // Adds the other instance's three counters into this one; this instance's end time is
        // kept. Each add is atomic, but the three adds are separate steps.
        FlexFastDirectionalByteIntervalConcurrentData flexIntervalDataImpl =
                (FlexFastDirectionalByteIntervalConcurrentData) flexIntervalData;

        // Aggregate entries
        entryCount.getAndAdd(flexIntervalDataImpl.entryCount.get());

        // Aggregate byte info
        ingressBytesAggregate.getAndAdd(flexIntervalDataImpl.ingressBytesAggregate.get());
        egressByteAggregate.getAndAdd(flexIntervalDataImpl.egressByteAggregate.get());
    }

    /**
     * Overwrites the count, unlike addEntryCount and aggregate, which add to it.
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

    @Override
    public void setIntervalStartTime(long intervalStartTime) {
        // Not used by this implementation
    }

    @Override
    public long getIntervalStartTime() {
        // Not used by this implementation
        return 0;
    }

    @Override
    public void setIntervalEndTime(long intervalEndTime) {
        // Only the end time is stored; setIntervalStartTime discards its value.
        this.intervalEndTime.set(intervalEndTime);
    }

    @Override
    public long getIntervalEndTime() {
        return intervalEndTime.get();
    }

    /**
     * Each helper is a single atomic add, safe to call from several threads without locking.
     */
    private void aggregateIngressByte(long value) {
        ingressBytesAggregate.getAndAdd(value);
    }

    private void aggregateEgressByte(long value) {
        egressByteAggregate.getAndAdd(value);
    }

    private void aggregateFlows(long value) {
        entryCount.getAndAdd(value);
    }

    /**
     * Values are added exactly as given, with no sampler scaling; any id other than the three
     * handled is ignored.
     */
    @Override
    public void aggregate(InfoElementId infoElementId, long value) {

        if (SnmpInfoElements.IN_BYTES.getId().equals(infoElementId)) {
            // Aggregate ingress bytes
            aggregateIngressByte(value);
            return;
        }

        if (SnmpInfoElements.OUT_BYTES.getId().equals(infoElementId)) {
            // Aggregate egress bytes
            aggregateEgressByte(value);
            return;
        }

        if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(infoElementId)) {
            // Aggregate entries
            aggregateFlows(value);
            return;
        }
    }

    @Override
    public Long getAggregatedValue(InfoElementId aggregatedInfoElementId) {
        // Returns null, not 0, for any id other than the three kept here.
        if (SnmpInfoElements.IN_BYTES.getId().equals(aggregatedInfoElementId)) {
            return ingressBytesAggregate.get();
        } else if (SnmpInfoElements.OUT_BYTES.getId().equals(aggregatedInfoElementId)) {
            return egressByteAggregate.get();
        } else if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(aggregatedInfoElementId)) {
            return entryCount.get();
        }

        return null;
    }

    /**
     * Orders by egress byte total; an object of another FlexIntervalData type compares as equal
     * (0). For example, 2000 egress bytes against 500 gives a positive result.
     */
    @Override
    public int compareTo(FlexIntervalData object) {

        if (!(object instanceof FlexFastDirectionalByteIntervalConcurrentData)) {
            return 0;
        }

        FlexFastDirectionalByteIntervalConcurrentData flexIntervalData =
                (FlexFastDirectionalByteIntervalConcurrentData) object;

        // Compare using the egress byte aggregate as default

        InfoElementId comparableInfoElementId = SnmpInfoElements.OUT_BYTES.getId();

        // getAggregatedValue for OUT_BYTES returns a non-null value on both sides here, so the
        // comparison ends in the final branch.
        Long thisVal = getAggregatedValue(comparableInfoElementId);
        Long anotherVal = flexIntervalData.getAggregatedValue(comparableInfoElementId);

        if (thisVal == null && anotherVal == null) { // Both are not interested by this infoElementId
            // Order by entry count
            if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(comparableInfoElementId)) {
                return Long.valueOf(this.getEntryCount()).compareTo(object.getEntryCount());
            }
        } else if (thisVal != null && anotherVal == null) { // One is interested by this infoElementId
            return +1;
        } else if (thisVal == null && anotherVal != null) { // One is interested by this infoElementId
            return -1;
        } else { // Both are interested by this infoElementId
            // Long.compareTo gives the sign, so equal egress totals return 0 regardless of ingress
            // or entry counts.
            return thisVal.compareTo(anotherVal);
        }

        return 0;
    }
}
