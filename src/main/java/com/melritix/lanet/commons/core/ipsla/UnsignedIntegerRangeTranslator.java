/*
 * Holds one set of unsigned int values in two sorted forms: a plain list of values and a list of
 * ranges of consecutive values. Each constructor builds the form it receives and derives the other
 * through ValueRangeTranslatorUtils. Ranges are bounded by UnsignedIntegerRange.MIN_VALUE and
 * MAX_VALUE.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.lang.UnsignedIntRange;
import com.melritix.commons.lang.UnsignedIntegerRange;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class UnsignedIntegerRangeTranslator implements ValueRangeTranslator<Long, UnsignedIntRange>, Serializable {
    private final List<Long> values;
    private final List<UnsignedIntRange> ranges;

    public UnsignedIntegerRangeTranslator(final Set<Long> values) {
        ValidationUtils.checkNull(values);
        List<Long> valueList = new ArrayList<>(values);
        // Sorting here keeps getValues ordered. Values outside the unsigned int bounds still stay
        // in getValues but are left out of getRangeValues.
        Collections.sort(valueList);
        this.values = Collections.unmodifiableList(valueList);
        this.ranges = createRangeList(valueList);
    }

    public UnsignedIntegerRangeTranslator(final Collection<UnsignedIntRange> ranges) {
        ValidationUtils.checkNull(ranges);
        this.values = createValueList(ranges);
        // Ranges are regrouped from the expanded values, so touching or overlapping inputs merge:
        // 1-3 and 4-5 give values 1 to 5 and a single range 1-5.
        this.ranges = createRangeList(this.values);
    }

    private List<UnsignedIntRange> createRangeList(final List<Long> valueList) {
        return ValueRangeTranslatorUtils.createRangeListFromValuesList(valueList,
                UnsignedIntegerRange.MIN_VALUE.longValue(), UnsignedIntegerRange.MAX_VALUE.longValue(),
                UnsignedIntRange::new, UnsignedIntRange::new);
    }

    private List<Long> createValueList(final Collection<UnsignedIntRange> rangeList) {
        // The increment moves each range one step at a time from its start up to its end,
        // inclusive.
        return ValueRangeTranslatorUtils.createValuesListFromRangesList(rangeList, l -> ++l);
    }

    @Override
    public List<Long> getValues() {
        return values;
    }

    @Override
    public List<UnsignedIntRange> getRangeValues() {
        return ranges;
    }
}
