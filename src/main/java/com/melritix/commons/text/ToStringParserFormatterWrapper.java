/*
 * Adapts a Formatter to ToStringParser, pairing it with a fixed null string.
 */
package com.melritix.commons.text;

import com.melritix.commons.util.ValidationUtils;

public class ToStringParserFormatterWrapper<T> implements ToStringParser<T> {

    private final Formatter<T> formatter;
    private final String nullValueString;

    public ToStringParserFormatterWrapper(Formatter<T> formatter, String nullValueString) {
        ValidationUtils.checkNull(formatter);
        ValidationUtils.checkNull(nullValueString);

        this.formatter = formatter;
        this.nullValueString = nullValueString;
    }

    @Override
    public String getNullValueString() {
        return nullValueString;
    }

    @Override
    public String parse(T value) throws Exception {
        // Every value, null included, goes to the formatter. The stored null string comes back
        // only from getNullValueString.
        return formatter.toString(value);
    }
}
