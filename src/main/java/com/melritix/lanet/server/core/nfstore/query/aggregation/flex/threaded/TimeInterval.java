/*
 * A half-open range of milliseconds, [start, end), stored as two longs. The constructor rejects a
 * start after the end but allows start equal to end, which gives an interval that contains
 * nothing. Equality and hashing use both bounds, so the class can serve as a map key.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An immutable interval of time of the form [ startTimeMillis, endTimeMillis [, that contains startTimeMillis,
 * but does NOT contain endTimeMillis.
 * It can be empty if startTimeMillis==endTimeMillis.
 */
@Immutable
final public class TimeInterval {
   private final long startTimeMillis;
   private final long endTimeMillis;

   public TimeInterval(long startTimeMillis, long endTimeMillis) {
      // Start equal to end is allowed; for example (10, 5) throws, while (5, 5) builds an empty
      // interval.
      if (startTimeMillis > endTimeMillis)
         throw new IllegalArgumentException(String.format("startTimeMillis > endTimeMillis (%s > %s)", startTimeMillis, endTimeMillis));
      this.startTimeMillis = startTimeMillis;
      this.endTimeMillis = endTimeMillis;
   }

   public long getStartTimeMillis() { return startTimeMillis;}

   public long getEndTimeMillis() { return endTimeMillis; }

   public boolean contains(long timeMillis){
      // [100, 200) contains 100 and 199 but not 200, and an empty interval such as [5, 5) contains
      // no value.
      return timeMillis >= startTimeMillis && timeMillis < endTimeMillis;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof TimeInterval)) return false;
      TimeInterval ti = (TimeInterval) o;
      return this.startTimeMillis == ti.startTimeMillis && this.endTimeMillis == ti.endTimeMillis;
   }

   @Override
   public int hashCode() {
      // Hashes the same two bounds that equals compares, so equal intervals get equal hashes.
      return Objects.hash(this.startTimeMillis, this.endTimeMillis);
   }

   @Override
   public String toString() {
      return "TimeInterval[startTimeMillis=" + this.startTimeMillis + ",endTimeMillis=" + this.endTimeMillis +  "]";
   }
}
