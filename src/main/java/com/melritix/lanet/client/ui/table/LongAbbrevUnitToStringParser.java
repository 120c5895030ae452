/*
 * Renders a Long through Formats.getMetricSystemFormat, called with an empty unit string, false
 * and 0. A new format is requested on every call. Null returns the null text given at
 * construction.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.text.Formats;

public class LongAbbrevUnitToStringParser implements ToStringParser<Long> {

    private final String nullValueString;

    public LongAbbrevUnitToStringParser(String nullValueString) {
        ValidationUtils.checkNull(nullValueString);
        this.nullValueString = nullValueString;
    }

    @Override
    public String getNullValueString() {
        return nullValueString;
    }

    @Override
    public String parse(Long value) throws Exception {
        if (value == null) {
            return getNullValueString();
        }

        return Formats.getMetricSystemFormat("", false, 0).format(value);
    }

}
