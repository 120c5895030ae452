/*
 * Accepts an item whose port number lies in any of the filter's unsigned-short port ranges. A null
 * port is decided by matchNoData, and a null item is refused first.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;

import java.util.List;

public abstract class AbstractPortNumberValidator<V> implements Validator<V> {
    public abstract List<UnsignedShortRange> getPortRangeFilterValues();

    public abstract Integer getPortNumber(V derivedObj);

    public abstract boolean matchNoData();

    @Override
    public boolean validate(V t) {
        ValidationUtils.checkNull(t);

        Integer portNumber = getPortNumber(t);

        // Example: port 8080 against the ranges [80-80] and [8000-8999] misses the first, hits the
        // second, and returns true.
        if (portNumber != null) {
            for (UnsignedShortRange portRange : getPortRangeFilterValues()) {
                if (portRange.isValueInRange(portNumber)) {
                    return true;
                }
            }

            return false;
        } else {
            return matchNoData();
        }
    }
}
