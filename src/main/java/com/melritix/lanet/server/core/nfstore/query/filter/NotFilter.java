package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;

/**
 * A {@link Filter} that accepts exactly the records its inner filter rejects, as for a "not equals"
 * display filter entry.
 */
public class NotFilter implements Filter {

    private final Filter innerFilter;

    public NotFilter(Filter innerFilter) {
        ValidationUtils.checkNull(innerFilter);

        this.innerFilter = innerFilter;
    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
        innerFilter.setCountryLookup(countryLookup);
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {
        return !innerFilter.accept(flexDataRecord);
    }

    @Override
    public boolean isValid() {
        return innerFilter.isValid();
    }

    public Filter getInnerFilter() {
        return innerFilter;
    }
}
