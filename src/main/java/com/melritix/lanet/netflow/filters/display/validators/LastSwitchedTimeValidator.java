/*
 * Limits flow records to those whose last-switched time falls in one range taken from a resolved
 * switched-time filter. The range, the record's last-switched time and the no-data flag are handed
 * to AbstractValueRangeMatchValidator, which does the comparison.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.ResolvedNFSwitchedTimeFilter;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.ArrayList;
import java.util.List;

public class LastSwitchedTimeValidator extends AbstractValueRangeMatchValidator<NFValueObject, LongRange, Long> {

    private final List<LongRange> timeFilterRange = new ArrayList<>();
    private final boolean matchNoData;

    public LastSwitchedTimeValidator(ResolvedNFSwitchedTimeFilter switchedTimeFilter, boolean matchNoData) {
        ValidationUtils.checkNull(switchedTimeFilter);
        // The list holds exactly one range, the filter's last-switched range; the filter's
        // first-switched range is not used here.
        timeFilterRange.add(switchedTimeFilter.getLastSwitchedTimeRange());
        this.matchNoData = matchNoData;
    }

    @Override
    public List<LongRange> getValueRangeMatchValues() {
        return timeFilterRange;
    }

    @Override
    public Long getValue(NFValueObject valueObject) {
        return valueObject.getLastSwitchedTime();
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }
}
