/*
 * Binds a drill-down manager to one report's definition, parameters and options manager so callers
 * pass only per-row data. generate forwards an aggregation key, a summary entry and its field
 * values together with the stored context to the manager, and getRelevantReportIds asks the same
 * manager for drill-down report ids for the stored parameters.
 */
package com.melritix.lanet.server.rest.reports.parsers.flex;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.rest.reports.drilldowns.ApiDrillDownManager;
import com.melritix.lanet.server.rest.resources.DrillDownsResource;

import java.util.List;

public class FlowDrillDownGenerator {

  private final ApiDrillDownManager drillDownManager;
  private final ReportDefinition reportDefinition;
  private final NetFlowReportParams netFlowReportParams;
  private final FlexFlowOptionsManager optionsManager;

  public FlowDrillDownGenerator(ApiDrillDownManager drillDownManager, ReportDefinition reportDefinition, NetFlowReportParams netFlowReportParams, FlexFlowOptionsManager optionsManager) {
    ValidationUtils.checkNull(drillDownManager);
    ValidationUtils.checkNull(reportDefinition);
    ValidationUtils.checkNull(netFlowReportParams);

    this.drillDownManager = drillDownManager;
    this.reportDefinition = reportDefinition;
    this.netFlowReportParams = netFlowReportParams;
    // A null options manager is replaced by a new default FlexFlowOptionsManager, so this field is
    // never null; the other three arguments must be non-null.
    this.optionsManager = (optionsManager == null) ? new FlexFlowOptionsManager() : optionsManager;
  }

  /**
   * All three arguments are checked for null before delegating, and the returned drill-downs come
   * straight from the manager's createDrillDownContainer.
   */
  public DrillDownsResource.KeyedDrillDowns generate(AggregationKey aggregationKey,
                                                     FlexDataEntry summaryEntry,
                                                     List<Pair<InfoElementId, Object>> infoElementIdsAndValues) {
    ValidationUtils.checkNull(aggregationKey);
    ValidationUtils.checkNull(summaryEntry);
    ValidationUtils.checkNull(infoElementIdsAndValues);
    return drillDownManager.createDrillDownContainer(aggregationKey,
            summaryEntry,
            infoElementIdsAndValues,
            optionsManager,
            netFlowReportParams,
            reportDefinition);

  }

  /**
   * Delegates with only the stored report parameters; the definition and options manager play no
   * part here.
   */
  public List<ReportId> getRelevantReportIds(){
    return drillDownManager.getSpecificDrillDownReportResources(netFlowReportParams);
  }

}
