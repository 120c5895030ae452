/*
 * Holds where a report's source data lived during one time range: the data source, the location
 * within it, and the range itself. Instances are immutable and compare equal when all three parts
 * are equal, so they work as map keys or set members. Narrowing the range produces a new instance
 * and leaves the original untouched.
 */
package com.melritix.lanet.server.core.tech.netflow.systemcache.schema;

import com.melritix.commons.time.TimeRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.tech.flow.store.DataSource;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class HistoricalReportSourceDataLocation
{
   private final DataSource dataSource;
   private final ReportSourceDataLocation dataLocation;
   private final TimeRange timeRange;

   /**
    * Builds the TimeRange from the two millisecond bounds and then goes through the null-checking
    * constructor.
    */
   public HistoricalReportSourceDataLocation(DataSource dataSource, ReportSourceDataLocation dataLocation, long startTimeMillis, long endTimeMillis)
   {
      this(dataSource, dataLocation, new TimeRange(startTimeMillis, endTimeMillis));
   }

   public HistoricalReportSourceDataLocation(DataSource dataSource, ReportSourceDataLocation dataLocation, TimeRange timeRange)
   {
      ValidationUtils.checkNull(dataSource);
      ValidationUtils.checkNull(dataLocation);
      ValidationUtils.checkNull(timeRange);

      this.dataSource = dataSource;
      this.dataLocation = dataLocation;
      this.timeRange = timeRange;
   }

   public DataSource getDataSource()
   {
      return dataSource;
   }

   public ReportSourceDataLocation getDataLocation()
   {
      return dataLocation;
   }

   public TimeRange getTimeRange()
   {
      return timeRange;
   }

   /**
    * Reads from the stored TimeRange, so the start and end always match getTimeRange().
    */
   public long getStartTimeMillis()
   {
      return timeRange.getStartMillis();
   }

   public long getEndTimeMillis()
   {
      return timeRange.getEndMillis();
   }

   public boolean overlapsTimeRange(long startTimeMillis, long endTimeMillis)
   {
      // Equal bounds pass. Only a reversed window, such as start 10 and end 5, throws, and it does
      // so before the range is consulted.
      if (startTimeMillis > endTimeMillis)
      {
         throw new IllegalArgumentException(String.format("startTimeMillis > endTimeMillis (%s > %s)", startTimeMillis, endTimeMillis));
      }
      return timeRange.overlaps(startTimeMillis, endTimeMillis);
   }

   /**
    * No argument check happens here. How a window outside the range is handled is up to
    * TimeRange.intersect.
    */
   public HistoricalReportSourceDataLocation withIntersectedTimeRange(long startMillis, long endMillis)
   {
      return new HistoricalReportSourceDataLocation(dataSource, dataLocation, timeRange.intersect(startMillis, endMillis));
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof HistoricalReportSourceDataLocation))
      {
         return false;
      }
      HistoricalReportSourceDataLocation hrsdl = (HistoricalReportSourceDataLocation) o;
      // Equality and hashCode use the same three fields, which keeps the two consistent.
      return Objects.equals(dataSource, hrsdl.dataSource) &&
            Objects.equals(dataLocation, hrsdl.dataLocation) &&
            Objects.equals(timeRange, hrsdl.timeRange);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(dataSource, dataLocation, timeRange);
   }

   @Override
   public String toString()
   {
      return "HistoricalReportSourceDataLocation[" +
            "dataSource=" + dataSource +
            ",dataLocation=" + dataLocation +
            ",timeRange=" + timeRange +
            "]";
   }
}
