/*
 * Holds two explicit time ranges given at construction and serves them by index, as the last
 * range, or as a list in first-then-second order. Its type is always EXPLICIT, set in the
 * constructor.
 */
package com.melritix.lanet.server.rest.qos.comparison;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;

import java.time.ZoneId;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
class FixedComparisonTimeRanges extends AbstractComparisonTimeRanges {

    private final TimeRange firstTimeRange;
    private final TimeRange secondTimeRange;

    public FixedComparisonTimeRanges(TimeRange firstTimeRange, TimeRange secondTimeRange) {
        super(ComparisonTimeRangeType.EXPLICIT);
        ValidationUtils.checkNull(firstTimeRange);
        ValidationUtils.checkNull(secondTimeRange);
        this.firstTimeRange = firstTimeRange;
        this.secondTimeRange = secondTimeRange;
    }

    @Override
    public AbstractComparisonTimeRanges applyZoneId(ZoneId timezone) {
        // Explicit ranges are not shifted by a timezone, so the same instance is returned for any
        // zone.
        return this;
    }

    @Override
    public TimeRange getTimeRangeByIndex(int index) {
        // Only index 1 selects the second range; every other index, including 0, 2 or -1, yields
        // the first.
        return (index == 1) ? secondTimeRange : firstTimeRange;
    }

    @Override
    public TimeRange getLastTimeRange() {
        return secondTimeRange;
    }

    @Override
    public List<TimeRange> getTimeRanges() {
        return CollectionUtils.toImmutableList(firstTimeRange, secondTimeRange);
    }

    /* ################################ hashCode/equals ################################  */

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances hash alike; type is
        // left out because it is always EXPLICIT here.
        return Objects.hash(firstTimeRange, secondTimeRange);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        // The exact-class check above means a subclass instance never equals an instance of this
        // class.
        FixedComparisonTimeRanges other = (FixedComparisonTimeRanges) obj;
        return Objects.equals(firstTimeRange, other.firstTimeRange) &&
                Objects.equals(secondTimeRange, other.secondTimeRange);
    }
}
