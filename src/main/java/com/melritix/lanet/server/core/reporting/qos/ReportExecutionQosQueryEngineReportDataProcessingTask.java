/*
 * Runs a QoS report-data query through the query engine and waits for the result, passing the
 * spec's fields through unchanged. The id and query type are recorded in volatile fields before
 * the blocking call. Another thread can then use cancel to stop the engine request, or use
 * getReportInfo to name the query type, while call runs.
 */
package com.melritix.lanet.server.core.reporting.qos;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.reporting.ReportExecutionTask;

public class ReportExecutionQosQueryEngineReportDataProcessingTask implements ReportExecutionTask<ReportExecutionQosQueryEngineReportDataSpec, QosQueryEvent> {
	private final QosQueryEngine qosQueryEngine;
	private volatile String id;
	private volatile QosQueryType queryType;

	public ReportExecutionQosQueryEngineReportDataProcessingTask(final QosQueryEngine qosQueryEngine) {
		checkNull(qosQueryEngine);
		this.qosQueryEngine = qosQueryEngine;
	}

	@Override
	public QosQueryEvent call(final LiveActionUser liveActionUser, final ReportExecutionQosQueryEngineReportDataSpec reportExecutionSpec) throws Exception {
		checkNull(liveActionUser);
		checkNull(reportExecutionSpec);

		// Both fields are stored before the engine call so that cancel and getReportInfo can see
		// them during the query.
		this.id = reportExecutionSpec.getId();
		this.queryType = reportExecutionSpec.getQueryType();
		return this.qosQueryEngine.getReportDataQueryImmediately(liveActionUser, this.id, reportExecutionSpec.getDeviceSerial(), reportExecutionSpec.getFlexSearchString(),
				reportExecutionSpec.getDeviceSerialsToQueryFor(), reportExecutionSpec.getDirection(), reportExecutionSpec.getQueryType(), reportExecutionSpec.getStartDate(),
				reportExecutionSpec.getEndDate(), reportExecutionSpec.getNumResults(), reportExecutionSpec.isIncludeDefaultClass(), reportExecutionSpec.getTimeFilters(),
				reportExecutionSpec.getTimeRangesToDeviceSerials());
	}

	@Override
	public void cancel() {
		if (this.id != null) {
			this.qosQueryEngine.cancelRequest(this.id);
		}
	}

	@Override
	public String getReportInfo() {
		String reportInfo = "QosQueryEngine-unknown";
		// Both fields must be set. Before call runs, or when the spec's query type is null, the
		// default label is returned. A set query type gives its enum name alone, without the
		// "QosQueryEngine-" prefix that the default label carries.
		if (this.id != null && this.queryType != null) {
			return this.queryType.name();
		}
		return reportInfo;
	}

}
