package com.melritix.lanet.server.core.nfstore.query.aggregation.type.address;

import com.melritix.lanet.commons.core.country.CountryLookup;

import java.io.Serializable;

/**
 * Set external services to country key maker.
 */
public interface CountryLookupServiceSetter extends Serializable {

    /**
     * Set services necessary in order to be ready to extract key.
     * @param countryLookup Country database lookup that may be necessary for key extraction.
     */
    void setServices(CountryLookup countryLookup);

}
