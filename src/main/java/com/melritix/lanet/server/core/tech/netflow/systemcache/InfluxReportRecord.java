package com.melritix.lanet.server.core.tech.netflow.systemcache;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * An InfluxReportRecord is a user-friendly representation of a report item to be stored in InfluxDb.
 *
 * It holds a timestamp, a measurement name, a rollup name, tags, key fields and non-key fields
 * (each non-key field with its aggregation algorithm).
 */
@Immutable
public final class InfluxReportRecord {

    private final long timeStampNanos;
    private final String measurementName;
    private final String rollupName;

    private final List<Pair<String, String>> tags;
    private final List<Pair<String, Object>> keyFields;
    /**
     * Each triple holds a non-key field's name, its aggregation algorithm and a Long.
     */
    private final List<Triple<String, FlexAggregationAlgorithms, Long>> nonKeyFields;

    public InfluxReportRecord(
            final long timeStampNanos,
            final String measurementName,
            final String rollupName,
            final List<Pair<String, String>> tags,
            final List<Pair<String, Object>> keyFields,
            final List<Triple<String, FlexAggregationAlgorithms, Long>> nonKeyFields) {

        // The timestamp is a primitive and is not checked, so any long, including 0 or a negative
        // value, is accepted. All other arguments are checked for null.
        ValidationUtils.checkNull(measurementName);
        ValidationUtils.checkNull(rollupName);
        ValidationUtils.checkNull(tags);
        ValidationUtils.checkNull(keyFields);
        ValidationUtils.checkNull(nonKeyFields);

        this.timeStampNanos = timeStampNanos;
        this.measurementName = measurementName;
        this.rollupName = rollupName;

        this.tags = CollectionUtils.toImmutableList(tags);
        this.keyFields = CollectionUtils.toImmutableList(keyFields);
        this.nonKeyFields = CollectionUtils.toImmutableList(nonKeyFields);
    }

    /**
     * Gets the time stamp in nanoseconds of the object.
     */
    public long getTimeStampInNanos() {
        return timeStampNanos;
    }

    /**
     * Gets the measurement name
     */
    public String getMeasurementName() {
        return measurementName;
    }

    /**
     * Gets the rollup name
     */
    public String getRollupName() {
        return rollupName;
    }

    /**
     * Gets the tags
     */
    public List<Pair<String, String>> getTags() {
        return tags;
    }

    /**
     * Gets the key fields
     */
    public List<Pair<String, Object>> getKeyFields() {
        return keyFields;
    }

    /**
     * Gets the non-key fields
     */
    public List<Triple<String, FlexAggregationAlgorithms, Long>> getNonKeyFields() {
        return nonKeyFields;
    }

    /**
     * Creates a new record with the same non-timestamp data as this object, using
     * the provided timestamp
     */
    public InfluxReportRecord withTimeStampInNanos(final long newTimeStampNanos) {

        // The with* methods return new instances and never modify this one. They go back through
        // the constructor, so its null checks also apply to the replacement value.
        return new InfluxReportRecord(
                newTimeStampNanos,
                measurementName,
                rollupName,
                tags,
                keyFields,
                nonKeyFields
        );
    }

    /**
     * Creates a new record like this one with the supplied rollup name
     */
    public InfluxReportRecord withRollupName(
            final String newRollupName) {

        // Tags and key fields are unchanged, so the copy still has the same InfluxReportKey.
        return new InfluxReportRecord(
                timeStampNanos,
                measurementName,
                newRollupName,
                tags,
                keyFields,
                nonKeyFields
        );
    }

    /**
     * Creates a new record with the same data as this object, using
     * the provided non-key fields
     */
    public InfluxReportRecord withNonKeyFields(final List<Triple<String, FlexAggregationAlgorithms, Long>> newNonKeyFields) {

        // Only the non-key fields change. Tags and key fields stay the same, so the new record
        // still belongs to the same key grouping as this one.
        return new InfluxReportRecord(
                timeStampNanos,
                measurementName,
                rollupName,
                tags,
                keyFields,
                newNonKeyFields
        );
    }
}
