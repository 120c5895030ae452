/*
 * Accepts an item whose Comparable value lies in any of the filter's ValueRange entries. It
 * generalises the typed range validators, and a null value is decided by matchNoData.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.lang.ValueRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public abstract class AbstractValueRangeMatchValidator<V, U extends ValueRange<X>, X extends Comparable<X>> implements Validator<V> {
    public abstract List<U> getValueRangeMatchValues();

    public abstract X getValue(V derivedObj);

    public abstract boolean matchNoData();

    @Override
    public boolean validate(V t) {
        // The item must be non-null, but the extracted value may be null; that case goes to
        // matchNoData, not to the range loop.
        ValidationUtils.checkNull(t);

        X value = getValue(t);

        if (value != null) {
            // Returns true on the first range that contains the value; an empty range list
            // therefore gives false for every non-null value.
            for (U valueRangeMatch : getValueRangeMatchValues()) {
                if (valueRangeMatch.isValueInRange(value)) {
                    return true;
                }
            }

            return false;
        } else {
            return matchNoData();
        }
    }
}
