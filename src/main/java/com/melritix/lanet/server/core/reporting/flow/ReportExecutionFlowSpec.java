/*
 * Wraps one NFRequest and an optional progress subscriber as the input for a flow report
 * execution. getName builds a readable label. When a parser is registered for the request's exact
 * class and it reports a report type, that type prefixes the request's class name and request
 * type. The processing task reads the request and subscriber back through the getters.
 */
package com.melritix.lanet.server.core.reporting.flow;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.command.NFSystemRefreshProgressSubscriber;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.server.core.reporting.ReportExecutionSpec;
import com.melritix.lanet.server.telemetry.reporting.parsers.NFRequestParser;
import com.melritix.lanet.server.telemetry.reporting.parsers.NFTimeSeriesGrabRequestParser;
import com.melritix.lanet.server.telemetry.reporting.parsers.NFTopAggregationGrabRequestParser;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public class ReportExecutionFlowSpec implements ReportExecutionSpec<CommandResult> {

    private final NFRequest nfRequest;
    private final NFSystemRefreshProgressSubscriber nfSystemRefreshProgressSubscriber;

    /**
     * Immutable map from request class to the parser handling it, keyed by each parser's getType;
     * the raw cast bridges the wildcard parser types to the map's declared type. Only the
     * time-series grab and top-aggregation grab parsers are registered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final Map<Class<? extends NFRequest>, NFRequestParser<?>> NF_REQUEST_TO_REPORT_TYPE_PARSER_MAP =
            (Map) Stream.of(new NFTimeSeriesGrabRequestParser(), new NFTopAggregationGrabRequestParser())
                    .collect(ImmutableCollectors.toImmutableMap(NFRequestParser::getType, Function.identity()));


    /**
     * Constructor  for ReportExecutionFlowSpec
     */
    public ReportExecutionFlowSpec(NFRequest nfRequest, NFSystemRefreshProgressSubscriber nfSystemRefreshProgressSubscriber) {
        ValidationUtils.checkNull(nfRequest);
        this.nfRequest = nfRequest;
        // Unlike the request, the subscriber is not validated and may be null.
        this.nfSystemRefreshProgressSubscriber = nfSystemRefreshProgressSubscriber;
    }

    @Override
    public String getName() {
        // Lookup uses the runtime class exactly, so a request subclass without its own entry takes
        // the fallback label.
        NFRequestParser<?> nfRequestParser = NF_REQUEST_TO_REPORT_TYPE_PARSER_MAP.get(nfRequest.getClass());
        if (nfRequestParser != null) {
            ReportTypeDto reportType = nfRequestParser.getReportType(nfRequest);
                if (reportType != null) {
                    return reportType + " - " + nfRequest.getClass().getSimpleName() + " - " + nfRequest.getType();
                }
        }
        // Used both when no parser matches and when the parser yields no report type, for example
        // "NFTimeSeriesGrabRequest - " followed by the request type.
        return nfRequest.getClass().getSimpleName() + " - " + nfRequest.getType();
    }

    public NFRequest getNfRequest() {
        return nfRequest;
    }

    public NFSystemRefreshProgressSubscriber getNfSystemRefreshProgressSubscriber() {
        return nfSystemRefreshProgressSubscriber;
    }
}
