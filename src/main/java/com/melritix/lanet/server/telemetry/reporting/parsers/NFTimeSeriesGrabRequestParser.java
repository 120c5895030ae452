/*
 * Parser for time-series flow report grab requests, registered under NFTimeSeriesGrabRequest and
 * reporting "timeseries" as its execution type.
 */
package com.melritix.lanet.server.telemetry.reporting.parsers;

import com.melritix.lanet.remote.netflow.request.report.NFTimeSeriesGrabRequest;

public class NFTimeSeriesGrabRequestParser extends NFReportGrabRequestParser<NFTimeSeriesGrabRequest> {
    public NFTimeSeriesGrabRequestParser() {
        super(NFTimeSeriesGrabRequest.class);
    }

    @Override
    protected String getExecutionTypeString() {
        return "timeseries";
    }
}
