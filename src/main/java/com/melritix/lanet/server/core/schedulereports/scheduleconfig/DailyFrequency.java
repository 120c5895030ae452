package com.melritix.lanet.server.core.schedulereports.scheduleconfig;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.ReportScheduleType;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import net.jcip.annotations.Immutable;

@Immutable
public final class DailyFrequency extends Frequency {
    private static final long DAY_MILLIS = ChronoUnit.DAYS.getDuration().toMillis();

    private final DailyInterval interval;

    public DailyFrequency(DailyInterval interval) {
        super(ReportScheduleType.DAILY);
        ValidationUtils.checkNull(interval);
        this.interval = interval;
    }

    public DailyInterval getInterval() {
        return interval;
    }

    /**
     * The length of the interval in milliseconds, from its start time to its end time. For example
     * 08:00 to 17:00 gives 32,400,000; an end at or before the start adds a day, so 06:05 to 06:05
     * gives a full day.
     */
    public long getDuration() {
        long millis = Duration.between(interval.getStartTime(), interval.getEndTime()).toMillis();
        return millis > 0 ? millis : millis + DAY_MILLIS;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && interval.equals(((DailyFrequency) o).interval);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + interval.hashCode();
    }
}
