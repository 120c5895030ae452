/*
 * Tests a flow record's switched time duration against one fixed threshold under a relational
 * match type chosen at construction. When the record has a duration the match type picks the
 * comparison; when it has none, the matchNoData flag given at construction is the result.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.netflow.filter.display.RelationalMatchType;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

public class SwitchedTimeDurationValidator implements Validator<NFValueObject> {

    private final RelationalMatchType matchTypeFilterValue;
    private final long switchedTimeDurationFilterValue;
    private final boolean matchNoData;

    /**
     * The threshold is a primitive long, so it is always set; only the match type needs a null
     * check.
     */
    public SwitchedTimeDurationValidator(RelationalMatchType matchTypeFilterValue, long switchedTimeDurationFilterValue, boolean matchNoData) {
        ValidationUtils.checkNull(matchTypeFilterValue);
        this.matchTypeFilterValue = matchTypeFilterValue;
        this.switchedTimeDurationFilterValue = switchedTimeDurationFilterValue;
        this.matchNoData = matchNoData;
    }

    @Override
    public boolean validate(NFValueObject t) {
        ValidationUtils.checkNull(t);
        Long switchedTimeDuration = t.getSwitchedTimeDuration();
        if(switchedTimeDuration != null) {
            switch (matchTypeFilterValue) {
                case LESS_THAN:
                    // With a threshold of 500, a duration of 499 passes and 500 fails;
                    // LESS_THAN_OR_EQUALS passes both.
                    return switchedTimeDuration < switchedTimeDurationFilterValue;
                case LESS_THAN_OR_EQUALS:
                    return switchedTimeDuration <= switchedTimeDurationFilterValue;
                case GREATER_THAN:
                    return switchedTimeDuration > switchedTimeDurationFilterValue;
                case GREATER_THAN_OR_EQUALS:
                    return switchedTimeDuration >= switchedTimeDurationFilterValue;
                default:
                    // Any match type not listed, EQUALS among them, is an exact test; the Long is
                    // unboxed against the primitive, so values are compared, not references.
                    return switchedTimeDuration == switchedTimeDurationFilterValue;
            }
        }
        // Reached only when the record has no duration.
        return matchNoData;
    }
}
