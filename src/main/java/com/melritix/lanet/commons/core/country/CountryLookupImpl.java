/*
 * Resolves IP addresses and ISO country codes to LiveActionCountry values using a GeoIP country
 * database loaded into memory. The constructor opens the database, then builds two maps keyed by
 * the database's country codes. One takes its names from CountryParser's ISO table and serves code
 * lookups; the other takes the database's own names and serves address lookups. Address lookups
 * ask the database for a code, treat the code '--' as not found and translate the rest through the
 * second map. The OrUnknown variants replace a null result with UNKNOWN_COUNTRY.
 */
package com.melritix.lanet.commons.core.country;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.maxmind.geoip.Country;
import com.maxmind.geoip.LookupService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CountryLookupImpl implements CountryLookup {

    private static final Logger LOGGER = LogManager.getLogger();

    private final LookupService lookupService;

    private final ImmutableMap<String, LiveActionCountry> countryCodeToCountryMapForLookupByCode;

    private final ImmutableMap<String, LiveActionCountry> countryCodeToCountryMapForLookupByAddress;

    /**
     * Creates an instance of CountryLookupImpl with the GeoLite database file
     **/
    public CountryLookupImpl() {
        this(new File(FileUtils.getWorkDir(), "GeoLite/GeoIP.dat"));
    }

    public CountryLookupImpl(final File countryDb) {
        ValidationUtils.checkNull(countryDb);

        // Order matters: both maps are built from the lookup service, so it must be opened first.
        this.lookupService = initLookupService(countryDb);
        this.countryCodeToCountryMapForLookupByCode = createCountryCodeToCountryMapForLookupByCode(this.lookupService);
        this.countryCodeToCountryMapForLookupByAddress = createCountryCodeToCountryMapForLookupByAddress(this.lookupService);
    }

    /**
     * An IOException is logged and null is returned instead of thrown; getCountry then returns
     * null for every address because it checks for a null service.
     */
    private static LookupService initLookupService(final File countryDb) {
        LookupService lookupService = null;
        try {
            // GEOIP_MEMORY_CACHE loads the whole database into memory, so lookups do not read the
            // file.
            lookupService = new LookupService(countryDb, LookupService.GEOIP_MEMORY_CACHE);
        } catch (final IOException e) {
            LOGGER.error("Failed to initialize lookup service (GeoIP.dat)", e);
        }
        return lookupService;
    }

    /**
     * Only database codes that CountryParser also knows are kept, named from its ISO table; a
     * database code missing from that table gets no entry, so getCountryForCode returns null for
     * it.
     */
    private static ImmutableMap<String, LiveActionCountry> createCountryCodeToCountryMapForLookupByCode(final LookupService lookupService) {
        ValidationUtils.checkNull(lookupService);

        final ImmutableMapBuilder<String, LiveActionCountry> countryCodeToCountryMap = new ImmutableMapBuilder<>();

        final List<String> countryCodes = lookupService.getAllCountryCodes();

        for (final String countryCode : countryCodes) {
            final Country country = CountryParser.getCountryFromCode(countryCode);
            if (country != null) {
                final String countryName = country.getName();
                countryCodeToCountryMap.put(countryCode, new LiveActionCountry(countryCode, countryName));
            }
        }

        return countryCodeToCountryMap.freeze();
    }

    /**
     * Unlike the code-lookup map, every database code is kept, named from the database's own name
     * list.
     */
    private static ImmutableMap<String, LiveActionCountry> createCountryCodeToCountryMapForLookupByAddress(final LookupService lookupService) {
        ValidationUtils.checkNull(lookupService);

        final ImmutableMapBuilder<String, LiveActionCountry> countryCodeToCountryMap = new ImmutableMapBuilder<>();

        final List<String> countryCodes = lookupService.getAllCountryCodes();
        final List<String> countryNames = lookupService.getAllCountryNames();

        // Codes and names are paired by index; a code that appears more than
        // once must always map to the same name.

        if (countryCodes.size() != countryNames.size()) {
            // Codes and names are paired by index, so lists of unequal length cannot be paired and
            // construction fails.
            throw new RuntimeException("mismatched list size for country codes and names");
        }

        for (int i = 0; i < countryCodes.size(); ++i) {
            final String countryCode = countryCodes.get(i);
            final String countryName = countryNames.get(i);

            final LiveActionCountry country = new LiveActionCountry(countryCode, countryName);
            // A repeated code whose country equals the earlier one is accepted, as the put only
            // replaces it; a repeated code with a different country fails construction.
            final LiveActionCountry oldCountry = countryCodeToCountryMap.put(countryCode, country);
            if ((oldCountry != null) && !oldCountry.equals(country)) {
                throw new RuntimeException("duplicate country code: " + countryCode);
            }
        }

        return countryCodeToCountryMap.freeze();
    }

    @Override
    public LiveActionCountry getCountryForCode(final String code) {
        ValidationUtils.checkNull(code);
        final Country country = CountryParser.getCountryFromCode(code);
        // The code must be known to CountryParser and also present in the database's code list;
        // missing from either gives null.
        return (country != null) ? this.countryCodeToCountryMapForLookupByCode.get(country.getCode()) : null;
    }

    @Override
    public LiveActionCountry getCountryOrUnknownForCode(final String code) {
        ValidationUtils.checkNull(code);
        final LiveActionCountry country = this.getCountryForCode(code);
        // Either kind of miss becomes the shared UNKNOWN_COUNTRY constant rather than null.
        return (country != null) ? country : UNKNOWN_COUNTRY;
    }

    @Override
    public LiveActionCountry getCountry(final IpAddress address) {
        ValidationUtils.checkNull(address);
        Country country = null;
        if (lookupService != null) {
            if (address.isIpv4Compatible()) {
                country = lookupService.getCountry(address.getIpv4Address().getValue() & 0xFFFFFFFFL);
            } else {
                // Addresses that are not IPv4-compatible go to the database as their formatted
                // text.
                country = lookupService.getCountry(address.format());
            }
        }
        // A '--' result counts as not found, so getCountryOrUnknown returns UNKNOWN_COUNTRY
        // instead of a map entry.
        if ((country != null) && country.getCode().equals(UNKNOWN_COUNTRY_CODE)) {
            country = null;
        }
        return (country != null) ? this.countryCodeToCountryMapForLookupByAddress.get(country.getCode()) : null;
    }

    @Override
    public LiveActionCountry getCountryOrUnknown(final IpAddress address) {
        ValidationUtils.checkNull(address);
        final LiveActionCountry country = this.getCountry(address);
        return (country != null) ? country : UNKNOWN_COUNTRY;
    }
}
