/*
 * Builds the report name and parameter list for a flow report queue entry. It unwraps the entry's
 * flow spec and picks an NFRequestParser by the exact class of the NF request. It then maps the
 * request's report type to a standard flow report id and looks up that report's resource to get
 * its name, required parameters and info response. The result always carries a name, "N/A" when no
 * parser matched, and a list of zero or one RestReportGroupParameters.
 */
package com.melritix.lanet.server.telemetry.reporting.parsers;

import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueEntry;
import com.melritix.lanet.server.core.reporting.ReportExecutionSpec;
import com.melritix.lanet.server.core.reporting.flow.ReportExecutionFlowSpec;
import com.melritix.lanet.server.rest.flow.FlowReportFactory;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.resources.FlowReportResource;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.responses.reporting.ReportInfoResponse;
import com.melritix.lanet.server.telemetry.reporting.ReportGroupParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class FlowReportGroupParametersParser implements ReportGroupParametersParser {
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Keyed by exact request class. The lookup uses getClass(), so a subclass of a registered
     * request type finds no parser.
     */
    private final Map<Class<? extends NFRequest>, NFRequestParser<?>> parsers = new HashMap<>();
    private final ReportFactory reportFactory;

    public FlowReportGroupParametersParser(ReportFactory reportFactory) {
        checkNull(reportFactory);
        this.reportFactory = reportFactory;
        List<NFRequestParser<?>> parsers = Arrays.asList(new NFTimeSeriesGrabRequestParser(),
                new NFTopAggregationGrabRequestParser());
        // Each parser is stored under its getType(). If two parsers declared the same class, only
        // the later one would remain.
        parsers.forEach(parser -> this.parsers.put(parser.getType(), parser));
    }

    @Override
    public ReportGroupParameters parse(ReportExecutionQueueEntry<?, ?> entry) {
        checkNull(entry);
        String reportName = "N/A";
        List<RestReportGroupParameters> responses = new ArrayList<>();
        ReportExecutionSpec<?> reportExecutionSpec = entry.getReportExecutionSpec();
        if (reportExecutionSpec instanceof ReportExecutionFlowSpec) {
            ReportExecutionFlowSpec flowSpec = (ReportExecutionFlowSpec) reportExecutionSpec;
            NFRequest nfRequest = flowSpec.getNfRequest();
            NFRequestParser<? extends NFRequest> nfRequestParser = parsers.get(nfRequest.getClass());
            if (nfRequestParser != null) {
                ReportTypeDto reportTypeDto = nfRequestParser.getReportType(nfRequest);
                reportName = reportTypeDto.getDisplayName();
                // A null id means the report type has no standard flow report, so the name stays
                // the display name and no parameters are added.
                String reportId = FlowReportFactory.getIdForStandardReport(reportTypeDto);
                if (reportId != null) {
                    ReportResource reportResource = reportFactory.getResource(ReportCategory.FLOW, reportId);
                    // Prefers the name from the flow report definition. Any other resource,
                    // including null, keeps the display name.
                    if (reportResource instanceof FlowReportResource) {
                        reportName = ((FlowReportResource) reportResource).getReportDefinition().getReportName();
                    } else {
                        reportName = reportTypeDto.getDisplayName();
                    }
                    // Only a resource that was found yields an entry: one element holding that
                    // report's required parameters mapped to the request's values.
                    if (reportResource != null) {
                        Set<QueryParameterType<?>> requiredParameters = reportResource.getRequiredParameters();
                        LinkedHashMap<String, String> reportParameters = nfRequestParser.getReportParameters(nfRequest, requiredParameters);
                        ReportInfoResponse response = ReportFactory.getResponse(reportResource);
                        responses.add(new RestReportGroupParameters(response, reportParameters));
                    }
                }
            }
        } else {
            // Specs that are not flow specs are logged and still produce a result named "N/A" with
            // an empty list.
            LOGGER.warn("Unable to parse group parameters, unexpected spec type: " + reportExecutionSpec.getClass().getName());
        }
        return new ReportGroupParameters(reportName, responses);
    }
}
