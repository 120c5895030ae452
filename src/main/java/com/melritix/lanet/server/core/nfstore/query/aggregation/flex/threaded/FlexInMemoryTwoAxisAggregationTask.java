/*
 * Narrows a two-key (paired) flex aggregation result to the leading keys of each axis by
 * re-aggregating its data records in memory. The public map entry point converts the map into
 * entries plus data records and hands them to the list overload. That overload first aggregates
 * the records separately by each axis's key template. If both axes already fit within topNSize, it
 * returns its input untouched. Otherwise it picks a limited key set per axis and runs
 * processTwoKey, once or twice, to re-aggregate the pairs under those limits and rebuild sorted
 * entries and records.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.common.core.netflow.report.DatasetDefinition;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.remote.service.LiveActionPerformanceInfoServiceImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataComparator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerPairImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerTwoKeyLimitImpl;
import com.melritix.lanet.server.core.nfstore.query.filter.AcceptAllFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each call builds its own report definitions, aggregator task and result processor, so the
 * instance keeps only its two final fields between calls.
 */
public class FlexInMemoryTwoAxisAggregationTask {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Per-axis key limit; the one-argument constructor fixes it at 10, and an axis with more
     * distinct keys than this is trimmed to topNSize - 1 keys.
     */
    private final int topNSize;
    private final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties;

    public FlexInMemoryTwoAxisAggregationTask(KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties) {
        this.topNSize = 10;
        this.appGroupProperties = appGroupProperties;
    }

    public FlexInMemoryTwoAxisAggregationTask(int topNSize, KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties) {
        this.topNSize = topNSize;
        this.appGroupProperties = appGroupProperties;
    }

    /**
     * Precondition: the definition has at least one key maker, since index 0 is read without a
     * length check. Returns an empty list when the first key maker is not a pair key maker or the
     * map is empty; otherwise it returns only the entry half of the list overload's result.
     */
    public List<FlexDataEntry> aggregate(
            long startTime,
            long endTime,
            ReportDefinition pairedReportDefinition,
            Map<FlexDataEntry, FlexIntervalData> aggregatedPeriodResult) {
        if (! (pairedReportDefinition.getFlexKeyMakers()[0] instanceof FlexKeyMakerPairImpl)) {
            return new ArrayList<>();
        }

        if (aggregatedPeriodResult.size() == 0) {
            return new ArrayList<>();
        }

        // The map is turned into an entry list and a data record list, so the records can be fed
        // back through the key aggregator below.
        Pair<List<FlexDataEntry>, List<DataRecord>> pair = FlexInMemoryAggregationUtil.buildDataRecordsFromAggregateResult(pairedReportDefinition, aggregatedPeriodResult);

        return aggregate(startTime, endTime, pairedReportDefinition, pair.getFirst(), pair.getSecond()).getFirst();
    }

    /**
     * Returns the given entries and records as they are when the first key maker is not a pair key
     * maker or when neither axis exceeds topNSize; otherwise it returns freshly built entries and
     * records for the limited pairs.
     */
    public Pair<List<FlexDataEntry>, List<DataRecord>> aggregate(
            long startTime, long endTime, ReportDefinition pairedReportDefinition,
            List<FlexDataEntry> resultEntries, List<DataRecord> resultDataRecords) {

        // The start time is read only when debug logging is on, and the final copy lets the
        // logging lambdas below capture it.
        long debugStartExecutionTime = 0;
        if (LOGGER.isDebugEnabled()) {
            debugStartExecutionTime = System.currentTimeMillis();
        }
        final long finalDebugStartExecutionTime = debugStartExecutionTime;

        if (! (pairedReportDefinition.getFlexKeyMakers()[0] instanceof FlexKeyMakerPairImpl)) {
            return new ImmutablePair<>(resultEntries, resultDataRecords);
        }
        FlexKeyMakerPairImpl pairedFlexKeyMaker = (FlexKeyMakerPairImpl)pairedReportDefinition.getFlexKeyMakers()[0];
        FlexKeyMaker categoryOne = pairedFlexKeyMaker.getKeyMakerOne();
        FlexKeyMaker categoryTwo = pairedFlexKeyMaker.getKeyMakerTwo();

        // Each axis gets a dynamic key maker over that half's key template; the second argument is
        // true only when the template carries the exporter id element.
        FlexKeyMaker categoryOneDynamicFlexKeyMaker = new FlexKeyMakerFlexibleImpl(categoryOne.getKeyTemplate(), categoryOne.getKeyTemplate().hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId()));

        FlexKeyMaker categoryTwoDynamicFlexKeyMaker = new FlexKeyMakerFlexibleImpl(categoryTwo.getKeyTemplate(), categoryTwo.getKeyTemplate().hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId()));
        // Scratch definition used only to total each axis on its own; it copies the sort options
        // and the default sort element from the paired definition.
        ReportDefinition categoryAggregationReportDefinition = new ReportDefinition(
                "CategoryOne and CategoryTwo",
                null,
                ReportTypeDto.DYNAMIC,
                pairedReportDefinition.getFlowTechnologyType(),
                pairedReportDefinition.getTotalDataSortByOptions(),
                pairedReportDefinition.getDefaultTotalDataSortBy(),
                true,
                true);

        // Dataset order fixes result order: category one's totals come back at index 0 and
        // category two's at index 1.
        List<DatasetDefinition> siteDscpDatasets = CollectionUtils.toImmutableList(
                new DatasetDefinition(categoryOneDynamicFlexKeyMaker), new DatasetDefinition(categoryTwoDynamicFlexKeyMaker));
        categoryAggregationReportDefinition.setDatasetDefinitions(siteDscpDatasets);
        categoryAggregationReportDefinition.setUseDataDirection(pairedReportDefinition.useDataDirection());
        categoryAggregationReportDefinition.setIsMultipleCharts(pairedReportDefinition.isMultipleCharts());
        categoryAggregationReportDefinition.setIsAggregateTotalFromAllKeys(pairedReportDefinition.isAggregateTotalFromAllKeys());
        categoryAggregationReportDefinition.setAggregatedTemplate(pairedReportDefinition.getAggregatedTemplate());
        categoryAggregationReportDefinition.setAggregationDefinition(pairedReportDefinition.getFlexAggregationDefinition());
        categoryAggregationReportDefinition.setDefaultDataDirection(pairedReportDefinition.getDefaultDataDirection());

        // Every aggregation here runs over in-memory records, so it gets a fresh random node id,
        // an AcceptAllFilter, a null template filter and an empty device-to-interface map instead
        // of real device context.
        NodeId nodeId = new NodeId(UUID.randomUUID());
        Filter filter = new AcceptAllFilter();
        TemplateFilter templateFilter = null;
        DeviceToInterfaceInfoMapForFilter deviceTointerfaceInfoMap = new DeviceToInterfaceInfoMapForFilter(new DeviceToInterfaceInfoMap());
        LiveActionPerformanceInfoService performanceInfoService = new LiveActionPerformanceInfoServiceImpl();

        boolean isOnlyUnknown = false;
        boolean useReportFlowValidator = false;
        boolean isUsingLongTermStore = false;

        FlexKeyAggregatorBinId binId = new FlexKeyAggregatorBinId(
                1, 1, startTime, endTime, true);

        FlexAggregationAlgorithmDefinition flexAggregationDefinition = categoryAggregationReportDefinition.getFlexAggregationDefinition();
        TotalDataSortBy totalDataSortBy = categoryAggregationReportDefinition.getDefaultTotalDataSortBy();
        boolean isAndProcessing = categoryAggregationReportDefinition.isAndProcessing();
        FlexKeyMaker[] flexKeyMakers = categoryAggregationReportDefinition.getFlexKeyMakers();
        FlexKeyMakerFilterPairs flexKeyMakerFilterPairs = new FlexKeyMakerFilterPairs(flexKeyMakers);
        FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory = FlexIntervalDataInstanceFactory.makeFactory(appGroupProperties, flexAggregationDefinition, categoryAggregationReportDefinition.useFastAggregation());

        // The processor is sized by the number of key makers, two here, matching the two maps read
        // below.
        FlexKeyAggregatorResultProcessor flexKeyAggregatorResultProcessor = new FlexKeyAggregatorResultConcurrentProcessor(
                false, true, flexKeyMakers.length);
        FlexKeyAggregatorTaskImpl flexKeyByteAggregatorTask = new FlexKeyAggregatorTaskImpl(flexKeyAggregatorResultProcessor);

        flexKeyByteAggregatorTask.aggregate(nodeId, resultDataRecords, binId, startTime, endTime, flexKeyMakerFilterPairs, templateFilter, filter, null, deviceTointerfaceInfoMap,
                categoryAggregationReportDefinition, isOnlyUnknown, isAndProcessing, useReportFlowValidator,
                isUsingLongTermStore, flexIntervalDataInstanceFactory, performanceInfoService);

        // Totals are read only after terminate, the same order processTwoKey keeps.
        flexKeyAggregatorResultProcessor.terminate();

        List<Map<ImmutableByteBuffer, FlexIntervalData>> totalAggregateDataList = flexKeyAggregatorResultProcessor.getTotalAggregateDataList();
        LOGGER.trace("totalAggregateDataList.size(): {}", () -> totalAggregateDataList.size());

        Map<ImmutableByteBuffer, FlexIntervalData> keyOneMap = totalAggregateDataList.get(0);
        Map<ImmutableByteBuffer, FlexIntervalData> keyTwoMap = totalAggregateDataList.get(1);
        LOGGER.trace("keyOneMap.size(): {}", () -> keyOneMap.size());
        LOGGER.trace("keyTwoMap.size(): {}", () -> keyTwoMap.size());

        // Example with topNSize 10: axis sizes 8 and 10 return the input as it is, while sizes 8
        // and 12 go on to trimming.
        if (keyOneMap.size() <= topNSize && keyTwoMap.size() <= topNSize) {
            LOGGER.debug("two axis aggregation not needed. returning original pair data");
            return new ImmutablePair<>(resultEntries, resultDataRecords);
        }

        Set<ByteBuffer> pairOneLimitReduced;
        // An axis at or under the limit keeps all its keys, so with sizes 8 and 12 category one
        // keeps all 8.
        if (keyOneMap.size() <= topNSize) {
            pairOneLimitReduced = new HashSet<>(keyOneMap.keySet());
        } else {
            LOGGER.trace("getting top ten of category one; map size {}", () -> keyOneMap.size());
            // An axis over the limit keeps the topNSize - 1 entries that CollectionUtils.toTopList
            // ranks highest under the comparator for the default sort element; with topNSize 10
            // and 25 keys that is 9 keys.
            pairOneLimitReduced = CollectionUtils.toTopList(keyOneMap.entrySet(), topNSize - 1,
                    Comparator.comparing(Map.Entry::getValue, FlexIntervalDataComparator.comparing(totalDataSortBy.getInfoElementId()))).stream()
                    .map(Map.Entry::getKey).collect(Collectors.toSet());
        }

        Set<ByteBuffer> pairTwoLimitReduced;
        if (keyTwoMap.size() <= topNSize) {
            pairTwoLimitReduced = new HashSet<>(keyTwoMap.keySet());
        } else {
            LOGGER.trace("getting top ten of category two; map size {}", () -> keyTwoMap.size());
            // Same trimming as category one, using the same sort element; with topNSize 10 and 12
            // keys this keeps 9.
            pairTwoLimitReduced = CollectionUtils.toTopList(keyTwoMap.entrySet(), topNSize - 1,
                    Comparator.comparing(Map.Entry::getValue, FlexIntervalDataComparator.comparing(totalDataSortBy.getInfoElementId()))).stream()
                    .map(Map.Entry::getKey).collect(Collectors.toSet());
        }

        LOGGER.trace("pairOneLimitReduced.size: {}", () -> pairOneLimitReduced.size());
        LOGGER.trace("pairTwoLimitReduced.size: {}", () -> pairTwoLimitReduced.size());

        // Unless key one is one of the two PFRv3 site semantic elements, a single limited pass
        // with category one's limit applied gives the result.
        if (!SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId().equals(pairedFlexKeyMaker.getKeyOneInfoElementId()) &&
                !SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId().equals(pairedFlexKeyMaker.getKeyOneInfoElementId())) {

            boolean ignoreCategoryOneLimit = false;

            Pair<List<FlexDataEntry>, List<DataRecord>> dataEntryToReturn = processTwoKey(pairedFlexKeyMaker,
                    pairOneLimitReduced, pairTwoLimitReduced, ignoreCategoryOneLimit,
                    startTime, endTime, pairedReportDefinition,
                    resultEntries, resultDataRecords);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("executionTime: {}", () -> System.currentTimeMillis() - finalDebugStartExecutionTime);
            }

            return dataEntryToReturn;
        }

        // For those two site elements, the first pass uses the original definition and passes true
        // for ignoring category one's limit.
        boolean ignoreCategoryOneLimit = true;

        Pair<List<FlexDataEntry>, List<DataRecord>> dataEntryToReturn = processTwoKey(pairedFlexKeyMaker,
                pairOneLimitReduced, pairTwoLimitReduced, ignoreCategoryOneLimit,
                startTime, endTime, pairedReportDefinition,
                resultEntries, resultDataRecords);

        // switch to sum of capacity
        ReportDefinition copyOfReportDef = new ReportDefinition("copyReport", pairedReportDefinition);
        // addOrUpdateAggregationMethod replaces only the capacity element's method with SUM, so
        // every other aggregation method in the copied definition stays as it was.
        FlexAggregationAlgorithmDefinition flexAggDef = FlexAggregationAlgorithmDefinition.builder(copyOfReportDef.getFlexAggregationDefinition())
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_CAPACITY.getId(), FlexAggregationAlgorithms.SUM)
                .build();
        copyOfReportDef.setAggregationDefinition(flexAggDef);

        // The second pass applies both limits and takes the first pass's entries and records as
        // input, so the two passes must run in this order.
        ignoreCategoryOneLimit = false;

        dataEntryToReturn = processTwoKey(pairedFlexKeyMaker,
                pairOneLimitReduced, pairTwoLimitReduced, ignoreCategoryOneLimit,
                startTime, endTime, copyOfReportDef,
                dataEntryToReturn.getFirst(), dataEntryToReturn.getSecond());

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("executionTime: {}", () -> System.currentTimeMillis() - finalDebugStartExecutionTime);
        }

        return dataEntryToReturn;
    }

    /**
     * Re-aggregates resultDataRecords with a single two-key limiting key maker, sorts the totals,
     * and rebuilds entries and records using the caller's report definition.
     */
    private Pair<List<FlexDataEntry>, List<DataRecord>> processTwoKey(
            FlexKeyMakerPairImpl pairedFlexKeyMaker,
            Set<ByteBuffer> pairOneLimitReduced,
            Set<ByteBuffer> pairTwoLimitReduced,
            boolean ignoreCategoryOneLimit,
            long startTime, long endTime, ReportDefinition pairedReportDefinition,
            List<FlexDataEntry> resultEntries, List<DataRecord> resultDataRecords
    ) {
        // The name and group are fixed labels; the sort options and default sort element come from
        // the caller's definition, and the sort element also orders the output.
        ReportDefinition twoAxisWithLimitReportDefinition = new ReportDefinition(
                "Site and DSCP",
                ReportGroup.QOS,
                ReportTypeDto.DYNAMIC,
                pairedReportDefinition.getFlowTechnologyType(),
                pairedReportDefinition.getTotalDataSortByOptions(),
                pairedReportDefinition.getDefaultTotalDataSortBy(),
                true,
                true);

        // The only dataset: the pair's key template and both key element ids, plus the two reduced
        // key sets and the ignore flag that FlexKeyMakerTwoKeyLimitImpl receives.
        twoAxisWithLimitReportDefinition.setDatasetDefinitions(
                new DatasetDefinition(
                        new FlexKeyMakerTwoKeyLimitImpl(pairedFlexKeyMaker.getKeyTemplate(),
                                pairedFlexKeyMaker.getKeyOneInfoElementId(), pairedFlexKeyMaker.getKeyTwoInfoElementId(),
                                pairOneLimitReduced, pairTwoLimitReduced, ignoreCategoryOneLimit)));
        twoAxisWithLimitReportDefinition.setUseDataDirection(pairedReportDefinition.useDataDirection());
        twoAxisWithLimitReportDefinition.setIsAggregateTotalFromAllKeys(pairedReportDefinition.isAggregateTotalFromAllKeys());
        twoAxisWithLimitReportDefinition.setAggregatedTemplate(pairedReportDefinition.getAggregatedTemplate());
        twoAxisWithLimitReportDefinition.setAggregationDefinition(pairedReportDefinition.getFlexAggregationDefinition());
        twoAxisWithLimitReportDefinition.setDefaultDataDirection(pairedReportDefinition.getDefaultDataDirection());

        // Same in-memory context as the per-axis aggregation in aggregate: random node id,
        // AcceptAllFilter, null template filter, empty interface map.
        NodeId nodeId = new NodeId(UUID.randomUUID());
        Filter filter = new AcceptAllFilter();
        TemplateFilter templateFilter = null;
        DeviceToInterfaceInfoMapForFilter deviceTointerfaceInfoMap = new DeviceToInterfaceInfoMapForFilter(new DeviceToInterfaceInfoMap());
        LiveActionPerformanceInfoService performanceInfoService = new LiveActionPerformanceInfoServiceImpl();

        boolean isOnlyUnknown = false;
        boolean useReportFlowValidator = false;
        boolean isUsingLongTermStore = false;

        FlexKeyAggregatorBinId binId = new FlexKeyAggregatorBinId(
                1, 1, startTime, endTime, true);

        FlexAggregationAlgorithmDefinition flexAggregationDefinition = twoAxisWithLimitReportDefinition.getFlexAggregationDefinition();
        TotalDataSortBy totalDataSortBy = twoAxisWithLimitReportDefinition.getDefaultTotalDataSortBy();
        boolean isAndProcessing = twoAxisWithLimitReportDefinition.isAndProcessing();
        FlexKeyMaker[] flexKeyMakers = twoAxisWithLimitReportDefinition.getFlexKeyMakers();
        FlexKeyMakerFilterPairs flexKeyMakerFilterPairs = new FlexKeyMakerFilterPairs(flexKeyMakers);
        FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory = FlexIntervalDataInstanceFactory.makeFactory(appGroupProperties, flexAggregationDefinition, twoAxisWithLimitReportDefinition.useFastAggregation());

        FlexKeyAggregatorResultProcessor flexKeyAggregatorResultProcessor = new FlexKeyAggregatorResultConcurrentProcessor(
                false, true, flexKeyMakerFilterPairs.getFlexKeyMakers().length);
        FlexKeyAggregatorTaskImpl flexKeyByteAggregatorTask = new FlexKeyAggregatorTaskImpl(flexKeyAggregatorResultProcessor);

        flexKeyByteAggregatorTask.aggregate(nodeId, resultDataRecords,
                binId, startTime, endTime, flexKeyMakerFilterPairs, templateFilter, filter, null,
                deviceTointerfaceInfoMap, twoAxisWithLimitReportDefinition, isOnlyUnknown, isAndProcessing, useReportFlowValidator,
                isUsingLongTermStore, flexIntervalDataInstanceFactory, performanceInfoService);

        flexKeyAggregatorResultProcessor.terminate();

        List<Map<ImmutableByteBuffer, FlexIntervalData>> totalAggregateDataList = flexKeyAggregatorResultProcessor.getTotalAggregateDataList();
        LOGGER.trace("totalAggregateDataList.size(): {}", () -> totalAggregateDataList.size());

        // Index 0 is the only map because the definition has one dataset.
        Map<ImmutableByteBuffer, FlexIntervalData> keyOneMap = totalAggregateDataList.get(0);
        LOGGER.trace("keyOneMap.size(): {}", () -> keyOneMap.size());

        List<Map.Entry<ImmutableByteBuffer, FlexIntervalData>> sortedList = new ArrayList<>(keyOneMap.entrySet());
        // Sorts by the reverse of FlexIntervalDataComparator's order on the default sort element,
        // so the entries it ranks greatest come first.
        Collections.sort(sortedList, Comparator.comparing(Map.Entry::getValue, FlexIntervalDataComparator.comparing(totalDataSortBy.getInfoElementId()).reversed()));

        // A LinkedHashMap keeps the sorted order for the conversion below; keys come from a map,
        // so none repeat.
        Map<ByteBuffer, FlexIntervalData> aggregateMap = new LinkedHashMap<>();
        for (Map.Entry<ImmutableByteBuffer, FlexIntervalData> sortedMapEntry : sortedList) {
            aggregateMap.put(sortedMapEntry.getKey(), sortedMapEntry.getValue());
        }

        // Conversion uses the caller's definition rather than the limit definition, so in the
        // two-pass case the entries follow the capacity-SUM copy.
        return FlexInMemoryAggregationUtil.buildDataRecordsFromAggregateResult(pairedReportDefinition, aggregateMap);
    }
}
