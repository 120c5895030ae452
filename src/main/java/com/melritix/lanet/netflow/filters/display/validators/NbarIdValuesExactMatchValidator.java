/*
 * Matches flow records whose NBAR application id is one of a set of Long values. The set, the
 * record's id and the no-data flag go to AbstractValuesExactMatchValidator.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NbarIdValuesExactMatchValidator extends AbstractValuesExactMatchValidator<NFValueObject, Long> {

    private final Set<Long> matchValues;

    private final boolean matchNoData;

    public NbarIdValuesExactMatchValidator(List<Long> matchValues, boolean matchNoData) {
        ValidationUtils.checkNull(matchValues);

        // Copying into a HashSet drops duplicates, so a list of 5, 5, 7 is held as the set 5, 7.
        this.matchValues = new HashSet<>(matchValues);
        this.matchNoData = matchNoData;
    }

    @Override
    public Set<Long> getMatchValues() {
        return this.matchValues;
    }

    @Override
    public Long getValue(NFValueObject valueObject) {
        if (valueObject != null) {
            Integer nbarAppId = valueObject.getNbarAppId();

            if (nbarAppId != null) {
                // The id is widened to long because a boxed Integer never equals a Long; an
                // Integer 5 would not equal the Long 5 held in the set.
                return nbarAppId.longValue();
            }
        }
        return null;
    }

    @Override
    public boolean matchNoData() {
        return this.matchNoData;
    }

}
