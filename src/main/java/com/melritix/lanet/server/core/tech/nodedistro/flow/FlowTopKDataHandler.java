/*
 * Adapts flow records for the distributed top-K coordinator. Each record is a pair of a
 * FlexDataEntry key and its FlexIntervalData. The key identifies the record, a double read from
 * one configured info element ranks it, and records with equal keys are merged into one. The
 * extractor is built once in the constructor and reused by every extractFieldValue call.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.reporting.distributed_topk.TopKDataHandler;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataExtractors;

import java.util.Objects;

/**
 * A flow {@link TopKDataHandler} implementation.
 *
 */
public final class FlowTopKDataHandler implements TopKDataHandler<ImmutablePair<FlexDataEntry, FlexIntervalData>, FlexDataEntry> {
	private final Extractor<FlexIntervalData, Double> fieldValueExtractor;

	/**
	 * Creates a new {@code FlowTopKDataHandler}.
	 *
	 * @param fieldInfoElementId the field info element ID (must not be {@code null})
	 */
	public FlowTopKDataHandler(InfoElementId fieldInfoElementId) {
		ValidationUtils.checkNull(fieldInfoElementId);

		// Builds the sorting extractor up front, so ranking each record only costs one extract
		// call.
		this.fieldValueExtractor = FlexIntervalDataExtractors.extractDoubleForSorting(fieldInfoElementId);
	}

	@Override
	public FlexDataEntry extractKey(ImmutablePair<FlexDataEntry, FlexIntervalData> record) {
		return record.getFirst();
	}

	@Override
	public double extractFieldValue(ImmutablePair<FlexDataEntry, FlexIntervalData> record) {
		Double rawValue = fieldValueExtractor.extract(record.getSecond());
		// A missing value counts as 0, so a record without the field ranks as zero instead of
		// failing on unboxing a null Double.
		return rawValue != null ? rawValue : 0;
	}

	@Override
	public ImmutablePair<FlexDataEntry, FlexIntervalData> aggregate(ImmutablePair<FlexDataEntry, FlexIntervalData> record1, ImmutablePair<FlexDataEntry, FlexIntervalData> record2) {
		FlexDataEntry key1 = record1.getFirst();
		FlexDataEntry key2 = record2.getFirst();

		// Objects.equals treats two null keys as equal, so such records are merged rather than
		// rejected.
		if (!Objects.equals(key1, key2)) {
			throw new IllegalArgumentException("can't aggregate records with different keys");
		}

		FlexIntervalData data1 = record1.getSecond();
		FlexIntervalData data2 = record2.getSecond();

		// data2 is merged into a copy of data1, not into data1 directly, and the copy becomes the
		// data of the returned pair.
		FlexIntervalData aggregatedData = data1.copy();
		aggregatedData.aggregateFlexIntervalData(data2);

		return new ImmutablePair<>(key1, aggregatedData);
	}
}
