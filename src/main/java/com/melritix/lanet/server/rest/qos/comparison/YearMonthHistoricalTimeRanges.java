package com.melritix.lanet.server.rest.qos.comparison;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.time.TimeZoneUtils;

import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * A YearMonthHistoricalTimeRanges contains the {@link TimeRange}s that
 * represent the current month and 5 months prior to this month,
 * inclusive.
 * <p>
 * That is, it represents the {@link TimeRange} that is the first day of the
 * month's time range and the last day of the month's time range. To do this,
 * {@link TimeZoneUtils#resolveYearMonthToZonedDateTime(YearMonth, ZoneId)} is used
 * to convert the provided year-month and {@link ZoneId} into a First Day ZonedDateTime
 * pair & Last Day ZonedDateTime pair. The epoch millis are later extracted to
 * represent the {@link TimeRange}.
 */
public class YearMonthHistoricalTimeRanges implements ComparisonTimeRanges {
   /**
    * Number of months to include in the resulting {@link TimeRange}s.
    */
   private static final int NUM_MONTHS = 6;

   private final YearMonth yearMonth;
   private final ZoneId zoneId;

   private final List<TimeRange> timeRanges;

   public YearMonthHistoricalTimeRanges(YearMonth yearMonth, ZoneId zoneId) {
      ValidationUtils.checkNull(yearMonth);
      this.yearMonth = yearMonth;

      // A null zone falls back to the JVM default.
      this.zoneId = zoneId == null ? ZoneId.systemDefault() : zoneId;

      // The ranges are computed once here. applyZoneId builds a new instance to get them in
      // another zone.
      this.timeRanges = resolveTimeRanges();
   }

   @Override
   public List<TimeRange> getTimeRanges() {
      return timeRanges;
   }

   private List<TimeRange> resolveTimeRanges() {
      List<TimeRange> results = new ArrayList<>();

      // Ranges are added oldest first: i runs from 5 down to 0, so for June index 0 is January and
      // index 5 is June.
      for (int i = NUM_MONTHS - 1; i >= 0; --i) {
         Pair<ZonedDateTime, ZonedDateTime> dates = TimeZoneUtils.resolveYearMonthToZonedDateTime(yearMonth.minusMonths(i), zoneId);

         results.add(
               new TimeRange(dates.getFirst(), dates.getSecond())
         );
      }

      return results;
   }

   @Override
   public ComparisonTimeRanges applyZoneId(ZoneId zoneId) {
      return new YearMonthHistoricalTimeRanges(yearMonth, zoneId);
   }

   @Override
   public ComparisonTimeRangeType getType() {
      return ComparisonTimeRangeType.YEAR_MONTH;
   }

   @Override
   public TimeRange getTimeRangeByIndex(int index) {
      // Valid indices are 0 to 5. Others throw from List.get.
      return timeRanges.get(index);
   }

   @Override
   public TimeRange getLastTimeRange() {
      // This is always the month of yearMonth itself.
      return getTimeRangeByIndex(timeRanges.size() - 1);
   }
}
