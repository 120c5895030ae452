/*
 * Alert field that renders numbers through a DecimalFormat pattern and then the field's format
 * string, while IP addresses use their own format.
 */
package com.melritix.lanet.commons.core.alerts.alert;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.text.DecimalFormat;

public class DecimalAlertField<T> extends SimpleAlertField<T> {
    private final String decimalFormat;

    public DecimalAlertField(String name, Class<T> type, boolean identity, boolean sample, String decimalFormat) {
        super(name, type, identity, sample);
        ValidationUtils.checkNull(decimalFormat);
        this.decimalFormat = decimalFormat;
    }

    public DecimalAlertField(String name, Class<T> type, boolean identity, boolean sample, Validator<T> validator, String formatString, String decimalFormat) {
        super(name, type, identity, sample, validator, formatString);
        ValidationUtils.checkNull(decimalFormat);
        this.decimalFormat = decimalFormat;
    }

    /**
     * The pattern is compiled on each call and used only when a format string is set; e.g. with
     * pattern 0.0 and format %s ms, 3.14159 becomes 3.1 ms, but with no format string the value's
     * toString 3.14159 is returned.
     */
    @Override
    public String format(T t) {
        if (t instanceof IpAddress) return ((IpAddress) t).format();
        final String formatString = getFormatString();
        if (t instanceof Number) {
            return formatString == null ? t.toString() : String.format(formatString, new DecimalFormat(this.decimalFormat).format(t));
        } else {
            throw new IllegalArgumentException("Expected alert field value to be a number, but was: " + t.getClass());
        }
    }
}
