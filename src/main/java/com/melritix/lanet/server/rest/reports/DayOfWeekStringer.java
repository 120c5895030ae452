/*
 * Converts SerializableDayOfWeek values to and from their string values; fromString compares the
 * input against every constant, ignoring case, and throws ConversionException when none matches,
 * which also happens for a null input because equalsIgnoreCase(null) is false.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;

public class DayOfWeekStringer implements Stringer<SerializableDayOfWeek> {

    /**
     * values() returns a new array on each call, so it is read once per instance and reused by
     * every fromString call.
     */
    private SerializableDayOfWeek[] ALL_TYPES = SerializableDayOfWeek.values();

    public Class<SerializableDayOfWeek> getType() {
        return SerializableDayOfWeek.class;
    }

    @Override
    public String toString(SerializableDayOfWeek type) {
        return type.getStringValue();
    }

    @Override
    public SerializableDayOfWeek fromString(String value) throws ConversionException {
        for (SerializableDayOfWeek serializableDayOfWeek : ALL_TYPES) {
            if (serializableDayOfWeek.getStringValue().equalsIgnoreCase(value)) {
                return serializableDayOfWeek;
            }
        }

        throw new ConversionException("Could not find a SerializableDayOfWeek based on the provided string");
    }
}
