/*
 * Record-level filter contract: accept decides whether a flow record is kept; isValid and
 * setCountryLookup let callers check and configure it.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;

import java.io.Serializable;

public interface Filter extends Serializable {

    void setCountryLookup(CountryLookup countryLookup);

    boolean isValid();

    boolean accept(FlexDataRecord dataRecord);
}
