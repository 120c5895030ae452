/*
 * Runs one QoS device-level report and waits for the result, choosing the query engine method from
 * the report type in the spec. Each branch passes the spec's id, device serials and start and end
 * dates to the engine. In every branch except WAN_SITE, the engine itself returns the pair of flex
 * data entries and options manager. The WAN_SITE branch instead builds the pair from the list the
 * engine returns, adding a new options manager. The id and report type are kept in volatile
 * fields, so another thread can cancel the engine request or name the report while call blocks.
 */
package com.melritix.lanet.server.core.reporting.qos;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.reporting.ReportExecutionTask;

import java.util.List;

public class ReportExecutionQosQueryEngineReportDeviceDataProcessingTask
		implements ReportExecutionTask<ReportExecutionQosQueryEngineReportDeviceDataSpec, Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> {
	private final QosQueryEngine qosQueryEngine;
	private volatile String id;
	private volatile QosReportType qosReportType;

	public ReportExecutionQosQueryEngineReportDeviceDataProcessingTask(final QosQueryEngine qosQueryEngine) {
		checkNull(qosQueryEngine);
		this.qosQueryEngine = qosQueryEngine;
	}

	@Override
	public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> call(final LiveActionUser liveActionUser, final ReportExecutionQosQueryEngineReportDeviceDataSpec reportExecutionSpec)
			throws Exception {
		checkNull(liveActionUser);
		checkNull(reportExecutionSpec);

		// The id is recorded before the report type is checked, so cancel still reaches the engine
		// with this id even when call returns null early.
		this.id = reportExecutionSpec.getId();
		this.qosReportType = reportExecutionSpec.getQosReportType();
		// A null report type gives a null result, and the engine is never called.
		if (this.qosReportType == null) {
			return null;
		}
		switch (this.qosReportType) {
		case WAN_SITE:
			// For WAN_SITE, the engine receives an empty string and null as its last two
			// arguments. The returned list is paired with a newly constructed options manager.
			return ImmutablePair.makePair(this.qosQueryEngine.getSiteDataImmediately(liveActionUser, reportExecutionSpec.getId(), reportExecutionSpec.getDeviceSerialsToQueryFor(),
					reportExecutionSpec.getStartDate(), reportExecutionSpec.getEndDate(), "", null), new FlexFlowOptionsManager());
		case SITE_ALERT:
			return this.qosQueryEngine.getSiteAlertDataImmediately(liveActionUser, reportExecutionSpec.getId(), reportExecutionSpec.getDeviceSerialsToQueryFor(),
					reportExecutionSpec.getStartDate(), reportExecutionSpec.getEndDate());
		case SITE_ALERT_DETAIL:
			return this.qosQueryEngine.getSiteAlertDetailDataImmediately(liveActionUser, reportExecutionSpec.getId(), reportExecutionSpec.getDeviceSerialsToQueryFor(),
					reportExecutionSpec.getStartDate(), reportExecutionSpec.getEndDate());
		case ALERTS_BY_DEVICE:
			return this.qosQueryEngine.getAlertsByDeviceDataImmediately(liveActionUser, reportExecutionSpec.getId(), reportExecutionSpec.getDeviceSerialsToQueryFor(),
					reportExecutionSpec.getStartDate(), reportExecutionSpec.getEndDate());
		case INTERFACE_STATUS:
			// For INTERFACE_STATUS, an empty string is passed as the extra final argument.
			return this.qosQueryEngine.getInterfaceStatusDataImmediately(liveActionUser, reportExecutionSpec.getId(), reportExecutionSpec.getDeviceSerialsToQueryFor(),
					reportExecutionSpec.getStartDate(), reportExecutionSpec.getEndDate(), "");
		case SITE_COUNT_BY_ALERT_TYPE:
			return this.qosQueryEngine.getSiteCountByAlertTypeDataImmediately(liveActionUser, reportExecutionSpec.getId(), reportExecutionSpec.getDeviceSerialsToQueryFor(),
					reportExecutionSpec.getStartDate(), reportExecutionSpec.getEndDate());
		// Any report type without a case here produces null rather than an error. A new report
		// type therefore needs its own case before it returns data.
		default:
			return null;
		}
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
		// For example, report type WAN_SITE gives "QosQueryEngine-WAN_SITE".
		if (this.id != null && this.qosReportType != null) {
			return "QosQueryEngine-" + this.qosReportType.name();
		}
		return reportInfo;
	}

}
