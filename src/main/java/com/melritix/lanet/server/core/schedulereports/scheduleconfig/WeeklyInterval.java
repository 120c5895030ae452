/*
 * Immutable pair of days bounding a weekly report. Both days are checked for null at construction
 * and compared by value, so equal intervals make equal WeeklyFrequency objects. WeeklyFrequency
 * works out the length in days from the two days' numeric values.
 */
package com.melritix.lanet.server.core.schedulereports.scheduleconfig;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.reports.SerializableDayOfWeek;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The days a weekly report covers, from the start day to the end day inclusive. The report runs
 * at midnight after the end day.
 */
@Immutable
public final class WeeklyInterval implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Despite their names, these fields hold days of the week, not times. The end may come earlier
     * in the week than the start.
     */
    private final SerializableDayOfWeek startTime;
    private final SerializableDayOfWeek endTime;

    public WeeklyInterval(SerializableDayOfWeek startTime, SerializableDayOfWeek endTime) {
        ValidationUtils.checkNull(startTime);
        ValidationUtils.checkNull(endTime);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public SerializableDayOfWeek getStartTime() {
        return startTime;
    }

    public SerializableDayOfWeek getEndTime() {
        return endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WeeklyInterval)) return false;
        WeeklyInterval that = (WeeklyInterval) o;
        // Both days must match. The class is final, so the instanceof test keeps equals symmetric.
        return startTime.equals(that.startTime) && endTime.equals(that.endTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startTime, endTime);
    }
}
