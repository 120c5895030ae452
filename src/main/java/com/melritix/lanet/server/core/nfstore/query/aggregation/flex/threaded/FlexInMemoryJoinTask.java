/*
 * Joins two keyed flow aggregations in memory and turns the result into report entries and data
 * records. For each record of the first list, two key extractors produce a pair of keys, and each
 * distinct pair gets a fresh FlexIntervalDataImpl in a join map. Records are aggregated per key
 * through aggregate, which runs FlexKeyAggregatorTaskImpl once with placeholder node, times and
 * filters and reads back the first key maker's totals. Each pair's value then collects the first
 * side's total and the second side's total. The pairs are folded down to one value per first key,
 * and FlexInMemoryAggregationUtil builds the output from the result report definition.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.tuple.MutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.common.core.netflow.report.DatasetDefinition;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.remote.service.LiveActionPerformanceInfoServiceImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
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
 * Holds only the application-group properties; each call builds its own maps, key makers and
 * aggregator task, so nothing else is shared between calls apart from the static logger.
 */
public class FlexInMemoryJoinTask {

    /**
     * Handed to FlexIntervalDataInstanceFactory.makeFactory in aggregate and read nowhere else in
     * this class.
     */
    private final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties;

    public FlexInMemoryJoinTask(KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties) {
        this.appGroupProperties = appGroupProperties;
    }

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Variant that aggregates both record lists itself, each with its own report definition,
     * rather than taking a prepared map for the second side.
     */
    private Pair<List<FlexDataEntry>, List<DataRecord>> join(
            ReportDefinition reportDefinitionOne,
            FlexKeyMaker flexKeyMakerOne,
            List<DataRecord> dataRecordsOne,
            ReportDefinition reportDefinitionTwo,
            FlexKeyMaker flexKeyMakerTwo,
            List<DataRecord> dataRecordsTwo,
            ReportDefinition resultReportDefinition,
            FlexAggregationAlgorithmDefinition flexAggregationDefinition,
            InfoElementId comparableInfoElementId) {

        // Key pairs come only from the first list: both extractors run on each record of
        // dataRecordsOne, and a record yielding null from either extractor gets no entry. A later
        // record whose key pair equals an earlier one replaces that entry with another empty
        // value, so each distinct pair appears once.
        Map<Pair<ByteBuffer, ByteBuffer>, FlexIntervalData> joinedMap = new HashMap<>();
        FlexKeyMaker.KeyExtractor keyExtractor1 = flexKeyMakerOne.getKeyExtractor();
        FlexKeyMaker.KeyExtractor keyExtractor2 = flexKeyMakerTwo.getKeyExtractor();

        for (DataRecord dataRecord : dataRecordsOne) {
            FlexDataRecord flexDataRecord = new FlexDataRecordImpl(dataRecord);
            ByteBuffer byteBufferOne = keyExtractor1.getKey(flexDataRecord);
            ByteBuffer byteBufferTwo = keyExtractor2.getKey(flexDataRecord);
            if (byteBufferOne != null && byteBufferTwo != null) {
                FlexIntervalData flexIntervalData = new FlexIntervalDataImpl(flexAggregationDefinition);
                joinedMap.put(new MutablePair<>(byteBufferOne, byteBufferTwo), flexIntervalData);
            }
        }

        // Each list is aggregated separately under its own report definition; the resulting maps
        // are looked up by a pair's first key and second key respectively.
        Map<ImmutableByteBuffer, FlexIntervalData> aggregateMapOne = aggregate(reportDefinitionOne, dataRecordsOne);
        Map<ImmutableByteBuffer, FlexIntervalData> aggregateMapTwo = aggregate(reportDefinitionTwo, dataRecordsTwo);

        for (Map.Entry<Pair<ByteBuffer, ByteBuffer>, FlexIntervalData> joinedMapEntry : joinedMap
                .entrySet()) {
            Pair<ByteBuffer, ByteBuffer> pair = joinedMapEntry.getKey();
            FlexIntervalData intervalDataOne = aggregateMapOne.get(pair.getFirst());
            FlexIntervalData intervalDataTwo = aggregateMapTwo.get(pair.getSecond());

            // The pair's initially empty value absorbs the first side's total and then the second
            // side's.
            joinedMapEntry.getValue().aggregateFlexIntervalData(intervalDataOne);
            joinedMapEntry.getValue().aggregateFlexIntervalData(intervalDataTwo);
        }

        Map<ByteBuffer, FlexIntervalData> resultMap = new HashMap<>();

        for (Map.Entry<Pair<ByteBuffer, ByteBuffer>, FlexIntervalData> joinedMapEntry : joinedMap
                .entrySet()) {
            resultMap.put(joinedMapEntry.getKey().getFirst(), joinedMapEntry.getValue());
        }

        // Converts the per-key map into report entries and data records laid out by
        // resultReportDefinition.
        return FlexInMemoryAggregationUtil.buildDataRecordsFromAggregateResult(resultReportDefinition, resultMap);
    }

    /**
     * Joins records against a second side that was aggregated earlier: aggregateMapTwo must be
     * keyed the way flexKeyMakerTwo's template builds keys, because its entries are looked up by
     * each pair's second key. Only dataRecordsOne is scanned, so pairs exist just for key
     * combinations seen in those records.
     */
    public Pair<List<FlexDataEntry>, List<DataRecord>>  join(
            ReportDefinition reportDefinitionOne,
            FlexKeyMaker flexKeyMakerOne,
            List<DataRecord> dataRecordsOne,
            FlexKeyMaker flexKeyMakerTwo,
            Map<ByteBuffer, FlexIntervalDataImpl> aggregateMapTwo,
            ReportDefinition resultReportDefinition,
            FlexAggregationAlgorithmDefinition flexAggregationDefinition,
            InfoElementId comparableInfoElementId) {

        Map<Pair<ByteBuffer, ByteBuffer>, FlexIntervalData> joinedMap = new HashMap<>();
        // Both extractors are rebuilt as FlexKeyMakerFlexibleImpl from the given templates, with
        // the flag set when a template contains the SNMP exporter id element. The first one also
        // defines the dataset used to aggregate dataRecordsOne below, so the extracted first keys
        // and the aggregation keys come from the same template.
        FlexKeyMaker dynamicFlexKeyMakerOne = new FlexKeyMakerFlexibleImpl(flexKeyMakerOne.getKeyTemplate(),
                flexKeyMakerOne.getKeyTemplate().hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId()));
        FlexKeyMaker dynamicFlexKeyMakerTwo = new FlexKeyMakerFlexibleImpl(flexKeyMakerTwo.getKeyTemplate(),
                flexKeyMakerTwo.getKeyTemplate().hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId()));

        FlexKeyMaker.KeyExtractor keyExtractor1 = dynamicFlexKeyMakerOne.getKeyExtractor();
        FlexKeyMaker.KeyExtractor keyExtractor2 = dynamicFlexKeyMakerTwo.getKeyExtractor();

        // Same pairing rule as the private variant: both keys come from each first-list record,
        // records with a null key are skipped, and equal pairs share one entry.
        for (DataRecord dataRecord : dataRecordsOne) {
            FlexDataRecord flexDataRecord = new FlexDataRecordImpl(dataRecord);
            ByteBuffer byteBufferOne = keyExtractor1.getKey(flexDataRecord);
            ByteBuffer byteBufferTwo = keyExtractor2.getKey(flexDataRecord);
            if (byteBufferOne != null && byteBufferTwo != null) {
                FlexIntervalData flexIntervalData = new FlexIntervalDataImpl(flexAggregationDefinition);
                joinedMap.put(new MutablePair<>(byteBufferOne, byteBufferTwo), flexIntervalData);
            }
        }

        // Temporary dynamic report definition whose only dataset is the first flexible key maker.
        // Its direction, chart, total, template and aggregation settings are copied from
        // reportDefinitionOne, so aggregate groups dataRecordsOne by exactly the first key of each
        // pair.
        ReportDefinition dynamicReportDefinition = new ReportDefinition(
                "CategoryOne and CategoryTwo", null, ReportTypeDto.DYNAMIC,
                reportDefinitionOne.getFlowTechnologyType(), reportDefinitionOne.getTotalDataSortByOptions(),
                reportDefinitionOne.getDefaultTotalDataSortBy(), true, true);
        dynamicReportDefinition.setDatasetDefinitions(new DatasetDefinition(dynamicFlexKeyMakerOne));
        dynamicReportDefinition.setUseDataDirection(reportDefinitionOne.useDataDirection());
        dynamicReportDefinition.setIsMultipleCharts(reportDefinitionOne.isMultipleCharts());
        dynamicReportDefinition.setIsAggregateTotalFromAllKeys(reportDefinitionOne.isAggregateTotalFromAllKeys());
        dynamicReportDefinition.setAggregatedTemplate(reportDefinitionOne.getAggregatedTemplate());
        dynamicReportDefinition.setAggregationDefinition(reportDefinitionOne.getFlexAggregationDefinition());
        dynamicReportDefinition.setDefaultDataDirection(reportDefinitionOne.getDefaultDataDirection());

        Map<ImmutableByteBuffer, FlexIntervalData> aggregateMapOne = aggregate(dynamicReportDefinition, dataRecordsOne);

        for (Map.Entry<Pair<ByteBuffer, ByteBuffer>, FlexIntervalData> joinedMapEntry : joinedMap
                .entrySet()) {
            Pair<ByteBuffer, ByteBuffer> pair = joinedMapEntry.getKey();
            FlexIntervalData intervalDataOne = aggregateMapOne.get(pair.getFirst());
            // After this loop each pair's value holds its first key's total plus that pair's
            // second-key total.
            FlexIntervalData intervalDataTwo = aggregateMapTwo.get(pair.getSecond());

            joinedMapEntry.getValue().aggregateFlexIntervalData(intervalDataOne);
            joinedMapEntry.getValue().aggregateFlexIntervalData(intervalDataTwo);
        }

        Map<ByteBuffer, FlexIntervalData> resultMap = new HashMap<>();

        for (Map.Entry<Pair<ByteBuffer, ByteBuffer>, FlexIntervalData> joinedMapEntry : joinedMap
                .entrySet()) {

            // Folds pairs down to one value per first key. Example: pairs (A,X) and (A,Y) each
            // hold total(A) plus their own second total. The first one met becomes the value for
            // A, and from the other only total(Y) is added, giving total(A) + total(X) + total(Y).
            // Which pair is met first follows HashMap iteration order.
            FlexIntervalData collected = resultMap.get(joinedMapEntry.getKey().getFirst());
            if (collected == null) {
                resultMap.put(joinedMapEntry.getKey().getFirst(), joinedMapEntry.getValue());
            } else {
                // Pairs sharing a first key already hold the first side's total once; add only
                // this pair's second-side total.
                collected.aggregateFlexIntervalData(aggregateMapTwo.get(joinedMapEntry.getKey().getSecond()));
            }
        }

        // The output is keyed by first keys only; second keys are dropped once their totals have
        // been merged.
        return FlexInMemoryAggregationUtil.buildDataRecordsFromAggregateResult(resultReportDefinition, resultMap);

    }

    /**
     * Runs one pass of FlexKeyAggregatorTaskImpl over the records, using the report definition's
     * key makers, AND-processing flag, fast-aggregation flag and aggregation settings. It returns
     * the totals map for the first key maker, keyed by the bytes that key maker builds.
     */
    public Map<ImmutableByteBuffer, FlexIntervalData> aggregate(
            ReportDefinition reportDefinition,
            List<DataRecord> dataRecords) {

        // Everything not taken from the report definition is a placeholder: a random node id, an
        // accept-all filter, no template filter, an empty device-to-interface map, a new
        // performance service, zero start and end times, and all optional processing flags off.
        NodeId nodeId = new NodeId(UUID.randomUUID());
        Filter filter = new AcceptAllFilter();
        TemplateFilter templateFilter = null;
        DeviceToInterfaceInfoMapForFilter deviceTointerfaceInfoMap = new DeviceToInterfaceInfoMapForFilter(new DeviceToInterfaceInfoMap());
        LiveActionPerformanceInfoService performanceInfoService = new LiveActionPerformanceInfoServiceImpl();
        long startTime = 0;
        long endTime = 0;

        boolean isOnlyUnknown = false;
        boolean useReportFlowValidator = false;
        boolean isUsingLongTermStore = false;
        FlexKeyAggregatorBinId binId = new FlexKeyAggregatorBinId(1, 1, startTime, endTime, true);
        FlexAggregationAlgorithmDefinition flexAggregationDefinition = reportDefinition.getFlexAggregationDefinition();
        boolean isAndProcessing = reportDefinition.isAndProcessing();
        FlexKeyMaker[] flexKeyMakers = reportDefinition.getFlexKeyMakers();
        FlexKeyMakerFilterPairs flexKeyMakerFilterPairs = new FlexKeyMakerFilterPairs(flexKeyMakers);
        // Concurrent result processor sized to the number of key makers; its per-key-maker total
        // maps are what this method reads back.
        FlexKeyAggregatorResultProcessor flexKeyAggregatorResultProcessor = new FlexKeyAggregatorResultConcurrentProcessor(false, true,
                flexKeyMakerFilterPairs.getFlexKeyMakers().length);
        FlexKeyAggregatorTaskImpl flexKeyByteAggregatorTask = new FlexKeyAggregatorTaskImpl(flexKeyAggregatorResultProcessor);
        FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory = FlexIntervalDataInstanceFactory.makeFactory(
                appGroupProperties,
                flexAggregationDefinition, reportDefinition.useFastAggregation());
        flexKeyByteAggregatorTask.aggregate(
                nodeId,
                dataRecords,
                binId,
                startTime, endTime,
                flexKeyMakerFilterPairs, templateFilter, filter,
                null, deviceTointerfaceInfoMap, reportDefinition, isOnlyUnknown, isAndProcessing, useReportFlowValidator, isUsingLongTermStore, flexIntervalDataInstanceFactory,
                performanceInfoService);
        // The result processor is terminated after a 7 ms pause, and only then is its total list
        // read. An interruption during the pause is logged and does not stop the read.
        try {
            Thread.sleep(7L);
        } catch (InterruptedException e) {
            LOGGER.error("", e);
        }
        flexKeyAggregatorResultProcessor.terminate();
        List<Map<ImmutableByteBuffer, FlexIntervalData>> totalAggregateDataList = flexKeyAggregatorResultProcessor.getTotalAggregateDataList();
        LOGGER.trace("totalAggregateDataList.size(): {}", () -> totalAggregateDataList.size());
        // Index 0 holds the first key maker's totals; any further maps in the list are ignored, so
        // callers get one map even when the report has several key makers.
        Map<ImmutableByteBuffer, FlexIntervalData> keyOneMap = totalAggregateDataList.get(0);

        return keyOneMap;
    }

}
