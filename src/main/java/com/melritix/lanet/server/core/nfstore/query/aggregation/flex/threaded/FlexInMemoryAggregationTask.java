package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.remote.service.LiveActionPerformanceInfoServiceImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.filter.AcceptAllFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the flex key aggregation in one call on an in-memory record list. It uses fixed settings in
 * place of a stored query's context and returns only the first key maker's result.
 */
public class FlexInMemoryAggregationTask {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Aggregates the dataRecords
   *
   * @param reportDefinition    a report definition object
   * @param flexKeyMakers       an array containing all of fields needed for the aggregate
   * @param dataRecords each DataRecord will be added once for each key maker
   * @param appGroupProperties  a KeyValueProperties object containing the current ApplicationGroupProperties
   * @return a pair listing FlexDataEntrys and DataRecords that have the aggregated data
   */
  public Pair<List<FlexDataEntry>, List<DataRecord>> aggregate(ReportDefinition reportDefinition, FlexKeyMaker[] flexKeyMakers,
                                                               List<DataRecord> dataRecords,
                                                               KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties) {
    // Both lists in the returned pair are built from this map.
    Map<ImmutableByteBuffer, FlexIntervalData> aggregateMap = aggregateAsMap(reportDefinition, flexKeyMakers, dataRecords, appGroupProperties);

    return FlexInMemoryAggregationUtil.buildDataRecordsFromAggregateResult(reportDefinition, aggregateMap);
  }

  /**
   * Aggregates the flexDataRecords
   *
   * @param reportDefinition    a report definition object
   * @param flexKeyMakers       an array containing all of fields needed for the aggregate
   * @param dataRecords each FlexDataRecord will be added once for each key maker
   * @param appGroupProperties  a KeyValueProperties object containing the current ApplicationGroupProperties
   * @return a pair listing FlexDataEntries and DataRecords that have the aggregated data
   */
  public Pair<List<FlexDataEntry>, List<DataRecord>> aggregateFlexDataRecords(ReportDefinition reportDefinition, FlexKeyMaker[] flexKeyMakers,
                                                                             List<FlexDataRecord> dataRecords,
                                                                             KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties) {

    Map<ImmutableByteBuffer, FlexIntervalData> aggregateMap = aggregateFlexDataRecordsAsMap(reportDefinition, flexKeyMakers, dataRecords, appGroupProperties);

    return FlexInMemoryAggregationUtil.buildDataRecordsFromAggregateResult(reportDefinition, aggregateMap);
  }

  /**
   * Aggregates the dataRecords
   *
   * @param reportDefinition   a report definition object
   * @param flexKeyMakers      an array containing all of fields needed for the aggregate
   * @param dataRecords each DataRecord will be added once for each key maker
   * @param appGroupProperties a KeyValueProperties object containing the current ApplicationGroupProperties
   * @return an aggregated map
   */
  public Map<ImmutableByteBuffer, FlexIntervalData> aggregateAsMap(ReportDefinition reportDefinition, FlexKeyMaker[] flexKeyMakers,
                                                                   List<DataRecord> dataRecords,
                                                                   KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties) {
    // reportDefinition and dataRecords are not checked here, and a null for either throws
    // NullPointerException further down.
    ValidationUtils.checkNull(flexKeyMakers);

    // Each call gets a fresh random node id, so results from separate calls carry different node
    // ids.
    NodeId nodeId = new NodeId(UUID.randomUUID());
    // With an accept-all filter and a null template filter, every record is aggregated. The
    // interface map starts empty, and a new performance service is created per call.
    Filter filter = new AcceptAllFilter();
    TemplateFilter templateFilter = null;
    DeviceToInterfaceInfoMapForFilter deviceTointerfaceInfoMap = new DeviceToInterfaceInfoMapForFilter(new DeviceToInterfaceInfoMap());
    LiveActionPerformanceInfoService performanceInfoService = new LiveActionPerformanceInfoServiceImpl();

    // The end time is taken from the flow duration of the first record
    long startTime = 0L;
    long endTime = 0L;
    // With no records the window is 0 to 0 and the aggregator still runs. Example: a first record
    // lasting 5000 ms gives a window of 0 to 5000, whatever the other records' durations are.
    if (!dataRecords.isEmpty()) {
      endTime = DataRecordExtractors.FLOW_DURATION_MILLIS.extract(dataRecords.get(0));
    }

    // These flags are fixed off. Only AND processing, the aggregation definition and fast
    // aggregation come from the report definition.
    boolean isOnlyUnknown = false;
    boolean useReportFlowValidator = false;
    boolean isUsingLongTermStore = false;

    // A single bin spanning the whole window built above.
    FlexKeyAggregatorBinId binId = new FlexKeyAggregatorBinId(1, 1, startTime, endTime, true);
    FlexAggregationAlgorithmDefinition flexAggregationDefinition = reportDefinition.getFlexAggregationDefinition();
    boolean isAndProcessing = reportDefinition.isAndProcessing();

    FlexKeyMakerFilterPairs flexKeyMakerFilterPairs = new FlexKeyMakerFilterPairs(flexKeyMakers);
    // The processor is given the key maker count, after FlexKeyMakerFilterPairs has built its
    // pairs from the array.
    FlexKeyAggregatorResultConcurrentProcessor flexKeyAggregatorResultProcessor = new FlexKeyAggregatorResultConcurrentProcessor(false,
      true, flexKeyMakerFilterPairs.getFlexKeyMakers().length);
    FlexKeyAggregatorTaskImpl flexKeyByteAggregatorTask = new FlexKeyAggregatorTaskImpl(flexKeyAggregatorResultProcessor);
    FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory = FlexIntervalDataInstanceFactory.makeFactory(appGroupProperties, flexAggregationDefinition, reportDefinition.useFastAggregation());

    flexKeyByteAggregatorTask.aggregate(nodeId, dataRecords, binId, startTime, endTime, flexKeyMakerFilterPairs, templateFilter, filter,
      null, deviceTointerfaceInfoMap, reportDefinition, isOnlyUnknown, isAndProcessing,
      useReportFlowValidator, isUsingLongTermStore, flexIntervalDataInstanceFactory, performanceInfoService);

    // The processor is terminated before its result list is read, and the list is taken only after
    // this call.
    flexKeyAggregatorResultProcessor.terminate();

    List<Map<ImmutableByteBuffer, FlexIntervalData>> totalAggregateDataList = flexKeyAggregatorResultProcessor.getTotalAggregateDataList();
    LOGGER.trace("totalAggregateDataList.size(): {}", totalAggregateDataList::size);
    // get(0) throws IndexOutOfBoundsException if the processor returned no maps. The maps of any
    // later key makers are computed but dropped.
    Map<ImmutableByteBuffer, FlexIntervalData> keyOneMap = totalAggregateDataList.get(0);

    // Only the map of the first key maker is returned, as a copy
    Map<ImmutableByteBuffer, FlexIntervalData> aggregateMap = new HashMap<>();
    // The copy lets callers modify the returned map without touching the processor's own map.
    aggregateMap.putAll(keyOneMap);
    return aggregateMap;
  }

  /**
   * Aggregates the flexDataRecords
   *
   * @param reportDefinition    a report definition object
   * @param flexKeyMakers       an array containing all of fields needed for the aggregate
   * @param flexDataRecords each FlexDataRecord will be added once for each key maker
   * @param appGroupProperties  a KeyValueProperties object containing the current ApplicationGroupProperties
   * @return an aggregated map
   */
  public Map<ImmutableByteBuffer, FlexIntervalData> aggregateFlexDataRecordsAsMap(ReportDefinition reportDefinition, FlexKeyMaker[] flexKeyMakers,
                                                                                  List<FlexDataRecord> flexDataRecords,
                                                                                  KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties) {
    // Same flow as aggregateAsMap, except that records arrive as FlexDataRecord and the aggregator
    // receives no bin id, filters, interface map or performance service.
    ValidationUtils.checkNull(flexKeyMakers);

    NodeId nodeId = new NodeId(UUID.randomUUID());

    // The end time is taken from the flow duration of the first record
    long startTime = 0L;
    long endTime = 0L;
    if (!flexDataRecords.isEmpty()) {
      // The duration is read from the DataRecord wrapped by the first FlexDataRecord. An empty
      // list leaves the window at 0 to 0.
      endTime = DataRecordExtractors.FLOW_DURATION_MILLIS.extract(flexDataRecords.get(0).getDataRecord());
    }

    boolean isOnlyUnknown = false;
    boolean useReportFlowValidator = false;
    boolean isUsingLongTermStore = false;

    FlexAggregationAlgorithmDefinition flexAggregationDefinition = reportDefinition.getFlexAggregationDefinition();
    boolean isAndProcessing = reportDefinition.isAndProcessing();

    FlexKeyMakerFilterPairs flexKeyMakerFilterPairs = new FlexKeyMakerFilterPairs(flexKeyMakers);
    FlexKeyAggregatorResultConcurrentProcessor flexKeyAggregatorResultProcessor = new FlexKeyAggregatorResultConcurrentProcessor(false,
        true, flexKeyMakerFilterPairs.getFlexKeyMakers().length);
    FlexKeyAggregatorTaskImpl flexKeyByteAggregatorTask = new FlexKeyAggregatorTaskImpl(flexKeyAggregatorResultProcessor);
    FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory = FlexIntervalDataInstanceFactory.makeFactory(appGroupProperties, flexAggregationDefinition, reportDefinition.useFastAggregation());

    flexKeyByteAggregatorTask.aggregate(nodeId, flexDataRecords, startTime, endTime, flexKeyMakerFilterPairs, reportDefinition, isOnlyUnknown,
      isAndProcessing, useReportFlowValidator, isUsingLongTermStore, flexIntervalDataInstanceFactory);

    flexKeyAggregatorResultProcessor.terminate();

    List<Map<ImmutableByteBuffer, FlexIntervalData>> totalAggregateDataList = flexKeyAggregatorResultProcessor.getTotalAggregateDataList();
    LOGGER.trace("totalAggregateDataList.size(): {}", totalAggregateDataList::size);
    // As in aggregateAsMap, only the first map is kept, and it is copied before returning.
    Map<ImmutableByteBuffer, FlexIntervalData> keyOneMap = totalAggregateDataList.get(0);

    // Only the map of the first key maker is returned, as a copy
    Map<ImmutableByteBuffer, FlexIntervalData> aggregateMap = new HashMap<>();
    aggregateMap.putAll(keyOneMap);
    return aggregateMap;
  }

}
