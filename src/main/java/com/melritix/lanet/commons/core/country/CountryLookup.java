package com.melritix.lanet.commons.core.country;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

public interface CountryLookup {

    /**
     * Sentinel code. CountryLookupImpl treats a database result with this code as not found, and
     * CountryParser registers it as a known code.
     */
    public static final String UNKNOWN_COUNTRY_CODE = "--";

    public static final String UNKNOWN_COUNTRY_NAME = "UNKNOWN";

    /**
     * Shared instance that the OrUnknown methods return in place of null.
     */
    public static final LiveActionCountry UNKNOWN_COUNTRY = new LiveActionCountry(UNKNOWN_COUNTRY_CODE, UNKNOWN_COUNTRY_NAME);

    /**
     * Gets the country for an address.
     *
     * @param address IpAddress object.
     * @return LiveActionCountry with the country of the address, or null if the country could not be
     *         found.
     */
    public LiveActionCountry getCountry (IpAddress address);

    /**
     * Gets the country for an address or UNKNOWN_COUNTRY if the country could not be
     * found for the address.
     *
     * @param address IpAddress object.
     * @return LiveActionCountry with the country of the address, or UNKNOWN_COUNTRY
     *         if no country found at lookup.
     */
    public LiveActionCountry getCountryOrUnknown (IpAddress address);

    /**
     * Gets the country for a country code.
     *
     * @param code country code as defined by ISO 3166.
     * @return LiveActionCountry with the country of the country code, or null if the country code
     *         could not be found.
     */
    public LiveActionCountry getCountryForCode (String code);

    /**
     * Gets the country for a country code or UNKNOWN_COUNTRY if the country could
     * not be found.
     *
     * @param code country code as defined by ISO 3166.
     * @return LiveActionCountry with the country of the country code, or UNKNOWN_COUNTRY
     *         if no country found at lookup.
     */
    public LiveActionCountry getCountryOrUnknownForCode (String code);
}
