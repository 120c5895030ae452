/*
 * Parser for top-aggregation flow report grab requests, registered under
 * NFTopAggregationGrabRequest and reporting "aggregation" as its execution type.
 */
package com.melritix.lanet.server.telemetry.reporting.parsers;

import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;

public class NFTopAggregationGrabRequestParser extends NFReportGrabRequestParser<NFTopAggregationGrabRequest> {
    public NFTopAggregationGrabRequestParser() {
        super(NFTopAggregationGrabRequest.class);
    }

    @Override
    protected String getExecutionTypeString() {
        return "aggregation";
    }
}
