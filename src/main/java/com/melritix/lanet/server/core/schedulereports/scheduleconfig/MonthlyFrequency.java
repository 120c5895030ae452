/*
 * Marks a report schedule as monthly and computes a month's length in milliseconds from a given
 * year and month.
 */
package com.melritix.lanet.server.core.schedulereports.scheduleconfig;

import com.melritix.lanet.commons.core.report.ReportScheduleType;

import java.time.YearMonth;
import java.time.temporal.ChronoUnit;

import net.jcip.annotations.Immutable;

@Immutable
public final class MonthlyFrequency extends Frequency {
    public MonthlyFrequency() {
        super(ReportScheduleType.MONTHLY);
    }

    /**
     * The result depends on the month passed in: a 30-day month gives 30 × 86,400,000 =
     * 2,592,000,000 ms, and February of a leap year counts 29 days.
     */
    public long getDuration(YearMonth yearMonth) {
        final long duration = yearMonth.lengthOfMonth() * ChronoUnit.DAYS.getDuration().toMillis();
        return duration;
    }

}
