/*
 * Lets the country base validator filter flows by source country, giving it a fixed list of
 * country codes, the matchNoData flag and each record's source country code.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SrcCountryValidator extends AbstractCountryValidator<NFValueObject> {

    private final List<String> countryFilterValues;
    private final boolean matchNoData;

    public SrcCountryValidator(List<String> countryFilterValues, boolean matchNoData) {
        ValidationUtils.checkNull(countryFilterValues);
        // Copies the caller's list and wraps it read-only, so edits made after construction have
        // no effect and getCountryFilterValues hands out a list that rejects changes.
        this.countryFilterValues = Collections.unmodifiableList(new ArrayList<>(countryFilterValues));
        this.matchNoData = matchNoData;
    }

    @Override
    public List<String> getCountryFilterValues() {
        return countryFilterValues;
    }

    @Override
    public String getCountryCode(NFValueObject valueObject) {
        LiveActionCountry country = valueObject.getSourceCountry();
        // A record with no source country yields a null code instead of failing on getCode.
        return country != null ? country.getCode() : null;
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }
}
