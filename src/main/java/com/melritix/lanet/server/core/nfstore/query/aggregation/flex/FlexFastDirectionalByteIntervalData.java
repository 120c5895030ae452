/*
 * Accumulates one time interval's traffic totals, namely ingress bytes, egress bytes and a flow
 * count, from flow records or from other instances of the same class. For each record,
 * aggregateDataRecord reads the direction field. It then asks getBytesBasedOnDirectionByte for a
 * byte count, which walks a chain of fallback fields, and adds the result to one or both byte
 * sums. It also adds the record's exported-flow total to entryCount. The counters are plain
 * mutable longs with no synchronisation. Results are read back through getAggregatedValue or
 * handed to the shared converter in convertToFlexIntervalData.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import static com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl.convertFastDirectionalBytEInterval;
import static com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX;
import static com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.NETFLOW_V9;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.ART_CLIENT_BYTES;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.ART_SERVER_BYTES;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.IN_BYTES;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.IN_PERMANENT_BYTES;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.OUT_BYTES;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.TOTAL_FLOWS_EXP;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.getInfoElement;

import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fast aggregation directionnal byte data
 */
@NotThreadSafe
public class FlexFastDirectionalByteIntervalData implements FlexIntervalData {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Version-specific byte elements are resolved once at class load; the byte reader picks the
	 * IPFIX or NetFlow v9 variant from the record template's flow version.
	 */
	private static final InfoElement<UnsignedLong> IPFIX_OUT_BYTES = getInfoElement(IPFIX, OUT_BYTES);
	private static final InfoElement<UnsignedLong> NETFLOW_OUT_BYTES = getInfoElement(NETFLOW_V9, OUT_BYTES);

	private static final InfoElement<UnsignedLong> IPFIX_IN_BYTES = getInfoElement(IPFIX, IN_BYTES);
	private static final InfoElement<UnsignedLong> NETFLOW_IN_BYTES = getInfoElement(NETFLOW_V9, IN_BYTES);

	/**
	 * When a record carries one of these exported-flow count elements, its value is added to
	 * entryCount.
	 */
	private static final InfoElement<UnsignedLong> NETFLOW_TOTAL_FLOWS_EXP = getInfoElement(NETFLOW_V9, TOTAL_FLOWS_EXP);
	private static final InfoElement<UnsignedLong> IPFIX_TOTAL_FLOWS_EXP = getInfoElement(IPFIX, TOTAL_FLOWS_EXP);

	/**
	 * entryCount is raised both by addEntryCount and by the exported-flow totals read from
	 * records, and it is reported as the TOTAL_FLOWS_EXP aggregate.
	 */
	private long entryCount;
	/**
	 * These running byte sums use plain long addition, so totals beyond Long.MAX_VALUE wrap
	 * around.
	 */
	private long ingressBytesAggregate;
	private long egressByteAggregate;

	/**
	 * The end time is the only time bound held; the start time is neither stored nor reported.
	 */
	private long intervalEndTime;

	public FlexFastDirectionalByteIntervalData() {
	}

	public FlexFastDirectionalByteIntervalData(final long intervalEndTime) {
		this.intervalEndTime = intervalEndTime;
	}

	public FlexFastDirectionalByteIntervalData(final FlexFastDirectionalByteIntervalData flexIntervalData) {
		// The source is null-checked before any of its fields is read, and then all four values
		// are copied.
		ValidationUtils.checkNull(flexIntervalData);

		this.entryCount = flexIntervalData.entryCount;
		this.ingressBytesAggregate = flexIntervalData.ingressBytesAggregate;
		this.egressByteAggregate = flexIntervalData.egressByteAggregate;
		this.intervalEndTime = flexIntervalData.intervalEndTime;
	}

	@Override
	public FlexFastDirectionalByteIntervalData newInstance() {
		// Unlike copy, this returns an empty instance with all counters at zero and an end time of
		// 0.
		return new FlexFastDirectionalByteIntervalData();
	}

	@Override
	public FlexFastDirectionalByteIntervalData copy() {
		return new FlexFastDirectionalByteIntervalData(this);
	}

	@Override
	public FlexIntervalData convertToFlexIntervalData(final FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
		// The raw sums, the flow count and the end time are passed to the shared converter
		// together with the definition; this object itself is not changed.
		return convertFastDirectionalBytEInterval(flexAggregationDefinition, intervalEndTime, ingressBytesAggregate, egressByteAggregate, entryCount);
	}

	@Override
	public void aggregateDataRecord(final FlexDataRecord dataRecord, final boolean isUsingLongTermStore, final Integer samplerMultiplier, final MutableBoolean samplerMultiplierUsed) {

		// The flow version decides between the IPFIX and the NetFlow v9 element for every field
		// read below.
		FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
		final boolean isIpfix = flowVersion == FlowVersion.IPFIX;

		Byte direction = null;
		InfoElement<UnsignedByte> directionInfoElementToGet = (flowVersion == FlowVersion.IPFIX) ? SnmpInfoElements.DIRECTION : SnmpInfoElementsV9.DIRECTION;
		UnsignedByte readFieldOrNull;
		try {
			// A direction that cannot be decoded is logged and then treated as absent, which
			// routes the record to the both-directions branch.
			readFieldOrNull = dataRecord.readFieldValueOrNull(directionInfoElementToGet);
			if (readFieldOrNull != null) {
				direction = readFieldOrNull.getUnsignedValue();
			}
		} catch (InvalidDataException e1) {
			LOGGER.error("invalid byte data", e1);
		}

		// Direction 0 adds to the ingress sum only, and direction 1 to the egress sum only. For
		// example, direction 0 with IN_BYTES 1500 and a sampler multiplier of 10 adds 15000 to
		// ingressBytesAggregate.
		if ((direction != null) && (direction.byteValue() == 0)) {
			aggregateIngressByte(getBytesBasedOnDirectionByte(flowVersion, dataRecord, IN_BYTES.getId(), samplerMultiplier, samplerMultiplierUsed));
		} else if ((direction != null) && (direction.byteValue() == 1)) {
			aggregateEgressByte(getBytesBasedOnDirectionByte(flowVersion, dataRecord, OUT_BYTES.getId(), samplerMultiplier, samplerMultiplierUsed));
		} else {
			// With no usable direction, the byte count is read once along the out-bytes preference
			// chain and the same value goes into both sums, so a record of 1500 bytes raises
			// ingress and egress by 1500 each.
			final long byteValue = getBytesBasedOnDirectionByte(flowVersion, dataRecord, OUT_BYTES.getId(), samplerMultiplier, samplerMultiplierUsed);
			aggregateIngressByte(byteValue);
			aggregateEgressByte(byteValue);
		}

		// The flow count is read after the bytes and is optional: an absent field leaves
		// entryCount unchanged, and an unreadable one is only logged.
		InfoElement<UnsignedLong> infoElementToGet = NETFLOW_TOTAL_FLOWS_EXP;
		if(isIpfix) {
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
	 * Returns a byte count for the requested direction. It tries the matching field first, then
	 * the opposite direction's field, then IN_PERMANENT_BYTES, then the sum of the ART client and
	 * server bytes. It returns 0 when none of these is present or when the id is neither IN_BYTES
	 * nor OUT_BYTES.
	 */
	private long getBytesBasedOnDirectionByte(final FlowVersion flowVersion, final FlexDataRecord dataRecord, final InfoElementId infoElementId, final Integer samplerMultiplier, final MutableBoolean samplerMultiplierUsed) {

		if (OUT_BYTES.getId().equals(infoElementId)) {
			InfoElement<UnsignedLong> infoElementToGet = NETFLOW_OUT_BYTES;
			if (flowVersion == FlowVersion.IPFIX) {
				infoElementToGet = IPFIX_OUT_BYTES;
			}

			if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
				// Out-bytes is missing, so in-bytes is tried next; a record that carries only one
				// of the two still yields a count.
				infoElementToGet = NETFLOW_IN_BYTES;
				if (IPFIX.equals(flowVersion)) {
					infoElementToGet = IPFIX_IN_BYTES;
				}

				if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {

					infoElementToGet = (flowVersion == FlowVersion.IPFIX) ? IN_PERMANENT_BYTES : SnmpInfoElementsV9.IN_PERMANENT_BYTES;
					if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {

						final InfoElement<UnsignedLong> artClientBytesInfoElement = (flowVersion == FlowVersion.IPFIX) ? ART_CLIENT_BYTES : SnmpInfoElementsV9.ART_CLIENT_BYTES;
						final InfoElement<UnsignedLong> artServerBytesInfoElement = (flowVersion == FlowVersion.IPFIX) ? ART_SERVER_BYTES : SnmpInfoElementsV9.ART_SERVER_BYTES;
						// Both ART fields must exist; if only one of them is present, the result
						// is 0.
						if (!dataRecord.hasInfoElementId(artClientBytesInfoElement.getId()) || !dataRecord.hasInfoElementId(artServerBytesInfoElement.getId())) {
							return 0;
						}
						try {
							final UnsignedLong clientBytesValue = dataRecord.readFieldValue(artClientBytesInfoElement);
							final UnsignedLong serverBytesValue = dataRecord.readFieldValue(artServerBytesInfoElement);

							// For example, client 300 plus server 200 gives 500. This sum is
							// returned without the sampler multiplier and without setting
							// samplerMultiplierUsed.
							return clientBytesValue.longValue() + serverBytesValue.longValue();
						} catch (InvalidDataException | NoSuchFieldException e) {
							LOGGER.error("invalid byte data", e);
						}
					}
				}
			}
			// Reads whichever element the chain settled on. If the read fails, the error is logged
			// and control falls through to the final return of 0.
			try {
				long longValue = dataRecord.readFieldValue(infoElementToGet).longValue();
				// A non-null multiplier scales the count, for example 1500 * 10 = 15000, and sets
				// samplerMultiplierUsed for the caller. Long multiplication wraps on overflow.
				if (samplerMultiplier != null) {
					if (samplerMultiplierUsed != null) {
						samplerMultiplierUsed.set(true);
					}
					longValue *= samplerMultiplier;
				}
				return longValue;
			} catch (InvalidDataException | NoSuchFieldException e) {
				LOGGER.error("invalid byte data", e);
			}
		}

		// Mirrors the out-bytes chain, except that in-bytes is tried first and out-bytes is the
		// first fallback.
		if (IN_BYTES.getId().equals(infoElementId)) {
			InfoElement<UnsignedLong> infoElementToGet = NETFLOW_IN_BYTES;
			if (flowVersion == FlowVersion.IPFIX) {
				infoElementToGet = IPFIX_IN_BYTES;
			}

			if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {
				infoElementToGet = NETFLOW_OUT_BYTES;
				if (IPFIX.equals(flowVersion)) {
					infoElementToGet = IPFIX_OUT_BYTES;
				}
				if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {

					infoElementToGet = (flowVersion == FlowVersion.IPFIX) ? IN_PERMANENT_BYTES : SnmpInfoElementsV9.IN_PERMANENT_BYTES;
					if (!dataRecord.hasInfoElementId(infoElementToGet.getId())) {

						final InfoElement<UnsignedLong> artClientBytesInfoElement = (flowVersion == FlowVersion.IPFIX) ? ART_CLIENT_BYTES : SnmpInfoElementsV9.ART_CLIENT_BYTES;
						final InfoElement<UnsignedLong> artServerBytesInfoElement = (flowVersion == FlowVersion.IPFIX) ? ART_SERVER_BYTES : SnmpInfoElementsV9.ART_SERVER_BYTES;
						if (!dataRecord.hasInfoElementId(artClientBytesInfoElement.getId()) || !dataRecord.hasInfoElementId(artServerBytesInfoElement.getId())) {
							return 0;
						}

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
			try {
				long longValue = dataRecord.readFieldValue(infoElementToGet).longValue();
				if (samplerMultiplier != null) {
					if (samplerMultiplierUsed != null) {
						samplerMultiplierUsed.set(true);
					}
					longValue *= samplerMultiplier;
				}
				return longValue;
			} catch (InvalidDataException | NoSuchFieldException e) {
				LOGGER.error("invalid byte data", e);
			}
		}

		return 0;
	}

	@Override
	public void aggregateFlexIntervalData(final FlexIntervalData flexIntervalData) {
		// Instances of other interval types are ignored without notice. Only the three counters
		// are summed; this object keeps its own end time.
		if (!(flexIntervalData instanceof FlexFastDirectionalByteIntervalData)) {
			return;
		}

		final FlexFastDirectionalByteIntervalData flexIntervalDataImpl = (FlexFastDirectionalByteIntervalData) flexIntervalData;

		entryCount += flexIntervalDataImpl.entryCount;
		ingressBytesAggregate += flexIntervalDataImpl.ingressBytesAggregate;
		egressByteAggregate += flexIntervalDataImpl.egressByteAggregate;
	}

	public void setEntryCount(long entryCount) {
		this.entryCount = entryCount;
	}

	@Override
	public void addEntryCount() {
		++entryCount;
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
		return this.intervalEndTime;
	}

	private void aggregateIngressByte(final long value) {
		ingressBytesAggregate += value;
	}

	private void aggregateEgressByte(final long value) {
		egressByteAggregate += value;
	}

	private void aggregateFlows(final long value) {
		// Flow totals share the entryCount field, so getEntryCount includes them alongside the
		// addEntryCount increments.
		entryCount += value;
	}

	@Override
	public void aggregate(final InfoElementId infoElementId, final long value) {
		if (IN_BYTES.getId().equals(infoElementId)) {
			aggregateIngressByte(value);
			return;
		}
		if (OUT_BYTES.getId().equals(infoElementId)) {
			aggregateEgressByte(value);
			return;
		}
		if (TOTAL_FLOWS_EXP.getId().equals(infoElementId)) {
			aggregateFlows(value);
			return;
		}
	}

	@Override
	public Long getAggregatedValue(final InfoElementId aggregatedInfoElementId) {
		if (IN_BYTES.getId().equals(aggregatedInfoElementId)) {
			return ingressBytesAggregate;
		}
		if (OUT_BYTES.getId().equals(aggregatedInfoElementId)) {
			return egressByteAggregate;
		}
		if (TOTAL_FLOWS_EXP.getId().equals(aggregatedInfoElementId)) {
			return entryCount;
		}

		return null;
	}

	@Override
	public int compareTo(final FlexIntervalData object) {
		if (!(object instanceof FlexFastDirectionalByteIntervalData)) {
			return 0;
		}

		final FlexFastDirectionalByteIntervalData flexIntervalData = (FlexFastDirectionalByteIntervalData) object;
		final InfoElementId comparableInfoElementId = OUT_BYTES.getId();
		final Long thisVal = getAggregatedValue(comparableInfoElementId);
		final Long anotherVal = flexIntervalData.getAggregatedValue(comparableInfoElementId);

		if (thisVal == null && anotherVal == null) {
			if (TOTAL_FLOWS_EXP.getId().equals(comparableInfoElementId)) {
				return Long.valueOf(this.getEntryCount()).compareTo(object.getEntryCount());
			}

			return 0;
		}
		if (thisVal != null && anotherVal == null) {
			return 1;
		}
		if (thisVal == null && anotherVal != null) {
			return -1;
		}

		return (thisVal.compareTo(anotherVal));
	}
}
