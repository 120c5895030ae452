/*
 * Combines child filters with a logical OR and passes a country lookup on to every child.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter which checks if any of its contained filters return true.
 */
public class AnyMatchFilter implements Filter {

    /**
     * Holds a copy of the constructor's list, so later changes to the caller's list do not affect
     * this filter.
     */
    private final List<Filter> filters = new ArrayList<>();

    public AnyMatchFilter(List<Filter> filters) {
        ValidationUtils.checkNull(filters);
        this.filters.addAll(filters);
    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
        filters.forEach((f) -> f.setCountryLookup(countryLookup));
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {
        // Stops at the first child that accepts; with no children, every record is rejected.
        return filters.stream().anyMatch((f) -> f.accept(flexDataRecord));
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
