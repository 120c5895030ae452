/*
 * Matches flow records whose RtpSsrc value is one of a given set of Long values. The set, the
 * record's value and the no-data flag go to AbstractValuesExactMatchValidator.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RtpSsrcValuesExactMatchValidator extends AbstractValuesExactMatchValidator<NFValueObject, Long> {

    private final Set<Long> matchValues;

    private final boolean matchNoData;

    public RtpSsrcValuesExactMatchValidator(List<Long> matchValues, boolean matchNoData) {
        ValidationUtils.checkNull(matchValues);

        // Duplicates in the given list collapse into one entry in the HashSet.
        this.matchValues = new HashSet<>(matchValues);
        this.matchNoData = matchNoData;
    }

    @Override
    public Set<Long> getMatchValues() {
        return this.matchValues;
    }

    @Override
    public Long getValue(NFValueObject valueObject) {
        // A null record yields null here instead of throwing.
        return valueObject != null ? valueObject.getRtpSsrcValue() : null;
    }

    @Override
    public boolean matchNoData() {
        return this.matchNoData;
    }

}
