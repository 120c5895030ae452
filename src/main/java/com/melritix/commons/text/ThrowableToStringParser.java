/*
 * Renders a throwable as the text printStackTrace writes, or returns the configured string when
 * the value is null.
 */
package com.melritix.commons.text;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableToStringParser implements ToStringParser<Throwable> {

    private final String nullStringValue;

    /**
     * @param nullStringValue the string returned when the throwable to parse is null
     */
    public ThrowableToStringParser(String nullStringValue) {
        this.nullStringValue = nullStringValue;
    }

    @Override
    public String getNullValueString() {
        return nullStringValue;
    }

    @Override
    public String parse(Throwable value) throws Exception {
        if (value != null) {
            StringWriter detailBuffer = new StringWriter();
            // Closing the PrintWriter flushes it into the StringWriter, so the text is complete
            // before toString reads it.
            try (PrintWriter detailPrintWriter = new PrintWriter(detailBuffer)) {
                value.printStackTrace(detailPrintWriter);
            }
            return detailBuffer.toString();
        } else {
            return getNullValueString();
        }
    }
}
