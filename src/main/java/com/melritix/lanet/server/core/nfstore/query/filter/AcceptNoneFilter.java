/*
 * A filter that rejects every flow record while still reporting itself valid; it ignores any
 * country lookup it is given.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import net.jcip.annotations.Immutable;

@Immutable
public class AcceptNoneFilter implements Filter {

    @Override
    public boolean accept(com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord flexDataRecord) {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void setCountryLookup(com.melritix.lanet.commons.core.country.CountryLookup countryLookup) {

    }
}
