/*
 * Defines the fixed set of weekly report windows, each pairing a display label with the first and
 * last day the report covers and the day it is scheduled to run. Callers read these days through
 * the getters, and getWeeklyReportTypeFromName turns a stored constant name back into its value.
 */
package com.melritix.lanet.commons.core.report;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.reporting.ReportScheduleDays;

public enum WeeklyReportType implements Labeled {

    /**
     * For each of the seven full-week types the scheduled day equals the start day, which is the
     * day after the end day, so this one covers Sunday to Saturday and runs on Sunday.
     */
    SUN_THRU_SAT("Sunday through Saturday", ReportScheduleDays.SUNDAY, ReportScheduleDays.SATURDAY, ReportScheduleDays.SUNDAY),
    MON_THRU_SUN("Monday through Sunday", ReportScheduleDays.MONDAY, ReportScheduleDays.SUNDAY, ReportScheduleDays.MONDAY),
    TUE_THRU_MON("Tuesday through Monday", ReportScheduleDays.TUESDAY, ReportScheduleDays.MONDAY, ReportScheduleDays.TUESDAY),
    WED_THRU_TUE("Wednesday through Tuesday", ReportScheduleDays.WEDNESDAY, ReportScheduleDays.TUESDAY, ReportScheduleDays.WEDNESDAY),
    THU_THRU_WED("Thursday through Wednesday", ReportScheduleDays.THURSDAY, ReportScheduleDays.WEDNESDAY, ReportScheduleDays.THURSDAY),
    FRI_THRU_THU("Friday through Thursday", ReportScheduleDays.FRIDAY, ReportScheduleDays.THURSDAY, ReportScheduleDays.FRIDAY),
    SAT_THRU_FRI("Saturday through Friday", ReportScheduleDays.SATURDAY, ReportScheduleDays.FRIDAY, ReportScheduleDays.SATURDAY),
    /**
     * Covers only the five weekdays and is scheduled on Saturday, the day after its end day; it is
     * the only type whose scheduled day differs from its start day.
     */
    MON_THRU_FRI("Monday through Friday", ReportScheduleDays.MONDAY, ReportScheduleDays.FRIDAY, ReportScheduleDays.SATURDAY);


    private final String displayName;
    private final ReportScheduleDays startDay;
    private final ReportScheduleDays endDay;
    private final ReportScheduleDays scheduledDay;


    private WeeklyReportType(String displayName, ReportScheduleDays startDay, ReportScheduleDays endDay, ReportScheduleDays scheduledDay) {
        this.startDay = startDay;
        this.endDay = endDay;
        this.displayName = displayName;
        this.scheduledDay = scheduledDay;
    }


    public ReportScheduleDays getStartDay() {
        return startDay;
    }


    public ReportScheduleDays getEndDay() {
        return endDay;
    }


    public ReportScheduleDays getScheduledDay() {
        return scheduledDay;
    }


    @Override
    public String getDisplayName() {
        return displayName;
    }


    /**
     * Matches the exact, case-sensitive constant name, such as "MON_THRU_FRI", not the display
     * label; a name with no match throws IllegalArgumentException.
     */
    public static WeeklyReportType getWeeklyReportTypeFromName(String name) {
        ValidationUtils.checkNull(name);
        for (WeeklyReportType type : WeeklyReportType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("couldn't find weekly report type: " + name);
    }
}
