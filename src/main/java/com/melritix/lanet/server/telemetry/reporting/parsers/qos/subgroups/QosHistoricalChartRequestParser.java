/*
 * Maps historical chart requests to their QoS report type. getType names the request class this
 * parser handles, and getReportType reads the type from the request. It returns null rather than
 * throwing when it is given a request of any other class.
 */
package com.melritix.lanet.server.telemetry.reporting.parsers.qos.subgroups;

import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.remote.request.JobRequest;
import com.melritix.lanet.commons.remote.request.QosHistoricalChartRequest;
import com.melritix.lanet.server.telemetry.reporting.parsers.qos.QosRequestParser;

public class QosHistoricalChartRequestParser implements QosRequestParser<QosHistoricalChartRequest> {

	@Override
	public Class<QosHistoricalChartRequest> getType() {
		return QosHistoricalChartRequest.class;
	}

	@Override
	public QosReportType getReportType(JobRequest qosJobRequest) {
		if (qosJobRequest instanceof QosHistoricalChartRequest) {
			QosHistoricalChartRequest qosHistoricalChartRequest = (QosHistoricalChartRequest)qosJobRequest;
			return qosHistoricalChartRequest.getReportType();
		}
		return null;
	}

}
