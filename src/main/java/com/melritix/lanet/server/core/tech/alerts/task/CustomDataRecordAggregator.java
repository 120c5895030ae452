/*
 * Merges two data records into one, field by field, over the fields of the builder's template,
 * using one of three rules. Fields with a custom aggregator are handed to it. Fields listed in the
 * aggregation definition are combined numerically through a fresh interval accumulator. Every
 * other field keeps the first record's value. The record builder is held as state and reused
 * across calls, so each merge starts by clearing it, and the result carries the first record's
 * band path and timestamp.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.FieldDataType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.alerts.task.aggregators.CustomInfoElementAggregator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CustomDataRecordAggregator {

	private final FlexAggregationAlgorithmDefinition flexAggregationDefinition;
	private final DataRecordBuilder dataRecordBuilder;
	private final Map<InfoElementId, CustomInfoElementAggregator<?>> customAggregators;

	public CustomDataRecordAggregator(final FlexAggregationAlgorithmDefinition flexAggregationDefinition, final DataRecordBuilder dataRecordBuilder, final Map<InfoElementId, CustomInfoElementAggregator<?>> customAggregators) {
		this.flexAggregationDefinition = flexAggregationDefinition;
		this.dataRecordBuilder = dataRecordBuilder;
		// The caller's map is copied into a new HashMap, so later changes to that map do not alter
		// which fields get custom handling.
		this.customAggregators = new HashMap<>(customAggregators);
	}

	public DataRecord aggregate(final DataRecord dr1, final DataRecord dr2) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
		// The builder keeps the values from the previous merge until cleared; without this, old
		// fields would mix into the new record.
		dataRecordBuilder.clear();

		final Set<InfoElementId> infoElementIds = new HashSet<>();
		infoElementIds.addAll(dataRecordBuilder.getTemplate().getInfoElementIds());

		final Set<InfoElementId> aggregateInfoElementIds = new HashSet<>(flexAggregationDefinition.getInfoElementIds());
		// One accumulator serves every numeric field of this merge, and each field is fed exactly
		// two values, one from each record.
		final FlexIntervalDataImpl totalIntervalFlexData = new FlexIntervalDataImpl(flexAggregationDefinition, true, 0L);

		for (final InfoElementId infoElementId : infoElementIds) {
			// Custom aggregators take precedence over the aggregation definition: a field present
			// in both is handled only by its custom aggregator.
			if (customAggregators.containsKey(infoElementId)) {
				final CustomInfoElementAggregator<?> maxIntValueWithFlagAggregator = customAggregators.get(infoElementId);

				final Object max = maxIntValueWithFlagAggregator.aggregate(dr1, dr2);

				dataRecordBuilder.addFieldValue(infoElementId, max);
			} else if (aggregateInfoElementIds.contains(infoElementId)) {
				// Aggregatable field.
				final long longValue1 = FFDataHelper.byteBufferToLong(dr1.getFieldData(infoElementId));
				totalIntervalFlexData.aggregate(infoElementId, longValue1);

				final long longValue2 = FFDataHelper.byteBufferToLong(dr2.getFieldData(infoElementId));
				totalIntervalFlexData.aggregate(infoElementId, longValue2);

				// A null result means the accumulator holds no value for this field. Total flows
				// then falls back to the accumulator's entry count, and any other field falls back
				// to zero.
				Long aggregatedValue = totalIntervalFlexData.getAggregatedValue(infoElementId);
				if (aggregatedValue == null) {
					if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(infoElementId)) {
						aggregatedValue = totalIntervalFlexData.getEntryCount();
					} else {
						aggregatedValue = 0L;
					}
				}

				// The long is written at the template's width for this field and then read back
				// through the field's declared data type, so the builder receives an object of the
				// type the template expects rather than a raw Long.
				final int length = dataRecordBuilder.getTemplate().getFieldLength(infoElementId);
				final ArrayExpandableByteBuffer aebb = new ArrayExpandableByteBuffer(length);
				ByteBufferUtils.putIntegerTypeWithLength(aggregatedValue, length, aebb);

				final InfoElement<?> infoElement = SnmpInfoElements.getInfoElement(infoElementId);
				final FieldDataType<?> dataType = infoElement.getFieldDataType();
				final Object aggregatedValueObject = dataType.readFieldValue(aebb);

				dataRecordBuilder.addFieldValue(infoElementId, aggregatedValueObject);
			} else {
				// Fields that are neither custom nor aggregatable are not combined: the first
				// record's value is kept and the second record's value is ignored.
				final Object readField = dr1.readFieldValue(SnmpInfoElements.getInfoElement(infoElementId));
				dataRecordBuilder.addFieldValue(infoElementId, readField);
			}
		}
		return DataRecord.interpret(dataRecordBuilder.getTemplate(), dataRecordBuilder.build(), dr1.getBandPath(), dr1.getTimeMillis());
	}

}
