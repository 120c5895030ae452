package com.melritix.lanet.server.viptela;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * Contains parameters describing the data to be queried from aggregator BFD data in InfluxDB
 * via the Viptela BFD module.
 */
@Immutable
public final class ViptelaBfdInfluxQueryInfo {
    /**
     * The range is half open, start inclusive and end exclusive, which is the form
     * createTimeClause builds.
     */
    private final String retentionPolicyName;
    private final String measurementName;
    private final long startTimeNanos;
    private final long endTimeNanos;
    private final BfdInfluxDataVersion dataVersion;

    /**
     * Creates an object that dictates the correct retention policy and measurement name to use
     * for querying InfluxDB BFD data.
     *
     * @param dataVersion The data version, which corresponds to the InfluxDB schema version.
     * @param retentionPolicyName The name of the retention policy to query from.
     * @param measurementName The name of the measurement to query from.
     * @param startTimeNanos The starting timestamp of the range. Inclusive.
     * @param endTimeNanos The ending timestamp of the range. Exclusive.
     */
    public ViptelaBfdInfluxQueryInfo(BfdInfluxDataVersion dataVersion, String retentionPolicyName,
                                     String measurementName, long startTimeNanos, long endTimeNanos) {
        // dataVersion and both names are checked. The times are not compared, so an end at or
        // before start yields an empty range.
        ValidationUtils.checkNull(dataVersion);
        ValidationUtils.checkEmptyString(retentionPolicyName, measurementName);

        this.dataVersion = dataVersion;
        this.retentionPolicyName = retentionPolicyName;
        this.measurementName = measurementName;
        this.startTimeNanos = startTimeNanos;
        this.endTimeNanos = endTimeNanos;
    }

    /**
     * Gets the retention policy name such that the measurement can be found.
     *
     * @return The retention policy name.
     */
    public String getRetentionPolicyName() {
        return retentionPolicyName;
    }

    /**
     * Gets the name of the measurement to query BFD data from.
     *
     * @return The measurement name.
     */
    public String getMeasurementName() {
        return measurementName;
    }

    /**
     * Gets the inclusive start time of the query range.
     *
     * @return The start time in nanoseconds.
     */
    public long getStartTimeNanos() {
        return startTimeNanos;
    }

    /**
     * Gets the exclusive end time of the query range.
     *
     * @return The end time in nanoseconds.
     */
    public long getEndTimeNanos() {
        return endTimeNanos;
    }

    /**
     * Gets the BFD data version.
     *
     * @return The data version.
     */
    public BfdInfluxDataVersion getDataVersion() {
        return dataVersion;
    }
}
