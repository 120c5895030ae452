/*
 * Wraps one job request for a QoS report and builds a readable name for it. A static map, built
 * once, holds each request parser under the request class it handles. getName looks up the parser
 * for the exact runtime class of the request. When that parser yields a report type, the type's
 * display name is placed before the class's simple name. Any other request is named by its simple
 * class name alone.
 */
package com.melritix.lanet.server.core.reporting.qos;

import static com.melritix.commons.collection.ImmutableCollectors.toImmutableMap;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.remote.request.JobRequest;
import com.melritix.lanet.commons.remote.request.Result;
import com.melritix.lanet.server.core.reporting.ReportExecutionSpec;
import com.melritix.lanet.server.telemetry.reporting.parsers.qos.QosRequestParser;
import com.melritix.lanet.server.telemetry.reporting.parsers.qos.subgroups.QosHistoricalChartRequestParser;
import com.melritix.lanet.server.telemetry.reporting.parsers.qos.subgroups.QosSiteBwChartRequestParser;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public class ReportExecutionQosSpec implements ReportExecutionSpec<Result> {

	/**
	 * Two parsers are registered, each keyed by the class its getType returns. getName looks up
	 * the exact runtime class, so subclasses of those request classes find no parser.
	 */
	private static final Map<Class<? extends JobRequest>, QosRequestParser<?>> JOB_REQUEST_TO_REPORT_TYPE_PARSER_MAP = Stream
			.of(new QosHistoricalChartRequestParser(), new QosSiteBwChartRequestParser()).collect(toImmutableMap(QosRequestParser::getType, Function.<QosRequestParser<?>> identity()));

	private final JobRequest jobRequest;

	public ReportExecutionQosSpec(final JobRequest jobRequest) {
		checkNull(jobRequest);
		this.jobRequest = jobRequest;
	}

	public JobRequest getJobRequest() {
		return this.jobRequest;
	}

	@Override
	public String getName() {
		// A request whose class has no parser, or whose parser returns no report type, falls
		// through to the plain simple class name.
		QosRequestParser<?> qosRequestParser = JOB_REQUEST_TO_REPORT_TYPE_PARSER_MAP.get(this.jobRequest.getClass());
		if (qosRequestParser != null) {
			QosReportType reportType = qosRequestParser.getReportType(this.jobRequest);
			if (reportType != null) {
				// For example, display name "Chart" and a request class named FooRequest give
				// "Chart - FooRequest".
				return reportType.getDisplayName() + " - " + this.jobRequest.getClass().getSimpleName();
			}
		}
		return this.jobRequest.getClass().getSimpleName();
	}

}
