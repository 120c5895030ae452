/*
 * Matches flow records by direction. getValue turns the record's numeric direction into an
 * NFDataDirectionMatchType, which AbstractValueExactMatchValidator sets against the single
 * configured match value.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

public class NFDataDirectionValidator extends AbstractValueExactMatchValidator<NFValueObject, NFDataDirectionMatchType> {
    private final NFDataDirectionMatchType matchValue;

    private final boolean matchNoData;

    public NFDataDirectionValidator(NFDataDirectionMatchType matchValue, boolean matchNoData) {
        ValidationUtils.checkNull(matchValue);
        this.matchValue = matchValue;
        this.matchNoData = matchNoData;
    }

    @Override
    public NFDataDirectionMatchType getMatchValue() {
        return this.matchValue;
    }

    @Override
    public NFDataDirectionMatchType getValue(NFValueObject valueObject) {
        if (valueObject != null) {
            Integer direction = valueObject.getDirection();

            // With ANY configured, the match value itself is returned. Any non-null record then
            // yields the match value whatever its direction, even when the direction is missing; a
            // null record still yields null.
            if (matchValue == NFDataDirectionMatchType.ANY) {
                return matchValue;
            }
            if (direction != null) {
                // byteValue keeps only the low eight bits, so direction 1 stays 1 while 300 would
                // become 44.
                return NFDataDirectionMatchType.getEnumFromFlowValue(direction.byteValue());
            }
        }
        return null;
    }

    @Override
    public boolean matchNoData() {
        return this.matchNoData;
    }
}
