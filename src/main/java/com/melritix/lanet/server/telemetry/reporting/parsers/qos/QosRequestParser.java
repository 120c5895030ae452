package com.melritix.lanet.server.telemetry.reporting.parsers.qos;

import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.remote.request.JobRequest;

/**
 * Parses a {@link JobRequest} of a specific type
 *
 * @param <T> job request type
 */
public interface QosRequestParser<T extends JobRequest> {

    /**
     * Returns the type of job handled by the parser
     */
    Class<T> getType();

    /**
     * Returns the qos report type associated to the request
     */
    QosReportType getReportType(JobRequest jobRequest);

}
