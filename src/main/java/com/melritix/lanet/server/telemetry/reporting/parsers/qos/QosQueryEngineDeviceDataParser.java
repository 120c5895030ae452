/*
 * Derives report group parameters for a QoS query-engine device-data spec. Only the report name is
 * filled, taken from the display name of the spec's QoS report type, and the response list is
 * always empty.
 */
package com.melritix.lanet.server.telemetry.reporting.parsers.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueEntry;
import com.melritix.lanet.server.core.reporting.ReportExecutionSpec;
import com.melritix.lanet.server.core.reporting.qos.ReportExecutionQosQueryEngineReportDeviceDataSpec;
import com.melritix.lanet.server.telemetry.reporting.ReportGroupParameters;
import com.melritix.lanet.server.telemetry.reporting.parsers.ReportGroupParametersParser;
import com.melritix.lanet.server.telemetry.reporting.parsers.RestReportGroupParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ReportExecutionQosQueryEngineReportDeviceDataSpec} parser
 */
public class QosQueryEngineDeviceDataParser implements ReportGroupParametersParser {

    @Override
    public ReportGroupParameters parse(ReportExecutionQueueEntry<?, ?> entry) {
        ValidationUtils.checkNull(entry);

        // Falls back to "N/A" when the spec is of another type or its QoS report type is null;
        // unlike the REST parser, no warning is logged in either case.
        String reportName = "N/A";
        List<RestReportGroupParameters> responses = new ArrayList<>();

        ReportExecutionSpec<?> reportExecutionSpec = entry.getReportExecutionSpec();
        if (reportExecutionSpec instanceof ReportExecutionQosQueryEngineReportDeviceDataSpec) {
            ReportExecutionQosQueryEngineReportDeviceDataSpec qosSpec = (ReportExecutionQosQueryEngineReportDeviceDataSpec) reportExecutionSpec;
            QosReportType qosReportType = qosSpec.getQosReportType();
            // Guards against specs that have no report type, which would otherwise fail on the
            // display name lookup.
            if (qosReportType != null) {
                reportName = qosReportType.getDisplayName();
            }
        }

        return new ReportGroupParameters(reportName, responses);
    }
}
