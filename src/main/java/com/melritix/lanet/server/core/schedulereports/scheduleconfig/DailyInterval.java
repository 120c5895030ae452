package com.melritix.lanet.server.core.schedulereports.scheduleconfig;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.time.LocalTime;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The part of the day a daily report covers. The report runs at the end time; an end time at or
 * before the start time reaches back over midnight, so equal times cover a whole day.
 */
@Immutable
public final class DailyInterval implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LocalTime startTime;
    private final LocalTime endTime;

    public DailyInterval(LocalTime startTime, LocalTime endTime) {
        ValidationUtils.checkNull(startTime);
        ValidationUtils.checkNull(endTime);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public LocalTime getStartTime() {
        return startTime;
    }

    public LocalTime getEndTime() {
        return endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DailyInterval)) return false;
        DailyInterval that = (DailyInterval) o;
        return startTime.equals(that.startTime) && endTime.equals(that.endTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startTime, endTime);
    }
}
