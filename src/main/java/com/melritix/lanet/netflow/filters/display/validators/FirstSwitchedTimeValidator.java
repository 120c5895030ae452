/*
 * Limits flow records to those whose first-switched time falls in one range taken from a resolved
 * switched-time filter. The range, the record's first-switched time and the no-data flag are
 * handed to AbstractValueRangeMatchValidator, which does the comparison.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.ResolvedNFSwitchedTimeFilter;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.ArrayList;
import java.util.List;

public class FirstSwitchedTimeValidator extends AbstractValueRangeMatchValidator<NFValueObject, LongRange, Long> {

    private final List<LongRange> timeFilterRange = new ArrayList<>();
    private final boolean matchNoData;

    public FirstSwitchedTimeValidator(ResolvedNFSwitchedTimeFilter switchedTimeFilter, boolean matchNoData) {
        ValidationUtils.checkNull(switchedTimeFilter);
        // The list holds exactly one range, the filter's first-switched range; the filter's
        // last-switched range is not used here.
        timeFilterRange.add(switchedTimeFilter.getFirstSwitchedTimeRange());
        this.matchNoData = matchNoData;
    }

    @Override
    public List<LongRange> getValueRangeMatchValues() {
        return timeFilterRange;
    }

    @Override
    public Long getValue(NFValueObject valueObject) {
        return valueObject.getFirstSwitchedTime();
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }
}
