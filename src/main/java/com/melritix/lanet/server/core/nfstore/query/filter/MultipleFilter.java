/*
 * Combines several filters into one that accepts a record only when every member accepts it,
 * checking members in the order given. Both constructors pass the members through toImmutableList.
 * setCountryLookup forwards the lookup to each member, so members that use one receive it before
 * accept runs.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;

import java.util.Arrays;
import java.util.List;

/**
 * A {@link Filter} that accepts if all the filters it is composed of accept a {@link FlexDataRecord}.
 */
public class MultipleFilter implements Filter {

    private final List<Filter> filters;

    public MultipleFilter(Filter... filters) {
        ValidationUtils.checkNull(filters);

        this.filters = CollectionUtils.toImmutableList(Arrays.asList(filters));
    }

    public MultipleFilter(List<Filter> filters) {
        ValidationUtils.checkNull(filters);

        this.filters = CollectionUtils.toImmutableList(filters);
    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
        filters.forEach(f -> f.setCountryLookup(countryLookup));
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {
        // Stops at the first filter that rejects, so later filters are never consulted. An empty
        // list accepts every record.
        for (Filter filter : filters) {
            if (!filter.accept(flexDataRecord)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public List<Filter> getFilters() { return filters; }

}
