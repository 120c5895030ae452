/*
 * Turns aggregated flow datasets into time series on the report resources held by a results
 * builder. For each report index in the dataset map, parse finds or creates the matching
 * AggregationResultsResource in the builder's mutable results map and describes its key fields and
 * charted metric. It then adds one series per dataset, keyed by an AggregationKey built from the
 * dataset's key entry and holding one value per timestamp. When the report definition shows
 * totals, a total series is set from that index's total data. Every series passes through
 * orderSeries so its timestamps iterate in ascending order.
 */
package com.melritix.lanet.server.rest.reports.parsers.flex;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowChartPanelUtil;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDataset;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlexDataEntryToBuilderTimeSeriesParser {

  /**
   * Built once in the constructor from the JSON value extractor and reused to create the series
   * key of every dataset.
   */
  private final FlexDataEntryKeyExtractor keyExtractor;

  public FlexDataEntryToBuilderTimeSeriesParser(FlexDataEntryJsonValueExtractor jsonValueExtractor) {
    ValidationUtils.checkNull(jsonValueExtractor);
    this.keyExtractor = new FlexDataEntryKeyExtractor(jsonValueExtractor);
  }

  /**
   * Writes into the builder's own results map rather than a copy, so resources added here stay
   * visible through the builder, which is returned as is; an empty dataset map returns it
   * unchanged.
   */
  public FlexDataEntryParserResultsBuilder parse(FlexDataEntryParserResultsBuilder resultsBuilder,
                                                 Map<Integer, FlexAggregatorDatasets> flexDatasets,
                                                 Map<Integer, Map<Long, FlexDataEntry>> totalDataSets,
                                                 Map<Integer, Set<InfoElementId>> keyInfoElementIdsPerResult,
                                                 Map<Integer, String> datasetNameMap,
                                                 TotalDataSortBy totalDataSortBy,
                                                 ReportDefinition reportDefinition) {
    ValidationUtils.checkNull(resultsBuilder);
    ValidationUtils.checkNull(flexDatasets);
    ValidationUtils.checkNull(totalDataSets);
    ValidationUtils.checkNull(keyInfoElementIdsPerResult);
    ValidationUtils.checkNull(datasetNameMap);
    ValidationUtils.checkNull(totalDataSortBy);
    ValidationUtils.checkNull(reportDefinition);

    Map<Integer, AggregationResultsResource> parsedResources = resultsBuilder.getMutableResults();

    if (!flexDatasets.isEmpty()) {
      for (Map.Entry<Integer, FlexAggregatorDatasets> entry : flexDatasets.entrySet()) {
        Integer reportIndex = entry.getKey();
        FlexAggregatorDatasets datasets = entry.getValue();

        AggregationResultsResource resultsResource = parsedResources.get(reportIndex);
        // A resource already present for this index keeps its name and y-axis label, while the key
        // info and time-series field settings below are overwritten on every pass.
        if (resultsResource == null) {
          resultsResource = new AggregationResultsResource();
          resultsResource.setName(datasetNameMap.get(reportIndex));
          resultsResource.setyAxisLabel(FlexDataEntryParserUtils.getYAxisLabel(reportDefinition, totalDataSortBy));
          parsedResources.put(reportIndex, resultsResource);
        }

        Collection<InfoElementId> keyInfoElementIds = FlexDataEntryParserUtils.getKeyInfoElementIds(reportIndex, keyInfoElementIdsPerResult);
        // Derived fields are added to the key configuration for every report type except DYNAMIC.
        boolean addDerivedFields = (reportDefinition.getReportType() != ReportTypeDto.DYNAMIC);
        FlexFlowTemplateConfiguration dynamicConfig = FlexDataEntryParserUtils.createFlexFlowTemplateConfiguration("seriesKeys", keyInfoElementIds, FlexDataEntryParserUtils.ALL_FIELDS_CONFIGURATION, addDerivedFields);

        resultsResource.setAggregationKeyInfo(FlexDataEntryParserUtils.generateInfoElementResources(keyInfoElementIds, Collections.emptyMap()));

        InfoElementResource sortByInfoElementResource = InfoElementsController.generateInfoElementResource(FlexDataEntryParserUtils.getInfoElementIdForTotalDataSortBy(totalDataSortBy));
        resultsResource.setTimeSeriesChartableField(sortByInfoElementResource);
        // The same sort-by resource serves as the chartable field and as the only entry in the
        // field data list.
        resultsResource.setTimeSeriesFieldData(Collections.singletonList(sortByInfoElementResource));

        for (FlexAggregatorDataset flexAggregatorDataset : datasets.getDatasets()) {
          FlexDataEntry keyEntry = flexAggregatorDataset.getKey();
          // The key is built from the dataset's key entry, reading the fields in keyInfoElementIds
          // through the seriesKeys configuration.
          AggregationKey seriesKey = keyExtractor.createKey(keyInfoElementIds, dynamicConfig, keyEntry);
          // Keyed by time, so if two result entries share a timestamp the later one in iteration
          // order replaces the earlier value.
          Map<Long, Number> unorderedTimeValueMap = new HashMap<>();

          Collection<FlexDataEntry> results = flexAggregatorDataset.getResults();
          for (FlexDataEntry datasetResultEntry : results) {
            long time = datasetResultEntry.getTime();

            Number value = NetFlowChartPanelUtil.getRawValueFor(totalDataSortBy, datasetResultEntry);

            unorderedTimeValueMap.put(time, value);
          }

          LinkedHashMap<Long, Number> orderedTimeValuesMap = orderSeries(unorderedTimeValueMap);
          resultsResource.addTimeSeriesData(seriesKey, orderedTimeValuesMap);
        }

        boolean showTotalsLine = true;
        // Totals default to shown, but the report definition's setting decides; absent or empty
        // total data for this index leaves any existing total series untouched.
        if (reportDefinition != null) {
          showTotalsLine = reportDefinition.isTotalsShown();
        }
        if (showTotalsLine) {
          Map<Long, FlexDataEntry> totalData = totalDataSets.get(reportIndex);

          if (totalData != null && !totalData.isEmpty()) {
            Map<Long, Number> unorderedTimeValueMap = new HashMap<>();
            for (Map.Entry<Long, FlexDataEntry> totalDataPoint : totalData.entrySet()) {
              Long time = totalDataPoint.getKey();
              FlexDataEntry totalDataPointValue = totalDataPoint.getValue();

              Number value = NetFlowChartPanelUtil.getRawValueFor(totalDataSortBy, totalDataPointValue);
              unorderedTimeValueMap.put(time, value);
            }

            LinkedHashMap<Long, Number> orderedTimeValuesMap = orderSeries(unorderedTimeValueMap);
            resultsResource.setTotalSeriesData(orderedTimeValuesMap);
          }
        }
      }
    }


    return resultsBuilder;
  }

  /**
   * Copies the map into a LinkedHashMap in ascending time order; for example {300=5, 100=2, 200=7}
   * becomes 100=2, 200=7, 300=5, and the input map is not modified.
   */
  private static LinkedHashMap<Long, Number> orderSeries(Map<Long, Number> unorderedTimeValueMap) {
    ValidationUtils.checkNull(unorderedTimeValueMap);
    List<Long> orderedTimes = new ArrayList<>(unorderedTimeValueMap.keySet());
    Collections.sort(orderedTimes);

    LinkedHashMap<Long, Number> orderedTimeValuesMap = new LinkedHashMap<>();
    for (Long time : orderedTimes) {
      orderedTimeValuesMap.put(time, unorderedTimeValueMap.get(time));
    }
    return orderedTimeValuesMap;
  }
}
