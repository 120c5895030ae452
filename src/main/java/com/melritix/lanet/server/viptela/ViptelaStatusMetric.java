/*
 * Holds per-FlowStatus statistics (max, min, sum and record count) and derives their average, with
 * a natural order and value equality over those fields.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.FlowStatus;

import java.util.Comparator;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ViptelaStatusMetric implements Comparable<ViptelaStatusMetric> {

    private final FlowStatus status;
    private final Long maxValue;
    private final Long minValue;
    private final Long sumValue;
    private final Long recordCount;

    /**
     * Orders by status, then max, then average, then min, with null averages and mins sorting
     * first. A null metric also sorts before any non-null one.
     */
    private static final Comparator<ViptelaStatusMetric> COMPARATOR = Comparator
            .nullsFirst(Comparator
                    .comparing(ViptelaStatusMetric::getStatus)
                    .thenComparing(ViptelaStatusMetric::getMax)
                    .thenComparing(ViptelaStatusMetric::getAvg, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(ViptelaStatusMetric::getMin, Comparator.nullsFirst(Comparator.naturalOrder()))
            );

    /**
     * Status and max are passed to ValidationUtils.checkAllNull; min, sum and count may be null.
     */
    public ViptelaStatusMetric(final FlowStatus status, final Long maxValue, final Long minValue, final Long sumValue, final Long recordCount) {
        ValidationUtils.checkAllNull(status, maxValue);
        this.status = status;
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.sumValue = sumValue;
        this.recordCount = recordCount;
    }

    public FlowStatus getStatus() {
        return status;
    }

    public Long getMax() {
        return this.maxValue;
    }

    public Long getMin() {
        return this.minValue;
    }

    public Long getSum() {
        return this.sumValue;
    }

    public Long getRecordCount() {
        return this.recordCount;
    }

    /**
     * Uses floating-point division, e.g. sum 30 and count 4 → 7.5. Returns null when the sum or
     * count is missing or the count is zero.
     */
    public Double getAvg() {
        if (this.sumValue == null || this.recordCount == null || recordCount == 0) {
            return null;
        }
        return (double) this.sumValue / this.recordCount;
    }


    @Override
    public int compareTo(ViptelaStatusMetric o) {
        return COMPARATOR.compare(this, o);
    }

    /**
     * Compares the stored fields only, so two metrics with different sums but the same average are
     * not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ViptelaStatusMetric that = (ViptelaStatusMetric) o;
        return status == that.status &&
                Objects.equals(maxValue, that.maxValue) &&
                Objects.equals(minValue, that.minValue) &&
                Objects.equals(sumValue, that.sumValue) &&
                Objects.equals(recordCount, that.recordCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, maxValue, minValue, sumValue, recordCount);
    }
}
