/*
 * Shows a millisecond count as whole seconds once it reaches one second, and as milliseconds below
 * that.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;

public class MillisToSecondsToStringParser implements ToStringParser<Number> {

    private final String nullValueString;

    public MillisToSecondsToStringParser(String nullValueString) {
        ValidationUtils.checkNull(nullValueString);
        this.nullValueString = nullValueString;
    }

    @Override
    public String getNullValueString() {
        return nullValueString;
    }

    @Override
    public String parse(Number value) throws Exception {
        if (value == null) {
            return getNullValueString();
        }

        // longValue drops any fraction first, so a value of 2.7 is shown as "2 ms".
        Long milliseconds = value.longValue();
        float seconds = milliseconds / 1000f;

        // Example: 1500 gives 1.5f seconds, cut to "1 s", while 999 gives "999 ms". Negative
        // counts are always shown in ms.
        if (seconds >= 1) {
            return ((long) seconds) + " s";
        }
        return milliseconds + " ms";
    }
}
