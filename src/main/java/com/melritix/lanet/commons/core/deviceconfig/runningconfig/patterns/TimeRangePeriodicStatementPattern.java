/*
 * Parses a "periodic" line inside a time-range block into a statement with start days, end days, a
 * start time and an end time. Two shapes are accepted: a list of day names before each time, or
 * one of the keywords weekdays, weekend or daily, which stands for a fixed day set. One combined
 * regex tells the shapes apart by which outer group matched. Helpers then turn the captured day
 * lists and times into sets and LocalTime values, and any failure yields null.
 */
package com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PeriodicTimeStatement;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.TimeRangeDefinitionContext;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public final class TimeRangePeriodicStatementPattern implements IRunningConfigPattern {
    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("H:mm");

    public static final String TO = "to";
    public static final String PERIODIC = "periodic";
    public static final String WEEKDAY = "weekdays";
    public static final String WEEKEND = "weekend";
    public static final String DAILY = "daily";

    /**
     * Matches one DayOfWeek display name followed by required whitespace. A repeated group
     * therefore captures text such as "Monday Tuesday " with its trailing space, and the time
     * follows straight after it.
     */
    public static final String DAY_OF_WEEK_GROUP = "((" + Arrays.stream(PeriodicTimeStatement.DayOfWeek.values())
                    .map(PeriodicTimeStatement.DayOfWeek::getDisplayName).collect(Collectors.joining("|")) + ")\\s+)";

    public static final String TIME = "[0-2]?[0-9]:[0-5][0-9]";

    /**
     * The keyword form has no day list after "to"; for example, "periodic weekdays 8:00 to 17:00"
     * uses one day set for both start and end.
     */
    public static final String SPECIAL_KEYORD_FORM = PERIODIC + "\\s+(" + WEEKDAY + "|" + WEEKEND + "|" + DAILY
            + ")\\s+(" + TIME + ")\\s+" + TO + "\\s+(" + TIME + ")";

    /**
     * Eg. day1 day2-dayN 10:00 to day3 day4-dayM 14:00
     * But day1-dayN aren't necessary same as the day3-dayM, why?  Because the start time may be
     * "periodic Monday 7:00 to Friday 15:00"
     */
    public static final String DAY_OF_WEEK_FORM = PERIODIC + "\\s+(" + DAY_OF_WEEK_GROUP + "{"
            + "1,7})"
            + "(" + TIME + ")\\s+" + TO + "\\s+(" + DAY_OF_WEEK_GROUP + "{"
            + "0,7})"
            + "(" + TIME + ")";

    /**
     * Group numbers used below: 1 is the day-list form, 2 the start days, 5 the start time, 6 the
     * end days and 9 the end time. Group 10 is the keyword form, 11 the keyword, 12 the start time
     * and 13 the end time.
     */
    private static final String REGEX = "(" + DAY_OF_WEEK_FORM + ")|(" + SPECIAL_KEYORD_FORM + ")";

    private static final Pattern PATTERN = Pattern.compile(REGEX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context)
            throws InvalidChangeException {
        // Only an exact TimeRangeDefinitionContext takes the statement; any other context gets
        // null.
        if(!context.getClass().equals(TimeRangeDefinitionContext.class)) {
            return null;
        }

        PeriodicTimeStatement periodicTimeStatement = parseFromCiscoCliLine(line);
        if (periodicTimeStatement != null) {
            ((TimeRangeDefinitionContext)context).getTimeRangeBuilder().addPeriodicStatement(periodicTimeStatement);
            return  context;
        }else {
            return null;
        }
    }

    @Override
    public Pattern getPattern() {
        return PATTERN;
    }

    public static PeriodicTimeStatement parseFromCiscoCliLine(String ciscoCliLine) {
        ValidationUtils.checkNull(ciscoCliLine);

        String trimmedLine = ciscoCliLine.trim();

        Matcher matcher = PATTERN.matcher(trimmedLine);

        if (!matcher.matches()) {
            // can't be parsed
            return null;
        }

        if (matcher.group(1) != null) {
            // matches DAY_OF_WEEK_FORM
            if(matcher.group(2) == null || matcher.group(6) == null
                    || matcher.group(5) == null || matcher.group(9) == null ) {
                return null;
            }

            // For "periodic Monday 7:00 to Friday 15:00", group 2 is "Monday ", group 5 "7:00",
            // group 6 "Friday " and group 9 "15:00". This gives start days {Monday} and end days
            // {Friday}.
            final String startDaysString = matcher.group(2);
            Set<PeriodicTimeStatement.DayOfWeek> startDays = getDaysOfWeekFromString(startDaysString);
            if(startDays == null) {
                return null;
            }

            final String endDaysString = matcher.group(6);
            Set<PeriodicTimeStatement.DayOfWeek> endDays = getDaysOfWeekFromString(endDaysString);
            if(endDays == null) {
                return null;
            }
            // An empty set comes only from the empty end-days group, and endDays then refers to
            // the same set object as startDays.
            if (endDays.isEmpty()) {
                // No end days given: the end days are the start days.
                endDays = startDays;
            }

            LocalTime startTime = getLocalTimeFromString(matcher.group(5));
            LocalTime endTime = getLocalTimeFromString(matcher.group(9));
            return new PeriodicTimeStatement(startDays, endDays, startTime, endTime, trimmedLine);
        } else if (matcher.group(10) != null) {
            // matches SPECIAL_KEYORD_FORM
            if(matcher.group(11) == null || matcher.group(12) == null
                    || matcher.group(13) == null) {
                return null;
            }

            final String keyword = matcher.group(11);
            Set<PeriodicTimeStatement.DayOfWeek> startDays;
            if (WEEKDAY.equals(keyword)) {
                startDays = PeriodicTimeStatement.DayOfWeek.getWeekdayEnumSet();
            } else if (WEEKEND.equals(keyword)) {
                startDays = PeriodicTimeStatement.DayOfWeek.getWeekendEnumSet();
            } else if (DAILY.equals(keyword)) {
                startDays = PeriodicTimeStatement.DayOfWeek.getDailyEnumSet();
            } else {
                return null;
            }

            Set<PeriodicTimeStatement.DayOfWeek> endDays = startDays;

            LocalTime startTime = getLocalTimeFromString(matcher.group(12));
            LocalTime endTime = getLocalTimeFromString(matcher.group(13));
            return new PeriodicTimeStatement(startDays, endDays, startTime, endTime, trimmedLine);

        } else {
            return null;
        }

    }

    /**
     * Splits the day list on whitespace and looks up each name; the trailing space leaves no empty
     * token because split drops trailing empty strings. Duplicates collapse, so "Monday Monday "
     * gives one day. A name the lookup cannot resolve makes the whole result null.
     */
    private static Set<PeriodicTimeStatement.DayOfWeek> getDaysOfWeekFromString(String daysOfWeekString) {
        ValidationUtils.checkNull(daysOfWeekString);

        if (StringUtils.isEmpty(daysOfWeekString)) {// It is possible to have the endDays empty.
            return Collections.emptySet();
        }

        Set<PeriodicTimeStatement.DayOfWeek> dayOfWeeks = new HashSet<>();

        String[] daysStringArray = daysOfWeekString.split("\\s+");
        for (String startDayString : daysStringArray) {
            PeriodicTimeStatement.DayOfWeek dayOfWeek =
                    PeriodicTimeStatement.DayOfWeek.getDayOfWeekForDisplayName(startDayString);

            if (dayOfWeek == null) {
                return null;
            }

            dayOfWeeks.add(dayOfWeek);
        }

        return dayOfWeeks;
    }

    /**
     * Parses with H:mm, so "7:00" and "07:00" both give 07:00. Text the regex admits but that is
     * no valid time, such as "29:00", returns null.
     */
    private static LocalTime getLocalTimeFromString(String localTimeString) {
        ValidationUtils.checkNull(localTimeString);
        try{
            LocalTime time = LocalTime.parse(localTimeString, TIME_FORMAT) ;
            return time;
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
