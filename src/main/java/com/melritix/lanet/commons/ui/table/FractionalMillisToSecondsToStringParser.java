package com.melritix.lanet.commons.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;

import java.text.DecimalFormat;

/**
 * Parses fractional milliseconds to a string in seconds.
 *
 */
public class FractionalMillisToSecondsToStringParser implements ToStringParser<Number> {

    /**
     * Values of 1000 and above are shown in seconds rounded to one decimal: 1456 gives 1.456, then
     * 14.56, then 15, then "1.50 s".
     */
    private final DecimalFormat FORMAT = new DecimalFormat("0.00");

    private final String nullValueString;

    /**
     * Constructor
     *
     * @param nullValueString The string to represent a null value. May not be null.
     */
    public FractionalMillisToSecondsToStringParser(final String nullValueString) {
        ValidationUtils.checkNull(nullValueString);
        this.nullValueString = nullValueString;
    }

    /**
     * Returns the string used to represent a null value.
     *
     * @return the string used to represent a null value
     */
    public String getNullValueString() {
        return nullValueString;
    }

    /**
     * Formats fractional milliseconds in to seconds assuming milliseconds is in the first 3 digits after the decimal.
     * For example: 1.456 msec would be format to be 1.46 ms and 1000.456 msec would be format to 1.00 s
     */
    @Override
    public String parse(Number value) throws Exception {
        if (value == null) {
            return getNullValueString();
        }
        double millis = value.doubleValue();
        double seconds = millis / 1000d;
        if (seconds >= 1d) {
            seconds = seconds * 10d;
            seconds = Math.round(seconds);
            seconds = seconds / 10;
            return FORMAT.format(seconds) + " s";
        } else {
            // Below one second the milliseconds are printed as given, so 1.456 gives "1.46 ms".
            // Zero and negative values also land here.
            return FORMAT.format(millis) + " ms";
        }
    }

}
