/*
 * Turns the SNMP data records of one device into burstable-rate (percentile) report rows, one
 * interface at a time. processDataRecord drops records for interfaces missing from the site
 * interface map, creates one BurstableRateAggregate per interface index on first sight, and routes
 * each record by the fields it carries: precomputed bit rates, 64-bit octet counters or 32-bit
 * octet counters. The aggregate cuts counter samples into fixed-length time bins, turns each
 * finished bin into a rate, keeps running sums and counts for averages, and holds the highest
 * rates in priority buffers sized for the configured percentile. After all records are in,
 * handlePostProcessing reads the starting percentile, the 99th percentile, the average and the
 * peak per interface and appends one or two FlexDataEntry rows to the list returned by
 * getFlexResults. The direction string passed to the constructor decides which directions are read
 * and which buffers exist.
 */
package com.melritix.lanet.server.core.tech.qos.reporting;

import com.melritix.commons.collection.FixedCapacityPriorityBuffer;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.QosQueryEngineUtils;
import com.melritix.lanet.commons.core.qos.report.QosReportingUtils;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.commons.util.data.InvalidRateDroppingKbpsCalculator;
import com.melritix.lanet.commons.util.data.PreviousAndCurrentStat;
import com.melritix.lanet.commons.util.data.RateCalculationError;
import com.melritix.lanet.commons.util.data.RateCalculator;
import com.melritix.lanet.server.core.qos.SiteInterfaceData;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.basic.LastValidKilobitsPerSecondCalculator;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.collections.buffer.PriorityBuffer;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class BurstableRateProcessor implements SnmpStoreDataRecordProcessor {

   private static final Logger LOGGER = LogManager.getLogger();
   /**
    * Logs at most once per five minutes; the format arguments are the device serial string and the
    * interface index.
    */
   private static final MsgLogger THROTTLED_MISSING_IF_NAME_LOGGER = Log4jMsgLoggers.createThrottled(
            LOGGER,
            Level.WARN,
            "Unable to lookup interface name for deviceSerial=%1$s, ifIndex=%2$s. Unable to process data records.",
            Duration.ofMinutes(5).toMillis());
   private static final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();
   /**
    * Only these rate errors from the counter path reach the bandwidth log; other errors, such as
    * missing or single samples, are dropped without a message.
    */
   private static final Set<RateCalculationError> ERRORS_TO_LOG =
            Collections.unmodifiableSet(EnumSet.of(
                     RateCalculationError.COUNTER_WRAP,
                     RateCalculationError.MAX_RATE_EXCEEDED,
                     RateCalculationError.TIME_DELTA_ZERO));

   private final DeviceSerial deviceSerial;
   private final Map<Integer, SiteInterfaceData> siteInterfaceDataMap;
   /**
    * Package-private and not final; handlePostProcessing inserts an empty tag set here for every
    * aggregated interface that has no tags.
    */
   Map<Integer, Set<EntityTag>> interfaceEntityTagsMap;

   private final String directionExpanded;
   private final int binDuration;
   private final int percentile;
   /**
    * Total number of bins the report period can hold; it sizes the top-rate buffers of every
    * aggregate.
    */
   private final int numOfBins;
   private final HierarchyMonitorModel hierarchyModel;
   private final HistoricalDeviceInfoService historicalDeviceInfoService;
   private final ServerToNodeSettingsService serverToNodeSettingsService;

   /**
    * Keyed by interface index; an entry exists only once that interface's name could be looked up.
    */
   private final Map<Integer, BurstableRateAggregate> rateAggregateMap = new HashMap<>();
   /**
    * Filled by handlePostProcessing and returned as the same list by getFlexResults, so callers
    * see later additions.
    */
   private final List<FlexDataEntry> flexResults = new ArrayList<>();

   /**
    * Set once by updateDirectionFlags from directionExpanded; they decide which fields are read
    * and which top-rate buffers are created.
    */
   private boolean isInboundDataRequired;
   private boolean isOutboundDataRequired;
   private boolean isCombinedDataRequired;

   public BurstableRateProcessor(
            DeviceSerial deviceSerial,
            HierarchyMonitorModel hierarchyModel,
            HistoricalDeviceInfoService historicalDeviceInfoService,
            ServerToNodeSettingsService serverToNodeSettingsService,
            Map<Integer, SiteInterfaceData> siteInterfaceDataMap,
            Map<Integer, Set<EntityTag>> interfaceEntityTagsMap,
            String directionExpanded,
            long start,
            long end,
            int binDuration,
            int percentile) {
      // Every reference argument must be non-null; start, end, binDuration and percentile are not
      // checked.
      ValidationUtils.checkNull(deviceSerial);
      ValidationUtils.checkNull(hierarchyModel);
      ValidationUtils.checkNull(historicalDeviceInfoService);
      ValidationUtils.checkNull(serverToNodeSettingsService);
      ValidationUtils.checkNull(siteInterfaceDataMap);
      ValidationUtils.checkNull(interfaceEntityTagsMap);
      ValidationUtils.checkNull(directionExpanded);

      this.deviceSerial = deviceSerial;
      this.hierarchyModel = hierarchyModel;
      this.historicalDeviceInfoService = historicalDeviceInfoService;
      this.serverToNodeSettingsService = serverToNodeSettingsService;
      // Both maps are copied, so later changes to the caller's maps do not affect this processor,
      // and the tag map can be written to without touching the caller's.
      this.siteInterfaceDataMap = new HashMap<>(siteInterfaceDataMap);
      this.directionExpanded = directionExpanded;
      this.binDuration = binDuration;
      this.percentile = percentile;
      this.interfaceEntityTagsMap = new HashMap<>(interfaceEntityTagsMap);

      // The bin count is rounded up so a partial final bin still counts: a period of 3,700,000 ms
      // with 300,000 ms bins gives 12.33, which becomes 13 bins. With a binDuration of zero and a
      // positive period the division yields infinity and the cast gives Integer.MAX_VALUE.
      long duration = end - start;
      double d = Math.ceil((double) duration / binDuration);
      this.numOfBins = (int) d;

      // Throws IllegalArgumentException for any direction string other than the four known ones,
      // so construction fails on an unknown direction.
      updateDirectionFlags();
   }

   public List<FlexDataEntry> getFlexResults() {
      return flexResults;
   }

   @Override
   public void processDataRecord(DataRecord dataRecord) {
      try {
         // The interface index decides everything that follows, so it is read before any other
         // field.
         int ifIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();

         // Records for interfaces outside the site interface map are ignored without logging.
         if (siteInterfaceDataMap.get(ifIndex) == null) {
            return;
         }

         BurstableRateAggregate burstableRateAggregate = rateAggregateMap.get(ifIndex);

         // The aggregate is created on the first record of an interface, and that record's time
         // becomes the start of its first bin.
         if (burstableRateAggregate == null) {
            long recordTime = dataRecord.getTimeMillis();

            InterfaceIndexId interfaceIndexId = new InterfaceIndexId(deviceSerial, ifIndex);
            String interfaceName = historicalDeviceInfoService.getInterfaceName(deviceSerial, ifIndex);

            // When no name is found the aggregate is not stored, so the record is skipped and the
            // lookup is tried again on the next record of that interface.
            if (interfaceName != null) {
               InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings =
                        InvalidIfSpeedThresholdUtils.getSettings(
                                 interfaceIndexId,
                                 historicalDeviceInfoService,
                                 serverToNodeSettingsService);
               burstableRateAggregate = new BurstableRateAggregate(
                        deviceSerial,
                        interfaceName,
                        recordTime,
                        numOfBins,
                        binDuration,
                        percentile,
                        isInboundDataRequired,
                        isOutboundDataRequired,
                        isCombinedDataRequired,
                        invalidIfSpeedThresholdSettings);
               rateAggregateMap.put(ifIndex, burstableRateAggregate);
            } else {
               THROTTLED_MISSING_IF_NAME_LOGGER.log(deviceSerial.getSerialString(), ifIndex);
            }
         }

         if (burstableRateAggregate != null) {
            // Records carrying both derived bit rates take precedence over octet counters; a
            // record holding only an outbound derived rate falls through to the counter checks,
            // and one with none of these fields is ignored.
            if (dataRecord.hasInfoElementId(SnmpInfoElements.DERIVED_IF_IN_BIT_RATE.getId())
                     && dataRecord.hasInfoElementId(SnmpInfoElements.DERIVED_IF_OUT_BIT_RATE.getId())) {
               processBandwidthDataRecord(dataRecord, burstableRateAggregate);
            } else if (dataRecord.hasInfoElementId(SnmpInfoElements.IF_HC_IN_OCTETS.getId())) {
               processDataRecordElement64(dataRecord, burstableRateAggregate);
            } else if (dataRecord.hasInfoElementId(SnmpInfoElements.IF_IN_OCTETS.getId())) {
               processDataRecordElement32(dataRecord, burstableRateAggregate);
            }
         }
      } catch (InvalidDataException | NoSuchFieldException e) {
         // A record with a missing or unreadable field is logged and skipped; it does not stop the
         // processing of later records.
         LOGGER.error("", e);
      }
   }

   /**
    * Builds inbound and outbound counter samples from the 64-bit octet fields and feeds them to
    * the aggregate's 64-bit sample lists. A direction that is not required stays null and is not
    * added to its list.
    */
   private void processDataRecordElement64(
            DataRecord dataRecord,
            BurstableRateAggregate dataAggregates) throws InvalidDataException, NoSuchFieldException {
      long recordTime = dataRecord.getTimeMillis();
      BytesMillisecondsStat dataValueIn = null;
      if (isInboundDataRequired) {
         long inValue = dataRecord.readFieldValue(SnmpInfoElements.IF_HC_IN_OCTETS).longValue();
         // Each sample keeps the counter value, its poll time and the record time.
         long inPollTime = dataRecord.readFieldValue(SnmpInfoElements.IF_IN_OCTETS_POLL_TIME).getTime();
         dataValueIn = new BytesMillisecondsStat(inValue, inPollTime, recordTime);
      }

      BytesMillisecondsStat dataValueOut = null;
      if (isOutboundDataRequired) {
         long outValue = dataRecord.readFieldValue(SnmpInfoElements.IF_HC_OUT_OCTETS).longValue();
         long outPollTime = dataRecord.readFieldValue(SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME).getTime();
         dataValueOut = new BytesMillisecondsStat(outValue, outPollTime, recordTime);
      }
      dataAggregates.aggregate64(recordTime, dataValueIn, dataValueOut);
   }

   /**
    * Same as the 64-bit path but reads the 32-bit octet counters and feeds the aggregate's 32-bit
    * sample lists, which are kept apart from the 64-bit ones.
    */
   private void processDataRecordElement32(
            DataRecord dataRecord,
            BurstableRateAggregate dataAggregates) throws InvalidDataException, NoSuchFieldException {
      long recordTime = dataRecord.getTimeMillis();
      BytesMillisecondsStat dataValueIn = null;
      if (isInboundDataRequired) {
         long inValue = dataRecord.readFieldValue(SnmpInfoElements.IF_IN_OCTETS).longValue();
         long inPollTime = dataRecord.readFieldValue(SnmpInfoElements.IF_IN_OCTETS_POLL_TIME).getTime();
         dataValueIn = new BytesMillisecondsStat(inValue, inPollTime, recordTime);
      }

      BytesMillisecondsStat dataValueOut = null;
      if (isOutboundDataRequired) {
         long outValue = dataRecord.readFieldValue(SnmpInfoElements.IF_OUT_OCTETS).longValue();
         long outPollTime = dataRecord.readFieldValue(SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME).getTime();
         dataValueOut = new BytesMillisecondsStat(outValue, outPollTime, recordTime);
      }
      dataAggregates.aggregate32(recordTime, dataValueIn, dataValueOut);
   }

   private void processBandwidthDataRecord(
            DataRecord dataRecord,
            BurstableRateAggregate dataAggregates) throws InvalidDataException, NoSuchFieldException {
      // -1 marks a direction that is not required; the aggregate's validity check rejects any rate
      // that is not above zero, so such a value is neither summed nor stored.
      float rateIn = -1;
      float rateOut = -1;
      if (isInboundDataRequired) {
         rateIn = dataRecord.readFieldValue(SnmpInfoElements.DERIVED_IF_IN_BIT_RATE);
      }
      if (isOutboundDataRequired) {
         rateOut = dataRecord.readFieldValue(SnmpInfoElements.DERIVED_IF_OUT_BIT_RATE);
      }
      dataAggregates.aggregateRates(rateIn, rateOut);
   }

   /**
    * Must run after the last processDataRecord call; reading the rates empties each aggregate's
    * top-rate buffers, so a second run would report -1 for every percentile and peak while
    * averages stay the same.
    */
   public void handlePostProcessing() {
      List<FlexDataEntry> flexEntries = new ArrayList<>();
      FlexDataEntry flexData;
      // The separated direction is the only one that produces two rows per interface; every other
      // direction produces one row labelled with directionExpanded.
      boolean isSeparated = "Inbound and Outbound Separated".equals(directionExpanded);
      for (Integer ifIndex : rateAggregateMap.keySet()) {
         // Never null here, because an aggregate is only created for an index present in this map.
         SiteInterfaceData interfaceData = siteInterfaceDataMap.get(ifIndex);
         Set<EntityTag> interfaceEntityTags = interfaceEntityTagsMap.computeIfAbsent(ifIndex, key -> new HashSet<>());

         String interfaceName = interfaceData.getEntityId().getInterfaceName();
         String interfaceDescription =
                  QosReportingUtils.getInterfaceDescription(hierarchyModel, deviceSerial, interfaceName);

         StringJoiner tagsStringJoiner = new StringJoiner(",");
         // Tags are joined with commas in the set's iteration order, which a HashSet does not fix.
         interfaceEntityTags.forEach(tag -> tagsStringJoiner.add(tag.getDisplayName()));

         BurstableRateAggregate burstableRateAggregate = rateAggregateMap.get(ifIndex);
         // 99 is the second percentile reported next to the configured one; the same three arrays
         // are used for every row of this interface.
         float[] in = burstableRateAggregate.getInRates(99);
         float[] out = burstableRateAggregate.getOutRates(99);
         float[] combined = burstableRateAggregate.getCombinedRates(99);

         if (isSeparated) {
            // Need to send two records in case of separated direction
            flexData = QosQueryEngineUtils.createBurstableRateFlexData(
                     deviceSerial,
                     interfaceName,
                     interfaceDescription,
                     "Inbound",
                     interfaceData.getInputCapacity(),
                     interfaceData.getOutputCapacity(),
                     interfaceData.getSiteLabel(),
                     interfaceData.getServiceProvider(),
                     in,
                     out,
                     combined,
                     tagsStringJoiner.toString());
            // A null result from the factory means no row for that direction; the other rows are
            // still added.
            if (flexData != null) {
               flexEntries.add(flexData);
            }
            flexData = QosQueryEngineUtils.createBurstableRateFlexData(
                     deviceSerial,
                     interfaceName,
                     interfaceDescription,
                     "Outbound",
                     interfaceData.getInputCapacity(),
                     interfaceData.getOutputCapacity(),
                     interfaceData.getSiteLabel(),
                     interfaceData.getServiceProvider(),
                     in,
                     out,
                     combined,
                     tagsStringJoiner.toString());
            if (flexData != null) {
               flexEntries.add(flexData);
            }
         } else {
            flexData = QosQueryEngineUtils.createBurstableRateFlexData(
                     deviceSerial,
                     interfaceName,
                     interfaceDescription,
                     directionExpanded,
                     interfaceData.getInputCapacity(),
                     interfaceData.getOutputCapacity(),
                     interfaceData.getSiteLabel(),
                     interfaceData.getServiceProvider(),
                     in,
                     out,
                     combined,
                     tagsStringJoiner.toString());
            if (flexData != null) {
               flexEntries.add(flexData);
            }
         }
      }
      // Rows are collected locally and appended in one step after the loop.
      flexResults.addAll(flexEntries);
   }

   /**
    * Maps the direction string to the three flags. The combined case has no break and falls into
    * the separated case, so it sets the combined, inbound and outbound flags together; combined
    * rates are built from both directions.
    */
   private void updateDirectionFlags() {
      switch (directionExpanded) {
         case "Inbound": {
            isInboundDataRequired = true;
            break;
         }
         case "Outbound": {
            isOutboundDataRequired = true;
            break;
         }
         case "Inbound and Outbound Combined": {
            isCombinedDataRequired = true;
         }
         case "Inbound and Outbound Separated": {
            isInboundDataRequired = true;
            isOutboundDataRequired = true;
            break;
         }
         default: {
            throw new IllegalArgumentException("Incorrect direction");
         }
      }
   }

   /**
    * Direction labels used only in bandwidth log lines; the combined label joins the input and
    * output display names with " and ".
    */
   private enum InterfaceDirectionWithCombined implements Labeled {

      INPUT(InterfaceDirection.INPUT.getDisplayName()),
      OUTPUT(InterfaceDirection.OUTPUT.getDisplayName()),
      INPUT_AND_OUTPUT_COMBINED(INPUT.getDisplayName() + " and " + OUTPUT.getDisplayName());

      private final String displayName;

      InterfaceDirectionWithCombined(String displayName) {
         checkNull(displayName);

         this.displayName = displayName;
      }

      @Override
      public String getDisplayName() {
         return displayName;
      }
   }


   /**
    * Collects the samples and rates of one interface over the report period. Counter samples go
    * into the current bin; when a record arrives after the bin's end, the bin is closed into one
    * rate per direction, and the values are added to sums, counts and top-rate buffers.
    * Precomputed rates skip the binning and count as one bin each.
    */
   static class BurstableRateAggregate {

      /**
       * Formats rates with two decimals in the over-threshold log message.
       */
      private final DecimalFormat decimalFormat = new DecimalFormat("##0.00");
      private final DeviceSerial deviceSerial;
      private final String interfaceName;

      /**
       * Bounds of the current bin in milliseconds; binEnd is always binStart plus binDuration.
       */
      private long binStart;
      private long binEnd;
      private final int binDuration;
      /**
       * Each list holds at most two samples, the first and the latest of the current bin, kept
       * separately per direction and per counter width.
       */
      private final List<BytesMillisecondsStat> dataValuesIn32 = new ArrayList<>();
      private final List<BytesMillisecondsStat> dataValuesOut32 = new ArrayList<>();
      private final List<BytesMillisecondsStat> dataValuesIn64 = new ArrayList<>();
      private final List<BytesMillisecondsStat> dataValuesOut64 = new ArrayList<>();

      private final InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings;

      /**
       * A buffer is null when its direction is not required; writeData and getRates treat null as
       * having no data.
       */
      private PriorityBuffer topRatesIn;
      private PriorityBuffer topRatesOut;
      private PriorityBuffer topRatesCombined;

      /**
       * Sums and counts of accepted rates only; a rejected rate changes neither.
       */
      private float sumIn;
      private float sumOut;
      private int countIn;
      private int countOut;
      private final int startingPercentile;
      /**
       * Counts closed bins and precomputed-rate records, including those whose rates were all
       * rejected; getRates sizes the percentile slices from it.
       */
      private int validBins = 0;

      @SuppressWarnings("java:S107")
      public BurstableRateAggregate(
               DeviceSerial deviceSerial,
               String interfaceName,
               long binStart,
               int totalBins,
               int binDuration,
               int startingPercentile,
               boolean isInboundDataRequired,
               boolean isOutboundDataRequired,
               boolean isCombinedDataRequired,
               InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings) {
         checkNull(deviceSerial);
         checkNull(interfaceName);
         checkNull(invalidIfSpeedThresholdSettings);

         this.deviceSerial = deviceSerial;
         this.interfaceName = interfaceName;
         this.binStart = binStart;
         this.binEnd = binStart + binDuration;
         this.binDuration = binDuration;
         this.startingPercentile = startingPercentile;

         // Number of highest rates needed for the configured percentile over the whole period:
         // with 20 bins and a percentile of 75, ceil(20 * 0.25) gives 5.
         int topBinsCount = (int) Math.ceil(totalBins * (1 - (startingPercentile / 100.0)));
         if (isInboundDataRequired) {
            topRatesIn = new FixedCapacityPriorityBuffer(topBinsCount);
         }
         if (isOutboundDataRequired) {
            topRatesOut = new FixedCapacityPriorityBuffer(topBinsCount);
         }
         if (isCombinedDataRequired) {
            topRatesCombined = new FixedCapacityPriorityBuffer(topBinsCount);
         }

         this.invalidIfSpeedThresholdSettings = invalidIfSpeedThresholdSettings;
      }

      /**
       * @return A float array containing (in that order)
       * <ul>
       * <li>The rate at the starting percentile
       * <li>the rate at the next percentile
       * <li>the average
       * <li>the peak
       * </ul>
       */
      public float[] getInRates(int nextPercentile) {
         // Drains the inbound buffer, so a second call returns -1 for both percentiles and the
         // peak.
         return getRates(topRatesIn, nextPercentile, sumIn, countIn);
      }

      /**
       * @return A float array containing (in that order)
       * <ul>
       * <li>The rate at the starting percentile
       * <li>the rate at the next percentile
       * <li>the average
       * <li>the peak
       * </ul>
       */
      public float[] getOutRates(int nextPercentile) {
         return getRates(topRatesOut, nextPercentile, sumOut, countOut);
      }

      /**
       * @return A float array containing (in that order)
       * <ul>
       * <li>The rate at the starting percentile
       * <li>the rate at the next percentile
       * <li>the average
       * <li>the peak
       * </ul>
       */
      public float[] getCombinedRates(int nextPercentile) {
         // The combined average is every accepted inbound and outbound rate averaged together, not
         // the mean of per-bin sums: inbound 300 over 3 rates and outbound 100 over 1 rate give
         // 400 / 4 = 100.
         return getRates(topRatesCombined, nextPercentile, sumIn + sumOut, countIn + countOut);
      }

      /**
       * @return A float array containing (in that order)
       * <ul>
       * <li>The rate at the starting percentile
       * <li>the rate at the next percentile
       * <li>the average
       * <li>the peak
       * </ul>
       */
      private float[] getRates(PriorityBuffer topRates,
                               int nextPercentile,
                               float sum,
                               int count) {
         // -1 marks a value that cannot be computed, such as a missing buffer or too few bins.
         float percentile1 = -1;
         float percentile2 = -1;
         float peak = -1;
         // The trimming below takes the buffer head as the percentile value after dropping head
         // elements, so it depends on the head being the smallest rate still held.
         if (topRates != null && !topRates.isEmpty()) {
            // Slice the top rates buffer to have only relevant elements
            int validTopBins = (int) Math.ceil(validBins * (1 - startingPercentile / 100.0));
            // The buffer was sized for the whole period, but only validBins bins actually produced
            // data, so it is trimmed to the count those bins warrant. With 20 valid bins and a
            // percentile of 75, 5 rates remain and the smallest of them is the 75th percentile.
            while (topRates.size() > validTopBins) {
               topRates.remove();
            }
            percentile1 = topRates.isEmpty() ? -1 : (float) topRates.get();
            // Trimming for the next percentile only removes further elements, so it works when
            // nextPercentile is at or above the starting one; a lower value leaves the buffer as
            // it is and repeats the first result.
            if (nextPercentile == startingPercentile) {
               percentile2 = percentile1;
            } else {
               // For a next percentile of 99 and 20 valid bins this is ceil(20 * 0.01) = 1, which
               // leaves only the highest rate.
               int validTopBins2 = (int) Math.ceil(validBins * (1 - nextPercentile / 100.0));
               while (topRates.size() > validTopBins2) {
                  topRates.remove();
               }
               percentile2 = topRates.isEmpty() ? -1 : (float) topRates.get();
            }
            // Dropping all but one element leaves the largest rate, which is reported as the peak.
            while (topRates.size() > 1) {
               topRates.remove();
            }
            peak = topRates.isEmpty() ? -1 : (float) topRates.get();
            // Clearing makes this call destructive; the sums and counts used for the average are
            // kept.
            topRates.clear();
         }
         // The average covers only accepted rates and is -1 when none were accepted.
         float average = count <= 0 ? -1 : sum / count;

         return new float[]{percentile1, percentile2, average, peak};
      }

      /**
       * Entry point for 32-bit counter samples; a null argument means that direction was not read.
       */
      public void aggregate32(
               long recordTime,
               BytesMillisecondsStat dataValueIn,
               BytesMillisecondsStat dataValueOut) {
         aggregate(recordTime, dataValuesIn32, dataValuesOut32, dataValueIn, dataValueOut);
      }

      /**
       * Entry point for 64-bit counter samples; a null argument means that direction was not read.
       */
      public void aggregate64(
               long recordTime,
               BytesMillisecondsStat dataValueIn,
               BytesMillisecondsStat dataValueOut) {
         aggregate(recordTime, dataValuesIn64, dataValuesOut64, dataValueIn, dataValueOut);
      }

      /**
       * Handles records that already carry bit rates: each call is counted as one bin at once,
       * without looking at record time or bin bounds.
       */
      public void aggregateRates(float rateIn, float rateOut) {
         if (isValidRate(rateIn, InterfaceDirectionWithCombined.INPUT)) {
            sumIn += rateIn;
            countIn++;
         }
         if (isValidRate(rateOut, InterfaceDirectionWithCombined.OUTPUT)) {
            sumOut += rateOut;
            countOut++;
         }

         writeData(topRatesIn, rateIn, InterfaceDirectionWithCombined.INPUT);
         writeData(topRatesOut, rateOut, InterfaceDirectionWithCombined.OUTPUT);
         // The combined value adds both rates before the validity check, so a pair with one -1 is
         // judged on its total.
         writeData(topRatesCombined, rateIn + rateOut, InterfaceDirectionWithCombined.INPUT_AND_OUTPUT_COMBINED);
         validBins++;
      }

      private boolean isValidRate(
               float rate,
               InterfaceDirectionWithCombined direction) {
         // Zero and negative rates are rejected without a log line; only positive rates above the
         // threshold are logged. Callers check a value once for the sums and again in writeData,
         // so one rate above the threshold gives two log lines.
         if (rate > 0) {
            if (!invalidIfSpeedThresholdSettings.isInvalidRate(rate)) {
               return true;
            }
            //noinspection StringConcatToTextBlock
            String errorString =
                     deviceSerial.getSerialString()
                              + " | "
                              + interfaceName
                              + " | "
                              + direction.getDisplayName()
                              + " | "
                              + RateCalculationError.MAX_RATE_EXCEEDED.getDisplayName()
                              + " (Threshold): "
                              + decimalFormat.format(rate)
                              + " Kbps ("
                              + decimalFormat.format(invalidIfSpeedThresholdSettings
                                       .getInvalidIfSpeedKbpsThreshold())
                              + " Kbps)";
            BANDWIDTH_LOGGER.warn(errorString);
         }
         return false;
      }

      /**
       * The incoming sample is added before the bin check, so the record that crosses the bin end
       * closes the bin as its last sample.
       */
      private void aggregate(
               long recordTime,
               List<BytesMillisecondsStat> dataValuesIn,
               List<BytesMillisecondsStat> dataValuesOut,
               BytesMillisecondsStat dataValueIn,
               BytesMillisecondsStat dataValueOut) {
         checkNull(dataValuesIn);
         checkNull(dataValuesOut);

         addDataValue(dataValuesIn, dataValueIn);
         addDataValue(dataValuesOut, dataValueOut);

         // Only a record strictly after binEnd closes the bin; a record exactly at binEnd stays in
         // the current one.
         if (recordTime > binEnd) {
            Float rateIn = getRateIn();
            Float rateOut = getRateOut();

            // A bin counts only when both directions yield a rate, so a failed rate in one
            // direction also drops the other direction's rate for that bin.
            if ((rateIn != null) && (rateOut != null)) {
               if (isValidRate(rateIn, InterfaceDirectionWithCombined.INPUT)) {
                  sumIn += rateIn;
                  countIn++;
               }
               if (isValidRate(rateOut, InterfaceDirectionWithCombined.OUTPUT)) {
                  sumOut += rateOut;
                  countOut++;
               }
               writeData(topRatesIn, rateIn, InterfaceDirectionWithCombined.INPUT);
               writeData(topRatesOut, rateOut, InterfaceDirectionWithCombined.OUTPUT);
               writeData(topRatesCombined, rateIn + rateOut, InterfaceDirectionWithCombined.INPUT_AND_OUTPUT_COMBINED);

               // Counted once per bin, even if the validity checks rejected the rates.
               validBins++;
            }

            // prepare for the next bin
            flushAndDisposeBinner();
            // The sample that closed the previous bin becomes the first sample of the next one, so
            // consecutive bins share their boundary sample.
            addDataValue(dataValuesIn, dataValueIn);
            addDataValue(dataValuesOut, dataValueOut);
         }
      }

      /**
       * Keeps the list at two entries, the first sample and the newest: adding a, b and c gives
       * [a, b] and then [a, c].
       */
      private void addDataValue(
               List<BytesMillisecondsStat> dataValues,
               BytesMillisecondsStat dataValue) {
         checkNull(dataValues);

         if (dataValue != null) {
            // keep only the first value, the new value becomes the last one
            while (dataValues.size() >= 2) {
               dataValues.remove(dataValues.size() - 1);
            }

            dataValues.add(dataValue);
         } // else don't add the missed value
      }

      /**
       * Uses both the 32-bit and 64-bit inbound lists of the current bin.
       */
      private Float getRateIn() {
         return calculateRate(deviceSerial, interfaceName, InterfaceDirection.INPUT, dataValuesIn32, dataValuesIn64);
      }

      private Float getRateOut() {
         return calculateRate(deviceSerial, interfaceName, InterfaceDirection.OUTPUT, dataValuesOut32, dataValuesOut64);
      }


      /**
       * Computes a rate from the first and last sample of each counter width. A list with no
       * sample or one sample is given the NO_STAT or FIRST_STAT error value instead, and
       * parseRateCalculationError turns each value into an error or null.
       */
      private Float calculateRate(
               DeviceSerial deviceSerial,
               String interfaceName,
               InterfaceDirection direction,
               List<BytesMillisecondsStat> dataValues32,
               List<BytesMillisecondsStat> dataValues64) {
         float rate32 = dataValues32.size() > 1
                  ? RateCalculator.getRate(getFirst(dataValues32), getLast(dataValues32), 8)
                  : dataValues32.isEmpty()
                           ? RateCalculationError.NO_STAT.getIntValue()
                           : RateCalculationError.FIRST_STAT.getIntValue();
         RateCalculationError rate32Error =
                  InvalidRateDroppingKbpsCalculator.parseRateCalculationError(rate32, invalidIfSpeedThresholdSettings);

         float rate64 = dataValues64.size() > 1
                  ? RateCalculator.getRate(getFirst(dataValues64), getLast(dataValues64), 8)
                  : dataValues64.isEmpty()
                           ? RateCalculationError.NO_STAT.getIntValue()
                           : RateCalculationError.FIRST_STAT.getIntValue();
         RateCalculationError rate64Error =
                  InvalidRateDroppingKbpsCalculator.parseRateCalculationError(rate64, invalidIfSpeedThresholdSettings);

         Float rawRate;
         // When both widths give a valid rate their mean is used; when only one does, that rate is
         // used and the other's error is logged; with none the result is null and the bin is not
         // counted.
         if (rate32Error == null && rate64Error == null) {
            rawRate = (rate32 + rate64) / 2;
         } else if (rate32Error == null) {
            rawRate = rate32;
            logRateCalculationError(rate64Error, false, deviceSerial, interfaceName, direction, dataValues64);
         } else if (rate64Error == null) {
            rawRate = rate64;
            logRateCalculationError(rate32Error, true, deviceSerial, interfaceName, direction, dataValues32);
         } else {
            rawRate = null;
            logRateCalculationError(rate32Error, true, deviceSerial, interfaceName, direction, dataValues32);
            logRateCalculationError(rate64Error, false, deviceSerial, interfaceName, direction, dataValues64);
         }

         return rawRate;
      }

      /**
       * Writes a bandwidth-log warning for a failed counter-width rate, naming the device,
       * interface, direction and counter width along with the two samples used.
       */
      private void logRateCalculationError(
               RateCalculationError rateCalculationError,
               boolean is32Bit,
               DeviceSerial deviceSerial,
               String interfaceName,
               InterfaceDirection direction,
               List<BytesMillisecondsStat> dataValues) {
         checkNull(rateCalculationError);
         checkNull(deviceSerial);
         checkNull(interfaceName);
         checkNull(direction);

         // Only errors in ERRORS_TO_LOG produce a bandwidth-log line; everything else passes
         // silently. With fewer than two samples there is no stat pair to report.
         if (dataValues.size() > 1 && ERRORS_TO_LOG.contains(rateCalculationError)) {
            // The message is built by LastValidKilobitsPerSecondCalculator from this prefix, the
            // error, and the first and last samples of the bin.
            String bitString = is32Bit ? "32-bit" : "64-bit";
            //noinspection StringConcatToTextBlock
            String errorString = LastValidKilobitsPerSecondCalculator.getRateCalculationErrorMessage(
                     deviceSerial.getSerialString()
                              + " | "
                              + interfaceName
                              + " | "
                              + direction.getDisplayName()
                              + " | "
                              + bitString,
                     rateCalculationError,
                     new PreviousAndCurrentStat(getFirst(dataValues), getLast(dataValues)));
            BANDWIDTH_LOGGER.warn(errorString);
         }
      }

      /**
       * Callers check that the list has more than one sample before calling; fewer than two throws
       * IllegalArgumentException.
       */
      private static BytesMillisecondsStat getFirst(List<BytesMillisecondsStat> dataValues) {
         checkNull(dataValues);
         if (dataValues.size() < 2) {
            throw new IllegalArgumentException("dataValues must contain at least two values");
         }

         return dataValues.get(0);
      }

      /**
       * Same precondition as getFirst; returns the newest sample, which addDataValue keeps at the
       * end of the list.
       */
      private static BytesMillisecondsStat getLast(List<BytesMillisecondsStat> dataValues) {
         checkNull(dataValues);
         if (dataValues.size() < 2) {
            throw new IllegalArgumentException("dataValues must contain at least two values");
         }

         return dataValues.get(dataValues.size() - 1);
      }

      /**
       * Adds a rate to a top-rate buffer only when the buffer exists for that direction and the
       * rate passes the validity check.
       */
      private void writeData(
               PriorityBuffer priorityBuffer,
               float value,
               InterfaceDirectionWithCombined direction) {
         checkNull(direction);
         if ((priorityBuffer != null) && isValidRate(value, direction)) {
            priorityBuffer.add(value);
         }
      }

      /**
       * Moves the bin forward by exactly one binDuration, however far the closing record lies past
       * binEnd, and empties all four sample lists for both counter widths.
       */
      private void flushAndDisposeBinner() {
         binStart = binEnd;
         binEnd = binStart + binDuration;
         dataValuesIn32.clear();
         dataValuesOut32.clear();
         dataValuesIn64.clear();
         dataValuesOut64.clear();
      }
   }
}
