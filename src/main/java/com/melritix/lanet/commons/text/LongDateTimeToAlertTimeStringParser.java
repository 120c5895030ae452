/*
 * Renders an epoch-millisecond Long as a year/month/day alert time, or the configured placeholder
 * string when the value is null.
 */
package com.melritix.lanet.commons.text;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;

public class LongDateTimeToAlertTimeStringParser implements ToStringParser<Long> {
    private final String nullValueString;

    /**
     * Creates LongDateTimeToAlertTimeStringParser
     *
     * @param nullValueString   string to output if value to parse is null
     */
    public LongDateTimeToAlertTimeStringParser(String nullValueString) {
        ValidationUtils.checkNull(nullValueString);
        this.nullValueString = nullValueString;
    }

    public String getNullValueString() {
        return nullValueString;
    }

    @Override
    public String parse(Long value) throws Exception {
        if (value == null) {
            return this.getNullValueString();
        }

        // %< reuses the one argument, and %tr appends a twelve-hour time with seconds and AM/PM in
        // the default time zone, giving the shape yyyy/MM/dd hh:mm:ss PM.
        return String.format("%1$tY/%<tm/%<td %<tr", value);
    }
}
