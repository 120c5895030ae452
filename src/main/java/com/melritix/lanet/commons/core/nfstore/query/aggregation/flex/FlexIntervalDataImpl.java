/*
 * Accumulates per-interval totals of flow-record fields for one aggregation definition. Single
 * records enter through aggregateDataRecord, which picks a source field for each requested element
 * (with fallbacks for bytes and packets). Whole intervals merge through aggregateFlexIntervalData.
 * Both routes feed aggregate, which combines values per element by the definition's SUM, MAX or
 * MIN rule, or, in fast mode, adds bytes, packets and flows into three long counters. An optional
 * id remapping is applied on every store and lookup, and a separate collection of distinct
 * dissemination values is counted and reported as that element's value.
 */
package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

import cern.colt.map.OpenIntObjectHashMap;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFAvcUriStatsStringValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.MedianetFlexFlowFieldValueHelper;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexIntervalDataImpl
		implements FlexIntervalData {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Takes a one-minute period in milliseconds; aggregate uses it when the definition gives an
	 * element no SUM, MAX or MIN rule.
	 */
	private static final MsgLogger NO_AGGREGATION_ALGORITHM_WARNING =
			Log4jMsgLoggers.createThrottled(LOGGER, Level.WARN, "no aggregation algorithm for %s", Duration.ofMinutes(1).toMillis());

	/**
	 * Each pair resolves the same element for the IPFIX and NetFlow v9 versions, so
	 * aggregateDataRecord can choose one by the record's template version without a lookup per
	 * record.
	 */
	private static final InfoElement<UnsignedLong> IPFIX_OUT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.OUT_BYTES);
	private static final InfoElement<UnsignedLong> NETFLOW_OUT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUT_BYTES);
	private static final InfoElement<UnsignedLong> IPFIX_IN_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.IN_BYTES);
	private static final InfoElement<UnsignedLong> NETFLOW_IN_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IN_BYTES);
	private static final InfoElement<UnsignedLong> IPFIX_OUT_PKTS = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.OUT_PKTS);
	private static final InfoElement<UnsignedLong> NETFLOW_OUT_PKTS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUT_PKTS);
	private static final InfoElement<UnsignedLong> IPFIX_TOTAL_FLOWS_EXP = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.TOTAL_FLOWS_EXP);
	private static final InfoElement<UnsignedLong> NETFLOW_TOTAL_FLOWS_EXP = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.TOTAL_FLOWS_EXP);

	/**
	 * Ids whose values are passed through MedianetFlexFlowFieldValueHelper.isInvalid and dropped
	 * when rejected, in the generic branch of aggregateDataRecord.
	 */
	private static final Set<InfoElementId> MEDIANET_FF_FIELDS = new HashSet<>(MedianetFlexFlowFieldValueHelper.getMedianetFlexFlowFieldValueInfoElementIds());

	private final FlexAggregationAlgorithmDefinition flexAggregationAlgorithmDefinition;
	/**
	 * Read from the definition once at construction and walked for every record.
	 */
	private final List<InfoElementId> infoElementIdsToAggregate;
	/**
	 * Maps an incoming element id to the id it is stored and read under; ids not in the map stand
	 * for themselves.
	 */
	private final ImmutableMap<InfoElementId, InfoElementId> alternateInfoElementAggregateMapping;
	/**
	 * Holds aggregates keyed by remapped id. It is created at construction in normal mode; in fast
	 * mode it stays null until aggregate first stores an id that is not one of the three counter
	 * ids.
	 */
	private Map<InfoElementId, Long> aggregatedData;
	private long intervalStartTime;
	private long intervalEndTime;
	/**
	 * In fast mode this also serves as the flow total whenever flowsAggregate is still zero.
	 */
	private long entryCount;

	/**
	 * When true, OUT_BYTES, OUT_PKTS and TOTAL_FLOWS_EXP go into the three counters below instead
	 * of aggregatedData; every other id still uses the map.
	 */
	private final boolean usingFastAggregate;
	private long bytesAggregate;
	private long packetsAggregate;
	private long flowsAggregate;

	/**
	 * Default used when the packet loss or fraction lost lookup returns null.
	 */
	private static final Integer EMPTY = 0;
	/**
	 * Distinct values. Integers held in disseminationIntValues are stored as keys with null
	 * values, and other objects go in this set. When both collections are set, the size and the
	 * value array come from the int map alone.
	 */
	private Set<Object> disseminationValues = null;
	private OpenIntObjectHashMap disseminationIntValues = null;  //optimized version

	public FlexIntervalDataImpl(FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
		// The definition decides fast mode, and the end time starts at 0.
		this(flexAggregationDefinition, FlexIntervalDataUtils.isUseFastAggregation(flexAggregationDefinition), 0);
	}

	public FlexIntervalDataImpl(FlexAggregationAlgorithmDefinition flexAggregationDefinition, Map<InfoElementId, InfoElementId> alternateInfoElementAggregateMapping) {
		this(flexAggregationDefinition, alternateInfoElementAggregateMapping, FlexIntervalDataUtils.isUseFastAggregation(flexAggregationDefinition), 0);
	}

	public FlexIntervalDataImpl(FlexAggregationAlgorithmDefinition flexAggregationAlgorithmDefinition, boolean useFastAggregation, long intervalEndTime) {
		this(flexAggregationAlgorithmDefinition, CollectionUtils.emptyImmutableMap(), useFastAggregation, intervalEndTime);
	}

	/**
	 * The mapping is copied into an immutable map. The start time and all counters start at zero.
	 */
	public FlexIntervalDataImpl(FlexAggregationAlgorithmDefinition flexAggregationAlgorithmDefinition, Map<InfoElementId, InfoElementId> alternateInfoElementAggregateMapping, boolean useFastAggregation, long intervalEndTime) {
		ValidationUtils.checkNull(flexAggregationAlgorithmDefinition);
		ValidationUtils.checkNull(alternateInfoElementAggregateMapping);
		this.flexAggregationAlgorithmDefinition = flexAggregationAlgorithmDefinition;
		this.alternateInfoElementAggregateMapping = CollectionUtils.toImmutableMap(alternateInfoElementAggregateMapping);
		infoElementIdsToAggregate = this.flexAggregationAlgorithmDefinition.getInfoElementIdsAsList();
		this.intervalEndTime = intervalEndTime;
		this.usingFastAggregate = useFastAggregation;
		if (!this.usingFastAggregate) {
			aggregatedData = new HashMap<>();
		}
	}

	/**
	 * Shares the definition and the immutable mapping but gives the aggregate map and both
	 * dissemination collections new containers, so aggregating into either copy leaves the other
	 * unchanged.
	 */
	public FlexIntervalDataImpl(FlexIntervalDataImpl flexIntervalData) {
		ValidationUtils.checkNull(flexIntervalData);

		flexAggregationAlgorithmDefinition = flexIntervalData.flexAggregationAlgorithmDefinition;
		alternateInfoElementAggregateMapping = flexIntervalData.alternateInfoElementAggregateMapping;
		infoElementIdsToAggregate = flexAggregationAlgorithmDefinition.getInfoElementIdsAsList();
		intervalEndTime = flexIntervalData.intervalEndTime;
		usingFastAggregate = flexIntervalData.usingFastAggregate;
		intervalStartTime = flexIntervalData.intervalStartTime;
		entryCount = flexIntervalData.entryCount;
		bytesAggregate = flexIntervalData.bytesAggregate;
		packetsAggregate = flexIntervalData.packetsAggregate;
		flowsAggregate = flexIntervalData.flowsAggregate;

		if (flexIntervalData.aggregatedData != null) {
			aggregatedData = new HashMap<>();
			aggregatedData.putAll(flexIntervalData.aggregatedData);
		}
		if (flexIntervalData.disseminationValues != null) {
			disseminationValues = new HashSet<>(flexIntervalData.disseminationValues);
		}
		if (flexIntervalData.disseminationIntValues != null) {
			disseminationIntValues = new OpenIntObjectHashMap(flexIntervalData.disseminationIntValues.size());
			// Only keys matter in the int map, so each key is re-added with a null value.
			for (int key : flexIntervalData.disseminationIntValues.keys().elements()) {
				disseminationIntValues.put(key, null);
			}
		}
	}

	/**
	 * Builds a fast-mode interval from precomputed totals. flowsAggregate stays 0, so
	 * getAggregatedValue reports entryCount as the flow total.
	 */
	public static FlexIntervalDataImpl convertFastByteInterval(FlexAggregationAlgorithmDefinition flexAggregationAlgorithmDefinition, long intervalEndTime, long bytesAggregate, long packetsAggregate, long entryCount) {
		FlexIntervalDataImpl flexIntervalDataImpl = new FlexIntervalDataImpl(flexAggregationAlgorithmDefinition, true, intervalEndTime);
		flexIntervalDataImpl.bytesAggregate = bytesAggregate;
		flexIntervalDataImpl.packetsAggregate = packetsAggregate;
		flexIntervalDataImpl.entryCount = entryCount;
		return flexIntervalDataImpl;
	}

	/**
	 * Egress bytes fill the bytes counter. Ingress bytes go through aggregate under IN_BYTES,
	 * which is not a fast counter id, so they land in a lazily created aggregatedData. Packets and
	 * flows stay zero.
	 */
	public static FlexIntervalDataImpl convertFastDirectionalBytEInterval(FlexAggregationAlgorithmDefinition flexAggregationAlgorithmDefinition, long intervalEndTime, long ingressBytesAggregate, long egressByteAggregate, long entryCount) {
		FlexIntervalDataImpl flexIntervalDataImpl = new FlexIntervalDataImpl(flexAggregationAlgorithmDefinition, true, intervalEndTime);
		flexIntervalDataImpl.bytesAggregate = egressByteAggregate;
		flexIntervalDataImpl.aggregate(SnmpInfoElements.IN_BYTES.getId(), ingressBytesAggregate);
		flexIntervalDataImpl.entryCount = entryCount;
		return flexIntervalDataImpl;
	}

	@Override
	public FlexIntervalDataImpl newInstance() {
		// XXX : what about samplerMultiplierUsed handling ?
		return new FlexIntervalDataImpl(flexAggregationAlgorithmDefinition, usingFastAggregate, intervalEndTime);
	}

	@Override
	public FlexIntervalDataImpl copy() {
		// Deep copy through the copy constructor.
		return new FlexIntervalDataImpl(this);
	}

	/**
	 * Hands back this same instance; the definition argument is not consulted.
	 */
	@Override
	public FlexIntervalData convertToFlexIntervalData(FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
		// XXX TODO : how to convert to a flexAggregationDefinition ???
		return this;
	}

	@Override
	public void aggregateDataRecord(FlexDataRecord dataRecord, boolean isUsingLongTermStore, final Integer samplerMultiplier, final MutableBoolean samplerMultiplierUsed) {
		// The template's version selects the IPFIX or v9 form of each element. For any element, a
		// read failure is logged and that element is skipped while the rest of the record is still
		// processed. entryCount is not changed here.
		final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
		for (final InfoElementId infoElementId : infoElementIdsToAggregate) {
			// Bytes come from the first field present among OUT_BYTES, IN_BYTES and
			// IN_PERMANENT_BYTES; failing all three, from client plus server bytes. Only a value
			// read from one of the first three is scaled by samplerMultiplier. For example, a
			// multiplier of 100 and OUT_BYTES of 1500 aggregates 150000 and sets
			// samplerMultiplierUsed.
			if (SnmpInfoElements.OUT_BYTES.getId().equals(infoElementId)) {
				InfoElement<UnsignedLong> infoElementToGet = NETFLOW_OUT_BYTES;
				if (flowVersion == FlowVersion.IPFIX) {
					infoElementToGet = IPFIX_OUT_BYTES;
				}
				if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
					infoElementToGet = NETFLOW_IN_BYTES;
					if (flowVersion == FlowVersion.IPFIX) {
						infoElementToGet = IPFIX_IN_BYTES;
					}
					if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
						infoElementToGet = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IN_PERMANENT_BYTES : SnmpInfoElementsV9.IN_PERMANENT_BYTES;
						if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
							InfoElement<UnsignedLong> artClientBytesInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ART_CLIENT_BYTES : SnmpInfoElementsV9.ART_CLIENT_BYTES;
							InfoElement<UnsignedLong> artServerBytesInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ART_SERVER_BYTES : SnmpInfoElementsV9.ART_SERVER_BYTES;
							// Both the client and the server field must be present; with only one,
							// nothing is aggregated for this element in this record.
							if (dataRecord.hasInfoElementId(artClientBytesInfoElement.getId()) && dataRecord.hasInfoElementId(artServerBytesInfoElement.getId())) {
								try {
									UnsignedLong clientBytesValue = dataRecord.readFieldValue(artClientBytesInfoElement);
									UnsignedLong serverBytesValue = dataRecord.readFieldValue(artServerBytesInfoElement);
									aggregate(infoElementId, clientBytesValue.longValue() + serverBytesValue.longValue());
								} catch (InvalidDataException | NoSuchFieldException e) {
									LOGGER.error("invalid byte data", e);
								}
							}
							// Needed because infoElementToGet now names a field the record lacks,
							// so the shared read below would fail.
							continue;
						}
					}
				}
				try {
					UnsignedLong longValue = dataRecord.readFieldValue(infoElementToGet);
					long byteValue = longValue.longValue();
					// A null samplerMultiplier means the value is taken as read.
					// samplerMultiplierUsed tells the caller that at least one value was scaled.
					if (samplerMultiplier != null) {
						if (samplerMultiplierUsed != null) {
							samplerMultiplierUsed.set(true);
						}
						byteValue *= samplerMultiplier;
					}
					aggregate(infoElementId, byteValue);
				} catch (InvalidDataException | NoSuchFieldException e) {
					LOGGER.error("invalid byte data", e);
				}
			} else if (SnmpInfoElements.OUT_PKTS.getId().equals(infoElementId)) {
				InfoElement<UnsignedLong> infoElementToGet = NETFLOW_OUT_PKTS;
				if (flowVersion == FlowVersion.IPFIX) {
					infoElementToGet = IPFIX_OUT_PKTS;
				}
				if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
					infoElementToGet = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IN_PKTS : SnmpInfoElementsV9.IN_PKTS;
					if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
						InfoElement<UnsignedLong> artClientPacketsInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ART_CLIENT_PACKETS_IOSXE : SnmpInfoElementsV9.ART_CLIENT_PACKETS_IOSXE;
						InfoElement<UnsignedLong> artServerPacketsInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.ART_SERVER_PACKETS_IOSXE : SnmpInfoElementsV9.ART_SERVER_PACKETS_IOSXE;
						if (dataRecord.hasInfoElementId(artClientPacketsInfoElement.getId()) && dataRecord.hasInfoElementId(artServerPacketsInfoElement.getId())) {
							try {
								UnsignedLong clientsValue = dataRecord.readFieldValue(artClientPacketsInfoElement);
								UnsignedLong serverValue = dataRecord.readFieldValue(artServerPacketsInfoElement);
								aggregate(infoElementId, clientsValue.longValue() + serverValue.longValue());
							} catch (InvalidDataException | NoSuchFieldException e) {
								LOGGER.error("invalid byte data", e);
							}
						}
						continue;
					}
				}
				try {
					UnsignedLong longValue = dataRecord.readFieldValue(infoElementToGet);
					long packetValue = longValue.longValue();
					if (samplerMultiplier != null) {
						if (samplerMultiplierUsed != null) {
							samplerMultiplierUsed.set(true);
						}
						packetValue *= samplerMultiplier;
					}
					aggregate(infoElementId, packetValue);
				} catch (InvalidDataException | NoSuchFieldException e) {
					LOGGER.error("invalid byte data", e);
				}
			} else if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(infoElementId)) {
				InfoElement<UnsignedLong> infoElementToGet = NETFLOW_TOTAL_FLOWS_EXP;
				if (flowVersion == FlowVersion.IPFIX) {
					infoElementToGet = IPFIX_TOTAL_FLOWS_EXP;
				}
				if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
					continue;
				}
				try {
					UnsignedLong longValue = dataRecord.readFieldValue(infoElementToGet);
					aggregate(infoElementId, longValue.longValue());
				} catch (InvalidDataException | NoSuchFieldException e) {
					LOGGER.error("invalid byte data", e);
				}
			} else if (SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT.getId().equals(infoElementId)) {
				// Prefers the direct hit-count field. Otherwise it parses the URI statistics bytes
				// and takes the first hit count; a record with neither adds nothing.
				if (dataRecord.hasInfoElementId(SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT.getId())) {
					try {
						UnsignedInteger integerValue = dataRecord.readFieldValue(SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT);
						aggregate(infoElementId, integerValue.longValue());
					} catch (InvalidDataException | NoSuchFieldException e) {
						LOGGER.error("invalid byte data", e);
					}
				} else {
					ByteBuffer avcUriStatistics = dataRecord.getFieldDataOrNull(SnmpInfoElements.AVC_URI.getId());
					if (avcUriStatistics != null) {
						Integer hitCount = FFAvcUriStatsStringValue.getHitCount(false, avcUriStatistics.toByteArray()).getFirst();
						aggregate(infoElementId, hitCount.longValue());
					}
				}
			} else if (SnmpInfoElements.PACKET_LOSS_COUNT.getId().equals(infoElementId)) {
				// A null result counts as 0 and is still aggregated. The all-ones 32-bit value is
				// left out entirely.
				UnsignedInteger integerValue = NetFlowEntryBusinessLogic.getPacketLossCount(dataRecord);
				if (integerValue == null) {
					integerValue = new UnsignedInteger(EMPTY);
				}

				if (integerValue.longValue() != 0xFFFFFFFFL) {
					aggregate(infoElementId, integerValue.longValue());
				}

			} else if (SnmpInfoElements.FRACTION_LOST.getId().equals(infoElementId)) {
				// A missing fraction is aggregated as 0, so under MIN one record without it pulls
				// the result to 0.
				UnsignedInteger integerValue = NetFlowEntryBusinessLogic.getFractionLost(dataRecord);
				if (integerValue == null) {
					integerValue = new UnsignedInteger(EMPTY);
				}
				aggregate(infoElementId, integerValue.longValue());
			} else if (SnmpInfoElements.LIVEACTION_TIMESTAMP.getId().equals(infoElementId)) {
				// Aggregates the record's own time in milliseconds; the definition's rule decides
				// whether the earliest or the latest time is kept.
				aggregate(infoElementId, dataRecord.getDataRecord().getTimeMillis());
			} else if (SnmpInfoElements.LIVEACTION_MOS_LONG.getId().equals(infoElementId)) {
				// Each derived score also adds 1 to MOS_COUNT, so under SUM the pair gives a total
				// and a count for averaging. For example, scores of 40, 42 and 44 give 126 and 3.
				// MOS_COUNT is skipped in its own branch so it is counted only here.
				Long mosLong = DataRecordExtractors.LIVEWIRE_MOS_LONG_DERIVED.extract(dataRecord.getDataRecord());
				if (mosLong != null) {
					aggregate(infoElementId, mosLong);
					aggregate(SnmpInfoElements.MOS_COUNT.getId(), 1L);
				}
			} else if (SnmpInfoElements.MOS_COUNT.getId().equals(infoElementId)) {
				//ignore here
			} else {
				// The generic path skips ids unknown for this version and ids the record lacks. A
				// non-numeric value raises ClassCastException, which is logged as a warning.
				InfoElement<?> ie = SnmpInfoElements.getInfoElement(flowVersion, infoElementId);
				if (ie != null && dataRecord.hasInfoElementId(ie.getId())) {
					try {
						Object o = dataRecord.readFieldValue(ie);
						Number number = (Number) o;
						if (MEDIANET_FF_FIELDS.contains(infoElementId)) {
							if (!MedianetFlexFlowFieldValueHelper.isInvalid(number)) {
								aggregate(infoElementId, number.longValue());
							}
						} else {
							aggregate(infoElementId, number.longValue());
						}
					} catch (ClassCastException cce) {
						LOGGER.warn("cannot aggregate an element that is not defined as a number: " + infoElementId + ", " + cce.getMessage());
					} catch (InvalidDataException | NoSuchFieldException e) {
						LOGGER.error("invalid field data for " + infoElementId, e);
					}
				}
			}
		}
	}

	@Override
	public void aggregateFlexIntervalData(FlexIntervalData flexIntervalData) {
		// Only FlexIntervalDataImpl instances are merged; any other implementation is ignored
		// without error.
		ValidationUtils.checkNull(flexIntervalData);

		if (!(flexIntervalData instanceof FlexIntervalDataImpl)) {
			return;
		}
		FlexIntervalDataImpl flexIntervalDataImpl = (FlexIntervalDataImpl) flexIntervalData;

		// If no flows have been counted yet, this seeds flowsAggregate with this interval's entry
		// count before the other's flows are added. For example, 5 entries here plus a fast-mode
		// other with 3 entries and no flow field gives a flow total of 8.
		if (flowsAggregate == 0) {
			aggregateFlows(entryCount);
		}
		entryCount = entryCount + flexIntervalDataImpl.entryCount;

		// The ids come from the other interval's definition. Each is remapped with this instance's
		// mapping, read from the other (which remaps again with its own), and skipped when the
		// other holds no value for it.
		for (final InfoElementId fieldType : flexIntervalDataImpl.flexAggregationAlgorithmDefinition.getInfoElementIdsAsList()) {
			InfoElementId remappedInfoElementId = alternateInfoElementAggregateMapping.getOrDefault(fieldType, fieldType);
			Long value = flexIntervalDataImpl.getAggregatedValue(remappedInfoElementId);
			if (value != null) {
				aggregate(remappedInfoElementId, value);
			}
		}
		if (flexIntervalDataImpl.disseminationValues != null) {
			// Integers are moved into the int map and other objects into the set, with the other's
			// size used as the initial capacity.
			for (Object object : flexIntervalDataImpl.disseminationValues) {
				if (object instanceof Integer) { //int optimization
					if (disseminationIntValues == null) {
						disseminationIntValues = new OpenIntObjectHashMap(flexIntervalDataImpl.disseminationValues.size());
					}
					disseminationIntValues.put((Integer) object, null);
				} else {
					if (disseminationValues == null) {
						disseminationValues = new HashSet<>(flexIntervalDataImpl.disseminationValues.size());
					}
					disseminationValues.add(object);
				}
			}
		}
		if (flexIntervalDataImpl.disseminationIntValues != null) {
			// The keys are boxed into an Integer[], so addDisseminationValues routes them to the
			// int map.
			addDisseminationValues(ArrayUtils.toObject(flexIntervalDataImpl.disseminationIntValues.keys().elements()));
		}
	}

	public void setEntryCount(long entryCount) {
		this.entryCount = entryCount;
	}

	@Override
	public void addEntryCount() {
		entryCount++;
	}

	@Override
	public long getEntryCount() {
		return entryCount;
	}

	@Override
	public void setIntervalStartTime(long intervalStartTime) {
		this.intervalStartTime = intervalStartTime;
	}

	@Override
	public long getIntervalStartTime() {
		return intervalStartTime;
	}

	@Override
	public void setIntervalEndTime(long intervalEndTime) {
		this.intervalEndTime = intervalEndTime;
	}

	@Override
	public long getIntervalEndTime() {
		return intervalEndTime;
	}

	private void aggregateByte(long value) {
		bytesAggregate += value;
	}

	private void aggregatePacket(long value) {
		packetsAggregate += value;
	}

	private void aggregateFlows(long value) {
		flowsAggregate += value;
	}

	@Override
	public void aggregate(final InfoElementId infoElementId, long value) {
		ValidationUtils.checkNull(infoElementId);

		// In fast mode the three counter ids bypass the map, so the definition's algorithm is
		// never consulted for them; they are always summed.
		InfoElementId remappedInfoElementId = alternateInfoElementAggregateMapping.getOrDefault(infoElementId, infoElementId);
		if (usingFastAggregate) {
			if (SnmpInfoElements.OUT_BYTES.getId().equals(remappedInfoElementId)) {
				aggregateByte(value);
				return;
			}
			if (SnmpInfoElements.OUT_PKTS.getId().equals(remappedInfoElementId)) {
				aggregatePacket(value);
				return;
			}
			if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(remappedInfoElementId)) {
				aggregateFlows(value);
				return;
			}
		}

		if (aggregatedData == null) {
			aggregatedData = new HashMap<>();
		}
		// The first value stored for an id is kept as is, whatever the algorithm.
		Long aggregate = aggregatedData.get(remappedInfoElementId);
		if (aggregate == null) {
			aggregatedData.put(remappedInfoElementId, value);
			return;
		}

		// The rule is looked up by the remapped id, so the definition must name the target id.
		// With no SUM, MAX or MIN rule, the warning is logged and the stored value stays
		// unchanged. For example, under MAX a stored 10 and a new 7 leave 10.
		FlexAggregationAlgorithms flexAggregationAlgorithms = flexAggregationAlgorithmDefinition.getAggregationAlgorithms(remappedInfoElementId);
		if (flexAggregationAlgorithms == FlexAggregationAlgorithms.SUM) {
			aggregate = aggregate + value;
		}
		else if (flexAggregationAlgorithms == FlexAggregationAlgorithms.MAX) {
			if (aggregate < value) {
				aggregate = value;
			}
		}
		else if (flexAggregationAlgorithms == FlexAggregationAlgorithms.MIN) {
			if (aggregate > value) {
				aggregate = value;
			}
		}
		else {
			NO_AGGREGATION_ALGORITHM_WARNING.log(remappedInfoElementId);
		}

		aggregatedData.put(remappedInfoElementId, aggregate);
	}

	public FlexAggregationAlgorithms getFlexAggregationAlgorithm(final InfoElementId fieldType) {
		ValidationUtils.checkNull(fieldType);
		// Applies the same remapping as aggregate, so this returns the rule that aggregate
		// actually uses.
		InfoElementId remappedInfoElementId = alternateInfoElementAggregateMapping.getOrDefault(fieldType, fieldType);
		return flexAggregationAlgorithmDefinition.getAggregationAlgorithms(remappedInfoElementId);
	}

	@Override
	public Long getAggregatedValue(final InfoElementId aggregatedInfoElementId) {
		ValidationUtils.checkNull(aggregatedInfoElementId);

		InfoElementId remappedInfoElementId = alternateInfoElementAggregateMapping.getOrDefault(aggregatedInfoElementId, aggregatedInfoElementId);

		// In fast mode the three counter ids never return null; the flow total falls back to
		// entryCount while flowsAggregate is 0.
		if (usingFastAggregate) {
			if (SnmpInfoElements.OUT_BYTES.getId().equals(remappedInfoElementId)) {
				return bytesAggregate;
			}
			if (SnmpInfoElements.OUT_PKTS.getId().equals(remappedInfoElementId)) {
				return packetsAggregate;
			}
			if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(remappedInfoElementId)) {
				if (flowsAggregate == 0) {
					return entryCount;
				}
				return flowsAggregate;
			}
		}

		// The dissemination id reports the number of distinct values, which is 0 when none were
		// added, rather than a stored aggregate.
		if (SnmpInfoElements.LIVEACTION_DISSEMINATION.getId().equals(remappedInfoElementId)) {
			return (long) getDestinationAddressesSize();
		}

		// Null means the id was never aggregated, unlike a stored 0.
		if (aggregatedData == null) {
			return null;
		}
		return aggregatedData.get(remappedInfoElementId);
	}

	// TODO: implement a better comparer
	@Override
	public int compareTo(FlexIntervalData object) {
		// Orders by entry count; any other FlexIntervalData implementation compares as equal.
		if (!(object instanceof FlexIntervalDataImpl)) {
			return 0;
		}
		return Long.valueOf(getEntryCount()).compareTo(object.getEntryCount());
	}

	public int getDestinationAddressesSize() {
		// The int map wins when present, matching getDisseminationValues.
		if (disseminationIntValues != null) {
			return disseminationIntValues.size();
		}
		if (disseminationValues != null) {
			return disseminationValues.size();
		}
		return 0;
	}

	public void addDisseminationValues(Serializable[] disseminationValue) {
		// The runtime array type decides the storage. Only an Integer[] goes to the int map; a
		// Serializable[] holding Integers goes to the object set. Duplicates collapse in both.
		if (disseminationValue instanceof Integer[]) {
			if (disseminationIntValues == null) {
				disseminationIntValues = new OpenIntObjectHashMap(disseminationValue.length);
			}
			for (Integer key : (Integer[]) disseminationValue) {
				disseminationIntValues.put(key, null);
			}
		} else {
			if (disseminationValues == null) {
				disseminationValues = new HashSet<>(disseminationValue.length);
			}
			disseminationValues.addAll(Arrays.asList(disseminationValue));
		}
	}

	public Object[] getDisseminationValues() {
		// Each call builds a new array, so changing it does not touch the stored values.
		if (disseminationIntValues != null) {
			Integer[] keys = ArrayUtils.toObject(disseminationIntValues.keys().elements());
			return keys;
		}
		if (disseminationValues != null) {
			return disseminationValues.toArray();
		}
		return new Object[0];
	}

	/**
	 * Every value, Integers included, goes into the object set here, separate from values added
	 * through addDisseminationIntValue.
	 */
	public void addDisseminationValue(Serializable disseminationValue) {
		if (disseminationValues == null) {
			disseminationValues = new HashSet<>();
		}
		disseminationValues.add(disseminationValue);
	}

	/**
	 * Only the key is kept; the mapped value is null.
	 */
	public void addDisseminationIntValue(int disseminationValue) {
		if (disseminationIntValues == null) {
			disseminationIntValues = new OpenIntObjectHashMap();
		}
		disseminationIntValues.put(disseminationValue, null);
	}
}
