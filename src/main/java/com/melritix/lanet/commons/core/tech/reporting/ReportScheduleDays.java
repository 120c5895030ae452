/*
 * Lists the days of the week, each with a position that matches Calendar.DAY_OF_WEEK (Sunday 1 to
 * Saturday 7), a three-letter code and a display name. Static helpers convert between these
 * constants, java.util.Date values, Calendar day numbers and both string forms. getDifference uses
 * getDay and the positions to count back to the latest occurrence of a given weekday.
 */
package com.melritix.lanet.commons.core.tech.reporting;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.util.Calendar;
import java.util.Date;

public enum ReportScheduleDays implements Labeled {
    SUNDAY(1, "SUN", "Sunday"),
    MONDAY(2, "MON", "Monday"),
    TUESDAY(3, "TUE", "Tuesday"),
    WEDNESDAY(4, "WED", "Wednesday"),
    THURSDAY(5, "THU", "Thursday"),
    FRIDAY(6, "FRI", "Friday"),
    SATURDAY(7, "SAT", "Saturday");

    /**
     * Values run 1 to 7 without gaps; getPreviousDay and getDifference depend on that.
     */
    private final int position;
    private final String day;
    private final String displayName;

    ReportScheduleDays(int position, String day, String displayName) {
        this.position = position;
        this.day = day;
        this.displayName = displayName;
    }

    public int getPosition() {
        return this.position;
    }

    public String getDay() {
        return this.day;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Sunday wraps to Saturday; any other day returns the constant whose position is one lower,
     * for example WEDNESDAY (4) gives TUESDAY (3).
     */
    public static ReportScheduleDays getPreviousDay(ReportScheduleDays dayOfWeek) {
        ValidationUtils.checkNull(dayOfWeek);
        if (dayOfWeek == ReportScheduleDays.SUNDAY) {
            return ReportScheduleDays.SATURDAY;
        }
        for (ReportScheduleDays day : ReportScheduleDays.values()) {
            if (day.getPosition() == dayOfWeek.getPosition() - 1) {
                return day;
            }
        }
        throw new IllegalArgumentException("unable to get the day before " + dayOfWeek.getDisplayName());
    }

    public static ReportScheduleDays getDay(Date date) {
        ValidationUtils.checkNull(date);
        // The default Calendar uses the JVM's time zone, so the weekday found for a Date depends
        // on it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        switch (day) {
            case 1:
                return ReportScheduleDays.SUNDAY;
            case 2:
                return ReportScheduleDays.MONDAY;
            case 3:
                return ReportScheduleDays.TUESDAY;
            case 4:
                return ReportScheduleDays.WEDNESDAY;
            case 5:
                return ReportScheduleDays.THURSDAY;
            case 6:
                return ReportScheduleDays.FRIDAY;
            case 7:
                return ReportScheduleDays.SATURDAY;
        }
        throw new IllegalArgumentException("Invalid day: " + day);
    }

    /**
     * Yields the same number as getPosition for every constant.
     */
    public static int getCalendarDayOfWeek(ReportScheduleDays day) {
        ValidationUtils.checkNull(day);
        switch (day) {
            case SUNDAY:
                return 1;
            case MONDAY:
                return 2;
            case TUESDAY:
                return 3;
            case WEDNESDAY:
                return 4;
            case THURSDAY:
                return 5;
            case FRIDAY:
                return 6;
            case SATURDAY:
                return 7;
        }
        throw new IllegalArgumentException("Inavlid day: " + day);
    }

    /**
     * Returns zero or a negative count of days from the given date back to the latest previousDay.
     * Example: previousDay FRIDAY (6) and a Tuesday (3): since 6 > 3, (3 + 7) - 6 = 4, so -4 is
     * returned; results range from 0 to -6.
     */
    public static int getDifference(ReportScheduleDays previousDay, Date day) {
        ValidationUtils.checkNull(previousDay);
        ValidationUtils.checkNull(day);
        ReportScheduleDays today = getDay(day);
        if (previousDay == today) {
            return 0;
        }
        int difference;
        if (previousDay.getPosition() > today.getPosition()) {
            difference = (today.getPosition() + 7) - previousDay.getPosition();
        } else {
            difference = today.getPosition() - previousDay.getPosition();
        }
        return difference * -1;
    }

    /**
     * Matches the three-letter code ignoring case, so "mon" gives MONDAY; a code with no match
     * throws IllegalArgumentException.
     */
    public static ReportScheduleDays getReportScheduleDaysFromDay(String day) {
        ValidationUtils.checkEmptyString(day);
        for (ReportScheduleDays d : ReportScheduleDays.values()) {
            if (d.day.equalsIgnoreCase(day)) {
                return d;
            }
        }
        throw new IllegalArgumentException("Unsupported day: " + day);
    }

    /**
     * Same as the code lookup but matches display names such as "monday", ignoring case.
     */
    public static ReportScheduleDays getReportScheduleDaysFromDisplayName(String displayName) {
        ValidationUtils.checkEmptyString(displayName);
        for (ReportScheduleDays d : ReportScheduleDays.values()) {
            if (d.displayName.equalsIgnoreCase(displayName)) {
                return d;
            }
        }
        throw new IllegalArgumentException("Unsupported day: " + displayName);
    }
}
