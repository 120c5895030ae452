/*
 * Alert field for numeric rates that chooses a DecimalFormat pattern by magnitude before applying
 * the field's format string.
 */
package com.melritix.lanet.commons.core.alerts.alert;

import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.text.DecimalFormat;

public class NetflowKbpsAlertField<T> extends SimpleAlertField<T> {
    public NetflowKbpsAlertField(String name, Class<T> type, boolean identity, boolean sample) {
        super(name, type, identity, sample);
    }

    public NetflowKbpsAlertField(String name, Class<T> type, boolean identity, boolean sample, Validator<T> validator, String formatString) {
        super(name, type, identity, sample, validator, formatString);
    }

    /**
     * Values above 1 use the grouping pattern and round to whole numbers, e.g. 1234567.8 becomes
     * 1,234,568; values of 1 or less keep up to eight fraction digits. The formatted text is
     * passed to String.format, so the format string needs a placeholder that takes a String, such
     * as %s.
     */
    @Override
    public String format(T t) {
        if (t instanceof IpAddress) return ((IpAddress) t).format();
        final String formatString = getFormatString();
        if (t instanceof Number) {
            final Number number = (Number) t;
            return number.doubleValue() > 1 ? formatString == null ? t.toString() : String.format(formatString, new DecimalFormat("###,###,###").format(t)) :
                    formatString == null ? t.toString() : String.format(formatString, new DecimalFormat("#.########").format(t));
        } else {
            throw new IllegalArgumentException("Expected alert field value to be a number, but was: " + t.getClass());
        }
    }
}
