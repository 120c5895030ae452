/*
 * Loads an ISO 3166 country table from a classpath resource once, when the class initializes, and
 * serves it as a list and as lookups by code and by name. Each resource line is split at its first
 * ';'. Two fixed entries, the European Union ('EU') and the unknown country ('--'), are appended
 * after the file. The three static collections are frozen in the finally block, so they are set
 * even when reading fails and then hold only the entries added before the failure.
 */
package com.melritix.lanet.commons.core.country;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.maxmind.geoip.Country;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CountryParser {

    private static List<Country> COUNTRIES;

    private static Map<String, Country> COUNTRY_CODE_MAP;

    private static Map<String, Country> COUNTRY_NAME_MAP;

    private static final Logger LOGGER = LogManager.getLogger();

    static {
        final String countryNameCodeFile = "ISO3166NamesAndCodes.txt";
        InputStream is = null;
        BufferedReader br = null;

        final ImmutableListBuilder<Country> countryListBuilder = new ImmutableListBuilder<>();
        final ImmutableMapBuilder<String, Country> countryCodeMapBuilder = new ImmutableMapBuilder<>();
        final ImmutableMapBuilder<String, Country> countryNameMapBuilder = new ImmutableMapBuilder<>();

        // The resource name is relative, so it resolves against this class's package. A missing
        // resource gives a null stream, the reader constructor throws, and the catch logs it,
        // leaving all three collections empty.
        try {
            is = CountryParser.class.getResourceAsStream(countryNameCodeFile);
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            // Each line is "<code>;<name>"
            while (null != (line = br.readLine())) {
                // The text after the first ';' becomes the Country code and the text before it the
                // name, matching the code-first argument order of the EU entry below; 'France;FR'
                // gives code FR, name France. A line with no ';' makes substring throw, which ends
                // reading at that line and skips the two fixed entries.
                final Country country = new Country(line.substring(line.indexOf(';') + 1, line.length()), line.substring(0, line.indexOf(';')));
                countryListBuilder.add(country);
                countryCodeMapBuilder.put(country.getCode(), country);
                countryNameMapBuilder.put(country.getName(), country);
            }

            // Add the European Union code.
            final Country eu = new Country("EU", "European Union");
            countryListBuilder.add(eu);
            countryCodeMapBuilder.put(eu.getCode(), eu);
            countryNameMapBuilder.put(eu.getName(), eu);

            // Uses the '--' code that CountryLookupImpl treats as not found, so
            // getCountryFromCode("--") still returns a Country.
            final Country unknown = new Country(CountryLookup.UNKNOWN_COUNTRY_CODE, CountryLookup.UNKNOWN_COUNTRY_NAME);
            countryListBuilder.add(unknown);
            countryCodeMapBuilder.put(unknown.getCode(), unknown);
            countryNameMapBuilder.put(unknown.getName(), unknown);
        } catch (final Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            // Assigned here rather than inside the try so the getters never find these fields
            // unset after a read failure.
            COUNTRIES = countryListBuilder.freeze();
            COUNTRY_CODE_MAP = countryCodeMapBuilder.freeze();
            COUNTRY_NAME_MAP = countryNameMapBuilder.freeze();
            try {
                if (br != null) {
                    br.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (final IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Entries appear in the order they were added: file lines first, then EU, then the unknown
     * country.
     */
    public static List<Country> getAllCountries() { return COUNTRIES; }

    public static Country getCountryFromCode(final String countryCode) {
        return COUNTRY_CODE_MAP.get(countryCode);
    }

    public static Country getCountryFromName(final String countryName) {
        return COUNTRY_NAME_MAP.get(countryName);
    }
}
