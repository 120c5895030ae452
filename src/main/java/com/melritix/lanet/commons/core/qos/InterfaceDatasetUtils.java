/*
 * Combines per-key interface statistic datasets that arrive in several pieces into one dataset per
 * key and statistic type, then ranks and trims the keys. merge groups the incoming datasets by key
 * and type, hands each group of two or more to mergeInterfaceDatasetDtos, and sorts the results
 * with KeyedInterfaceDatasetStatisticsComparator. mergeInterfaceDatasetDtos pools the samples and
 * drops repeated timestamps through sortAndFilterDuplicateDataValues. It then recomputes the
 * requested aggregates on a copy where the no-data marker is zeroed, and rebuilds violation
 * durations. The helpers are stateless static methods that return new immutable lists.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetDto;
import com.melritix.lanet.commons.core.qos.report.InterfaceStatSortBy;
import com.melritix.lanet.commons.core.qos.report.UtilizationViolationTracker;
import com.melritix.lanet.commons.core.qos.report.ViolationDurationStats;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.IfUtilizationThresholdSettings;
import com.melritix.lanet.commons.remote.dto.qos.KeyedInterfaceDatasetsDto;
import com.melritix.lanet.server.core.qos.QosJobUtil;
import com.melritix.lanet.server.core.tech.qos.query.AggregatedStatType;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceStatDatasetType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.collection.ImmutableCollectors.toImmutableList;
import static com.melritix.commons.util.ValidationUtils.checkNull;

public class InterfaceDatasetUtils {

   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Returns one KeyedInterfaceDatasetsDto per distinct key, with keys matched by equals and
    * hashCode. The list is sorted by sortBy and cut to at most maxKeyedDatasets entries when that
    * is non-null; a null limit keeps them all. An empty input gives an empty list without touching
    * the comparator.
    */
   public static ImmutableList<KeyedInterfaceDatasetsDto<?>> merge(
         Set<AggregatedStatType> aggregatedStatisticTypes,
         Collection<KeyedInterfaceDatasetsDto<?>> keyedDatasets,
         Integer maxKeyedDatasets, InterfaceStatSortBy sortBy) {

      checkNull(aggregatedStatisticTypes);
      checkNull(keyedDatasets);
      checkNull(sortBy);

      // Maps key, then statistic type, to every dataset received for that pair. EnumMap keeps
      // types in enum order, but keys come out of the HashMap in no fixed order, so keys that tie
      // in the later stable sort keep that arbitrary order.
      Map<Object, Map<InterfaceStatDatasetType, List<InterfaceDatasetDto<Float>>>> keyToIfStatTypeDatasetMap = new HashMap<>();

      // Gather all the datasets by type for each key
      for (KeyedInterfaceDatasetsDto<?> keyedDataset : keyedDatasets) {

         Object key = keyedDataset.getKey();
         ImmutableMap<InterfaceStatDatasetType, InterfaceDatasetDto<Float>>
            datasetTypeMap = keyedDataset.getDatasetTypeMap();

         Map<InterfaceStatDatasetType, List<InterfaceDatasetDto<Float>>> ifStatTypeToDatasetListMap =
            keyToIfStatTypeDatasetMap.computeIfAbsent(key, k ->
               new EnumMap<>(InterfaceStatDatasetType.class));

         for (Entry<InterfaceStatDatasetType, InterfaceDatasetDto<Float>>
            entry : datasetTypeMap.entrySet()) {

            InterfaceStatDatasetType ifStatDatasetType = entry.getKey();
            InterfaceDatasetDto<Float> datasetDto = entry.getValue();

            List<InterfaceDatasetDto<Float>> datasetList =
               ifStatTypeToDatasetListMap.computeIfAbsent(ifStatDatasetType, type ->
                  new ArrayList<>());

            datasetList.add(datasetDto);
         }
      }

      List<KeyedInterfaceDatasetsDto<?>> resultsList = new ArrayList<>();

      // Merge all the individual datasets for each type into one for each key
      for (Entry<Object, Map<InterfaceStatDatasetType, List<InterfaceDatasetDto<Float>>>>
         keyedEntry : keyToIfStatTypeDatasetMap.entrySet()) {

         Object key = keyedEntry.getKey();
         Map<InterfaceStatDatasetType, List<InterfaceDatasetDto<Float>>> ifStatTypeToDatasetListMap =
            keyedEntry.getValue();

         ImmutableMapBuilder<InterfaceStatDatasetType, InterfaceDatasetDto<Float>>
            ifStatTypeDatasetMapBuilder = new ImmutableMapBuilder<>();

         // Filled only when PEAK was requested, so the plain bit rate entries can take their max
         // from the matching peak series before being added to the builder.
         Map<InterfaceStatDatasetType, InterfaceDatasetDto<Float>>
            ifStatTypeDataValuesMapToPostProcess = new EnumMap<>(
               InterfaceStatDatasetType.class);

         for (Entry<InterfaceStatDatasetType, List<InterfaceDatasetDto<Float>>>
            ifStatTypeEntry : ifStatTypeToDatasetListMap.entrySet()) {

            InterfaceStatDatasetType ifStatType = ifStatTypeEntry.getKey();
            List<InterfaceDatasetDto<Float>> datasetDtos = ifStatTypeEntry.getValue();

            // A type seen once is passed through unchanged, with no statistics recomputed; only
            // types with two or more pieces are merged. An empty list cannot occur, since each
            // list is created just before its first element is added.
            if (datasetDtos.size() > 1) {

               InterfaceDatasetDto<Float> mergedDatasetDto =
                  mergeInterfaceDatasetDtos(datasetDtos, aggregatedStatisticTypes,
                     ifStatType.getIfDirection());

               if (aggregatedStatisticTypes.contains(AggregatedStatType.PEAK)) {

                  ifStatTypeDataValuesMapToPostProcess.put(ifStatType, mergedDatasetDto);

               } else {

                  ifStatTypeDatasetMapBuilder.put(ifStatType, mergedDatasetDto);
               }
            } else if (datasetDtos.size() == 1) {

               ifStatTypeDatasetMapBuilder.put(ifStatType, datasetDtos.get(0));
            }
         }

         // The peak override applies only when both the bit rate type and its peak type were
         // merged for this key. For example, if IN_BIT_RATE had three pieces but IN_BIT_RATE_PEAK
         // had one, the peak dataset went straight to the builder and IN_BIT_RATE keeps the max of
         // its own samples.
         if (!ifStatTypeDataValuesMapToPostProcess.isEmpty()) {

            InterfaceDatasetDto<Float> inBitRateDatasetDto =
               ifStatTypeDataValuesMapToPostProcess.get(InterfaceStatDatasetType.IN_BIT_RATE);

            if (inBitRateDatasetDto != null) {

               InterfaceDatasetDto<Float> inPeakBitRateDatasetDto =
                  ifStatTypeDataValuesMapToPostProcess.get(
                     InterfaceStatDatasetType.IN_BIT_RATE_PEAK);

               if (inPeakBitRateDatasetDto != null) {

                  // Rebuilt rather than changed: every field comes from the merged bit rate
                  // dataset except max, which is the maximum of the merged peak series.
                  inBitRateDatasetDto = new InterfaceDatasetDto<>(
                     inBitRateDatasetDto.getDataset(),
                     inBitRateDatasetDto.getAverage(),
                     inPeakBitRateDatasetDto.getMax(),
                     inBitRateDatasetDto.getPercentile95(),
                     inBitRateDatasetDto.getPercentile99(),
                     inBitRateDatasetDto.getViolationDurationStats());

                  ifStatTypeDataValuesMapToPostProcess.put(InterfaceStatDatasetType.IN_BIT_RATE,
                     inBitRateDatasetDto);
               }
            }

            InterfaceDatasetDto<Float> outBitRateDatasetDto =
               ifStatTypeDataValuesMapToPostProcess.get(InterfaceStatDatasetType.OUT_BIT_RATE);

            if (outBitRateDatasetDto != null) {

               InterfaceDatasetDto<Float> outPeakBitRateDatasetDto =
                  ifStatTypeDataValuesMapToPostProcess.get(
                     InterfaceStatDatasetType.OUT_BIT_RATE_PEAK);

               if (outPeakBitRateDatasetDto != null) {

                  outBitRateDatasetDto = new InterfaceDatasetDto<>(
                     outBitRateDatasetDto.getDataset(),
                     outBitRateDatasetDto.getAverage(),
                     outPeakBitRateDatasetDto.getMax(),
                     outBitRateDatasetDto.getPercentile95(),
                     outBitRateDatasetDto.getPercentile99(),
                     outBitRateDatasetDto.getViolationDurationStats());

                  ifStatTypeDataValuesMapToPostProcess.put(InterfaceStatDatasetType.OUT_BIT_RATE,
                     outBitRateDatasetDto);
               }
            }

            // Each type was placed either in the builder or in this map, never in both, so this
            // adds the remaining merged types alongside the single-piece ones.
            ifStatTypeDatasetMapBuilder.putAll(ifStatTypeDataValuesMapToPostProcess);
         }

         resultsList.add(new KeyedInterfaceDatasetsDto<>(key, ifStatTypeDatasetMapBuilder.freeze()));
      }

      // If there are any records to return sort them and limit the list
      // to the top max number of datasets.
      if (!resultsList.isEmpty()) {

         resultsList.sort(new KeyedInterfaceDatasetStatisticsComparator(sortBy));

         // Truncation runs after sorting, so the entries kept are the top ones by the comparator;
         // with a limit of 3 and 5 results, indexes 0 to 2 remain.
         if ((maxKeyedDatasets != null) && (resultsList.size() > maxKeyedDatasets)) {

            resultsList = resultsList.subList(0, maxKeyedDatasets);
         }
      }

      return CollectionUtils.toImmutableList(resultsList);
   }

   /**
    * Builds one dataset from pieces of the same statistic. Samples are pooled, and only the
    * aggregates named in aggregatedStatisticTypes are computed, the others staying null. Violation
    * stats are recomputed for direction only when at least one piece carried violation stats.
    */
   public static InterfaceDatasetDto<Float> mergeInterfaceDatasetDtos(
         Collection<InterfaceDatasetDto<Float>> datasetDtos,
         Set<AggregatedStatType> aggregatedStatisticTypes,
         InterfaceDirection direction) {

      checkNull(datasetDtos);
      checkNull(aggregatedStatisticTypes);
      checkNull(direction);

      List<DataValue<Float>> dataValues = new ArrayList<>();
      IfUtilizationThresholdSettings ifUtilizationThresholdSettings = null;

      for (InterfaceDatasetDto<Float> datasetDto : datasetDtos) {

         dataValues.addAll(datasetDto.getDataset());

         // When several pieces carry violation stats, the threshold settings from the last such
         // piece in iteration order are used.
         if (datasetDto.getViolationDurationStats() != null) {

            ifUtilizationThresholdSettings =
               datasetDto.getViolationDurationStats().getIfUtilizationThresholdSettings();
         }
      }

      // Sort the list of data values and filter out any data values with the same
      // time. This effectively merges the datasets.
      dataValues = sortAndFilterDuplicateDataValues(dataValues);

      // Replace the no-data values (-1) with zeros prior to calculating any statistics.
      ImmutableList<DataValue<Float>> filteredDataValues =
         replaceNoDataValuesWithZeros(dataValues, -1f, 0f);

      // Aggregates are computed on the zero-filled copy, so a gap counts as 0 rather than -1; for
      // example, samples 4, -1, 8 enter the statistics as 4, 0, 8.
      Float average = aggregatedStatisticTypes.contains(AggregatedStatType.AVERAGE)
         ? QosJobUtil.getAverageDataValue(filteredDataValues) : null;

      Float max = aggregatedStatisticTypes.contains(AggregatedStatType.PEAK)
         ? QosJobUtil.getMaxDataValue(filteredDataValues) : null;

      Float percentile95 = aggregatedStatisticTypes.contains(AggregatedStatType.PERCENTILE_95)
         ? QosJobUtil.getNthPercentileDataValue(95D,
            filteredDataValues.toArray(new DataValue[0]), LOGGER) : null;

      Float percentile99 = aggregatedStatisticTypes.contains(AggregatedStatType.PERCENTILE_99)
         ? QosJobUtil.getNthPercentileDataValue(99D,
            filteredDataValues.toArray(new DataValue[0]), LOGGER) : null;

      ViolationDurationStats violationDurationStats;

      // The tracker and the returned dataset both receive dataValues, the sorted and deduplicated
      // list in which -1 markers are still present, not the zero-filled copy.
      if (ifUtilizationThresholdSettings != null) {

         UtilizationViolationTracker utilizationViolationTracker =
            new UtilizationViolationTracker(direction, ifUtilizationThresholdSettings);

         utilizationViolationTracker.addDataValues(dataValues);

         violationDurationStats = utilizationViolationTracker.getResults();

      } else {

         violationDurationStats = null;
      }

      return new InterfaceDatasetDto<>(dataValues, average, max, percentile95, percentile99,
         violationDurationStats);
   }

   /**
    * Orders samples by time and keeps one sample per timestamp. Distinct on this ordered stream
    * keeps the first occurrence, so when pieces share a time the sample from the piece listed
    * earlier wins. Example: (t=2, 5), (t=1, 3), (t=2, 9) becomes (t=1, 3), (t=2, 5).
    */
   public static <T extends Number> ImmutableList<DataValue<T>> sortAndFilterDuplicateDataValues(
         List<DataValue<T>> dataValues) {

      checkNull(dataValues);

      return dataValues.stream().map(DataValueWrapper::new)
            .distinct().sorted().map(DataValueWrapper::getDataValue)
            .collect(toImmutableList());
   }

   /**
    * Drops samples whose value equals noDataValue by Objects.equals, which also requires the same
    * boxed type: -1f matches a Float -1 but not a Double -1.0 or an Integer -1.
    */
   public static <T extends Number> ImmutableList<DataValue<T>> filterOutNoDataValues(
         List<DataValue<T>> dataValues, T noDataValue) {

      checkNull(dataValues);
      checkNull(noDataValue);

      return dataValues.stream()
            .filter(dataValue -> !Objects.equals(dataValue.getValue(), noDataValue))
            .collect(toImmutableList());
   }

   /**
    * Uses the same matching rule as filterOutNoDataValues, but a matching sample is replaced by a
    * new one at the same time holding zeroValue, so the list length and timestamps are unchanged.
    */
   public static <T extends Number> ImmutableList<DataValue<T>> replaceNoDataValuesWithZeros(
         List<DataValue<T>> dataValues, T noDataValue, T zeroValue) {

      checkNull(dataValues);
      checkNull(noDataValue);

      return dataValues.stream()
            .map(dataValue -> Objects.equals(dataValue.getValue(), noDataValue)
                  ? DataValue.make(dataValue.getTime(), zeroValue) : dataValue)
            .collect(toImmutableList());
   }

   private InterfaceDatasetUtils() {
   }

   /**
    * Gives each DataValue an identity based only on its time, for use by stream distinct and
    * sorted. equals, hashCode and compareTo all look at the timestamp alone, so distinct and
    * sorted agree on which samples count as duplicates.
    */
   private static class DataValueWrapper<T extends Number>
         implements Comparable<DataValueWrapper<T>> {

      private final Comparator<DataValueWrapper<T>> COMPARATOR =
         Comparator.comparing(dataPointWrapper -> dataPointWrapper.getDataValue().getTime());

      private final DataValue<T> dataValue;

      public DataValueWrapper(DataValue<T> dataValue) {

         checkNull(dataValue);

         this.dataValue = dataValue;
      }

      public DataValue<T> getDataValue() {

         return dataValue;
      }

      @Override
      public boolean equals(Object o) {

         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;
         DataValueWrapper<T> that = (DataValueWrapper) o;
         return dataValue.getTime() == that.dataValue.getTime();
      }

      @Override
      public int hashCode() {

         return Objects.hash(dataValue.getTime());
      }

      @Override
      public int compareTo(DataValueWrapper<T> o) {

         return COMPARATOR.compare(this, o);
      }
   }
}
