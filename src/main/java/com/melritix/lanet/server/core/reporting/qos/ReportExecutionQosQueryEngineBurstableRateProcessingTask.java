/*
 * Fetches burstable-rate data from the QoS query engine for one spec and waits for the result,
 * passing every spec field through unchanged. The request id from the spec is recorded in a
 * volatile field before the query starts. A cancel on another thread can then ask the engine to
 * cancel that same request while call blocks. Before call runs, cancel does nothing.
 */
package com.melritix.lanet.server.core.reporting.qos;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.reporting.ReportExecutionTask;

import java.util.List;

public class ReportExecutionQosQueryEngineBurstableRateProcessingTask implements ReportExecutionTask<ReportExecutionQosQueryEngineBurstableRateSpec, List<FlexDataEntry>> {
	private final QosQueryEngine qosQueryEngine;
	private volatile String id;

	public ReportExecutionQosQueryEngineBurstableRateProcessingTask(final QosQueryEngine qosQueryEngine) {
		checkNull(qosQueryEngine);
		this.qosQueryEngine = qosQueryEngine;
	}

	@Override
	public List<FlexDataEntry> call(final LiveActionUser liveActionUser, final ReportExecutionQosQueryEngineBurstableRateSpec reportExecutionSpec) throws Exception {
		checkNull(liveActionUser);
		checkNull(reportExecutionSpec);

		// Set before the engine call so that cancel can see the id during the blocking query.
		this.id = reportExecutionSpec.getId();
		return this.qosQueryEngine.getBurstableRateDataImmediately(liveActionUser, this.id, reportExecutionSpec.getStartDate(), reportExecutionSpec.getEndDate(),
				reportExecutionSpec.getFlexSearchString(), reportExecutionSpec.getDeviceSerialsToQueryFor(), reportExecutionSpec.getDirectionExpanded(),
				reportExecutionSpec.isRetainInterfacesWithCapacityOnly(), reportExecutionSpec.getTimeFilters(), reportExecutionSpec.getTimeRanges());
	}

	@Override
	public void cancel() {
		if (this.id != null) {
			this.qosQueryEngine.cancelRequest(this.id);
		}
	}

	@Override
	public String getReportInfo() {
		// A fixed label that depends neither on the spec nor on whether call has run.
		return "QosQueryEngine-burstableRate";
	}
}
