/*
 * Derives report group parameters for a QoS spec by sending its JobRequest to a QosRequestParser
 * chosen by the request's runtime class. The constructor indexes the two request parsers by the
 * type each returns from getType. parse looks up the match and uses its QosReportType display name
 * as the report name. No responses are ever added, so the list in the result is always empty.
 */
package com.melritix.lanet.server.telemetry.reporting.parsers.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.remote.request.JobRequest;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueEntry;
import com.melritix.lanet.server.core.reporting.ReportExecutionSpec;
import com.melritix.lanet.server.core.reporting.qos.ReportExecutionQosSpec;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.telemetry.reporting.ReportGroupParameters;
import com.melritix.lanet.server.telemetry.reporting.parsers.ReportGroupParametersParser;
import com.melritix.lanet.server.telemetry.reporting.parsers.RestReportGroupParameters;
import com.melritix.lanet.server.telemetry.reporting.parsers.qos.subgroups.QosHistoricalChartRequestParser;
import com.melritix.lanet.server.telemetry.reporting.parsers.qos.subgroups.QosSiteBwChartRequestParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link ReportExecutionQosSpec} parser
 */
public class QosReportGroupParametersParser implements ReportGroupParametersParser {

    private static final Logger LOGGER = LogManager.getLogger();

    private final Map<Class<? extends JobRequest>, QosRequestParser<?>> parsers = new HashMap<>();
    private final ReportFactory reportFactory;

    public QosReportGroupParametersParser(ReportFactory reportFactory) {
        ValidationUtils.checkNull(reportFactory);
        this.reportFactory = reportFactory;

        // This local list shadows the parsers field, so the map is reached through this.parsers;
        // if two parsers returned the same type, the later one would replace the earlier in the
        // map.
        List<QosRequestParser<?>> parsers = Arrays.asList(
                new QosHistoricalChartRequestParser(),
                new QosSiteBwChartRequestParser()
        );
        // Index the registered parsers by the job request type they handle
        parsers.forEach(parser -> this.parsers.put(parser.getType(), parser));
    }

    @Override
    public ReportGroupParameters parse(ReportExecutionQueueEntry<?, ?> entry) {
        ValidationUtils.checkNull(entry);

        // Stays "N/A" when the spec is not a ReportExecutionQosSpec, when no request parser
        // matches, or when the matched parser returns a null report type.
        String reportName = "N/A";
        List<RestReportGroupParameters> responses = new ArrayList<>();

        ReportExecutionSpec<?> reportExecutionSpec = entry.getReportExecutionSpec();
        if (reportExecutionSpec instanceof ReportExecutionQosSpec) {
            ReportExecutionQosSpec qosSpec = (ReportExecutionQosSpec) reportExecutionSpec;
            JobRequest jobRequest = qosSpec.getJobRequest();
            // The lookup uses the exact class, so a JobRequest subclass of a registered type finds
            // no parser.
            QosRequestParser<?> qosRequestParser = parsers.get(jobRequest.getClass());
            if (qosRequestParser != null) {
                QosReportType reportType = qosRequestParser.getReportType(jobRequest);
                if (reportType != null) {
                    reportName = reportType.getDisplayName();
                }
            }
        }

        return new ReportGroupParameters(reportName, responses);
    }

}
