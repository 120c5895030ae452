/*
 * Formats the last day of a year with the server report date format and checks that it prints
 * year/month/day with the calendar year. Around New Year, a week-based year field could print the
 * following year instead.
 */
package com.melritix.lanet.commons.core.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class ReportViewConstantsTest {

    @Test
    void serverReportDateShowsTheCalendarYearAtNewYear() {
        Calendar lastDayOf2024 = new GregorianCalendar(2024, Calendar.DECEMBER, 31);
        assertEquals("2024/12/31", ReportViewConstants.SERVER_REPORT_DATE_FORMAT.format(lastDayOf2024.getTime()));
    }
}
