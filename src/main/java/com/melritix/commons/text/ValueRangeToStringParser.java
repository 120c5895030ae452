/*
 * Turns a ValueRange into text. A null range becomes the configured null string, and a single
 * value becomes its own text. A true range becomes its start text, then the separator, then its
 * end text. Each value is rendered by the optional value parser, or by toString when no value
 * parser was given. A range whose two ends render to the same text collapses to that one text.
 */
package com.melritix.commons.text;

import com.melritix.commons.lang.ValueRange;
import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

public class ValueRangeToStringParser<T extends Comparable<T>, V extends ValueRange<T>> implements ToStringParser<V> {

    private final String nullValueString;
    private final String rangeSeparatorString;
    private final ToStringParser<T> valueParser;

    public ValueRangeToStringParser(String nullValueString, String rangeSeparatorString) {
        ValidationUtils.checkNull(nullValueString);
        ValidationUtils.checkNull(rangeSeparatorString);
        this.nullValueString = nullValueString;
        this.rangeSeparatorString = rangeSeparatorString;
        this.valueParser = null; // by default, we will just call toString on values.
    }

    public ValueRangeToStringParser(String nullValueString, String rangeSeparatorString, ToStringParser<T> valueParser) {
        ValidationUtils.checkNull(nullValueString);
        ValidationUtils.checkNull(rangeSeparatorString);
        this.nullValueString = nullValueString;
        this.rangeSeparatorString = rangeSeparatorString;
        // valueParser is not checked, so null is accepted here and behaves the same as the
        // two-argument constructor.
        this.valueParser = valueParser;
    }

    @Override
    public String getNullValueString() {
        return nullValueString;
    }

    public String getRangeSeparatorString() {
        return rangeSeparatorString;
    }

    public ToStringParser<T> getValueParser() {
        return valueParser;
    }

    @Override
    public String parse(V value) throws Exception {
        if (value != null) {
            // isRange chooses between reading getStart and getEnd, or reading the single getValue.
            if (value.isRange()) {
                // get start and end strings
                String startValue = (valueParser != null) ? valueParser.parse(value.getStart()) : value.getStart().toString();
                String endValue = (valueParser != null) ? valueParser.parse(value.getEnd()) : value.getEnd().toString();
                // check if the start and end strings are equal, if so, return single value string
                if (Objects.equals(startValue, endValue)) {
                    return startValue;
                }
                // return start..end string
                return startValue + getRangeSeparatorString() + endValue;
            } else {
                // return single value string
                return (valueParser != null) ? valueParser.parse(value.getValue()) : value.getValue().toString();
            }
        } else {
            // The getter is used rather than the field, so a subclass that overrides
            // getNullValueString changes this output.
            return getNullValueString();
        }
    }
}
