/*
 * Shrinks an aggregated report to a top-N view on its first key maker. The topNSize - 1 keys
 * chosen by CollectionUtils.toTopList are kept, and all other keys are merged into one rest key.
 * The map-based aggregate converts an aggregated period result into entries and data records, and
 * passes them on only when there are more than topNSize of them. The list-based aggregate regroups
 * those records under a flexible key maker built from the first key template, picks and merges
 * keys, sorts them descending and rebuilds entries with the caller's report definition. Whenever a
 * size check finds topNSize or fewer rows or keys, the input comes back unchanged.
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
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataComparator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerOneKeyLimitImpl;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexInMemoryOneAxisAggregationTask {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Row limit, set to 10 by the first constructor. The output keeps topNSize - 1 individual keys
     * and leaves the last slot for the rest key.
     */
    private final int topNSize;
    private final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties;

    public FlexInMemoryOneAxisAggregationTask(
            KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties) {
        this.appGroupProperties = appGroupProperties;
        this.topNSize = 10;
    }

    public FlexInMemoryOneAxisAggregationTask(int topNSize,
            KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties) {
        this.appGroupProperties = appGroupProperties;
        this.topNSize = topNSize;
    }

    /**
     * Empty input yields a new empty list. With topNSize or fewer entries the converted entries
     * are returned as they are; otherwise the records built here are fed to the list-based
     * overload, and only its entries are returned.
     */
    public List<FlexDataEntry> aggregate(long startTime, long endTime, ReportDefinition reportDefinition, Map<FlexDataEntry, FlexIntervalData> aggregatedPeriodResult) {
        if (aggregatedPeriodResult.size() == 0) {
            return new ArrayList<>();
        }
        Pair<List<FlexDataEntry>, List<DataRecord>> pair = FlexInMemoryAggregationUtil.buildDataRecordsFromAggregateResult(reportDefinition, aggregatedPeriodResult);

        if (aggregatedPeriodResult.size() <= topNSize) {
            LOGGER.trace("one axis aggregation not needed. returning original pair data");
            return pair.getFirst();
        }

        return aggregate(startTime, endTime, reportDefinition, pair.getFirst(), pair.getSecond()).getFirst();
    }

    /**
     * Both lists describe the same rows; the early return fires when either list has topNSize or
     * fewer elements. startTime and endTime only set the span stamped on the merged values: each
     * receives start 0 and end endTime - startTime.
     */
    public Pair<List<FlexDataEntry>, List<DataRecord>> aggregate(long startTime, long endTime, ReportDefinition reportDefinition, List<FlexDataEntry> resultEntries, List<DataRecord> resultDataRecords) {
        // The clock is read only when debug logging is on, and Log4j evaluates the elapsed-time
        // supplier at the end only in that case.
        long debugStartExecutionTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        if (resultDataRecords.size() <= this.topNSize || resultEntries.size() <= this.topNSize) {
            LOGGER.trace("one axis aggregation not needed. returning original pair data");
            return new ImmutablePair<>(resultEntries, resultDataRecords);
        }

        // Only the first key maker's template is used. The flag passed to FlexKeyMakerFlexibleImpl
        // says whether that template contains the SNMP exporter id element.
        FlexKeyMaker flexKeyMaker = reportDefinition.getFlexKeyMakers()[0];
        FlexKeyMaker dynamicFlexKeyMaker = new FlexKeyMakerFlexibleImpl(flexKeyMaker.getKeyTemplate(),
                flexKeyMaker.getKeyTemplate().hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId()));

        TotalDataSortBy totalDataSortBy = reportDefinition.getDefaultTotalDataSortBy();
        LOGGER.debug("sortBy: {}", totalDataSortBy);


        // Temporary dynamic definition whose single dataset is the flexible key maker, with the
        // other settings copied from reportDefinition, so aggregateAsMap regroups
        // resultDataRecords by the first key template.
        ReportDefinition categoryAggregationReportDefinition = new ReportDefinition(
                "CategoryOne and CategoryTwo", null, ReportTypeDto.DYNAMIC,
                reportDefinition.getFlowTechnologyType(), reportDefinition.getTotalDataSortByOptions(),
                reportDefinition.getDefaultTotalDataSortBy(), true, true);
        categoryAggregationReportDefinition.setDatasetDefinitions(new DatasetDefinition(dynamicFlexKeyMaker));
        categoryAggregationReportDefinition.setUseDataDirection(reportDefinition.useDataDirection());
        categoryAggregationReportDefinition.setIsMultipleCharts(reportDefinition.isMultipleCharts());
        categoryAggregationReportDefinition.setIsAggregateTotalFromAllKeys(reportDefinition.isAggregateTotalFromAllKeys());
        categoryAggregationReportDefinition.setAggregatedTemplate(reportDefinition.getAggregatedTemplate());
        categoryAggregationReportDefinition.setAggregationDefinition(reportDefinition.getFlexAggregationDefinition());
        categoryAggregationReportDefinition.setDefaultDataDirection(reportDefinition.getDefaultDataDirection());

        Map<ByteBuffer, FlexIntervalData> keyOneMap = new HashMap<>();
        FlexInMemoryAggregationTask flexInMemoryAggregationTask = new FlexInMemoryAggregationTask();
        Map<ImmutableByteBuffer, FlexIntervalData> aggregateAsMap = flexInMemoryAggregationTask.aggregateAsMap(categoryAggregationReportDefinition,
                categoryAggregationReportDefinition.getFlexKeyMakers(),
                resultDataRecords, appGroupProperties);
        keyOneMap.putAll(aggregateAsMap);
        // Regrouping can merge rows, so the count is checked again; with topNSize or fewer keys
        // the original entries and records are returned.
        if (keyOneMap.size() <= topNSize) {
            LOGGER.debug("one axis aggregation not needed. returning original pair data");
            return new ImmutablePair<>(resultEntries, resultDataRecords);
        }

        LOGGER.trace("getting top ten of category one; map size {}", () -> keyOneMap.size());
        // Keys are ranked by the default sort-by info element. Example with topNSize 10 and 25
        // regrouped keys: toTopList is asked for 9 entries, the other 16 are folded into the rest
        // key below, and the output has up to 10 keys.
        Set<ByteBuffer> limitReduced = CollectionUtils.toTopList(
                keyOneMap.entrySet(),
                topNSize - 1,
                Comparator.comparing(Map.Entry::getValue,
                        FlexIntervalDataComparator.comparing(totalDataSortBy.getInfoElementId())
                )
        ).stream().map(Map.Entry::getKey).collect(Collectors.toSet());

        LOGGER.trace("limitReduced.size: {}", () -> limitReduced.size());

        // The rest key is built from the template's info element ids, copied into an array sized
        // to the template's field count.
        InfoElementId[] ids = new InfoElementId[flexKeyMaker.getKeyTemplate().getFieldCount()];

        ByteBuffer restByteBuffer = FlexKeyMakerOneKeyLimitImpl.getRestByteBuffer(
                flexKeyMaker.getKeyTemplate().getInfoElementIds().toArray(ids));

        Map<ByteBuffer, FlexIntervalData> oneKeyRestMap = new HashMap<>();
        for (Map.Entry<ByteBuffer, FlexIntervalData> keyOneEntry : keyOneMap.entrySet()) {
            ByteBuffer keyOneByteBuffer = keyOneEntry.getKey();
            FlexIntervalData keyOneFlexIntervalData = keyOneEntry.getValue();

            // Kept keys map to themselves; every other key maps to the shared rest key.
            ByteBuffer restedByteBuffer = keyOneByteBuffer;
            if (!limitReduced.contains(keyOneByteBuffer)) {
                restedByteBuffer = restByteBuffer;
            }

            // The first value met for a key becomes the running total itself, so the
            // aggregateAsMap values are mutated rather than copied. Its interval is reset to start
            // at 0 and span endTime - startTime, and later values for the rest key are merged into
            // it.
            FlexIntervalData runningTotalFlexIntervalData = oneKeyRestMap.get(restedByteBuffer);
            if (runningTotalFlexIntervalData == null) {
                oneKeyRestMap.put(restedByteBuffer, keyOneFlexIntervalData);

                keyOneFlexIntervalData.setIntervalStartTime(0L);
                keyOneFlexIntervalData.setIntervalEndTime(endTime - startTime);
            } else {
                runningTotalFlexIntervalData.aggregateFlexIntervalData(keyOneFlexIntervalData);
            }
        }

        LOGGER.trace("oneKeyRestMap.size(): {}", () -> oneKeyRestMap.size());

        // sort it in desc, then add it back to LinkedHashMap so we won't have to reverse it again after
        List<Map.Entry<ByteBuffer, FlexIntervalData>> sortedList = new ArrayList<>(
                oneKeyRestMap.entrySet());
        sortedList.sort(Comparator.comparing(Map.Entry::getValue,
                FlexIntervalDataComparator.comparing(totalDataSortBy.getInfoElementId()).reversed()));

        Map<ByteBuffer, FlexIntervalData> aggregateMap = new LinkedHashMap<>();
        for (Map.Entry<ByteBuffer, FlexIntervalData> sortedMapEntry : sortedList) {
            aggregateMap.put(sortedMapEntry.getKey(), sortedMapEntry.getValue());
        }

        LOGGER.debug("executionTime: {}", () -> System.currentTimeMillis() - debugStartExecutionTime);
        // Entries and records are rebuilt with the caller's report definition, not the temporary
        // one used for regrouping.
        return FlexInMemoryAggregationUtil.buildDataRecordsFromAggregateResult(reportDefinition, aggregateMap);

    }
}
