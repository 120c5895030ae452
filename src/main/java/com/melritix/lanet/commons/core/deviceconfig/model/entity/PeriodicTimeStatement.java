/*
 * Immutable, serializable record of a periodic time rule: the days it starts on, the days it ends
 * on, start and end clock times, and the raw statement text. Both day sets are copied into Guava
 * immutable enum sets, so they iterate in declaration order from MONDAY to SUNDAY whatever order
 * the caller used. The nested DayOfWeek enum maps display names back to constants through a map
 * built once in its static initializer. It also hands out shared immutable weekday, weekend and
 * all-days sets.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.time.LocalTime;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class PeriodicTimeStatement implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ImmutableSet<DayOfWeek> startingDays;
    private final ImmutableSet<DayOfWeek> endingDays;
    private final LocalTime startTime;
    private final LocalTime endTime;
    private final String rawStatement;

    public PeriodicTimeStatement(final Set<DayOfWeek> startingDays, final Set<DayOfWeek> endingDays, final LocalTime startTime, final LocalTime endTime, String rawStatement) {
        // All five arguments pass through ValidationUtils.checkAllNull before any set is copied.
        ValidationUtils.checkAllNull(startingDays, endingDays, startTime, endTime, rawStatement);

        //Set of DayOfWeek always sort the enum value. ImmutableEnumSet will take care of handling that
        this.startingDays = Sets.immutableEnumSet(startingDays);
        // The copy detaches the stored set from the caller's set. For example, {FRIDAY, MONDAY} is
        // held and printed as [MONDAY, FRIDAY].
        this.endingDays = Sets.immutableEnumSet(endingDays);
        this.startTime = startTime;
        this.endTime = endTime;
        this.rawStatement = rawStatement;
    }

    public Set<DayOfWeek> getStartingDays() {
        return startingDays;
    }

    public Set<DayOfWeek> getEndingDays() {
        return endingDays;
    }

    public LocalTime getStartTime() {
        return startTime;
    }

    public LocalTime getEndTime() {
        return endTime;
    }

    public String getRawStatement() {
        return rawStatement;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match. The class is final, so this behaves like an instanceof test here.
        if (o == null || getClass() != o.getClass()) return false;
        PeriodicTimeStatement that = (PeriodicTimeStatement) o;
        return Objects.equals(startingDays, that.startingDays) &&
                Objects.equals(endingDays, that.endingDays) &&
                Objects.equals(startTime, that.startTime) &&
                Objects.equals(endTime, that.endTime) &&
                Objects.equals(rawStatement, that.rawStatement);
    }

    @Override
    public int hashCode() {
        // Objects.hash combines the same five fields equals compares, so equal statements get
        // equal hashes.
        return Objects.hash(startingDays, endingDays, startTime, endTime, rawStatement);
    }

    @Override
    public String toString() {
        return "PeriodicTimeStatement{" +
                "startingDays=" + startingDays +
                "endingDays=" + endingDays +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", rawStatement=" + rawStatement +
                '}';
    }

    public enum DayOfWeek {
        MONDAY("Monday"),
        TUESDAY("Tuesday"),
        WEDNESDAY("Wednesday"),
        THURSDAY("Thursday"),
        FRIDAY("Friday"),
        SATURDAY("Saturday"),
        SUNDAY("Sunday");

        /**
         * Keyed by the exact display strings, so lookup is case-sensitive: "Monday" finds MONDAY,
         * while "monday" matches no key.
         */
        private static final Map<String, DayOfWeek> DISPLAY_NAME_TO_ENUM;
        private final String displayName;

        static {
            // Enum constants are created before this static block runs, so values() already holds
            // all seven in declaration order.
            final ImmutableMapBuilder<String, DayOfWeek> mapBuilder = new ImmutableMapBuilder<>();
            final DayOfWeek[] values = values();
            for (int i = 0; i < values.length; i++) {
                mapBuilder.put(values[i].getDisplayName(), values[i]);
            }
            DISPLAY_NAME_TO_ENUM = mapBuilder.freeze();
        }

        DayOfWeek(String displayName) {
            ValidationUtils.checkNull(displayName);
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Returns whatever the frozen map yields for the key, which is no constant when the name
         * is not one of the seven display strings.
         */
        public static DayOfWeek getDayOfWeekForDisplayName(String displayName) {
            return DISPLAY_NAME_TO_ENUM.get(displayName);
        }

        /**
         * Each getter returns the one shared immutable instance, so callers cannot alter it and
         * need no defensive copy.
         */
        private static final Set<DayOfWeek> WEEKDAYS = Sets.immutableEnumSet(EnumSet.of(MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY));

        public static Set<DayOfWeek> getWeekdayEnumSet() {
            return WEEKDAYS;
        }

        private static final Set<DayOfWeek> WEEKEND = Sets.immutableEnumSet(EnumSet.of(SATURDAY, SUNDAY));

        public static Set<DayOfWeek> getWeekendEnumSet() {
            return WEEKEND;
        }

        /**
         * EnumSet.allOf covers every constant, so any day added to the enum joins the daily set
         * automatically but not the weekday or weekend sets.
         */
        private static final Set<DayOfWeek> ALL_DAYS = Sets.immutableEnumSet(EnumSet.allOf(DayOfWeek.class));

        public static Set<DayOfWeek> getDailyEnumSet() {
            return ALL_DAYS;
        }
    }
}
