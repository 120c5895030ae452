/*
 * Default AlertField holding a name, value type, identity and sample flags, an optional validator
 * and two optional ways to render a value. validate requires a non-null value whose class is
 * assignable to the type and, when a validator is set, that it accepts the value. format checks
 * for an IP address first, then prefers the formatter, then the format string, then toString;
 * subclasses override format and read the format string through getFormatString.
 */
package com.melritix.lanet.commons.core.alerts.alert;

import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.alerts.alert.formatter.AlertFormatter;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public class SimpleAlertField<T> implements AlertField<T> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final String name;
    private final Class<T> type;
    private final boolean identity;
    private final boolean sample;
    private final Validator<T> validator;
    private final String formatString;
    private AlertFormatter<T> formatter;

    public SimpleAlertField(String name, Class<T> type, boolean identity, boolean sample) {
        this(name, type, identity, sample, (Validator<T>) null, null, null);
    }

    public SimpleAlertField(String name, Class<T> type, boolean identity, boolean sample, AlertFormatter<T> formatter) {
        this(name, type, identity, sample, (Validator<T>) null, null, formatter);
    }

    public SimpleAlertField(String name, Class<T> type, boolean identity, boolean sample, Validator<T> validator, String formatString) {
        this(name, type, identity, sample, validator, formatString, null);
    }

    /**
     * Only name and type are required; validator, format string and formatter may each be null.
     */
    public SimpleAlertField(String name, Class<T> type, boolean identity, boolean sample, Validator<T> validator, String formatString, AlertFormatter<T> formatter) {
        if (name == null) throw new IllegalArgumentException("name is null");
        if (type == null) throw new IllegalArgumentException("type is null");
        this.name = name;
        this.type = type;
        this.identity = identity;
        this.sample = sample;
        this.validator = validator;
        this.formatString = formatString;
        this.formatter = formatter;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public boolean isIdentity() {
        return identity;
    }

    @Override
    public boolean isSample() {
        return sample;
    }

    @Override
    public boolean validate(T t) {
        // The checks short-circuit in order, so the validator never sees null or a value of the
        // wrong class; e.g. for Integer.class a Long fails before the validator runs.
        return t != null && type.isAssignableFrom(t.getClass()) && (validator == null || validator.validate(t));
    }

    @Override
    public String format(T t) {
        // IP addresses bypass both the formatter and the format string.
        if (t instanceof IpAddress) return ((IpAddress) t).format();
        if (t == null) LOGGER.info(" NULL FOUND");
        if (formatter != null) {
            return formatter.formatToString(t);
        }
        // A format string receives the raw value, so for an Integer field the string %d%% turns 42
        // into 42%.
        return formatString != null ? String.format(formatString, t) : t.toString();
    }

    public String getFormatString() {
        return formatString;
    }
}
