/*
 * Parses an "absolute" line inside a time-range block into a statement with an optional start and
 * an optional end date-time. The regex fixes the shape of the line, and the formatter then turns
 * each captured date-time into a LocalDateTime. Any failure yields null rather than an exception,
 * and matches adds a parsed statement to the current time-range builder.
 */
package com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AbsoluteTimeRangeStatement;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.TimeRangeDefinitionContext;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeRangeAbsoluteStatementPattern implements IRunningConfigPattern {
    // Eg. 10:00 7 November 2014
    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("H:mm d MMMM yyyy", Locale.ENGLISH);

    public static final String ABSOLUTE = "absolute";
    public static final String START = "start";
    public static final String END = "end";

    /**
     * Only full, capitalised English month names are accepted, so "Nov" or "november" never match;
     * this agrees with MMMM parsed under Locale.ENGLISH.
     */
    private static final String MONTH = "(January|February|March|April|May|June|July|August|September|October|November|December)";
    // local time and date.
    private static final String DATE_TIME = "[0-2]?[0-9]:[0-5][0-9]\\s+[0-3]?[0-9]\\s+" + MONTH + "\\s+[0-9]{4}";

    /**
     * Group 1 is the whole start clause and group 2 its date-time; group 5 is the whole end clause
     * and group 6 its date-time. For example, "absolute end 18:00 7 November 2014" leaves groups 1
     * and 2 null and puts "18:00 7 November 2014" in group 6.
     */
    private static final String REGEX =
            ABSOLUTE + "\\s+(" + START + "\\s+(" + DATE_TIME + "))?(\\s+)?(" + END + "\\s+(" + DATE_TIME + "))?";

    private static final Pattern PATTERN = Pattern.compile(REGEX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        // Only an exact TimeRangeDefinitionContext takes the statement, not a subclass; any other
        // context gets null, and a null context throws NullPointerException.
        if(!context.getClass().equals(TimeRangeDefinitionContext.class)) {
            return null;
        }

        AbsoluteTimeRangeStatement absoluteTimeRangeStatement = parseFromCiscoCliLine(line);
        if (absoluteTimeRangeStatement != null) {
            ((TimeRangeDefinitionContext)context).getTimeRangeBuilder().addAbsoluteTimeRangeStatement(absoluteTimeRangeStatement);
            return  context;
        }else {
            return null;
        }
    }

    @Override
    public Pattern getPattern() {
        return PATTERN;
    }



    public static AbsoluteTimeRangeStatement parseFromCiscoCliLine(String line) {
        ValidationUtils.checkNull(line);

        String trimmedLine = line.trim();

        Matcher matcher = PATTERN.matcher(trimmedLine);

        // The match test must come first: calling group() on a failed matcher throws
        // IllegalStateException, and the || stops before that call is reached.
        if(!matcher.matches() || (matcher.group(1) == null) && (matcher.group(5) == null)) {
            return null;
        }

        LocalDateTime startTime = null;
        LocalDateTime endTime = null;
        if (matcher.group(2) != null) {
            startTime = parseLocalDateTimeFromString(matcher.group(2));
            if(startTime == null) {
                return null;
            }
        }

        if (matcher.group(6) != null) {
            endTime = parseLocalDateTimeFromString(matcher.group(6));
            if (endTime == null) {
                return null;
            }
        }

        if(startTime == null && endTime == null) {
            return null;
        }

        // Either time may be null here; the trimmed source line is kept with the statement.
        return new AbsoluteTimeRangeStatement(startTime, endTime, trimmedLine);

    }


    /**
     * @param localDateTimeString exp:"10:00 27 October 2008"
     * @return the parsed date and time, or null if it cannot be parsed
     */
    private static LocalDateTime parseLocalDateTimeFromString(String localDateTimeString) {
        ValidationUtils.checkNull(localDateTimeString);

        try {
            // The regex admits values such as hour 29 or day 39 that the formatter rejects. The
            // resulting DateTimeParseException becomes null, which makes the caller drop the whole
            // line.
            return LocalDateTime.parse(localDateTimeString.trim(), TIME_FORMAT);
        } catch (DateTimeParseException e) {
            return null;
        }

    }
}
