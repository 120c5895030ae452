package com.melritix.lanet.server.telemetry.reporting.parsers;

import com.melritix.lanet.server.core.reporting.ReportExecutionQueueEntry;
import com.melritix.lanet.server.telemetry.reporting.ReportGroupParameters;

/**
 * Transforms an incoming {@link ReportExecutionQueueEntry} into
 * {@link ReportGroupParameters}
 */
public interface ReportGroupParametersParser {

    /**
     * @param entry the report queue entry
     * @return parsed report group parameters
     */
    ReportGroupParameters parse(ReportExecutionQueueEntry<?, ?> entry);

}
