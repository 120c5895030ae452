/*
 * Declares a single operation that converts per-index aggregated flow datasets and total data into
 * a list of AggregationResultsResource objects. Its maps are keyed by the same Integer result
 * index, and its inputs overlap those of FlexDataEntryToBuilderTimeSeriesParser.parse while adding
 * display fields, raw data entries, an options manager, field mappers, report parameters, a user
 * warning and a bin interval.
 */
package com.melritix.lanet.server.rest.reports.parsers.flex;

import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.server.core.tech.netflow.task.UserWarningMessage;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface FlexDataEntryToResourcesTimeSeriesParser {

  /**
   * Returns the resources directly instead of filling a builder; the warning message and bin
   * interval parameters have the same types that FlowMetadataGenerator accepts for its warning and
   * bin-interval entries.
   */
  List<AggregationResultsResource> parseFlowTimeSeries(Map<Integer, String> datasetNameMap,
                                                       Map<Integer, Set<InfoElementId>> keyInfoElementIdsPerResult,
                                                       TotalDataSortBy totalDataSortBy,
                                                       Map<Integer, FlexAggregatorDatasets> flexDatasets,
                                                       Map<Integer, Map<Long, FlexDataEntry>> totalDataSets,
                                                       Map<Integer, List<InfoElementId>> infoElementIdsToDisplayPerResult,
                                                       Map<Integer, List<FlexDataEntry>> dataEntriesPerResult,
                                                       FlexFlowOptionsManager optionsManager,
                                                       List<FlexFieldMapper> fieldMappers,
                                                       ReportDefinition reportDefinition,
                                                       NetFlowReportParams netFlowReportParams,
                                                       UserWarningMessage userWarningMessage,
                                                       Long binIntervalMillis);
}
