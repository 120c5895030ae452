/*
 * Builds one aggregation task for each batch of data records, optionally paired with one
 * field-extractor cache per record. The report and filter settings fixed at construction are
 * shared by every task. The returned task runs the batch through the system-query filter and drops
 * records that fail the unknown-technology or report-validator checks. For each remaining record
 * and each dataset, it builds keys with that dataset's key makers and folds the record into the
 * interval data stored under each key. Popularity and wireless-client reports collect spread
 * values instead. Finally, each distinct template seen and the sampling flags go to the result's
 * metadata processor.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded2;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.netflow.report.ReportFlowValidator;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorCache;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorContext;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSampler;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSamplerResolver;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalConcurrentDataImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessor;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexIntervalDataAggregator;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.FilteredSelectionForSystemQuery;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class AggregationTaskFactory implements BiFunction<List<DataRecord>, List<FieldExtractorCache>, AggregationTask> {
   private static final Logger LOGGER = LogManager.getLogger();
   /**
    * Built once and shared by all tasks; consulted only when isOnlyUnknown is set.
    */
   private static final FlowTechnologyTypeEntryMatcher FLOW_TECH_MATCHER = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.UNKNOWN.getDefinition());

   private final ReportDefinition reportDefinition;
   private final boolean isOnlyUnknown;
   private final boolean isAndProcessing;
   private final boolean useReportFlowValidator;
   private final boolean isUsingLongTermStore;
   private final long startTime;
   private final long endTime;
   private final TemplateFilter templateFilter;
   private final Filter filter;
   /**
    * Called once per task run with that run's FieldExtractorContext, so the key makers it returns
    * read whichever cache the context currently holds.
    */
   private final Function<FieldExtractorContext, List<List<FlexKeyMaker>>> datasetKeyMakersFactory;
   /**
    * May be null, in which case keys are extracted without a verify extractor; when present, its
    * lists must match the shape of the dataset key makers, because both are indexed by the same
    * dataset and key positions.
    */
   private final Function<FieldExtractorContext, List<List<FlexKeyMaker>>> verifyDatasetKeyMakersFactory;
   /**
    * Indexed by dataset position; a null entry accepts every record for that dataset.
    */
   private final List<Filter> datasetFilters;
   /**
    * May be null; then no sampler multiplier is resolved for any record.
    */
   private final ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap;
   private final Supplier<FlexIntervalData> flexIntervalDataFactory;
   private final DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter;

   public AggregationTaskFactory(ReportDefinition reportDefinition,
                                 boolean isOnlyUnknown,
                                 boolean isAndProcessing,
                                 boolean useReportFlowValidator,
                                 boolean isUsingLongTermStore,
                                 long startTime,
                                 long endTime,
                                 TemplateFilter templateFilter,
                                 Filter filter,
                                 Function<FieldExtractorContext, List<List<FlexKeyMaker>>> datasetKeyMakersFactory,
                                 Function<FieldExtractorContext, List<List<FlexKeyMaker>>> verifyDatasetKeyMakersFactory,
                                 List<Filter> datasetFilters,
                                 ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap,
                                 Supplier<FlexIntervalData> flexIntervalDataFactory,
                                 DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter) {
      // templateFilter, verifyDatasetKeyMakersFactory and flowSamplerMap are left unchecked; the
      // task code handles a null verify factory and a null sampler map.
      ValidationUtils.checkNull(reportDefinition);
      ValidationUtils.checkNull(filter);
      ValidationUtils.checkNull(datasetKeyMakersFactory);
      ValidationUtils.checkNull(datasetFilters);
      ValidationUtils.checkNull(flexIntervalDataFactory);
      ValidationUtils.checkNull(deviceToInterfaceInfoMapForFilter);
      this.reportDefinition = reportDefinition;
      this.isOnlyUnknown = isOnlyUnknown;
      this.isAndProcessing = isAndProcessing;
      this.useReportFlowValidator = useReportFlowValidator;
      this.isUsingLongTermStore = isUsingLongTermStore;
      this.startTime = startTime;
      this.endTime = endTime;
      this.templateFilter = templateFilter;
      this.filter = filter;
      this.datasetKeyMakersFactory = datasetKeyMakersFactory;
      this.verifyDatasetKeyMakersFactory = verifyDatasetKeyMakersFactory;
      this.datasetFilters = datasetFilters;
      this.flowSamplerMap = flowSamplerMap;
      this.deviceToInterfaceInfoMapForFilter = deviceToInterfaceInfoMapForFilter;
      this.flexIntervalDataFactory = flexIntervalDataFactory;
   }

   @Override
   public AggregationTask apply(List<DataRecord> dataRecords, List<FieldExtractorCache> fieldExtractorCaches) {
      ValidationUtils.checkNull(dataRecords);
      // Caches are optional, but when given they are iterated in step with the records, so 10
      // records with 9 caches is rejected here.
      if (fieldExtractorCaches != null && dataRecords.size() != fieldExtractorCaches.size()) {
         throw new IllegalArgumentException(String.format("dataRecords and fieldExtractorCaches must have the same size; %d != %d", dataRecords.size(), fieldExtractorCaches.size()));
      }
      // The body runs only when the dispatcher executes the task, so every local below is created
      // fresh for each run and is not shared between tasks.
      return aggregationResult -> {
         final Iterator<FlexDataRecord> selectionIter = FilteredSelectionForSystemQuery.filter(dataRecords.iterator(), (fieldExtractorCaches != null) ? fieldExtractorCaches.iterator() : null, filter, templateFilter, deviceToInterfaceInfoMapForFilter);

         // Replaces its cache for each record below; a record without its own cache leaves the
         // previously set cache in place.
         FieldExtractorContext fieldExtractorContext = new FieldExtractorContext();

         List<List<FlexKeyMaker>> datasetKeyMakers = datasetKeyMakersFactory.apply(fieldExtractorContext);
         // With AND processing each dataset writes to its own map at the same index; otherwise all
         // datasets share the map at index 0.
         final List<Map<ImmutableByteBuffer, FlexIntervalData>> aggregateDataList = aggregationResult.getAggregateDataList();
         final FlexMetadataProcessor metadataProcessor = aggregationResult.getFlexMetadataProcessor();

         ReportFlowValidator reportFlowValidator = useReportFlowValidator ? reportDefinition.getReportFlowValidator() : null;

         final ReportTypeDto reportType = reportDefinition.getReportType();

         final int datasetCount = datasetKeyMakers.size();
         // Passed on when a key's interval data is first looked up or created.
         final long duration = endTime - startTime;
         final Set<BareTemplate> flexMetadataTemplates = new HashSet<>();
         // Pairs each key maker with its extractor once per run, so the record loop does not call
         // getKeyExtractor again for every record.
         final List<List<ImmutablePair<FlexKeyMaker, FlexKeyMaker.KeyExtractor>>> datasetKeyMakersExtractors = (List) datasetKeyMakers.stream().map(keyMakers -> keyMakers.stream().map(keyMaker -> new ImmutablePair<>(keyMaker, keyMaker.getKeyExtractor())).collect(ImmutableCollectors.toImmutableList())).collect(ImmutableCollectors.toImmutableList());
         List<List<FlexKeyMaker.KeyExtractor>> verifyDatasetKeyExtractors = null;
         if (verifyDatasetKeyMakersFactory != null) {
            List<List<FlexKeyMaker>> verifyDatasetKeyMakers = verifyDatasetKeyMakersFactory.apply(fieldExtractorContext);
            verifyDatasetKeyExtractors = (List) verifyDatasetKeyMakers.stream().map(keyMakers -> keyMakers.stream().map(keyMaker -> keyMaker.getKeyExtractor()).collect(ImmutableCollectors.toImmutableList())).collect(ImmutableCollectors.toImmutableList());
         }

         // flowsSampled turns true once any record resolves a sampler; samplerMultiplierUsed is
         // handed to aggregateDataRecord to be set there.
         boolean flowsSampled = false;
         MutableBoolean samplerMultiplierUsed = new MutableBoolean();

         while (selectionIter.hasNext()) {
            final FlexDataRecord flexDataRecord = selectionIter.next();

            // A skipped record also never reaches the template collection at the end of the loop,
            // so it adds no metadata.
            if ((isOnlyUnknown && FLOW_TECH_MATCHER.getType(flexDataRecord).getTechnologyType() != FlowTechnologyType.UNKNOWN) || (reportFlowValidator != null && !reportFlowValidator.isFlowValid(flexDataRecord))) {
               continue; // skip data record
            }

            final FieldExtractorCache fieldExtractionCache = flexDataRecord.getFieldExtractorCache();
            if (fieldExtractionCache != null) {
               fieldExtractorContext.setCache(fieldExtractionCache);
            }

            // Null when there is no sampler map or the record resolves to no sampler.
            final Integer samplerMultiplier = (flowSamplerMap != null) ? FlowSamplerResolver.getSampler(flexDataRecord, flowSamplerMap) : null;
            flowsSampled |= (samplerMultiplier != null);

            for (int datasetIndex = 0; datasetIndex < datasetCount; datasetIndex++) {
               Map<ImmutableByteBuffer, FlexIntervalData> aggregateData = isAndProcessing ? aggregateDataList.get(datasetIndex) : aggregateDataList.get(0);
               // A full map takes nothing more from this run, not even updates to keys it already
               // holds; for example, with the limit reached in map 0 and no AND processing, every
               // dataset is skipped.
               if (aggregateData.size() >= NFJobUtils.MAX_AGGREGATION_SIZE) {
                  continue;
               }

               final Filter datasetFilter = datasetFilters.get(datasetIndex);
               // Only the dataset's own filter decides here; the shared filter was already applied
               // by the selection iterator.
               if (datasetFilter == null || datasetFilter.accept(flexDataRecord)) {
                  final List<ImmutablePair<FlexKeyMaker, FlexKeyMaker.KeyExtractor>> keyMakersExtractors = datasetKeyMakersExtractors.get(datasetIndex);
                  List<FlexKeyMaker.KeyExtractor> verifyKeyExtractors = (verifyDatasetKeyExtractors != null) ? verifyDatasetKeyExtractors.get(datasetIndex) : null;
                  for (int keyIndex = 0; keyIndex < keyMakersExtractors.size(); keyIndex++) {
                     ImmutablePair<FlexKeyMaker, FlexKeyMaker.KeyExtractor> keyMakerExtractor = keyMakersExtractors.get(keyIndex);
                     FlexKeyMaker flexKeyMaker = keyMakerExtractor.getFirst();
                     // Key makers that do not support the record are skipped, and the record still
                     // reaches the next key maker in the list.
                     if (flexKeyMaker.isSupported(flexDataRecord)) {
                        // The verify extractor is taken from the same key position; a null key
                        // drops the record for this key maker only.
                        final ImmutableByteBuffer keyByteBuffer = FlexIntervalDataAggregator.extractKey(keyMakerExtractor.getSecond(), (verifyKeyExtractors != null) ? verifyKeyExtractors.get(keyIndex) : null, flexDataRecord);
                        if (keyByteBuffer == null) {
                           continue;
                        }

                        // Fetches the interval data already stored under this key, or has the
                        // aggregator create one with the supplied factory and duration.
                        final FlexIntervalData flexIntervalData = FlexIntervalDataAggregator.getFlexIntervalData(keyByteBuffer, flexKeyMaker, aggregateData, duration, flexIntervalDataFactory);

                        // Only counted here when the short-term store is used; the same flag is
                        // passed to aggregateDataRecord in the default branch.
                        if (!isUsingLongTermStore) {
                           flexIntervalData.addEntryCount();
                        }

                        // Popularity and wireless-client reports add spread values instead of
                        // aggregating the record, so aggregateDataRecord is not called for them.
                        switch (reportType) {
                           // For source popularity each key gathers the destination address; a
                           // missing address or one with no IPv4 part adds nothing.
                           case SRC_ADDRESS_POPULARITY: {
                              final IpAddress address = NetFlowEntryBusinessLogic.getDstIpAddress(flexDataRecord);
                              if (address != null && address.getIpv4Address() != null) {
                                 // addDisseminationValue is reached through a cast to one of these
                                 // two implementations; any other FlexIntervalData type would
                                 // raise ClassCastException.
                                 if (flexIntervalData instanceof FlexIntervalConcurrentDataImpl) {
                                    FlexIntervalConcurrentDataImpl flexIntervalDataImpl = (FlexIntervalConcurrentDataImpl) flexIntervalData;
                                    flexIntervalDataImpl.addDisseminationValue(address.getIpv4Address().getValue());
                                 } else {
                                    FlexIntervalDataImpl flexIntervalDataImpl = (FlexIntervalDataImpl) flexIntervalData;
                                    flexIntervalDataImpl.addDisseminationValue(address.getIpv4Address().getValue());
                                 }
                              }
                              break;
                           }

                           // Mirrors the case above: destination popularity gathers the source
                           // address.
                           case DST_ADDRESS_POPULARITY: {
                              final IpAddress address = NetFlowEntryBusinessLogic.getSrcIpAddress(flexDataRecord);
                              if (address != null && address.getIpv4Address() != null) {
                                 if (flexIntervalData instanceof FlexIntervalConcurrentDataImpl) {
                                    FlexIntervalConcurrentDataImpl flexIntervalDataImpl = (FlexIntervalConcurrentDataImpl) flexIntervalData;
                                    flexIntervalDataImpl.addDisseminationValue(address.getIpv4Address().getValue());
                                 } else {
                                    FlexIntervalDataImpl flexIntervalDataImpl = (FlexIntervalDataImpl) flexIntervalData;
                                    flexIntervalDataImpl.addDisseminationValue(address.getIpv4Address().getValue());
                                 }
                              }
                              break;
                           }

                           case WIRELESS_ACCESS_POINT_CLIENT:
                           case WIRELESS_SSID_CLIENT: {
                              try {
                                 @SuppressWarnings("unchecked")
                                 InfoElement<MacAddress> macIE = (InfoElement<MacAddress>) SnmpInfoElements.getInfoElement(flexDataRecord.getTemplate().getFlowVersion(), SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS);
                                 final MacAddress clientMac = flexDataRecord.readFieldValue(macIE);
                                 if (flexIntervalData instanceof FlexIntervalConcurrentDataImpl) {
                                    FlexIntervalConcurrentDataImpl flexIntervalDataImpl = (FlexIntervalConcurrentDataImpl) flexIntervalData;
                                    flexIntervalDataImpl.addDisseminationValue(clientMac);
                                 } else {
                                    FlexIntervalDataImpl flexIntervalDataImpl = (FlexIntervalDataImpl) flexIntervalData;
                                    flexIntervalDataImpl.addDisseminationValue(clientMac);
                                 }
                              } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                                 LOGGER.error("unable to read mac address", e);
                              }
                              break;
                           }

                           default:
                              // The sampler multiplier may be null here when no sampler applied to
                              // the record.
                              flexIntervalData.aggregateDataRecord(flexDataRecord, isUsingLongTermStore, samplerMultiplier, samplerMultiplierUsed);
                        }
                     }
                  }
               }
            }
            // Added for every record that passed the checks above, whether or not any dataset took
            // it; the set removes duplicate templates.
            flexMetadataTemplates.add(flexDataRecord.getTemplate().getBareTemplate());
         }

         // Each distinct template is processed once, after every record in the batch has been
         // handled.
         flexMetadataTemplates.forEach(metadataProcessor::process);
         metadataProcessor.updateFlowsSampled(flowsSampled);
         metadataProcessor.updateSamplerMultiplierUsed(samplerMultiplierUsed.get());
      };
   }

}
