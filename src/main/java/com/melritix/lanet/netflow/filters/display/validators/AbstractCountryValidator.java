/*
 * Accepts an item when the country code taken from it exactly equals one of the filter's country
 * values. An item with no country code is decided by matchNoData.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;

import java.util.List;

public abstract class AbstractCountryValidator<V> implements Validator<V> {
    public abstract List<String> getCountryFilterValues();

    public abstract String getCountryCode(V derivedObj);

    public abstract boolean matchNoData();

    @Override
    public boolean validate(V t) {
        ValidationUtils.checkNull(t);

        String countryCode = getCountryCode(t);

        // With a non-null code and an empty filter list, the loop never runs and the result is
        // false.
        if (countryCode != null) {
            for (String filterCountryCode : getCountryFilterValues()) {
                // Plain String.equals, so the comparison is case-sensitive: "us" does not match
                // "US".
                if (filterCountryCode.equals(countryCode)) {
                    return true;
                }
            }

            return false;
        } else {
            return matchNoData();
        }
    }
}
