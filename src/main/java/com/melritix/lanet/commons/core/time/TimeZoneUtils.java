/*
 * Static helpers for time-zone questions and month ranges built on java.time. One group checks
 * whether a zone observes daylight saving time and resolves a zone id with DST on or off. Another
 * turns a YearMonth into an inclusive start and end as ZonedDateTime, Date or epoch millis; the
 * Date and millis forms are derived from the ZonedDateTime form. The rounding helpers floor epoch
 * millis to multiples of a duration measured in local time under a fixed ZoneOffset.
 */
package com.melritix.lanet.commons.core.time;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.Month;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.zone.ZoneRules;
import java.util.Date;
import java.util.TimeZone;

public class TimeZoneUtils
{
    /**
     * Equals 86,400,000 and is the bucket width used by roundDownToDay.
     */
    private static long MILLISECONDS_IN_A_DAY = Duration.ofDays(1).toMillis();

    public static boolean isEnablingDstPossible(ZoneId zoneId)
    {
        // Year.now() reads the year from the system clock in the JVM default zone.
        return isEnablingDstPossible(zoneId, Year.now());
    }

    public static boolean isEnablingDstPossible(ZoneId zoneId, Year year)
    {
        ValidationUtils.checkNull(zoneId);
        ValidationUtils.checkNull(year);
        ZoneRules rules = zoneId.getRules();


        // Samples UTC midnight on 1 January and on 1 July, so a zone in DST at either point
        // counts, which covers zones whose summer falls in either half of the year.
        final String january = String.format("%04d-01-01T00:00:00.00Z", year.getValue());
        final String july = String.format("%04d-07-01T00:00:00.00Z", year.getValue());

        // January and July
        return  rules.isDaylightSavings(Instant.parse(january)) ||
                rules.isDaylightSavings(Instant.parse(july));
    }

    public static Pair<ZonedDateTime, ZonedDateTime> resolveYearMonthToZonedDateTime(YearMonth yearMonth, ZoneId zoneId)
    {
        ValidationUtils.checkNull(yearMonth);
        ValidationUtils.checkNull(zoneId);
        int year = yearMonth.getYear();
        Month month = yearMonth.getMonth();
        // Start is local midnight on day 1 in the given zone; if that local time falls in a DST
        // gap, ZonedDateTime.of shifts it forward per java.time rules.
        ZonedDateTime startZonedDateTime = ZonedDateTime.of(year, month.getValue(), 1, 0, 0, 0, 0, zoneId);
        ZonedDateTime endZonedDateTime = startZonedDateTime.plusMonths(1);
        // End is one second before the next month's start, e.g. March gives the 1st at 00:00:00 to
        // the 31st at 23:59:59, so instants after 23:59:59.000 in that final second lie past the
        // end.
        endZonedDateTime = endZonedDateTime.minusSeconds(1);
        return new ImmutablePair<>(startZonedDateTime, endZonedDateTime);
    }

    public static Pair<Date, Date> resolveYearMonthToDates(YearMonth yearMonth, ZoneId zoneId)
    {
        ValidationUtils.checkNull(yearMonth);
        ValidationUtils.checkNull(zoneId);
        Pair<ZonedDateTime, ZonedDateTime> zonedDateTimePair = resolveYearMonthToZonedDateTime(yearMonth, zoneId);
        ZonedDateTime first = zonedDateTimePair.getFirst();
        ZonedDateTime second = zonedDateTimePair.getSecond();
        // Both ends convert through their instants, so the Dates hold the same moments whatever
        // the zone's offset.
        Date startDate = Date.from(first.toInstant());
        Date endDate = Date.from(second.toInstant());
        return new ImmutablePair<>(startDate, endDate);
    }

    public static Pair<Long, Long> getCurrentMonthTimeRange(long now)
    {
        ZoneId zoneId = ZoneId.systemDefault();
        // The month is chosen by reading now in the JVM default zone, so the same now can map to
        // different months on machines with different default zones.
        Pair<ZonedDateTime, ZonedDateTime> zonedDateTimePair = resolveYearMonthToZonedDateTime(YearMonth.from(ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), zoneId)), zoneId);
        return new ImmutablePair<>(zonedDateTimePair.getFirst().toInstant().toEpochMilli(), zonedDateTimePair.getSecond().toInstant().toEpochMilli());
    }

    /**
     *
     * @param timeZoneString A time zone identifier accepted by {@link ZoneId#of(String)}. Example: US/Pacific
     * @param instant        A moment at which daylight saving status is to be determined.
     * @param enableDst      Set to false is no DST transitions should be applied to the returned ZoneId.
     *
     * @return A {@link ZoneId} which can be used to provide a {@link ZoneOffset} for a moment in time.
     */
    public static ZoneId resolveZoneId(String timeZoneString, Instant instant, boolean enableDst)
    {
        ValidationUtils.checkNull(timeZoneString);
        ValidationUtils.checkNull(instant);
        // ZoneId.of throws DateTimeException for an unknown or malformed id.
        final ZoneId timeZone = ZoneId.of(timeZoneString);
        if (enableDst == false)
        {
            // ZoneOffset is itself a ZoneId, so the fixed standard offset at instant is returned,
            // e.g. US/Pacific gives -08:00 even when instant falls in summer.
            return timeZone.getRules().getStandardOffset(instant);
        }
        else
        {
            return timeZone;
        }
    }

    public static ZoneOffset getSystemOffset()
    {
        // TimeZone.getOffset includes any DST in effect right now, and dividing by 1000 drops
        // sub-second parts before building the ZoneOffset.
        int offsetInSeconds = TimeZone.getDefault().getOffset(Instant.now().toEpochMilli()) / 1000;
        return ZoneOffset.ofTotalSeconds(offsetInSeconds);
    }

    public static long roundDown(long currentTimeMillis, ZoneOffset offset, long durationMillis)
    {
        ValidationUtils.checkNull(offset);
        // Computed in int; this cannot overflow because a ZoneOffset is limited to plus or minus
        // 18 hours, at most 64,800,000 ms.
        final long offsetMillis = offset.getTotalSeconds() * 1000;
        // Shifts into local time, truncates to a multiple of durationMillis, then shifts back.
        // E.g. offset +02:00, one-day duration, input 1 day 23 h UTC: local is 2 days 1 h, which
        // floors to 2 days, and subtracting 2 h gives 1 day 22 h UTC, which is local midnight.
        // Integer division truncates toward zero, so this floors only while currentTimeMillis plus
        // the offset is non-negative, and a durationMillis of zero throws ArithmeticException.
        return ((currentTimeMillis + offsetMillis) / durationMillis) * durationMillis - offsetMillis;
    }

    public static long roundDownToDay(long currentTimeMillis, ZoneOffset offset)
    {
        ValidationUtils.checkNull(offset);
        // The fixed offset is applied across the whole day, so a DST change within the day does
        // not move the computed midnight.
        return roundDown(currentTimeMillis, offset, MILLISECONDS_IN_A_DAY);
    }
}
