/*
 * Keeps a set of 16-bit unsigned numbers both as a sorted value list and as a sorted list of
 * ranges of consecutive values. Whichever form the constructor did not receive is built through
 * ValueRangeTranslatorUtils.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class UnsignedShortRangeTranslator implements ValueRangeTranslator<Integer, UnsignedShortRange>, Serializable {
    private final List<Integer> values;
    private final List<UnsignedShortRange> ranges;

    public UnsignedShortRangeTranslator(final Set<Integer> values) {
        ValidationUtils.checkNull(values);
        List<Integer> valueList = new ArrayList<>(values);
        Collections.sort(valueList);
        this.values = Collections.unmodifiableList(valueList);
        this.ranges = createRangeList(valueList);
    }

    public UnsignedShortRangeTranslator(final Collection<UnsignedShortRange> ranges) {
        ValidationUtils.checkNull(ranges);
        this.values = createValueList(ranges);
        // Expanding and then regrouping merges adjacent ranges: 10-12 and 13 give values 10, 11,
        // 12, 13 and a single range 10-13.
        this.ranges = createRangeList(this.values);
    }

    private List<UnsignedShortRange> createRangeList(final List<Integer> valueList) {
        // Values below 0 or above 65535 are left out of the ranges and reported in a warning,
        // though the Set constructor still keeps them in getValues.
        return ValueRangeTranslatorUtils.createRangeListFromValuesList(valueList, 0, 65535,
                UnsignedShortRange::new, UnsignedShortRange::new);
    }

    private List<Integer> createValueList(final Collection<UnsignedShortRange> rangeList) {
        return ValueRangeTranslatorUtils.createValuesListFromRangesList(rangeList, i -> ++i);
    }

    @Override
    public List<Integer> getValues() {
        return values;
    }

    @Override
    public List<UnsignedShortRange> getRangeValues() {
        return ranges;
    }
}
