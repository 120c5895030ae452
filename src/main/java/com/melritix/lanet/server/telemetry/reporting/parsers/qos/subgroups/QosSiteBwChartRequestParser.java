/*
 * Handles site bandwidth chart requests for QoS report parsing. getType gives the handled request
 * class, and getReportType casts a matching request to read its report type. Any request of
 * another class yields null, so callers must handle a missing type.
 */
package com.melritix.lanet.server.telemetry.reporting.parsers.qos.subgroups;

import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.remote.request.JobRequest;
import com.melritix.lanet.commons.remote.request.QosSiteBwChartRequest;
import com.melritix.lanet.server.telemetry.reporting.parsers.qos.QosRequestParser;

public class QosSiteBwChartRequestParser implements QosRequestParser<QosSiteBwChartRequest> {

	@Override
	public Class<QosSiteBwChartRequest> getType() {
		return QosSiteBwChartRequest.class;
	}

	@Override
	public QosReportType getReportType(JobRequest qosJobRequest) {
		if (qosJobRequest instanceof QosSiteBwChartRequest) {
			QosSiteBwChartRequest qosSiteBwChartRequest = (QosSiteBwChartRequest)qosJobRequest;
			return qosSiteBwChartRequest.getReportType();
		}
		return null;
	}

}
