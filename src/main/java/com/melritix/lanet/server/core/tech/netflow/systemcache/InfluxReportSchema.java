package com.melritix.lanet.server.core.tech.netflow.systemcache;

import com.google.common.collect.ImmutableBiMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * An InfluxReportSchema maps info elements to a set of tag keys & field keys used in {@link InfluxReportRecord}s.
 */
@Immutable
public final class InfluxReportSchema {

    /**
     * These are bimaps, so each info element maps to one key and each key maps back to one
     * element. If the builder was given the same element or the same key twice, ImmutableBiMap's
     * build() throws.
     */
    private ImmutableBiMap<InfoElement<?>, String> tags;
    private ImmutableBiMap<InfoElement<?>, Pair<String, FlexAggregationAlgorithms>> fields;

    private InfluxReportSchema(
            final ImmutableBiMap<InfoElement<?>, String> tags,
            final ImmutableBiMap<InfoElement<?>, Pair<String, FlexAggregationAlgorithms>> fields) {

        ValidationUtils.checkNull(tags);
        ValidationUtils.checkNull(fields);

        this.tags = tags;
        this.fields = fields;
    }

    /**
     * This is a map of info elements to tag keys.
     * The value is the actual key that would be used in the InfluxRecords.
     */
    public ImmutableBiMap<InfoElement<?>, String> getTags() {
        return tags;
    }

    /**
     * This is a map of info elements to field keys.
     * The first item in the pair is the actual key that would be used in the InfluxRecords, the second
     * the aggregation algorithm of the field.
     */
    public ImmutableBiMap<InfoElement<?>, Pair<String, FlexAggregationAlgorithms>> getFields() {
        return fields;
    }

    /**
     * Holds mutable Guava builders, so one builder must be filled and built from a single thread.
     */
    @NotThreadSafe
    public static class Builder {

        private final ImmutableBiMap.Builder<InfoElement<?>, String> tags = new ImmutableBiMap.Builder<>();
        private final ImmutableBiMap.Builder<InfoElement<?>, Pair<String, FlexAggregationAlgorithms>> fields = new ImmutableBiMap.Builder<>();

        public Builder addTag(final InfoElement<?> element, final String key) {
            ValidationUtils.checkNull(element);
            ValidationUtils.checkEmptyString(key);

            tags.put(element, key);
            return this;
        }

        /**
         * The bimap's value here is the (key, algorithm) pair. Uniqueness is therefore checked on
         * the pair, not on the key name alone.
         */
        public Builder addField(final InfoElement<?> element, final String key, final FlexAggregationAlgorithms flexAggregationAlgorithm) {
            ValidationUtils.checkEmptyString(key);

            fields.put(element, ImmutablePair.makePair(key, flexAggregationAlgorithm));
            return this;
        }

        public InfluxReportSchema build() {
            return new InfluxReportSchema(
                    tags.build(),
                    fields.build()
            );
        }
    }
}
