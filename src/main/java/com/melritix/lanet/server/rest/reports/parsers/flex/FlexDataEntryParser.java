/*
 * Turns flex flow query output into a list of AggregationResultsResource. Each public method
 * creates a fresh JSON value extractor and results builder per call. It passes time-series
 * datasets and/or per-result summary rows through the specialised parsers, each of which hands the
 * builder back, and then reads the merged list from the builder. The two flow-report methods also
 * append flow metadata (the warning message, plus the bin interval for time series) to every
 * returned resource. Summary inputs are maps keyed by an integer per result, which
 * createResultsList joins into one summary result per key.
 */
package com.melritix.lanet.server.rest.reports.parsers.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.flexentry.util.SupplementalDataInjector;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.server.core.tech.netflow.task.UserWarningMessage;
import com.melritix.lanet.server.rest.reports.MetaDataGenerator;
import com.melritix.lanet.server.rest.reports.drilldowns.ApiDrillDownManager;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Instances come only from the nested Builder, because the constructor is private.
 */
public class FlexDataEntryParser implements FlexDataEntryToResourcesTimeSeriesParser {
  private final PortAssignmentsManager portAssignmentsManager;
  /**
   * Stays null when the Builder setter was never called. In that case no drill-down generator is
   * created in any method.
   */
  private final ApiDrillDownManager apiDrillDownManager;
  private final List<MetaDataGenerator> generators;

  private FlexDataEntryParser(
      final PortAssignmentsManager portAssignmentsManager,
      final ApiDrillDownManager apiDrillDownManager,
      final List<MetaDataGenerator> generators) {
    this.portAssignmentsManager = portAssignmentsManager;
    this.apiDrillDownManager = apiDrillDownManager;
    // A null list becomes an empty list, so the summary parser always receives a non-null
    // generator list.
    this.generators =
        generators == null ? Collections.emptyList() : CollectionUtils.toImmutableList(generators);
  }

  /**
   * Handles table reports that have summary rows but no time series. Only reportDefinition is
   * null-checked here, and the summary maps are checked later in createResultsList. Empty
   * summaryData gives an empty resource list, and metadata injection then loops over nothing.
   */
  public List<AggregationResultsResource> parseFlowTableReport(
      final Map<Integer, String> datasetNameMap,
      final Map<Integer, Set<InfoElementId>> keyInfoElementIdsPerResult,
      final TotalDataSortBy totalDataSortBy,
      final Map<Integer, List<InfoElementId>> displayInfoElementIdsMap,
      final Map<Integer, List<FlexDataEntry>> summaryData,
      final FlexFlowOptionsManager optionsManager,
      final List<FlexFieldMapper> additionalMappers,
      final ReportDefinition reportDefinition,
      final NetFlowReportParams netFlowReportParams,
      final UserWarningMessage userWarningMessage) {
    ValidationUtils.checkNull(reportDefinition);

    final FlexDataEntryJsonValueExtractor jsonValueExtractor =
        new FlexDataEntryJsonValueExtractor(portAssignmentsManager, optionsManager, additionalMappers);
    FlexDataEntryParserResultsBuilder resultsBuilder = new FlexDataEntryParserResultsBuilder();

    if (!summaryData.isEmpty()) {
      // Derived fields are added for every report type except DYNAMIC.
      boolean addDerivedFields = reportDefinition.getReportType() != ReportTypeDto.DYNAMIC;
      final FlexDataEntrySummaryParser summaryParser =
          new FlexDataEntrySummaryParser(jsonValueExtractor, addDerivedFields);
      FlowDrillDownGenerator drillDownGenerator = null;

      // Drill-downs need both the manager supplied through the Builder and the request params. If
      // either is missing, the summary parser receives null.
      if (apiDrillDownManager != null && netFlowReportParams != null) {
        drillDownGenerator =
            new FlowDrillDownGenerator(
                apiDrillDownManager, reportDefinition, netFlowReportParams, optionsManager);
      }

      final SortedByField sortedByField =
          FlexDataEntryParserUtils.getSortedByField(reportDefinition, totalDataSortBy);
      final Set<InfoElementId> hideInfoElementIds = reportDefinition.getHideInfoElementIds();
      final List<FlexDataEntrySummaryResults> results =
          createResultsList(
              datasetNameMap, keyInfoElementIdsPerResult, displayInfoElementIdsMap, summaryData);

      // The parser returns the builder it should continue with, so the local variable is
      // reassigned. The empty list fills the supplemental-data-injector slot, so flow reports get
      // no injected supplemental data.
      resultsBuilder =
          summaryParser.parse(
              resultsBuilder,
              results,
              sortedByField,
              hideInfoElementIds,
              reportDefinition.getDisplayNames(),
              Collections.emptyList(),
              generators,
              drillDownGenerator);
    }

    List<AggregationResultsResource> mergedResources = resultsBuilder.getResults();

    // Metadata is generated only after all parsing, so it is appended to the complete merged list.
    final FlowMetadataGenerator generator = new FlowMetadataGenerator();
    generator.addWarningMessage(userWarningMessage);
    final List<MetaDataResponse> metaDataResponses = generator.generate();
    injectMetadata(mergedResources, metaDataResponses);

    return mergedResources;
  }

  /**
   * Parses one ready-made summary result. Compared with the flow methods, derived fields are
   * always added, no info elements are hidden, no drill-down generator is passed, and no flow
   * metadata is injected. Callers may supply their own supplemental-data injectors and display
   * names.
   */
  public List<AggregationResultsResource> parseTable(
      final FlexDataEntrySummaryResults results,
      final FlexFlowOptionsManager optionsManager,
      final List<FlexFieldMapper> additionalMappers,
      final List<SupplementalDataInjector> supplementalDataInjectors,
      final Map<InfoElementId, String> displayNames,
      final SortedByField sortedByField) {
    ValidationUtils.checkNull(results);

    final FlexDataEntryJsonValueExtractor jsonValueExtractor =
        new FlexDataEntryJsonValueExtractor(portAssignmentsManager, optionsManager, additionalMappers);
    FlexDataEntryParserResultsBuilder resultsBuilder = new FlexDataEntryParserResultsBuilder();

    // An empty result set skips parsing and returns an empty list.
    if (!results.getResults().isEmpty()) {
      final FlexDataEntrySummaryParser summaryParser =
          new FlexDataEntrySummaryParser(jsonValueExtractor, true);

      resultsBuilder =
          summaryParser.parse(
              resultsBuilder,
              Collections.singletonList(results),
              sortedByField,
              Collections.emptySet(),
              displayNames,
              supplementalDataInjectors,
              generators,
              null);
    }

    List<AggregationResultsResource> mergedResources = resultsBuilder.getResults();

    return mergedResources;
  }

  /**
   * Runs the time-series parser first and then the summary parser on the same builder, so both
   * feed one returned list. optionsManager, netFlowReportParams, userWarningMessage and
   * binIntervalMillis are not null-checked and are passed on as given.
   */
  @Override
  public List<AggregationResultsResource> parseFlowTimeSeries(
      final Map<Integer, String> datasetNameMap,
      final Map<Integer, Set<InfoElementId>> keyInfoElementIdsPerResult,
      final TotalDataSortBy totalDataSortBy,
      final Map<Integer, FlexAggregatorDatasets> flexDatasets,
      final Map<Integer, Map<Long, FlexDataEntry>> totalDataSets,
      final Map<Integer, List<InfoElementId>> displayInfoElementIdsMap,
      final Map<Integer, List<FlexDataEntry>> summaryData,
      final FlexFlowOptionsManager optionsManager,
      final List<FlexFieldMapper> additionalMappers,
      final ReportDefinition reportDefinition,
      final NetFlowReportParams netFlowReportParams,
      final UserWarningMessage userWarningMessage,
      final Long binIntervalMillis) {
    ValidationUtils.checkNull(datasetNameMap);
    ValidationUtils.checkNull(keyInfoElementIdsPerResult);
    ValidationUtils.checkNull(totalDataSortBy);
    ValidationUtils.checkNull(flexDatasets);
    ValidationUtils.checkNull(totalDataSets);
    ValidationUtils.checkNull(displayInfoElementIdsMap);
    ValidationUtils.checkNull(summaryData);
    ValidationUtils.checkNull(additionalMappers);
    ValidationUtils.checkNull(reportDefinition);

    final FlexDataEntryJsonValueExtractor jsonValueExtractor =
        new FlexDataEntryJsonValueExtractor(portAssignmentsManager, optionsManager, additionalMappers);
    FlexDataEntryParserResultsBuilder resultsBuilder = new FlexDataEntryParserResultsBuilder();

    // The time-series step is skipped when there are no datasets. The summary step below still
    // runs on its own condition.
    if (!flexDatasets.isEmpty()) {
      final FlexDataEntryToBuilderTimeSeriesParser timeSeriesParser =
          new FlexDataEntryToBuilderTimeSeriesParser(jsonValueExtractor);
      resultsBuilder =
          timeSeriesParser.parse(
              resultsBuilder,
              flexDatasets,
              totalDataSets,
              keyInfoElementIdsPerResult,
              datasetNameMap,
              totalDataSortBy,
              reportDefinition);
    }

    if (!summaryData.isEmpty()) {
      FlowDrillDownGenerator drillDownGenerator = null;

      if (apiDrillDownManager != null && netFlowReportParams != null) {
        drillDownGenerator =
            new FlowDrillDownGenerator(
                apiDrillDownManager, reportDefinition, netFlowReportParams, optionsManager);
      }

      final SortedByField sortedByField =
          FlexDataEntryParserUtils.getSortedByField(reportDefinition, totalDataSortBy);
      final Set<InfoElementId> hideInfoElementIds = reportDefinition.getHideInfoElementIds();
      final List<FlexDataEntrySummaryResults> results =
          createResultsList(
              datasetNameMap, keyInfoElementIdsPerResult, displayInfoElementIdsMap, summaryData);
      // The DYNAMIC exclusion for derived fields matches parseFlowTableReport.
      boolean addDerivedFields = reportDefinition.getReportType() != ReportTypeDto.DYNAMIC;
      final FlexDataEntrySummaryParser summaryParser =
          new FlexDataEntrySummaryParser(jsonValueExtractor, addDerivedFields);

      resultsBuilder =
          summaryParser.parse(
              resultsBuilder,
              results,
              sortedByField,
              hideInfoElementIds,
              reportDefinition.getDisplayNames(),
              Collections.emptyList(),
              generators,
              drillDownGenerator);
    }

    List<AggregationResultsResource> mergedResources = resultsBuilder.getResults();

    final FlowMetadataGenerator generator = new FlowMetadataGenerator();
    // Unlike the table report, the bin interval is added to the metadata as well as the warning.
    generator.addBinInterval(binIntervalMillis);
    generator.addWarningMessage(userWarningMessage);
    final List<MetaDataResponse> metaDataResponses = generator.generate();
    injectMetadata(mergedResources, metaDataResponses);

    return mergedResources;
  }

  /**
   * Appends the same generated metadata after each resource's existing metadata. A null existing
   * list counts as empty. A new list is built and set on the resource, so the resource's earlier
   * list object is not modified. For example, a resource with 2 existing entries and 1 generated
   * response ends up with 3. When there are no generated responses, every resource is left
   * untouched.
   */
  private static void injectMetadata(
      final List<AggregationResultsResource> resources,
      final List<MetaDataResponse> metaDataResponses) {
    ValidationUtils.checkNull(resources);
    ValidationUtils.checkNull(metaDataResponses);

    if (!metaDataResponses.isEmpty()) {
      for (AggregationResultsResource resource : resources) {
        final List<MetaDataResponse> allMetaDataResponses = new ArrayList<>(Optional.ofNullable(resource.getMetadata()).orElse(new ArrayList<>()));
        allMetaDataResponses.addAll(metaDataResponses);
        resource.setMetadata(allMetaDataResponses);
      }
    }
  }

  /**
   * Joins the four maps on their integer keys. The union of keys keeps first-seen order:
   * datasetNameMap keys first, then key ids, display ids and summary data. For example,
   * datasetNameMap {1, 2} and summaryData {2, 3} yield results for 1, 2 and 3. Result 1 gets null
   * summary data and result 3 gets a null dataset name, both from Map.get. Defaults for missing
   * key and display ids are left to FlexDataEntryParserUtils.
   */
  private static List<FlexDataEntrySummaryResults> createResultsList(
          final Map<Integer, String> datasetNameMap,
          final Map<Integer, Set<InfoElementId>> keyInfoElementIdsPerResult,
          final Map<Integer, List<InfoElementId>> displayInfoElementIdsMap,
          final Map<Integer, List<FlexDataEntry>> summaryData) {
    ValidationUtils.checkNull(datasetNameMap);
    ValidationUtils.checkNull(keyInfoElementIdsPerResult);
    ValidationUtils.checkNull(displayInfoElementIdsMap);
    ValidationUtils.checkNull(summaryData);

    Set<Integer> allMagicNumbers = new LinkedHashSet<>();
    allMagicNumbers.addAll(datasetNameMap.keySet());
    allMagicNumbers.addAll(keyInfoElementIdsPerResult.keySet());
    allMagicNumbers.addAll(displayInfoElementIdsMap.keySet());
    allMagicNumbers.addAll(summaryData.keySet());

    List<FlexDataEntrySummaryResults> results = new ArrayList<>();

    for (Integer magicNumber : allMagicNumbers) {
      results.add(
              new FlexDataEntrySummaryResults(
                      magicNumber,
                      datasetNameMap.get(magicNumber),
                      summaryData.get(magicNumber),
                      FlexDataEntryParserUtils.getKeyInfoElementIds(magicNumber, keyInfoElementIdsPerResult),
                      FlexDataEntryParserUtils.getDisplayInfoElementIds(
                              magicNumber, displayInfoElementIdsMap)));
    }
    return results;
  }

  /**
   * Each setter rejects null, but a setter that is never called leaves its field null. build
   * passes that null on, and the constructor turns only a null generator list into an empty one.
   */
  public static class Builder {
    private PortAssignmentsManager portAssignmentsManager;
    private ApiDrillDownManager apiDrillDownManager;
    private List<MetaDataGenerator> generators;

    /**
     * Can be called more than once. Each call creates a new parser from the values set at that
     * moment.
     */
    public FlexDataEntryParser build() {
      return new FlexDataEntryParser(portAssignmentsManager, apiDrillDownManager, generators);
    }

    public FlexDataEntryParser.Builder setPortAssignmentsManager(
        final PortAssignmentsManager portAssignmentsManager) {
      ValidationUtils.checkNull(portAssignmentsManager);
      this.portAssignmentsManager = portAssignmentsManager;
      return this;
    }

    public FlexDataEntryParser.Builder setApiDrillDownManager(
        final ApiDrillDownManager apiDrillDownManager) {
      ValidationUtils.checkNull(apiDrillDownManager);
      this.apiDrillDownManager = apiDrillDownManager;
      return this;
    }

    public FlexDataEntryParser.Builder setInlineMetaDataGenerators(
        final List<MetaDataGenerator> generators) {
      ValidationUtils.checkNull(generators);
      this.generators = generators;
      return this;
    }
  }
}
