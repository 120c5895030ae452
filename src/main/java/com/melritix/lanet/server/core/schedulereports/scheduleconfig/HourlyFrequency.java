/*
 * Marks a report schedule as hourly and reports the fixed length of one hour in milliseconds.
 */
package com.melritix.lanet.server.core.schedulereports.scheduleconfig;

import com.melritix.lanet.commons.core.report.ReportScheduleType;

import java.time.temporal.ChronoUnit;

import net.jcip.annotations.Immutable;

@Immutable
public final class HourlyFrequency extends Frequency {
    public HourlyFrequency() {
        super(ReportScheduleType.HOURLY);
    }

    /**
     * Always 3,600,000 ms, because ChronoUnit.HOURS has an exact one-hour duration.
     */
    public long getDuration() {
        return ChronoUnit.HOURS.getDuration().toMillis();
    }
}
