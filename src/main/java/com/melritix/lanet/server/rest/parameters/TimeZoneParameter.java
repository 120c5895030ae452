/*
 * Turns a string query value into a ZoneOffset through the nested converter, and turns the
 * validated offset back into text for display. getDisplayValue returns null unless the parameter
 * is valid. Parse failures, whether from malformed text or a null value, are logged and produce
 * null instead of propagating an exception.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.server.rest.parameters.converters.ParameterConverter;

import java.time.DateTimeException;
import java.time.ZoneOffset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeZoneParameter extends BasicQueryParameter<String, ZoneOffset> {
    private final TimeZoneConverter converter;

    public TimeZoneParameter(String inputParameter, ZoneOffset defaultParameter) {
        super(inputParameter, defaultParameter);
        this.converter = new TimeZoneConverter();
    }

    @Override
    protected ParameterConverter<String, ZoneOffset> getConverter() {
        return converter;
    }

    @Override
    public String getDisplayValue() {
        if (isValid()) {
            ZoneOffset validatedParameter = getValidatedParameter();
            // Display text comes from the converter's reverse direction, so it is always in a form
            // that ZoneOffset.of can parse again.
            return converter.convertOutputToInput(validatedParameter);
        }
        return null;
    }

    public static class TimeZoneConverter implements ParameterConverter<String, ZoneOffset> {

        private static final Logger LOGGER = LogManager.getLogger();

        @Override
        public ZoneOffset convertInputToOutput(String value) {
            try {
                // ZoneOffset.of accepts forms such as "Z", "+05", "+05:30" or "-08:00"; other text
                // throws DateTimeException, and null throws NullPointerException.
                ZoneOffset zoneOffset = ZoneOffset.of(value);
                return zoneOffset;
            } catch (DateTimeException e) {
                LOGGER.error("Problem with the date", e);
            } catch (NullPointerException e) {
                LOGGER.error("Can't convert null values", e);
            }
            return null;
        }

        @Override
        public String convertOutputToInput(ZoneOffset value) {
            if (value == null) {
                return null;
            }
            // toString gives the normalized ID: "+05:30" comes back unchanged, but "+00:00" parses
            // to the zero offset, which prints as "Z".
            return value.toString();
        }
    }
}
