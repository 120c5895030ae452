package com.melritix.lanet.server.rest.reports.parsers.flex;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.monitor.DebuggingTimer;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.SupplementalDataInjector;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.reports.MetaDataGenerator;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.DrillDownsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns FlexDataEntrySummaryResults into AggregationResultsResource objects, with one resource per
 * report index. It also adds field and key descriptions, optional chart info, inline metadata and
 * drill-downs.
 */
public class FlexDataEntrySummaryParser {
    private static final Logger LOGGER = LogManager.getLogger();

    private final FlexDataEntryJsonValueExtractor jsonValueExtractor;
    private final FlexDataEntryKeyExtractor keyExtractor;
    private final boolean hasChart;
    private final boolean addDerivedFields;

    /**
     * Creates a new FlexDataEntrySummaryParser which can build REST resources based on a FlexFlowTemplateConfiguration and FlexDataEntry
     * objects.
     *
     * @param jsonValueExtractor The FlexDataEntryJsonValueExtractor used to retrieve and convert values from FlexDataEntry objects.
     * @param hasChart True if these results should have chart information when converting to resources, false otherwise.
     * @param addDerivedFields True if derived fields should be added to the configuration; false otherwise.
     */
    public FlexDataEntrySummaryParser(FlexDataEntryJsonValueExtractor jsonValueExtractor, boolean hasChart, boolean addDerivedFields) {
        ValidationUtils.checkNull(jsonValueExtractor);
        this.jsonValueExtractor = jsonValueExtractor;
        // The key extractor shares the value extractor, so keys and summary values are converted
        // the same way.
        this.keyExtractor = new FlexDataEntryKeyExtractor(jsonValueExtractor);
        this.hasChart = hasChart;
        this.addDerivedFields = addDerivedFields;
    }

    /**
     * Creates a new FlexDataEntrySummaryParser which can build REST resources based on a FlexFlowTemplateConfiguration and FlexDataEntry
     * objects.
     *
     * @param jsonValueExtractor The FlexDataEntryJsonValueExtractor used to retrieve and convert values from FlexDataEntry objects.
     * @param addDerivedFields True if derived fields should be added to the configuration; false otherwise.
     */
    public FlexDataEntrySummaryParser(FlexDataEntryJsonValueExtractor jsonValueExtractor, boolean addDerivedFields) {
        this(jsonValueExtractor, true, addDerivedFields);
    }

    /**
     * Although each FlexDataEntry data set may utilize infoElementIds from multiple configurations, we will treat them all
     * as occupying one namespace and use the configuration of all fields to generate the various fields or keys.
     *
     */
    public FlexDataEntryParserResultsBuilder parse(FlexDataEntryParserResultsBuilder resultsBuilder,
                                                   List<FlexDataEntrySummaryResults> results,
                                                   SortedByField sortedByField,
                                                   Set<InfoElementId> idsToIgnore,
                                                   Map<InfoElementId, String> displayNames,
                                                   List<SupplementalDataInjector> supplementalDataInjectors,
                                                   List<MetaDataGenerator> inlineMetaDataGenerators,
                                                   FlowDrillDownGenerator drillDownGenerator) {
        ValidationUtils.checkNull(resultsBuilder);
        ValidationUtils.checkNull(results);

        // Resources are written straight into the builder's mutable map. Several results with the
        // same report index are merged into one resource.
        Map<Integer, AggregationResultsResource> parsedResources = resultsBuilder.getMutableResults();

        // Used just to track performance when processing multiple results
        int totalTaskCount = 0;
        long totalTaskTime = 0L;
        int totalDrillDownCount = 0;

        if (!results.isEmpty()) {
            for (FlexDataEntrySummaryResults result : results) {
                final int reportIndex = result.getMagicNumberIndex();

                // The name and y-axis label are set only when the resource for this index is first
                // created. Later results with the same index keep the first result's name.
                AggregationResultsResource resultsResource = parsedResources.computeIfAbsent(reportIndex, index -> {
                    AggregationResultsResource resource = new AggregationResultsResource();
                    resource.setName(result.getName());
                    if (hasChart) {
                        resource.setyAxisLabel(sortedByField != null ? sortedByField.getName() : null);
                    }
                    return resource;
                });

                Pair<AggregationResultsResource, TaskBenchmarkValues> resultPair =
                        parseToResultsResourceInternal(resultsResource,
                                                       result,
                                                       sortedByField,
                                                       idsToIgnore,
                                                       displayNames,
                                                       supplementalDataInjectors,
                                                       inlineMetaDataGenerators,
                                                       drillDownGenerator);

                TaskBenchmarkValues benchmarkValues = resultPair.getSecond();
                totalTaskCount += benchmarkValues.getTaskCount();
                totalTaskTime += benchmarkValues.getTotalTimeMillis();
                totalDrillDownCount += benchmarkValues.getTotalDrillDownCount();
            }
        }

        // These totals are logged even when results is empty, in which case every count and the
        // time are zero.
        LOGGER.debug("Processed {} drilldowns", totalDrillDownCount);

        TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();
        LOGGER.info("Time spent generating {} rows of drilldowns: {}", totalTaskCount, timeIntervalFormat.format(totalTaskTime));

        return resultsBuilder;
    }

    /**
     * Converts the results to a different resource.
     *
     * @param resultsResource The resource to populate.
     * @param result The summary entry data to use to populate resultsResource.
     * @param sortedByField The field name and interval data that the data was sorted by; if null, sorting was not done on the data.
     * @param idsToIgnore Do not include the data in this list in the summary; idsToIgnore can be null if there are no values to ignore.
     * @param displayNames The names of the info element ID's for display purposes.
     * @param inlineMetaDataGenerators The generators of meta data for each entry; may be null.
     * @param drillDownGenerator The generator of drill downs for each entry; may be null.
     * @return The resource that was populated.
     */
    public AggregationResultsResource parseToResultsResource(AggregationResultsResource resultsResource,
                                                             FlexDataEntrySummaryResults result,
                                                             SortedByField sortedByField,
                                                             Set<InfoElementId> idsToIgnore,
                                                             Map<InfoElementId, String> displayNames,
                                                             List<MetaDataGenerator> inlineMetaDataGenerators,
                                                             FlowDrillDownGenerator drillDownGenerator) {
        // This public path never injects supplemental data, so null is passed for the injectors.
        final Pair<AggregationResultsResource, TaskBenchmarkValues> resultPair =
                parseToResultsResourceInternal(resultsResource,
                                               result,
                                               sortedByField,
                                               idsToIgnore,
                                               displayNames,
                                               null,
                                               inlineMetaDataGenerators,
                                               drillDownGenerator);

        final TaskBenchmarkValues benchmarkValues = resultPair.getSecond();

        LOGGER.debug("Processed {} drilldowns", benchmarkValues.getTotalDrillDownCount());

        TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();
        LOGGER.info("Time spent generating {} rows of drilldowns: {}",
                    benchmarkValues.getTaskCount(),
                    timeIntervalFormat.format(benchmarkValues.getTotalTimeMillis()));

        return resultPair.getFirst();
    }

    /**
     * A common place for the internal logic of parsing FlexDataEntrySummaryResults to a REST resource.
     */
    private Pair<AggregationResultsResource, TaskBenchmarkValues> parseToResultsResourceInternal(AggregationResultsResource resultsResource,
                                                                                                 FlexDataEntrySummaryResults result,
                                                                                                 SortedByField sortedByField,
                                                                                                 Set<InfoElementId> idsToIgnore,
                                                                                                 Map<InfoElementId, String> displayNames,
                                                                                                 List<SupplementalDataInjector> supplementalDataInjectors,
                                                                                                 List<MetaDataGenerator> inlineMetaDataGenerators,
                                                                                                 FlowDrillDownGenerator drillDownGenerator) {
        final List<? extends FlexDataEntry> summaryDataSet = result.getResults();
        Map<InfoElementId, SupplementalDataInjector> infoElementIdToSupplementalDataMapperMap = new HashMap<>();
        // This is a copy, so appending supplemental ids does not change the list held by the
        // result.
        final Collection<InfoElementId> displayInfoElementIds = new ArrayList<>(result.getInfoElementIdsToDisplay());
        if (supplementalDataInjectors != null) {
            for (SupplementalDataInjector mapper : supplementalDataInjectors) {
                final InfoElementId infoElementId = mapper.getSupplementalDataInfoElementId();
                boolean added = !displayInfoElementIds.contains(infoElementId) && displayInfoElementIds.add(infoElementId);
                if (added) {
                    infoElementIdToSupplementalDataMapperMap.put(infoElementId, mapper);
                } else {
                    LOGGER.error("Cannot inject supplemental data. Duplicate info element ID {}. ", infoElementId);
                }
            }
        }

        // Holds the displayed ids plus derived fields, with ignored derived ids removed. A null
        // idsToIgnore is replaced by an empty set because the callee rejects null.
        final FlexFlowTemplateConfiguration summaryConfig = FlexDataEntryParserUtils.createFlexFlowTemplateConfiguration(
                "summaryValues", displayInfoElementIds, FlexDataEntryParserUtils.ALL_FIELDS_CONFIGURATION,
                (idsToIgnore != null) ? idsToIgnore : Collections.emptySet(),
                addDerivedFields);

        // LinkedHashSet is used to keep the result in the same order as it was sorted.
        final Set<InfoElementId> allDisplayInfoElementIds = new LinkedHashSet<>(displayInfoElementIds);
        final List<FlexFlowTemplateField> flexFlowTemplateFields = summaryConfig.getFlexFlowTemplateFields();
        for (FlexFlowTemplateField flexFlowTemplateField : flexFlowTemplateFields) {
            InfoElementId infoElementId = flexFlowTemplateField.getInfoElementId();
            allDisplayInfoElementIds.add(infoElementId);
        }

        // generate field info
        final List<InfoElementResource> fieldInformation = FlexDataEntryParserUtils.generateInfoElementResources(
                allDisplayInfoElementIds, displayNames);
        resultsResource.setSummaryFieldData(fieldInformation);

        // generate key info
        final Collection<InfoElementId> keyInfoElementIds = result.getKeyInfoElementIds();
        resultsResource.setAggregationKeyInfo(FlexDataEntryParserUtils.generateInfoElementResources(keyInfoElementIds, displayNames));

        // generate chart info
        if (hasChart) {
            // With no sort, the chartable field is explicitly set to null.
            InfoElementResource sortByInfoElementResource = (sortedByField != null) ?
                    InfoElementsController.generateInfoElementResource(sortedByField.getInfoElementId()) :
                    null;
            resultsResource.setSummaryChartableField(sortByInfoElementResource);
        }

        // This uses the public overload, which ignores nothing, so key derived fields are not
        // filtered by idsToIgnore.
        final FlexFlowTemplateConfiguration summaryKeyConfig = FlexDataEntryParserUtils.createFlexFlowTemplateConfiguration("summaryKeys",
                keyInfoElementIds, FlexDataEntryParserUtils.ALL_FIELDS_CONFIGURATION, addDerivedFields);

        // This timer measures only drill-down generation. Its task count and time become the
        // benchmark values returned below.
        DebuggingTimer drillDownGenerationTimer = new DebuggingTimer();

        int totalDrillDownCount = 0;

        // generate summary data
        for (FlexDataEntry summaryEntry : summaryDataSet) {

            // Insertion order matches the field order of summaryConfig, so the columns in each row
            // come out in configuration order.
            LinkedHashMap<String, Object> summaryDataMap = new LinkedHashMap<>();
            // The key is built before the values because the metadata generators, addSummaryData
            // and the drill-down generator all need it.
            AggregationKey keyForSummaryData = keyExtractor.createKey(keyInfoElementIds, summaryKeyConfig, summaryEntry);

            // Retrieve every field's value, taking it from the supplemental data injector when one is registered for the field
            final List<Pair<InfoElementId, Object>> infoElementIdsAndValues = new ArrayList<>();
            // This loops over the config's fields, not allDisplayInfoElementIds. Each field's
            // value comes from its registered injector if there is one, otherwise from the value
            // extractor.
            for (FlexFlowTemplateField field : summaryConfig.getFlexFlowTemplateFields()) {

                final InfoElementId infoElementId = field.getInfoElementId();

                final SupplementalDataInjector supplementalDataInjector = infoElementIdToSupplementalDataMapperMap.get(infoElementId);

                final Object jsonValue;
                if (supplementalDataInjector != null) {
                    jsonValue = supplementalDataInjector.getJsonValueAt(FlexFlowEntryFlowRecordImpl.makeNetFlowEntry(summaryEntry));
                } else {
                    jsonValue = jsonValueExtractor.getValue(field, FlexFlowEntryFlowRecordImpl.makeNetFlowEntry(summaryEntry));
                }
                // The row map is keyed by resource id string. The pair list keeps the
                // InfoElementId form for the metadata and drill-down generators.
                summaryDataMap.put(InfoElementsController.getResourceIdFromInfoElementId(infoElementId), jsonValue);

                infoElementIdsAndValues.add(new ImmutablePair<InfoElementId, Object>(infoElementId, jsonValue));
            }

            final List<MetaDataResponse> metaDataResponses = generateInlineMetaData(inlineMetaDataGenerators,
                                                                                    keyForSummaryData,
                                                                                    infoElementIdsAndValues);

            resultsResource.addSummaryData(keyForSummaryData, summaryDataMap, metaDataResponses);

            // drill downs generated from each entry so that we may make sub-reports
            if (drillDownGenerator != null) {
                // The timed span covers both generating and adding the drill-downs for one entry.
                // Each start/stop pair counts as one task.
                drillDownGenerationTimer.start();
                DrillDownsResource.KeyedDrillDowns drillDownForKey = drillDownGenerator.generate(keyForSummaryData, summaryEntry, infoElementIdsAndValues);
                // A null result means this entry has no drill-downs. Nothing is added and the
                // count is unchanged.
                if (drillDownForKey != null) {
                    totalDrillDownCount += drillDownForKey.getDrillDowns().size();
                    resultsResource.addDrillDowns(drillDownForKey);
                }
                drillDownGenerationTimer.stop();
            }
        }

        // Make drill down reports
        if (resultsResource.getDrillDownResource() != null && drillDownGenerator != null) {
            final List<ReportId> relevantReports = drillDownGenerator.getRelevantReportIds();
            resultsResource.setDrillDownReports(relevantReports);
        }

        // The supplier form means the size is computed only when debug logging is enabled.
        LOGGER.debug("Processed {} summary entries for resource", () -> resultsResource.getSummaryData().getResults().size());

        return ImmutablePair.makePair(resultsResource,
                                      new TaskBenchmarkValues(drillDownGenerationTimer.getTotalTaskCount(),
                                                              drillDownGenerationTimer.getTotalTimeMillis(),
                                                              totalDrillDownCount));
    }

    /**
     * Returns null, not an empty list, when no generators are given. A generator that returns null
     * contributes nothing.
     */
    private List<MetaDataResponse> generateInlineMetaData(List<MetaDataGenerator> inlineMetaDataGenerators,
                                                          AggregationKey key,
                                                          List<Pair<InfoElementId, Object>> infoElementIdsAndValues) {
        List<MetaDataResponse> metaDataResponses;
        if (inlineMetaDataGenerators != null && !inlineMetaDataGenerators.isEmpty()) {
            metaDataResponses = new ArrayList<MetaDataResponse>();
            // generate meta data for the entry
            for (MetaDataGenerator metaDataGenerator : inlineMetaDataGenerators) {
                final List<MetaDataResponse> responses = metaDataGenerator.createMetaDataResponse(key, infoElementIdsAndValues);
                if (responses != null) {
                    metaDataResponses.addAll(responses);
                }
            }
        } else {
            metaDataResponses = null;
        }
        return metaDataResponses;
    }

    /**
     * Per-call drill-down benchmark totals that parse sums across all results for its log line.
     */
    @Immutable
    private static final class TaskBenchmarkValues {
        private final int taskCount;
        private final long totalTimeMillis;
        private final int totalDrillDownCount;

        public TaskBenchmarkValues(int taskCount, long totalTimeMillis, int totalDrillDownCount) {
            this.taskCount = taskCount;
            this.totalTimeMillis = totalTimeMillis;
            this.totalDrillDownCount = totalDrillDownCount;
        }

        public int getTaskCount() {
            return taskCount;
        }

        public long getTotalTimeMillis() {
            return totalTimeMillis;
        }

        public int getTotalDrillDownCount() {
            return totalDrillDownCount;
        }
    }
}
