/*
 * Orders keyed interface datasets so that those with the longest total time in violation come
 * first; merge uses it to sort before trimming. The sortBy mode picks which pair of dataset types
 * is read, preferring the inbound type and falling back to the outbound one.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetDto;
import com.melritix.lanet.commons.core.qos.report.InterfaceStatSortBy;
import com.melritix.lanet.commons.core.qos.report.ViolationDurationStats;
import com.melritix.lanet.commons.remote.dto.qos.KeyedInterfaceDatasetsDto;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceStatDatasetType;

import java.time.Duration;
import java.util.Comparator;
import java.util.Objects;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class KeyedInterfaceDatasetStatisticsComparator
      implements Comparator<KeyedInterfaceDatasetsDto<?>> {

   /**
    * Applying nullsFirst and then reversing gives descending durations with nulls last: 5 min,
    * null, 2 min sort as 5 min, 2 min, null.
    */
   private static final Comparator<Duration> DURATION_COMPARATOR =
      Comparator.<Duration>nullsFirst(Duration::compareTo).reversed();

   private final InterfaceStatSortBy sortBy;

   public KeyedInterfaceDatasetStatisticsComparator(InterfaceStatSortBy sortBy) {

      checkNull(sortBy);

      this.sortBy = sortBy;
   }

   /**
    * A key with no matching dataset, no violation stats or no duration counts as null and sorts
    * after every key that has a duration. Objects.compare returns 0 straight away when both values
    * are null.
    */
   @Override
   public int compare(KeyedInterfaceDatasetsDto<?> o1, KeyedInterfaceDatasetsDto<?> o2) {

      switch (sortBy) {

         case UTILIZATION_ABOVE_THRESHOLD:

            // An entry holding both the IN and the OUT type is ranked only by the IN one.
            InterfaceDatasetDto<?> datasetDto1 =
               o1.getDataset(InterfaceStatDatasetType.IN_UTILIZATION_ABOVE_THRESHOLD);

            if (datasetDto1 == null) {

               datasetDto1 =
                  o1.getDataset(InterfaceStatDatasetType.OUT_UTILIZATION_ABOVE_THRESHOLD);
            }

            InterfaceDatasetDto<?> datasetDto2 =
               o2.getDataset(InterfaceStatDatasetType.IN_UTILIZATION_ABOVE_THRESHOLD);

            if (datasetDto2 == null) {

               datasetDto2 =
                  o2.getDataset(InterfaceStatDatasetType.OUT_UTILIZATION_ABOVE_THRESHOLD);
            }

            ViolationDurationStats violationStats1 =
               datasetDto1 != null ? datasetDto1.getViolationDurationStats() : null;

            ViolationDurationStats violationStats2 =
               datasetDto2 != null ? datasetDto2.getViolationDurationStats() : null;

            Duration duration1 =
               violationStats1 != null ? violationStats1.getTotalDurationInViolation() : null;

            Duration duration2 =
               violationStats2 != null ? violationStats2.getTotalDurationInViolation() : null;

            return Objects.compare(duration1, duration2, DURATION_COMPARATOR);

         // Reads the under-threshold types but ranks by the same total-duration field, also
         // longest first.
         case UTILIZATION_UNDER_THRESHOLD:

            datasetDto1 =
               o1.getDataset(InterfaceStatDatasetType.IN_UTILIZATION_UNDER_THRESHOLD);

            if (datasetDto1 == null) {

               datasetDto1 =
                  o1.getDataset(InterfaceStatDatasetType.OUT_UTILIZATION_UNDER_THRESHOLD);
            }

            datasetDto2 =
               o2.getDataset(InterfaceStatDatasetType.IN_UTILIZATION_UNDER_THRESHOLD);

            if (datasetDto2 == null) {

               datasetDto2 =
                  o2.getDataset(InterfaceStatDatasetType.OUT_UTILIZATION_UNDER_THRESHOLD);
            }

            violationStats1 =
               datasetDto1 != null ? datasetDto1.getViolationDurationStats() : null;

            violationStats2 =
               datasetDto2 != null ? datasetDto2.getViolationDurationStats() : null;

            duration1 =
               violationStats1 != null ? violationStats1.getTotalDurationInViolation() : null;

            duration2 =
               violationStats2 != null ? violationStats2.getTotalDurationInViolation() : null;

            return Objects.compare(duration1, duration2, DURATION_COMPARATOR);

         // Any other mode throws on the first comparison rather than in the constructor, so when
         // merge uses this comparator it fails only once there are two or more results to sort.
         default:

            throw new IllegalArgumentException(sortBy + " is currently not supported");
      }
   }
}
