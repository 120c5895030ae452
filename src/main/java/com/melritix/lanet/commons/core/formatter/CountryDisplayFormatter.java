/*
 * Renders a country as "code/name", or as "-" when it cannot be resolved. Four input kinds are
 * accepted: a country object used directly, a field holding a country-code string, a mapped field
 * whose integer raw value CountryCodeEncoder decodes into a code, and an FFCountry wrapping a
 * country object. The two code-based paths look the code up through CountryParser and capitalize
 * the name. Every path shows the code "--" as "-".
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.commons.core.country.CountryParser;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.netflow.CountryCodeEncoder;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFCountry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultStringValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFLiveActionMappedField;
import com.maxmind.geoip.Country;

import java.util.Locale;

public class CountryDisplayFormatter implements DisplayFormatter {

    @Override
    public String getDisplayString(Object value, Locale locale) {
        if (value instanceof LiveActionCountry) {
            LiveActionCountry country = (LiveActionCountry) value;
            // The "--" code is shown as "-", the same output as the unresolved cases below.
            if (country.getCode().equals("--")) {
                return "-";
            } else {
                return country.getCode() + "/" + country.getName();
            }
        }

        if (value instanceof FFDefaultStringValue) {
            String code = ((FFDefaultStringValue) value).getObjectValue();

            Country country = CountryParser.getCountryFromCode(code);
            if (country == null) {
                return "-";
            } else {
                // The looked-up Country is turned into the same country type the other branches
                // use, so the "--" check and the output format match; only these code-based paths
                // pass the name through StringUtils.capitalize.
                LiveActionCountry boondockCountry = new LiveActionCountry(country.getCode(), country.getName());
                if (boondockCountry.getCode().equals("--")) {
                    return "-";
                } else {
                    return boondockCountry.getCode() + "/" + StringUtils.capitalize(boondockCountry.getName());
                }
            }
        }

        if (value instanceof FFLiveActionMappedField) {
            Integer rawValue = ((FFLiveActionMappedField) value).getRawValue();
            // The integer raw value is decoded into a country-code string, and then the same
            // lookup as in the string branch follows.
            final String code = CountryCodeEncoder.decode(rawValue);

            Country country = CountryParser.getCountryFromCode(code);
            if (country == null) {
                return "-";
            } else {
                LiveActionCountry boondockCountry = new LiveActionCountry(country.getCode(), country.getName());
                if (boondockCountry.getCode().equals("--")) {
                    return "-";
                } else {
                    return boondockCountry.getCode() + "/" + StringUtils.capitalize(boondockCountry.getName());
                }
            }
        }

        if (value instanceof FFCountry) {
            LiveActionCountry country = ((FFCountry) value).getObjectValue();

            if (country == null) {
                return "-";
            } else {
                if (country.getCode().equals("--")) {
                    return "-";
                } else {
                    return country.getCode() + "/" + country.getName();
                }
            }
        }

        return "-";
    }
}
