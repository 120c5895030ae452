/*
 * Models one month compared against the month before it, as two epoch-millisecond ranges computed
 * in a fixed zone; instances are value objects that are equal when month and zone match.
 */
package com.melritix.lanet.server.rest.qos.comparison;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.time.TimeZoneUtils;

import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
class YearMonthComparisonTimeRanges extends AbstractComparisonTimeRanges {
   private final YearMonth yearMonth;
   private final ZoneId zoneId;

   public YearMonthComparisonTimeRanges(YearMonth yearMonth, ZoneId zoneId) {
      super(ComparisonTimeRangeType.YEAR_MONTH);

      ValidationUtils.checkNull(yearMonth);
      this.yearMonth = yearMonth;

      // A null zone falls back to the JVM default, so applyZoneId(null) also yields default-zone
      // ranges.
      this.zoneId = zoneId == null ? ZoneId.systemDefault() : zoneId;
   }

   @Override
   public AbstractComparisonTimeRanges applyZoneId(ZoneId zoneId) {
      return new YearMonthComparisonTimeRanges(yearMonth, zoneId);
   }

   @Override
   public TimeRange getTimeRangeByIndex(int index) {
      // Only index 1 is the month itself; any other index, including out-of-range ones, gives the
      // month before, so for a May value index 0 is April and index 1 is May.
      int minusMonths = index == 1 ? 0 : 1;
      return resolveYearMonthToTimeRange(yearMonth.minusMonths(minusMonths), zoneId);
   }

   @Override
   public TimeRange getLastTimeRange() {
      return resolveYearMonthToTimeRange(yearMonth, zoneId);
   }

   @Override
   public List<TimeRange> getTimeRanges() {
      // Ranges are computed on each call rather than stored, ordered previous month then this
      // month, so the last element matches getLastTimeRange.
      return CollectionUtils.toImmutableList(new TimeRange[]{
            getTimeRangeByIndex(0),
            getTimeRangeByIndex(1)
      });
   }

   @Override
   public int hashCode() {
      return Objects.hash(yearMonth, zoneId);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }

      YearMonthComparisonTimeRanges other = (YearMonthComparisonTimeRanges) obj;

      return Objects.equals(yearMonth, other.yearMonth) && Objects.equals(zoneId, other.zoneId);
   }

   private static TimeRange resolveYearMonthToTimeRange(YearMonth yearMonth, ZoneId zoneId) {
      ValidationUtils.checkNull(yearMonth);
      ValidationUtils.checkNull(zoneId);

      // Converts the month's zoned first and last bounds to epoch millis, so the same month yields
      // different numbers in different zones.
      Pair<ZonedDateTime, ZonedDateTime> dates = TimeZoneUtils.resolveYearMonthToZonedDateTime(yearMonth, zoneId);

      return new TimeRange(
            dates.getFirst().toInstant().toEpochMilli(),
            dates.getSecond().toInstant().toEpochMilli()
      );
   }
}
