package com.melritix.lanet.client.ui.netflow.country;

import com.maxmind.geoip.Country;

/**
 * Defines method that gets passed a selected {@code Country} to perform any action on.  See {@link CountryLookUpDialog}
 */
public interface CountryLookUpAddListener {
    /**
     * Performs an action on a {@code Country} that is passed in.
     *
     * @param country The newly selected Country that will be used or acted upon.
     */
    public void addCountry(Country country);
}
