/*
 * Turns a report queue entry event into ReportQueueTelemetryData with two parts: execution
 * metadata read directly from the event, and report group parameters produced by a parser chosen
 * by spec type. The constructor registers one ReportGroupParametersParser for each of four spec
 * classes and hands the ReportFactory to the flow and QoS parsers. parse builds the metadata and
 * then asks parseReportGroupParameters to pick the parser. The parser map is filled once in the
 * constructor and only read afterwards.
 */
package com.melritix.lanet.server.telemetry.reporting.parsers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionOrigin;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueEntry;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueEntryEvent;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueState;
import com.melritix.lanet.server.core.reporting.ReportExecutionSpec;
import com.melritix.lanet.server.core.reporting.ReportExecutionUtils;
import com.melritix.lanet.server.core.reporting.flow.ReportExecutionFlowSpec;
import com.melritix.lanet.server.core.reporting.qos.ReportExecutionQosQueryEngineReportDeviceDataSpec;
import com.melritix.lanet.server.core.reporting.qos.ReportExecutionQosSpec;
import com.melritix.lanet.server.core.resultstore.ReportExecutionQueueStateStringer;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.RestReportExecutionSpec;
import com.melritix.lanet.server.telemetry.reporting.ReportExecutionMetadata;
import com.melritix.lanet.server.telemetry.reporting.ReportGroupParameters;
import com.melritix.lanet.server.telemetry.reporting.ReportQueueTelemetryData;
import com.melritix.lanet.server.telemetry.reporting.parsers.qos.QosQueryEngineDeviceDataParser;
import com.melritix.lanet.server.telemetry.reporting.parsers.qos.QosReportGroupParametersParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The ReportExecutionQueueEntryEvent parser is invoked to transform
 * reporting datasets into {@link ReportQueueTelemetryData}.
 */
public class ReportExecutionQueueEntryParser {

    /**
     * Keyed by the exact runtime class of a spec, so a subclass of a registered spec type finds no
     * parser and gets empty parameters.
     */
    private final Map<Class<? extends ReportExecutionSpec<?>>, ReportGroupParametersParser> parsers = new HashMap<>();
    /**
     * Static, so one stringer is shared by every instance of this parser.
     */
    private static final ReportExecutionQueueStateStringer QUEUE_STATE_STRINGER = new ReportExecutionQueueStateStringer();

    public ReportExecutionQueueEntryParser(ReportFactory reportFactory) {
        ValidationUtils.checkNull(reportFactory);
        parsers.put(RestReportExecutionSpec.class, new RestReportGroupParametersParser());
        parsers.put(ReportExecutionFlowSpec.class, new FlowReportGroupParametersParser(reportFactory));
        parsers.put(ReportExecutionQosSpec.class, new QosReportGroupParametersParser(reportFactory));
        parsers.put(ReportExecutionQosQueryEngineReportDeviceDataSpec.class, new QosQueryEngineDeviceDataParser());
    }

    public ReportQueueTelemetryData parse(ReportExecutionQueueEntryEvent event) {
        ValidationUtils.checkNull(event);

        String queueName = event.getQueueName();
        ReportExecutionQueueEntry<?, ?> entry = event.getEntryState().getEntry();
        ReportExecutionId reportExecutionId = entry.getReportExecutionId();
        ReportExecutionSpec<?> reportExecutionSpec = entry.getReportExecutionSpec();
        ReportExecutionOrigin origin = ReportExecutionUtils.getOrigin(event);

        // Records the spec by its simple class name, the queue state as text from the shared
        // stringer, and the entry's time as epoch milliseconds.
        ReportExecutionMetadata executionMetadata = new ReportExecutionMetadata(reportExecutionId.getIdentifierString(),
                "",
                queueName,
                reportExecutionSpec.getClass().getSimpleName(),
                QUEUE_STATE_STRINGER.toString(event.getEntryState().getQueueState()),
                event.getEntryState().getTime().toEpochMilli(),
                origin.toString());

        ReportGroupParameters reportParameters = parseReportGroupParameters(entry, event.getEntryState().getQueueState());

        return new ReportQueueTelemetryData(executionMetadata, reportParameters);
    }

    /**
     * Parameters are parsed only for entries in the QUEUED state that have a registered parser.
     * For example, a RestReportExecutionSpec entry in QUEUED goes to
     * RestReportGroupParametersParser. The same entry in any other state, or a spec class with no
     * entry in the map, gets a new ReportGroupParameters from its no-argument constructor.
     */
    private ReportGroupParameters parseReportGroupParameters(ReportExecutionQueueEntry<?, ?> entry, ReportExecutionQueueState reportExecutionQueueState) {
        ReportExecutionSpec<?> reportExecutionSpec = entry.getReportExecutionSpec();
        ReportGroupParametersParser parser = parsers.get(reportExecutionSpec.getClass());
        if (parser != null && reportExecutionQueueState == ReportExecutionQueueState.QUEUED) {
            ReportGroupParameters parsedParameters = parser.parse(entry);
            return parsedParameters;
        }
        return new ReportGroupParameters();
    }
}
