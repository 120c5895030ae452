/*
 * Formats a GeoIP Country as its name followed by its code in parentheses, or "-" when the country
 * is null or both fields are empty.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.maxmind.geoip.Country;

public class CountryToStringParser implements ToStringParser<Country> {

    public String getNullValueString() {
        return "-";
    }

    public String parse(final Country value) throws Exception {
        if (value == null || ("".equals(value.getName()) && "".equals(value.getCode()))) {
            return getNullValueString();
        } else {
            // For example, an empty name with code "FR" gives "(FR)", and an empty code gives the
            // name alone.
            return value.getName() + (("".equals(value.getCode())) ? "" : (("".equals(value.getName())) ? "" : " ") + "(" + value.getCode() + ")");
        }
    }
}
