package com.melritix.commons.text;

import com.melritix.commons.util.ValidationUtils;

/**
 * Use this ToStringParser wrapper when there are a group of objects which have similar units and you want to append a single unit string when converting to a string. The parse method will return the value after the fixed units string is appended.
 */
public class ToStringParserFixedUnitsWrapper<T> implements ToStringParser<T> {

    private final ToStringParser<T> toStringParser;
    private final String unitsString;


    public ToStringParserFixedUnitsWrapper(ToStringParser<T> toStringParser, String unitsString) {
        ValidationUtils.checkNull(toStringParser);
        ValidationUtils.checkNull(unitsString);

        this.toStringParser = toStringParser;
        this.unitsString = unitsString;
    }

    @Override
    public String getNullValueString() {
        return toStringParser.getNullValueString();
    }

    public String getUnitsString() {
        return unitsString;
    }

    @Override
    public String parse(T value) throws Exception {
        // Units are added only for non-null values, so 5 with " ms" gives "5 ms". Null gives the
        // wrapped parser's null string, with no units.
        if (value != null) {
            return toStringParser.parse(value) + unitsString;
        } else {
            return getNullValueString();
        }
    }

}
