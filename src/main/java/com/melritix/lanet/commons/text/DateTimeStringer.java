/*
 * Converts DateTime values to and from plain number strings, using the time unit fixed at
 * construction when reading.
 */
package com.melritix.lanet.commons.text;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;

public class DateTimeStringer implements Stringer<DateTime> {
    private final DateTime.TimeUnit timeUnit;

    public DateTimeStringer(DateTime.TimeUnit timeUnit) {
        ValidationUtils.checkNull(timeUnit);
        this.timeUnit = timeUnit;
    }

    public Class<DateTime> getType() {
        return DateTime.class;
    }

    @Override
    public String toString(DateTime t) {
        ValidationUtils.checkNull(t);
        // Only the raw number is written, not the unit, so a round trip is exact only when the
        // reader uses the same unit.
        return String.valueOf(t.getTime());
    }

    @Override
    public DateTime fromString(String string) throws ConversionException {
        ValidationUtils.checkNull(string);

        try {
            // For example "1500" becomes DateTime(1500, timeUnit), while "1.5" or "" fail parsing
            // and surface as ConversionException.
            long time = Long.parseLong(string);
            return new DateTime(time, timeUnit);
        } catch (NumberFormatException nfe) {
            throw new ConversionException("\"" + string + "\" is not a valid long value.");
        }
    }
}
