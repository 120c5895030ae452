/*
 * Keeps running totals of flex interval data keyed by raw key bytes, then turns the highest-ranked
 * keys into flex entries whose records hold the key fields, the aggregated values and a synthetic
 * time span. aggregateTheAggregateDataList merges incoming maps into the byte-keyed running map.
 * The first top-N request ranks that map by the configured sort element, empties it and caches the
 * ranked list for later calls. The interval hooks, dataset queries, close and clear do nothing
 * here.
 */
package com.melritix.lanet.server.core.reporting.cache;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalConcurrentDataImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataComparator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataMerger;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoOpRunningTotalFlexIntervalProcessing implements FlexIntervalProcessing {

   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Number of top entries returned by the no-argument getTopNTotalData.
    */
   private static final int TOP_N = 10;
   private final ReportDefinition reportDefinition;
   private final FlexKeyMaker flexKeyMaker;
   private final TotalDataSortBy totalDataSortBy;

   private final DeviceSerial deviceSerial;
   private final long timePeriodStartTime;
   private final long timePeriodEndTime;
   private final List<FlexDataEntry> topNTotalData = new ArrayList<>();

   private final Template keyTemplate;
   private final Template aggregateTemplate;

   /**
    * Ranked key/data pairs, built on the first top-N request and reused by every later request.
    */
   private List<Map.Entry<FlexDataEntry, FlexIntervalData>> topNList;

   /**
    * Running totals keyed by raw key bytes, fed by aggregateTheAggregateDataList and emptied once
    * ranking has been done.
    */
   private final Map<ImmutableByteBuffer, FlexIntervalData> byteBufferRunningTotalDataMap = new HashMap<>();
   /**
    * Same running totals re-keyed by decoded entries, filled only for the ranked keys; its size is
    * the running total result size.
    */
   private final Map<FlexDataEntry, FlexIntervalData> entryRunningTotalDataMap = new HashMap<>();
   private final FlexMetadataMerger metadataMerger = new FlexMetadataMerger();
   /**
    * Record layout for the output entries: key fields, then aggregate fields, then the two
    * switched-time fields.
    */
   private final Template totalDataKeyAndAggregateTemplate;


   public NoOpRunningTotalFlexIntervalProcessing(final ReportDefinition reportDefinition, final FlexKeyMaker flexKeyMaker, final DeviceSerial deviceSerial, final TotalDataSortBy totalDataSortBy,
                                               final long timePeriodStartTime, final long timePeriodEndTime) {
      this.reportDefinition = reportDefinition;
      this.flexKeyMaker = flexKeyMaker;
      this.deviceSerial = deviceSerial;
      this.totalDataSortBy = totalDataSortBy;
      this.timePeriodStartTime = timePeriodStartTime;
      this.timePeriodEndTime = timePeriodEndTime;


      this.keyTemplate = this.flexKeyMaker.getKeyTemplate();
      this.aggregateTemplate = this.reportDefinition.getAggregatedTemplate();

      // Field order here must match the byte order written in getTopNTotalData, because each
      // output buffer is read back through this template.
      final Template.Builder totalDataKeyAndAggregateTemplateBuilder = new Template.Builder(FlowVersion.IPFIX, 1);
      for (InfoElementId infoElementId : keyTemplate.getInfoElementIds()) {
         totalDataKeyAndAggregateTemplateBuilder.addField(infoElementId, keyTemplate.getFieldLength(infoElementId));
      }
      for (InfoElementId infoElementId : aggregateTemplate.getInfoElementIds()) {
         totalDataKeyAndAggregateTemplateBuilder.addField(infoElementId, aggregateTemplate.getFieldLength(infoElementId));
      }
      // These last two fields receive the flowStartSys and flowEndSys ints written after the
      // aggregate values.
      totalDataKeyAndAggregateTemplateBuilder.addFieldWithMaxLength(SnmpInfoElements.FIRST_SWITCHED);
      totalDataKeyAndAggregateTemplateBuilder.addFieldWithMaxLength(SnmpInfoElements.LAST_SWITCHED);
      totalDataKeyAndAggregateTemplate = totalDataKeyAndAggregateTemplateBuilder.build();
   }

   /**
    * The parameter shadows the field of the same name; reads go through the parameter and writes
    * through this.byteBufferRunningTotalDataMap.
    */
   public void aggregateTheAggregateDataList(final Map<ImmutableByteBuffer, FlexIntervalData> byteBufferRunningTotalDataMap) {
      final List<Map.Entry<ImmutableByteBuffer, FlexIntervalData>> entries = new ArrayList<>(byteBufferRunningTotalDataMap.entrySet());

      for (Map.Entry<ImmutableByteBuffer, FlexIntervalData> entry : entries) {
         final ByteBuffer byteBufferKey = entry.getKey();
         final FlexIntervalData flexIntervalData = entry.getValue();

         // Keys are matched by byte content, so identical keys from separate calls merge into a
         // single running total.
         final FlexIntervalData existingFlexIntervalData = this.byteBufferRunningTotalDataMap.get(byteBufferKey);

         if (existingFlexIntervalData == null) {
            // When no flow total has been aggregated yet, the entry count is recorded as the flow
            // total, and this changes the caller's data object.
            final Long aggregatedValue = flexIntervalData.getAggregatedValue(SnmpInfoElements.TOTAL_FLOWS_EXP.getId());
            if (aggregatedValue == null) {
               flexIntervalData.aggregate(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), flexIntervalData.getEntryCount());
            }

            // A new instance takes the incoming data, so the running map never stores the caller's
            // object itself.
            final FlexIntervalData newFlexIntervalData = flexIntervalData.newInstance();
            newFlexIntervalData.aggregateFlexIntervalData(flexIntervalData);
            this.byteBufferRunningTotalDataMap.put(entry.getKey(), newFlexIntervalData);
         } else {
            existingFlexIntervalData.aggregateFlexIntervalData(flexIntervalData);
         }
      }

   }

   /**
    * Does nothing and never calls onCompleted.
    */
   @Override
   public void processNoBlock(Map<ImmutableByteBuffer, FlexIntervalData> aggregateData, FlexIntervalData totalData, long intervalEndTime, long intervalLength, Runnable onCompleted) {
   }

   public FlexMetadata getMetadata() {
      return metadataMerger.getMetadata();
   }

   @Override
   public Integer getRunningTotalResultSize() {
      return entryRunningTotalDataMap.size();
   }

   @Override
   public List<FlexDataEntry> getTopNTotalData() {
      return getTopNTotalData(TOP_N);
   }

   /**
    * Each entry's record is its key bytes, then each aggregated value at its template length, then
    * the time span. Only the first call ranks; later calls reuse the cached list and ignore topN.
    */
   public List<FlexDataEntry> getTopNTotalData(int topN) {
      if (topNList == null) {
         this.topNList = processTopNAggregation(topN);
      }

      final List<FlexDataEntry> entries = new ArrayList<>();
      for (Map.Entry<FlexDataEntry, FlexIntervalData> entry : topNList) {
         final FlexDataEntry nfEntry = entry.getKey();
         final DataRecord dataRecord = nfEntry.getDataRecord();
         final ImmutableByteBufferBuilder keyAndAggregateByteBuffer = new ImmutableByteBufferBuilder();

         keyAndAggregateByteBuffer.put(dataRecord.getBuffer());

         final FlexIntervalData flexData = entry.getValue();

         for (InfoElementId infoElementId : reportDefinition.getAggregatedTemplate().getInfoElementIds()) {
            final Long val;

            // The dissemination element takes its value from the count of distinct destination
            // addresses held by either concrete data class, not from an aggregated counter.
            if (SnmpInfoElements.LIVEACTION_DISSEMINATION.getId().equals(infoElementId) && flexData instanceof FlexIntervalDataImpl) {
               val = (long) ((FlexIntervalDataImpl) flexData).getDestinationAddressesSize();
            } else if (SnmpInfoElements.LIVEACTION_DISSEMINATION.getId().equals(infoElementId) && flexData instanceof FlexIntervalConcurrentDataImpl) {
               val = (long) ((FlexIntervalConcurrentDataImpl) flexData).getDestinationAddressesSize();
            } else {
               val = flexData.getAggregatedValue(infoElementId);
            }

            final int length = reportDefinition.getAggregatedTemplate().getFieldLength(infoElementId);
            // Writes the value at exactly the field length of the aggregate template, so the bytes
            // stay in step with the combined template.
            ByteBufferUtils.putIntegerTypeWithLength(val, length, keyAndAggregateByteBuffer);
         }

         keyAndAggregateByteBuffer.putInt(0); // flowStartSys
         // The period length becomes the end time: with a start of 1000 and an end of 61000 this
         // writes 60000. The cast to int wraps periods longer than Integer.MAX_VALUE milliseconds.
         keyAndAggregateByteBuffer.putInt((int) (timePeriodEndTime - timePeriodStartTime)); // flowEndSys

         try {
            BandPath<String, ExporterId> bandPath = nfEntry.getBandPath();
            // For an all-devices report, the band path comes from the record's own exporter id
            // when the key has one. For a single-device report, an amalgamated entry is attributed
            // to this device.
            if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial)) {
               if (nfEntry.getDataRecord().getTemplate().hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId())) {

                  ByteBuffer byteBuffer = nfEntry.getDataRecord().readFieldValue(SnmpInfoElements.EXPORTER_ID);
                  bandPath = new BandPath<>(Path.root(), new ExporterId(byteBuffer));
               }
            } else {
               if (ReportingConstants.ALL_DEVICES_SERIAL.equals(nfEntry.getDeviceSerial())) {
                  // The nfEntry is a amalgamated item, assign the bandPath with this device.
                  bandPath = new BandPath<>(Path.root(), ExporterId.fromDeviceSerial(this.deviceSerial));
               }
            }


            final DataRecord keyAndAggregateDataRecord = DataRecord.interpret(
               totalDataKeyAndAggregateTemplate,
               keyAndAggregateByteBuffer.freeze(),
               bandPath,
               System.currentTimeMillis() /* receive time */,
               0L
            );

            final FlexDataEntry keyAndAggregateEntry = new FlexDataEntryImpl(keyAndAggregateDataRecord);

            // At most 1000 entries are kept, well above the default top 10.
            if (entries.size() < 1000) { // don't generate too many entries
               entries.add(keyAndAggregateEntry);
            }
         } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            // Entries whose record can't be built are logged and skipped, so the result can be
            // shorter than the ranked list.
            LOGGER.error("could not construct netflow entry from data record", e);
         }
      }

      // Refills the same list object on each call, so callers holding an earlier result see it
      // replaced.
      topNTotalData.clear();
      topNTotalData.addAll(entries);
      return topNTotalData;
   }

   @Override
   public FlexAggregatorDatasets getDatasets(List<FlexDataEntry> keyEntries, long intervalWidthMillis) {
      return new FlexAggregatorDatasets();
   }

   @Override
   public Map<Long, FlexDataEntry> getTotalDatasets(long interval, long startTime, long endTime) {
      return CollectionUtils.emptyImmutableMap();
   }

   private List<Map.Entry<FlexDataEntry, FlexIntervalData>> processTopNAggregation(final int topN) {
      // Picks the topN entries by the aggregated value of the sort element, in the order that
      // comparator and toTopList give.
      final List<Map.Entry<ImmutableByteBuffer, FlexIntervalData>> topNEntries = CollectionUtils.toTopList(
         this.byteBufferRunningTotalDataMap.entrySet(),
         topN,
         Comparator.comparing(Map.Entry::getValue, FlexIntervalDataComparator.comparing(totalDataSortBy.getInfoElementId()))
      );

      // Emptying the map frees the unranked totals; further merges start from zero and are not
      // reflected in the cached ranking.
      this.byteBufferRunningTotalDataMap.clear();

      final List<Map.Entry<FlexDataEntry, FlexIntervalData>> entrySortedList = new ArrayList<>(topNEntries.size());

      for (final Map.Entry<ImmutableByteBuffer, FlexIntervalData> entry : topNEntries) {
         try {
            // Keys are decoded with the all-devices band path and zero receive time; a key whose
            // bytes don't fit the key template is logged and dropped.
            final DataRecord keyDataRecord = DataRecord.interpret(this.flexKeyMaker.getKeyTemplate(), entry.getKey(), ReportingConstants.ALL_DEVICES_BAND_PATH, 0L);
            final FlexDataEntry keyEntry = new FlexDataEntryImpl(keyDataRecord);

            entrySortedList.add(new AbstractMap.SimpleEntry<>(keyEntry, entry.getValue()));

            // Only keys that decoded successfully are counted by getRunningTotalResultSize.
            this.entryRunningTotalDataMap.put(keyEntry, entry.getValue());
         } catch (InvalidDataException e) {
            LOGGER.error("invalid records sizes for the key", e);
         }
      }

      return entrySortedList;
   }


   @Override
   public void close() {
   }

   @Override
   public void clear() {

   }
}
