/*
 * Formats a country as its name followed by its code in parentheses, dropping whichever part is
 * empty. If both are empty, or the country is null, the null text is returned.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.LiveActionCountry;

public class LiveActionCountryToStringParser implements ToStringParser<LiveActionCountry> {

    private final String nullValueString;

    public LiveActionCountryToStringParser(String nullValueString) {
        ValidationUtils.checkNull(nullValueString);
        this.nullValueString = nullValueString;
    }

    @Override
    public String getNullValueString() {
        return nullValueString;
    }

    @Override
    public String parse(LiveActionCountry value) throws Exception {
        if (value == null || ("".equals(value.getName()) && "".equals(value.getCode()))) {
            return getNullValueString();
        }

        // The space is added only when both parts are present. Examples: name France and code FR
        // give "France (FR)"; an empty name with code FR gives "(FR)"; an empty code gives just
        // the name.
        return value.getName() + ("".equals(value.getCode()) ? "" : ("".equals(value.getName()) ? "" : " ") + "(" + value.getCode() + ")");
    }

}
