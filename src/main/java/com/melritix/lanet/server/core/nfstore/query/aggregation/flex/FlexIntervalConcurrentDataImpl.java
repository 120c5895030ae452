/*
 * Accumulates per-interval flow statistics from flex data records into thread-safe counters, one
 * per information element ID that an aggregation algorithm definition names. aggregateDataRecord
 * picks the field to read for each ID, with version-specific fallbacks for bytes and packets, and
 * passes each number to aggregate. aggregate seeds a counter with the first value and then applies
 * the ID's MIN, MAX or SUM rule. In fast mode, bytes, packets and exported flows skip the map and
 * go to three dedicated counters. Two lazily created maps, used as sets, record distinct
 * dissemination values, whose count is reported as the dissemination aggregate;
 * aggregateFlexIntervalData merges whole instances together.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFAvcUriStatsStringValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.MedianetFlexFlowFieldValueHelper;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import java.io.Serializable;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every counter is an AtomicLong or a ConcurrentHashMap entry, so records can be aggregated from
 * several threads at once; only the lazy creation of the dissemination maps takes a lock, on this
 * instance.
 */
public class FlexIntervalConcurrentDataImpl implements FlexIntervalData {
    /**
     * The value computed before the dissemination maps became volatile, so results serialized by
     * nodes and the server of either build stay readable.
     */
    private static final long serialVersionUID = -1580370024429682027L;
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Throttled with a one-minute window, because aggregate can run for every record and an ID
     * without an algorithm would otherwise log once per value.
     */
    private static final MsgLogger NO_AGGREGATION_ALGORITHM_WARNING = Log4jMsgLoggers.createThrottled(LOGGER, Level.WARN, "no aggregation algorithm for %s", Duration.ofMinutes(1L).toMillis());

    /**
     * Version-specific elements resolved once at class load; aggregateDataRecord picks the IPFIX
     * one when the record's template is IPFIX and the NetFlow v9 one otherwise.
     */
    private static final InfoElement<UnsignedLong> IPFIX_OUT_BYTES;
    private static final InfoElement<UnsignedLong> NETFLOW_OUT_BYTES;
    private static final InfoElement<UnsignedLong> IPFIX_IN_BYTES;
    private static final InfoElement<UnsignedLong> NETFLOW_IN_BYTES;
    private static final InfoElement<UnsignedLong> IPFIX_OUT_PKTS;
    private static final InfoElement<UnsignedLong> NETFLOW_OUT_PKTS;
    private static final InfoElement<UnsignedLong> IPFIX_TOTAL_FLOWS_EXP;
    private static final InfoElement<UnsignedLong> NETFLOW_TOTAL_FLOWS_EXP;

    static {
        IPFIX_OUT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.OUT_BYTES);
        NETFLOW_OUT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUT_BYTES);
        IPFIX_IN_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.IN_BYTES);
        NETFLOW_IN_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IN_BYTES);
        IPFIX_OUT_PKTS = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.OUT_PKTS);
        NETFLOW_OUT_PKTS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUT_PKTS);
        IPFIX_TOTAL_FLOWS_EXP = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.TOTAL_FLOWS_EXP);
        NETFLOW_TOTAL_FLOWS_EXP = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.TOTAL_FLOWS_EXP);
    }

    /**
     * Medianet flex-flow field IDs, held in a hash set for fast lookups; values of these fields
     * that the helper reports as invalid are left out of the aggregates.
     */
    private static final Set<InfoElementId> MEDIANET_FF_FIELDS = new HashSet<>(MedianetFlexFlowFieldValueHelper.getMedianetFlexFlowFieldValueInfoElementIds());

    private final FlexAggregationAlgorithmDefinition flexAggregationAlgorithmDefinition;
    /**
     * IDs aggregated for each record, processed in the definition's list order and wrapped
     * read-only.
     */
    private final List<InfoElementId> infoElementIdsToAggregate;
    /**
     * One counter per ID, created by the first aggregate call for that ID; an ID never aggregated
     * has no entry, which getAggregatedValue reports as null rather than 0.
     */
    private final Map<InfoElementId, AtomicLong> aggregatedData = new ConcurrentHashMap<>();

    private AtomicLong intervalStartTime = new AtomicLong();
    private AtomicLong intervalEndTime = new AtomicLong();
    /**
     * Number of records counted by addEntryCount or merged in; in fast mode it also stands in for
     * the flow total while flowsAggregate is still 0.
     */
    private AtomicLong entryCount = new AtomicLong();

    /**
     * Fixed at construction; when true, OUT_BYTES, OUT_PKTS and TOTAL_FLOWS_EXP are summed in the
     * three counters below instead of aggregatedData, whatever algorithm the definition names for
     * them.
     */
    private final boolean usingFastAggregate;
    private AtomicLong bytesAggregate = new AtomicLong();
    private AtomicLong packetsAggregate = new AtomicLong();
    private AtomicLong flowsAggregate = new AtomicLong();

    /**
     * Placeholder value for the dissemination maps, which serve as sets: only their keys count.
     */
    private static final Integer EMPTY = 0;
    /**
     * Created on first use by disseminationValuesMap or disseminationIntValuesMap; volatile so
     * that the double-checked creation publishes a fully built map to other threads.
     */
    private volatile Map<Serializable, Serializable> disseminationValues = null;
    private volatile Map<Integer, Serializable> disseminationIntValues = null;

    /**
     * The end time comes from the caller; the start time stays 0 until setIntervalStartTime is
     * called.
     */
    public FlexIntervalConcurrentDataImpl(FlexAggregationAlgorithmDefinition flexAggregationAlgorithmDefinition, boolean useFastAggregation, long intervalEndTime) {
        this.flexAggregationAlgorithmDefinition = flexAggregationAlgorithmDefinition;
        this.infoElementIdsToAggregate = Collections.unmodifiableList(this.flexAggregationAlgorithmDefinition.getInfoElementIdsAsList());
        this.intervalEndTime.set(intervalEndTime);
        this.usingFastAggregate = useFastAggregation;
    }

    /**
     * Copy constructor. The per-field counters in aggregatedData, the fast-mode counters, entry
     * count and times are copied as values.
     */
    public FlexIntervalConcurrentDataImpl(FlexIntervalConcurrentDataImpl flexIntervalData) {
        // The definition object is shared, not copied, and the ID list is taken from it again.
        this.flexAggregationAlgorithmDefinition = flexIntervalData.flexAggregationAlgorithmDefinition;
        this.infoElementIdsToAggregate = Collections.unmodifiableList(this.flexAggregationAlgorithmDefinition.getInfoElementIdsAsList());
        this.intervalEndTime.set(flexIntervalData.intervalEndTime.get());
        this.usingFastAggregate = flexIntervalData.usingFastAggregate;
        this.intervalStartTime.set(flexIntervalData.intervalStartTime.get());
        this.entryCount.set(flexIntervalData.entryCount.get());
        this.bytesAggregate.set(flexIntervalData.bytesAggregate.get());
        this.packetsAggregate.set(flexIntervalData.packetsAggregate.get());
        this.flowsAggregate.set(flexIntervalData.flowsAggregate.get());
        flexIntervalData.aggregatedData.forEach((key, value) -> this.aggregatedData.put(key, new AtomicLong(value.get())));
        // The new instance has no dissemination maps yet, so each one is created sized to the
        // source. General-map values are carried over as they are, while integer keys are stored
        // with EMPTY.
        if (flexIntervalData.disseminationValues != null) {
            if (this.disseminationValues == null) {
                this.disseminationValues = new ConcurrentHashMap<>(flexIntervalData.disseminationValues.size());
            }
            this.disseminationValues.putAll(flexIntervalData.disseminationValues);
        }
        if (flexIntervalData.disseminationIntValues != null) {
            if (this.disseminationIntValues == null) {
                this.disseminationIntValues = new ConcurrentHashMap<>(flexIntervalData.disseminationIntValues.size());
            }
            for (Integer key : flexIntervalData.disseminationIntValues.keySet()) {
                this.disseminationIntValues.put(key, EMPTY);
            }
        }
    }

    /**
     * Empty instance with the same definition, mode and end time; its counters, entry count, start
     * time and dissemination values all start empty.
     */
    @Override
    public FlexIntervalConcurrentDataImpl newInstance() {
        return new FlexIntervalConcurrentDataImpl(this.flexAggregationAlgorithmDefinition, this.usingFastAggregate, this.intervalEndTime.get());
    }

    /**
     * Snapshot made through the copy constructor; the copy gets its own AtomicLongs and maps, so
     * later counting on either instance doesn't reach the other.
     */
    @Override
    public FlexIntervalConcurrentDataImpl copy() {
        return new FlexIntervalConcurrentDataImpl(this);
    }

    /**
     * Returns this instance unchanged; the given definition is not used.
     */
    @Override
    public FlexIntervalData convertToFlexIntervalData(FlexAggregationAlgorithmDefinition flexAggregationAlgorithmDefinition) {
        return this;
    }

    /**
     * Runs once per record: for each ID in the definition it reads the matching field and
     * aggregates it. samplerMultiplier is applied only to byte and packet values read directly,
     * not to ART sums, and samplerMultiplierUsed is set when it is. A read error is logged and
     * skips that ID for this record, while the remaining IDs still aggregate. isUsingLongTermStore
     * is not read here.
     */
    @Override
    public void aggregateDataRecord(FlexDataRecord dataRecord, boolean isUsingLongTermStore, Integer samplerMultiplier, MutableBoolean samplerMultiplierUsed) {
        final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        for (InfoElementId infoElementId : this.infoElementIdsToAggregate) {
            InfoElement<UnsignedLong> infoElementToGet;
            // Byte totals go under the OUT_BYTES ID whichever field supplied them, so a record
            // carrying only in-bytes still adds to the same counter.
            if (SnmpInfoElements.OUT_BYTES.getId().equals(infoElementId)) {
                // fall back to in bytes, then permanent in bytes, then ART client + server bytes
                infoElementToGet = NETFLOW_OUT_BYTES;
                if (flowVersion == FlowVersion.IPFIX) {
                    infoElementToGet = IPFIX_OUT_BYTES;
                }
                if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                    infoElementToGet = NETFLOW_IN_BYTES;
                    if (flowVersion == FlowVersion.IPFIX) {
                        infoElementToGet = IPFIX_IN_BYTES;
                    }
                    if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                        // The permanent-bytes element comes from SnmpInfoElements for IPFIX and
                        // from SnmpInfoElementsV9 otherwise, not from the static fields above.
                        infoElementToGet = ((flowVersion == FlowVersion.IPFIX) ? SnmpInfoElements.IN_PERMANENT_BYTES : SnmpInfoElementsV9.IN_PERMANENT_BYTES);
                        if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                            final InfoElement<UnsignedLong> artClientBytesInfoElement = (flowVersion == FlowVersion.IPFIX) ? SnmpInfoElements.ART_CLIENT_BYTES : SnmpInfoElementsV9.ART_CLIENT_BYTES;
                            final InfoElement<UnsignedLong> artServerBytesInfoElement = (flowVersion == FlowVersion.IPFIX) ? SnmpInfoElements.ART_SERVER_BYTES : SnmpInfoElementsV9.ART_SERVER_BYTES;
                            // Both ART fields must be present; with only one of them, nothing is
                            // aggregated for this ID. E.g. client 400 and server 1100 add 1500,
                            // with no sampler multiplier.
                            if (dataRecord.hasInfoElementId(artClientBytesInfoElement.getId()) && dataRecord.hasInfoElementId(artServerBytesInfoElement.getId())) {
                                try {
                                    final UnsignedLong clientBytesValue = dataRecord.readFieldValue(artClientBytesInfoElement);
                                    final UnsignedLong serverBytesValue = dataRecord.readFieldValue(artServerBytesInfoElement);
                                    this.aggregate(infoElementId, clientBytesValue.longValue() + serverBytesValue.longValue());
                                } catch (final InvalidDataException | NoSuchFieldException e) {
                                    LOGGER.error("invalid byte data", e);
                                }
                            }
                            // Skips the shared read below, which would otherwise try to read the
                            // permanent-bytes field that the record lacks.
                            continue;
                        }
                    }
                }
                try {
                    final UnsignedLong longValue = dataRecord.readFieldValue(infoElementToGet);
                    long byteValue = longValue.longValue();
                    // E.g. 1500 bytes under a samplerMultiplier of 100 aggregate as 150000.
                    if (samplerMultiplier != null) {
                        if (samplerMultiplierUsed != null) {
                            samplerMultiplierUsed.set(true);
                        }
                        byteValue *= samplerMultiplier;
                    }
                    this.aggregate(infoElementId, byteValue);
                } catch (final InvalidDataException | NoSuchFieldException e) {
                    LOGGER.error("invalid byte data", e);
                }
            } else {
                if (SnmpInfoElements.OUT_PKTS.getId().equals(infoElementId)) {
                    // fall back to in packets, then ART client + server packets
                    infoElementToGet = NETFLOW_OUT_PKTS;
                    if (flowVersion == FlowVersion.IPFIX) {
                        infoElementToGet = IPFIX_OUT_PKTS;
                    }
                    if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                        // Unlike bytes, packets have no permanent-counter step: after out and in
                        // packets, only the ART client and server pair is tried.
                        infoElementToGet = ((flowVersion == FlowVersion.IPFIX) ? SnmpInfoElements.IN_PKTS : SnmpInfoElementsV9.IN_PKTS);
                        if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                            final InfoElement<UnsignedLong> artClientPacketsInfoElement = (flowVersion == FlowVersion.IPFIX) ? SnmpInfoElements.ART_CLIENT_PACKETS_IOSXE : SnmpInfoElementsV9.ART_CLIENT_PACKETS_IOSXE;
                            final InfoElement<UnsignedLong> artServerPacketsInfoElement = (flowVersion == FlowVersion.IPFIX) ? SnmpInfoElements.ART_SERVER_PACKETS_IOSXE : SnmpInfoElementsV9.ART_SERVER_PACKETS_IOSXE;
                            if (dataRecord.hasInfoElementId(artClientPacketsInfoElement.getId()) && dataRecord.hasInfoElementId(artServerPacketsInfoElement.getId())) {
                                try {
                                    final UnsignedLong clientsValue = dataRecord.readFieldValue(artClientPacketsInfoElement);
                                    final UnsignedLong serverValue = dataRecord.readFieldValue(artServerPacketsInfoElement);
                                    this.aggregate(infoElementId, clientsValue.longValue() + serverValue.longValue());
                                } catch (final InvalidDataException | NoSuchFieldException e) {
                                    LOGGER.error("invalid byte data", e);
                                }
                            }
                            // Skips the read below when the in-packets field is absent; the ART
                            // sum, if there was one, has already been added.
                            continue;
                        }
                    }
                    try {
                        final UnsignedLong longValue = dataRecord.readFieldValue(infoElementToGet);
                        long packetValue = longValue.longValue();
                        if (samplerMultiplier != null) {
                            if (samplerMultiplierUsed != null) {
                                samplerMultiplierUsed.set(true);
                            }
                            packetValue *= samplerMultiplier;
                        }
                        this.aggregate(infoElementId, packetValue);
                    } catch (final InvalidDataException | NoSuchFieldException e) {
                        LOGGER.error("invalid byte data", e);
                    }
                } else if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(infoElementId)) {
                    // Flow counts have no fallback and are never multiplied; a record without the
                    // field adds nothing here, though in fast mode getAggregatedValue can still
                    // report the entry count.
                    infoElementToGet = NETFLOW_TOTAL_FLOWS_EXP;
                    if (flowVersion == FlowVersion.IPFIX) {
                        infoElementToGet = IPFIX_TOTAL_FLOWS_EXP;
                    }
                    if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
                        continue;
                    }
                    try {
                        final UnsignedLong longValue = dataRecord.readFieldValue(infoElementToGet);
                        this.aggregate(infoElementId, longValue.longValue());
                    } catch (final InvalidDataException | NoSuchFieldException e) {
                        LOGGER.error("invalid byte data", e);
                    }
                } else if (SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT.getId().equals(infoElementId)) {
                    // The dedicated hit-count field wins. Otherwise the first element of the pair
                    // parsed from the AVC URI statistics bytes is used, and a record with neither
                    // field adds nothing.
                    if (dataRecord.hasInfoElementId(SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT.getId())) {
                        try {
                            final UnsignedInteger integerValue = dataRecord.readFieldValue(SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT);
                            this.aggregate(infoElementId, integerValue.longValue());
                        } catch (final InvalidDataException | NoSuchFieldException e) {
                            LOGGER.error("invalid byte data", e);
                        }
                    } else {
                        final ByteBuffer avcUriStatistics = dataRecord.getFieldDataOrNull(SnmpInfoElements.AVC_URI.getId());
                        if (avcUriStatistics != null) {
                            final Integer hitCount = FFAvcUriStatsStringValue.getHitCount(false, avcUriStatistics.toByteArray()).getFirst();
                            this.aggregate(infoElementId, hitCount.longValue());
                        }
                    }
                } else if (SnmpInfoElements.PACKET_LOSS_COUNT.getId().equals(infoElementId)) {
                    // A missing loss count becomes 0 and is still aggregated, so the ID gains a
                    // counter even when no record carried the field.
                    UnsignedInteger integerValue = NetFlowEntryBusinessLogic.getPacketLossCount(dataRecord);
                    if (integerValue == null) {
                        integerValue = new UnsignedInteger(FlexIntervalConcurrentDataImpl.EMPTY);
                    }
                    // 0xFFFFFFFF values are skipped
                    if (integerValue.longValue() != 0xFFFFFFFFL) {
                        this.aggregate(infoElementId, integerValue.longValue());
                    }
                } else if (SnmpInfoElements.FRACTION_LOST.getId().equals(infoElementId)) {
                    // Handled like packet loss but with no skipped value: null aggregates as 0.
                    UnsignedInteger integerValue = NetFlowEntryBusinessLogic.getFractionLost(dataRecord);
                    if (integerValue == null) {
                        integerValue = new UnsignedInteger(FlexIntervalConcurrentDataImpl.EMPTY);
                    }
                    this.aggregate(infoElementId, integerValue.longValue());
                } else if (SnmpInfoElements.LIVEACTION_TIMESTAMP.getId().equals(infoElementId)) {
                    // The record's time in milliseconds is aggregated like any other value, so the
                    // definition's algorithm decides the result; e.g. MIN keeps the earliest
                    // record time.
                    this.aggregate(infoElementId, dataRecord.getTimeMillis());
                } else if (SnmpInfoElements.LIVEACTION_MOS_LONG.getId().equals(infoElementId)) {
                    // The derived MOS value is pulled from the underlying record by an extractor.
                    // Each record that yields one also adds 1 under MOS_COUNT, which the generic
                    // branch below excludes, so MOS_COUNT only changes here.
                    final Long mosLong = DataRecordExtractors.LIVEWIRE_MOS_LONG_DERIVED.extract(dataRecord.getDataRecord());
                    if (mosLong != null) {
                        this.aggregate(infoElementId, mosLong);
                        this.aggregate(SnmpInfoElements.MOS_COUNT.getId(), 1L);
                    }
                } else if (!SnmpInfoElements.MOS_COUNT.getId().equals(infoElementId)) {
                    // Any other ID is looked up for the record's flow version and read only if
                    // present; a non-numeric field shows up as a ClassCastException and is only
                    // logged.
                    InfoElement<?> ie = SnmpInfoElements.getInfoElement(flowVersion, infoElementId);
                    if (ie != null && dataRecord.hasInfoElementId(ie.getId())) {
                        try {
                            Object o = dataRecord.readFieldValue(ie);
                            Number number = (Number)o;
                            if (MEDIANET_FF_FIELDS.contains(infoElementId)) {
                                if (!MedianetFlexFlowFieldValueHelper.isInvalid(number)) {
                                    this.aggregate(infoElementId, number.longValue());
                                }
                            } else {
                                this.aggregate(infoElementId, number.longValue());
                            }
                        } catch (ClassCastException cce) {
                            LOGGER.warn("cannot aggregate an element that is not defined as a number: "+infoElementId+", "+cce.getMessage());
                        } catch (InvalidDataException | NoSuchFieldException e) {
                            LOGGER.error("invalid field data for "+infoElementId, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges another instance into this one; input of any other FlexIntervalData type is ignored.
     * For each ID in the other instance's own definition, the value it reports through
     * getAggregatedValue is fed to aggregate, so the usual first-value and MIN/MAX/SUM rules apply
     * and IDs without a value are skipped.
     */
    @Override
    public void aggregateFlexIntervalData(final FlexIntervalData flexIntervalData) {
        if (!(flexIntervalData instanceof FlexIntervalConcurrentDataImpl)) {
            return;
        }
        final FlexIntervalConcurrentDataImpl flexIntervalDataImpl = (FlexIntervalConcurrentDataImpl)flexIntervalData;
        // While no flow total has been recorded, this instance's own entry count is first moved
        // into flowsAggregate, because afterwards entryCount also includes the other's entries.
        // E.g. with both in fast mode, 5 own entries and 3 merged: flowsAggregate becomes 5 and
        // entryCount 8. If TOTAL_FLOWS_EXP is in the other's definition, its reported value 3 (its
        // entry count) then brings flowsAggregate to 8.
        if (this.flowsAggregate.get() == 0L) {
            this.aggregateFlows(this.entryCount.get());
        }
        this.entryCount.getAndAdd(flexIntervalDataImpl.entryCount.get());
        for (InfoElementId fieldType : flexIntervalDataImpl.flexAggregationAlgorithmDefinition.getInfoElementIdsAsList()) {
            final Long value = flexIntervalDataImpl.getAggregatedValue(fieldType);
            if (value != null) {
                this.aggregate(fieldType, value.longValue());
            }
        }
        // Only keys matter. Integer keys go into the integer set and all other keys into the
        // general set.
        if (flexIntervalDataImpl.disseminationValues != null) {
            for (Serializable object : flexIntervalDataImpl.disseminationValues.keySet()) {
                if (object instanceof Integer) {
                    // The source map's size serves as the initial capacity, which only matters for
                    // whichever map doesn't exist yet.
                    this.disseminationIntValuesMap(flexIntervalDataImpl.disseminationValues.size()).put((Integer) object, FlexIntervalConcurrentDataImpl.EMPTY);
                } else {
                    this.disseminationValuesMap(flexIntervalDataImpl.disseminationValues.size()).put(object, FlexIntervalConcurrentDataImpl.EMPTY);
                }
            }
        }
        // Integer keys merge straight in and duplicates collapse, so the size afterwards counts
        // the distinct values across both instances.
        if (flexIntervalDataImpl.disseminationIntValues != null) {
            this.disseminationIntValuesMap(flexIntervalDataImpl.disseminationIntValues.size()).putAll(flexIntervalDataImpl.disseminationIntValues);
        }
    }

    /**
     * Overwrites the count, unlike addEntryCount; in fast mode this also changes the flow total
     * reported while flowsAggregate is 0.
     */
    public void setEntryCount(final long entryCount) {
        this.entryCount.set(entryCount);
    }

    @Override
    public void addEntryCount() {
        this.entryCount.getAndIncrement();
    }

    @Override
    public long getEntryCount() {
        return this.entryCount.get();
    }

    @Override
    public void setIntervalStartTime(long intervalStartTime) {
        this.intervalStartTime.set(intervalStartTime);
    }

    @Override
    public long getIntervalStartTime() {
        return this.intervalStartTime.get();
    }

    @Override
    public void setIntervalEndTime(long intervalEndTime) {
        this.intervalEndTime.set(intervalEndTime);
    }

    @Override
    public long getIntervalEndTime() {
        return this.intervalEndTime.get();
    }

    /**
     * The fast-mode counters always sum, whatever algorithm the definition names.
     */
    private void aggregateByte(long value) {
        this.bytesAggregate.getAndAdd(value);
    }

    private void aggregatePacket(long value) {
        this.packetsAggregate.getAndAdd(value);
    }

    private void aggregateFlows(long value) {
        this.flowsAggregate.getAndAdd(value);
    }

    /**
     * The first value for an ID seeds its counter unchanged, and later values are combined by the
     * definition's algorithm. E.g. under MAX the values 7, 3, 9 leave 9, and under SUM they leave
     * 19.
     */
    @Override
    public void aggregate(InfoElementId infoElementId, long value) {
        if (this.usingFastAggregate) {
            if (SnmpInfoElements.OUT_BYTES.getId().equals(infoElementId)) {
                this.aggregateByte(value);
                return;
            }
            if (SnmpInfoElements.OUT_PKTS.getId().equals(infoElementId)) {
                this.aggregatePacket(value);
                return;
            }
            if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(infoElementId)) {
                this.aggregateFlows(value);
                return;
            }
        }
        // computeIfAbsent runs the creator at most once per key, so only the call that created the
        // counter sees this flag set. That call skips combining, which would otherwise add or
        // compare the seeding value a second time.
        final MutableBoolean created = new MutableBoolean(false);
        final AtomicLong aggregate = this.aggregatedData.computeIfAbsent(infoElementId, iei -> {
            created.set(true);
            return new AtomicLong(value);
        });
        if (!created.get()) {
            final FlexAggregationAlgorithms algorithm = this.flexAggregationAlgorithmDefinition.getAggregationAlgorithms(infoElementId);
            // With no algorithm the seeded value stays and later values are dropped, with a
            // throttled warning.
            if (algorithm == null) {
                NO_AGGREGATION_ALGORITHM_WARNING.log(infoElementId);
            } else {
                switch (algorithm) {
                    case MIN: {
                        aggregate.accumulateAndGet(value, Math::min);
                        break;
                    }
                    case MAX: {
                        aggregate.accumulateAndGet(value, Math::max);
                        break;
                    }
                    case SUM: {
                        aggregate.addAndGet(value);
                        break;
                    }
                    // Any other algorithm value is logged and leaves the counter unchanged.
                    default: {
                        LOGGER.warn("unhandled aggregation algorithm: " + algorithm);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Fast-mode IDs read their dedicated counters and never return null. The dissemination ID
     * returns the count of distinct values, and any other ID returns null until it has been
     * aggregated.
     */
    @Override
    public Long getAggregatedValue(InfoElementId aggregatedInfoElementId) {
        if (this.usingFastAggregate) {
            if (SnmpInfoElements.OUT_BYTES.getId().equals(aggregatedInfoElementId)) {
                return this.bytesAggregate.get();
            }
            if (SnmpInfoElements.OUT_PKTS.getId().equals(aggregatedInfoElementId)) {
                return this.packetsAggregate.get();
            }
            if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(aggregatedInfoElementId)) {
                // With no flow field seen, each counted entry stands for one flow; e.g. 12 entries
                // and flowsAggregate 0 report 12.
                if (this.flowsAggregate.get() == 0L) {
                    return this.entryCount.get();
                }
                return this.flowsAggregate.get();
            }
        }
        // Checked before aggregatedData, so a counter stored under this ID would never be
        // returned.
        if (SnmpInfoElements.LIVEACTION_DISSEMINATION.getId().equals(aggregatedInfoElementId)) {
            return (long) this.getDestinationAddressesSize();
        }
        final AtomicLong atomicLong = this.aggregatedData.get(aggregatedInfoElementId);
        return (atomicLong != null) ? Long.valueOf(atomicLong.get()) : null;
    }

    /**
     * Orders by entry count; compared with any other FlexIntervalData type, it reports the two as
     * equal.
     */
    @Override
    public int compareTo(final FlexIntervalData object) {
        if (!(object instanceof FlexIntervalConcurrentDataImpl)) {
            return 0;
        }
        return Long.valueOf(this.getEntryCount()).compareTo(object.getEntryCount());
    }

    /**
     * The integer map takes precedence: when it exists its size is returned even if the general
     * map also holds values. With neither map, the result is 0.
     */
    public int getDestinationAddressesSize() {
        if (this.disseminationIntValues != null) {
            return this.disseminationIntValues.size();
        }
        if (this.disseminationValues != null) {
            return this.disseminationValues.size();
        }
        return 0;
    }

    /**
     * The array's runtime type decides the map: only an Integer[] goes to the integer map, so
     * Integers inside a Serializable[] land in the general map. Repeated values are stored once.
     */
    public void addDisseminationValues(final Serializable[] disseminationValue) {
        if (disseminationValue instanceof Integer[]) {
            final Map<Integer, Serializable> intValues = this.disseminationIntValuesMap(disseminationValue.length);
            for (Integer key : (Integer[])disseminationValue) {
                intValues.put(key, FlexIntervalConcurrentDataImpl.EMPTY);
            }
        } else {
            final Map<Serializable, Serializable> values = this.disseminationValuesMap(disseminationValue.length);
            for (Serializable object : disseminationValue) {
                values.put(object, FlexIntervalConcurrentDataImpl.EMPTY);
            }
        }
    }

    /**
     * Always uses the general map, even when the value is an Integer.
     */
    public void addDisseminationValue(final Serializable disseminationValue) {
        this.disseminationValuesMap(1).put(disseminationValue, FlexIntervalConcurrentDataImpl.EMPTY);
    }

    /**
     * Double-checked lazy creation: the unlocked read of the volatile field covers the common
     * case, and the second read under the lock stops two threads from each installing a map and
     * losing values. Both maps lock on this instance, and initialCapacity only applies when the
     * map is created.
     */
    private Map<Serializable, Serializable> disseminationValuesMap(final int initialCapacity) {
        Map<Serializable, Serializable> map = this.disseminationValues;
        if (map == null) {
            synchronized (this) {
                map = this.disseminationValues;
                if (map == null) {
                    map = new ConcurrentHashMap<>(initialCapacity);
                    this.disseminationValues = map;
                }
            }
        }
        return map;
    }

    /**
     * Same lazy creation as disseminationValuesMap, for the integer-keyed map.
     */
    private Map<Integer, Serializable> disseminationIntValuesMap(final int initialCapacity) {
        Map<Integer, Serializable> map = this.disseminationIntValues;
        if (map == null) {
            synchronized (this) {
                map = this.disseminationIntValues;
                if (map == null) {
                    map = new ConcurrentHashMap<>(initialCapacity);
                    this.disseminationIntValues = map;
                }
            }
        }
        return map;
    }

}
