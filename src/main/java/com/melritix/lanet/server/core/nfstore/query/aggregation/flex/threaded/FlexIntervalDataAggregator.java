/*
 * Helpers for the aggregation workers: they read unsigned numeric fields from a flex record, with
 * zero for an absent field, and extract a record's key, optionally cross-checking it against a
 * second extractor. They also fetch or create the per-key interval entry in an aggregation map. A
 * new entry gets its interval end time and, for value-mapping key makers, a starting numeric value
 * taken from the key itself, before it is returned to the caller for further aggregation.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexValueMapperKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FlexIntervalDataAggregator {

	private final static Logger LOGGER = LogManager.getLogger();

	private FlexIntervalDataAggregator() {
	}

	/**
	 * An absent field yields 0, so callers cannot tell a missing counter from a zero one; both
	 * simply add nothing to a sum.
	 */
	public static long getLongValue(final FlexDataRecord dataRecord, final InfoElement<UnsignedLong> infoElement) throws InvalidDataException {
		final UnsignedLong value = dataRecord.readFieldValueOrNull(infoElement);
		if (value != null) {
			return value.longValue();
		}
		return 0;
	}

	/**
	 * The unsigned 32-bit value is widened to long, so it can be returned without loss, and it
	 * follows the same zero-when-absent rule as getLongValue.
	 */
	public static long getIntValue(final FlexDataRecord dataRecord, final InfoElement<UnsignedInteger> infoElement) throws InvalidDataException {
		final UnsignedInteger value = dataRecord.readFieldValueOrNull(infoElement);
		if (value != null) {
			return value.longValue();
		}
		return 0;
	}

	public static ImmutableByteBuffer extractKey(final FlexKeyMaker.KeyExtractor keyExtractor,
												 final FlexKeyMaker.KeyExtractor verifyKeyExtractor,
												 final FlexDataRecord flexDataRecord) {
		final ImmutableByteBuffer keyByteBuffer = keyExtractor.getKey(flexDataRecord);

		// The second extractor is only a diagnostic check: a mismatch is logged and the primary
		// extractor's key is still returned, so aggregation carries on with it.
		if (verifyKeyExtractor != null) {
			final ImmutableByteBuffer expectedKeyByteBuffer = verifyKeyExtractor.getKey(flexDataRecord);
			if (!Objects.equals(keyByteBuffer, expectedKeyByteBuffer)) {
				LOGGER.error("unexpected key extraction; expected {} but was {}", expectedKeyByteBuffer, keyByteBuffer);
			}
		}
		return keyByteBuffer;
	}

	public static FlexIntervalData getFlexIntervalData(final ImmutableByteBuffer keyByteBuffer,
													   final FlexKeyMaker flexKeyMaker,
													   final Map<ImmutableByteBuffer, FlexIntervalData> aggregateData,
													   final long duration,
													   final Supplier<FlexIntervalData> flexIntervalDataFactory) {

		// The flag is set inside the mapping function, so only the call that actually ran the
		// factory for this key initializes the new entry; calls that find an existing entry leave
		// it untouched.
		final MutableBoolean created = new MutableBoolean();

		final FlexIntervalData flexIntervalData = aggregateData.computeIfAbsent(keyByteBuffer, k -> {
			created.set(true);
			return flexIntervalDataFactory.get();
		});

		// For a value-mapping key maker, the key bytes map back to an info element and a value; a
		// numeric value, for example 42, is aggregated once under that element's id when the entry
		// is created. Non-numeric or null mappings add nothing.
		if (created.get()) {
			flexIntervalData.setIntervalEndTime(duration);

			if (flexKeyMaker instanceof FlexValueMapperKeyMaker) {
				final Pair<InfoElement, Object> pair = ((FlexValueMapperKeyMaker) flexKeyMaker).getMappedValues(keyByteBuffer);
				if (pair != null && pair.getSecond() instanceof Number) {
					flexIntervalData.aggregate(pair.getFirst().getId(), ((Number) pair.getSecond()).longValue());
				}
			}
		}
		return flexIntervalData;
	}

}
