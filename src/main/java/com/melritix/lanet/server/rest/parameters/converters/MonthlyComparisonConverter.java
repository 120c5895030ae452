/*
 * Converts between month strings, made of a full month name, a space and a four-digit year, and
 * YearMonth values, using one formatter for both directions.
 */
package com.melritix.lanet.server.rest.parameters.converters;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonthlyComparisonConverter implements ParameterConverter<String, YearMonth> {
    private final static Logger LOGGER = LogManager.getLogger();
    /**
     * ofPattern uses the JVM's default locale, so month names are parsed and printed in that
     * locale's language.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMMM yyyy");

    @Override
    public YearMonth convertInputToOutput(String value) {
        // Parse failures and null input are both logged and end in null rather than an exception,
        // so callers must treat null as invalid input.
        try {
            YearMonth yearMonth = YearMonth.parse(value, formatter);
            return yearMonth;
        } catch (DateTimeParseException e) {
            LOGGER.error("Problem with the date", e);
        } catch (NullPointerException e) {
            LOGGER.error("Can't convert null values", e);
        }
        return null;
    }

    @Override
    public String convertOutputToInput(YearMonth value) {
        // Null input gives null output, without logging.
        if (value == null) {
            return null;
        }
        return formatter.format(value);
    }
}
