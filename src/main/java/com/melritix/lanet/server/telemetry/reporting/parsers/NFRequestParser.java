/*
 * Contract for turning one NF request class into a report type and named report parameters.
 */
package com.melritix.lanet.server.telemetry.reporting.parsers;

import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.LinkedHashMap;
import java.util.Set;

public interface NFRequestParser<T extends NFRequest> {
    /**
     * Class used as the exact lookup key when FlowReportGroupParametersParser registers this
     * parser.
     */
    Class<T> getType();

    ReportTypeDto getReportType(NFRequest request);

    LinkedHashMap<String, String> getReportParameters(NFRequest request, Set<QueryParameterType<?>> requiredParameters);
}
