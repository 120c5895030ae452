/*
 * Base for comparison range holders: keeps the range type given at construction and returns it
 * from a final getter, leaving the ranges and zone handling to subclasses.
 */
package com.melritix.lanet.server.rest.qos.comparison;

import com.melritix.commons.util.ValidationUtils;

import java.time.ZoneId;

import net.jcip.annotations.Immutable;

@Immutable
abstract class AbstractComparisonTimeRanges implements ComparisonTimeRanges {

    private final ComparisonTimeRangeType type;

    public AbstractComparisonTimeRanges(ComparisonTimeRangeType type) {
        ValidationUtils.checkNull(type);
        this.type = type;
    }

    @Override
    public final ComparisonTimeRangeType getType() {
        return type;
    }

    @Override
    public abstract AbstractComparisonTimeRanges applyZoneId(ZoneId timezone);

}
