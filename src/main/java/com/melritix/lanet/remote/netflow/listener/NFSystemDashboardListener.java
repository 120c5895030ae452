/*
 * Receives dashboard updates for a report type over a time window given as start and end times,
 * either as a time series grab result or as flex entries.
 */
package com.melritix.lanet.remote.netflow.listener;

import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.remote.netflow.dto.report.NFTimeSeriesGrabResult;

import java.util.List;
import java.util.Map;

public interface NFSystemDashboardListener {

  void updateFlexTimeSeries(ReportTypeDto id, long startTime, long endTime, NFTimeSeriesGrabResult result);

  /**
   * This overload carries the entries as two lists, main entries and a separate others list, while
   * the next overload groups them by information element id.
   */
  void updateFlexResult(ReportTypeDto id, long startTime, long endTime, FlexFlowOptionsManager optionsManager, List<SystemFlexEntry> entries, List<SystemFlexEntry> othersEntries);

  /**
   * Every entry list here is keyed by an InfoElementId, unlike the two flat lists of the overload
   * above.
   */
  void updateFlexResult(ReportTypeDto id, long startTime, long endTime, FlexFlowOptionsManager optionsManager, Map<InfoElementId, List<SystemFlexEntry>> flex);
}
