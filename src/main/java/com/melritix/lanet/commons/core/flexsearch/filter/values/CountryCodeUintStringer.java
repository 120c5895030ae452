package com.melritix.lanet.commons.core.flexsearch.filter.values;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryParser;
import com.melritix.lanet.commons.core.ip.util.TypeConversionUtils;
import com.melritix.lanet.commons.core.netflow.CountryCodeEncoder;

/**
 * <p>
 * Converts string to required UInt32 4 byte values and vice verse for
 * a 2 letter ISO country code ID value.
 */
public class CountryCodeUintStringer implements Stringer<UnsignedInteger> {
    public Class<UnsignedInteger> getType() {
        return UnsignedInteger.class;
    }

    /**
     * Checks if the country code provided as a parameter is valid or not
     *
     * @param countryCode - the 2 letter ISO country code to validate
     * @return true if it is a valid code, and false if not a valid one
     */
    private static boolean isCountryCodeValid(final String countryCode) {
        return CountryParser.getCountryFromCode(countryCode) != null;
    }

    /**
     * Checks if the country name provided as a parameter is valid or not
     *
     * @param countryName the name of the country to validate
     * @return true if it is a valid code, and false if not a valid one
     */
    private static boolean isCountryNameValid(final String countryName) {
        return CountryParser.getCountryFromName(countryName) != null;
    }

    @Override
    public String toString(final UnsignedInteger value) {
        ValidationUtils.checkNull(value);
        String code = CountryCodeEncoder.decode(value.intValue());
        if (isCountryCodeValid(code)) {
            if ("--".equals(code)) {
                return "UNKNOWN";
            }
            return code;
        }
        return "";
    }

    @Override
    public UnsignedInteger fromString(final String string) throws ConversionException {
        ValidationUtils.checkNull(string);

        try {
            int countryCodeInt = Integer.parseInt(string);
            return new UnsignedInteger(countryCodeInt);
        } catch (NumberFormatException nfe) {
            String name = string.trim().toUpperCase();
            if (isCountryCodeValid(name)) {
                return new UnsignedInteger(TypeConversionUtils.encodeCountryCode(name));
            } else if (isCountryNameValid(name)) {
                int code = TypeConversionUtils.encodeCountryCode(CountryParser.getCountryFromName(name).getCode());
                return new UnsignedInteger(code);
            } else {
                throw new ConversionException("\"" + string + "\" is not a valid two-letter country code or country name.");
            }
        }
    }

}
