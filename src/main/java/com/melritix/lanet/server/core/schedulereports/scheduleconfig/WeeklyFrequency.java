package com.melritix.lanet.server.core.schedulereports.scheduleconfig;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.ReportScheduleType;

import java.time.temporal.ChronoUnit;

import net.jcip.annotations.Immutable;

@Immutable
public final class WeeklyFrequency extends Frequency {
    private final WeeklyInterval interval;

    public WeeklyFrequency(WeeklyInterval interval) {
        super(ReportScheduleType.WEEKLY);
        ValidationUtils.checkNull(interval);
        this.interval = interval;
    }

    public WeeklyInterval getInterval() {
        return interval;
    }

    /**
     * The whole days from the start day to the end day inclusive, in milliseconds: Monday to Friday
     * gives 5 days, Monday to Sunday 7, and a start day equal to the end day one day.
     */
    public long getDuration() {
        int days = (interval.getEndTime().getDay().getValue() - interval.getStartTime().getDay().getValue() + 7) % 7 + 1;
        return days * ChronoUnit.DAYS.getDuration().toMillis();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && interval.equals(((WeeklyFrequency) o).interval);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + interval.hashCode();
    }
}
