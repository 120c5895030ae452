/*
 * Builds report group parameters for a REST report execution: the spec's name becomes the report
 * type, and each of its report packages adds one RestReportGroupParameters entry. It relies only
 * on static ReportFactory and ParameterUtils calls, so it needs no constructor arguments.
 */
package com.melritix.lanet.server.telemetry.reporting.parsers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueEntry;
import com.melritix.lanet.server.core.reporting.ReportExecutionSpec;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.ReportPackageDto;
import com.melritix.lanet.server.rest.reports.RestReportExecutionSpec;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.responses.reporting.ReportInfoResponse;
import com.melritix.lanet.server.telemetry.reporting.ReportGroupParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses a {@link RestReportExecutionSpec} into {@link ReportGroupParameters}
 */
public class RestReportGroupParametersParser implements ReportGroupParametersParser {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public ReportGroupParameters parse(ReportExecutionQueueEntry<?, ?> entry) {
        ValidationUtils.checkNull(entry);

        // Stays "N/A" when the spec is not a RestReportExecutionSpec; in that case a warning is
        // logged and an empty response list is returned.
        String reportType = "N/A";
        List<RestReportGroupParameters> responses = new ArrayList<>();

        ReportExecutionSpec<?> reportExecutionSpec = entry.getReportExecutionSpec();
        if (reportExecutionSpec instanceof RestReportExecutionSpec) {
            RestReportExecutionSpec restSpec = (RestReportExecutionSpec) reportExecutionSpec;
            reportType = restSpec.getName();

            Collection<ReportPackageDto> reportPackages = restSpec.getReportPackages();
            // Adds one entry per package in the collection's iteration order, so a spec with three
            // packages yields a list of three, and a spec with no packages yields an empty list
            // under the spec's name.
            for (ReportPackageDto reportPackageDto : reportPackages) {
                ReportResource reportResource = reportPackageDto.getReportResource();
                // Combines the parameter map ReportFactory holds for the resource's report
                // category with the query parameters of the package's REST report.
                LinkedHashMap<String, String> restApiParameters =
                        ParameterUtils.getReportParameters(ReportFactory.getParameterMap(reportResource.getReportCategory()),
                                reportPackageDto.getRestReport().getQueryParameters());
                ReportInfoResponse response = ReportFactory.getResponse(reportResource);
                responses.add(new RestReportGroupParameters(response, restApiParameters));
            }
        } else {
            LOGGER.warn("Unable to parse group parameters, unexpected spec type: " + reportExecutionSpec.getClass().getName());
        }

        return new ReportGroupParameters(reportType, responses);
    }

}
