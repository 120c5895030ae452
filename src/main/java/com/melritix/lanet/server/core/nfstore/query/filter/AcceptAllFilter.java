/*
 * A filter that accepts every flow record and reports itself valid; it uses no country data, so
 * setCountryLookup does nothing.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import net.jcip.annotations.Immutable;

@Immutable
public class AcceptAllFilter implements Filter {

    @Override
    public boolean accept(com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord flexDataRecord) {
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void setCountryLookup(com.melritix.lanet.commons.core.country.CountryLookup countryLookup) {

    }
}
