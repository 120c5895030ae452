/*
 * Wraps one flow report and decides, per request, whether that report or an equivalent analytics
 * report runs. resolveReport returns the wrapped report when the static transparency flag is off
 * or an InvalidParameterException occurs. Otherwise the REPORT_EXECUTION_PLATFORM value forces one
 * side, or for AUTO, findBestExecutionPlatform weighs required parameters, a transparency
 * evaluator and a ping of the analytics channel. Chart types, required parameter types and
 * validators are taken from the wrapped report in every case. When AUTO picks analytics it sets a
 * flag that makes getAdditionalMetadata add a platform entry.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.server.analytics.config.AnalyticsChannelManager;
import com.melritix.lanet.server.analytics.config.AnalyticsConnectionException;
import com.melritix.lanet.server.analytics.config.AnalyticsConnectionUtils;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.parameters.ReportExecutionPlatform;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.reports.AbstractDelegateRestReport;
import com.melritix.lanet.server.rest.reports.MetadataResponseType;
import com.melritix.lanet.server.rest.reports.RestReport;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportBuildingService;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportDetails;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportMatcher;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportSupportedOptions;
import com.melritix.lanet.server.rest.reports.analytics.evaluators.TransparencyEvaluator;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportGenericMetadataResponse;

import io.grpc.ManagedChannel;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

/**
 * A wrapper for flow reports that can be run in LiveNA when report transparency is
 * enabled.
 */
public class FlowDelegatedReport extends AbstractDelegateRestReport
{
    private final FlowReport<?> flowReport;
    private final AnalyticsReportBuildingService analyticsReportBuildingService;
    private final AnalyticsChannelManager analyticsChannelManager;
    /**
     * Set only by findBestExecutionPlatform when it picks the analytics report; the ANALYTICS
     * branch of resolveReport leaves it false, and nothing in this class resets it.
     */
    private boolean ranInAnalyticsPlatform = false;

    public FlowDelegatedReport(FlowReport<?> flowReport, AnalyticsReportBuildingService analyticsReportBuildingService,
            AnalyticsChannelManager analyticsChannelManager)
    {
        ValidationUtils.checkNull(flowReport);
        ValidationUtils.checkNull(analyticsReportBuildingService);
        ValidationUtils.checkNull(analyticsChannelManager);

        this.flowReport = flowReport;
        this.analyticsReportBuildingService = analyticsReportBuildingService;
        this.analyticsChannelManager = analyticsChannelManager;
    }

    @Override
    public List<ChartType> getSupportedChartTypes()
    {
        return this.flowReport.getSupportedChartTypes();
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes()
    {
        // A new LinkedHashSet keeps the wrapped report's order while letting callers change the
        // returned set without touching the flow report's own set.
        return new LinkedHashSet<>(this.flowReport.getRequiredParameterTypes());
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        // A fresh ArrayList for the same reason.
        return new ArrayList<>(this.flowReport.getRequiredValidators());
    }

    @Override
    protected RestReport resolveReport(QueryParametersContainer parametersContainer)
    {
        ValidationUtils.checkNull(parametersContainer);

        // With the static transparency flag off, the platform parameter is never read.
        if (!FlowReportFactory.REPORT_TRANSPARENCY_ENABLED)
        {
            // Transparency is disabled, so always run the FlowReport instance.
            return flowReport;
        }

        // Any InvalidParameterException thrown inside this try, including from the AUTO search,
        // ends in the flow report being run instead.
        try
        {
            final ReportExecutionPlatform executionPlatform = getValue(QueryParameterType.REPORT_EXECUTION_PLATFORM);

            RestReport report;
            switch (executionPlatform)
            {
                case LIVENX:
                    return flowReport;
                // ANALYTICS has no fallback: a missing equivalent report or a server that is not
                // connected both give BAD_REQUEST instead of running the flow report.
                case ANALYTICS:
                    // Analytics should run and all validations will throw exceptions if it cannot.
                    final AnalyticsReportDetails reportDetails = findEquivalentAnalyticsReport(flowReport);
                    if (reportDetails == null)
                    {
                        throw createException(Response.Status.BAD_REQUEST,
                                "This report cannot be executed in " + executionPlatform.getDisplayValue());
                    }
                    else if (!isAnalyticsServerConnected(analyticsChannelManager))
                    {
                        throw createException(Response.Status.BAD_REQUEST, "LiveNA is not connected");
                    }
                    return reportDetails.getAnalyticsReport();
                case AUTO:
                    report = findBestExecutionPlatform(parametersContainer);
                    break;
                // A platform value without a case here gives INTERNAL_SERVER_ERROR.
                default:
                    throw createException(Response.Status.INTERNAL_SERVER_ERROR,
                            "Unknown Report Execution Platform: " + executionPlatform.getDisplayValue());
            }
            return report;
        }
        catch (InvalidParameterException e)
        {
            return flowReport;
        }
    }

    public FlowReport<?> getFlowReport()
    {
        return flowReport;
    }

    private RestReport findBestExecutionPlatform(QueryParametersContainer parametersContainer)
    {
        ValidationUtils.checkNull(parametersContainer);

        // The flow report runs in four cases: there is no equivalent analytics report, analytics
        // needs a parameter type the flow report does not require, the evaluator rejects the
        // request, or the server fails its ping. Example: if the flow report requires {A, B} and
        // analytics requires {A, C}, containsAll is false and the flow report runs.
        final AnalyticsReportDetails reportDetails = findEquivalentAnalyticsReport(flowReport);
        if (reportDetails == null)
        {
            return flowReport;
        }

        final RestReport analyticsReport = reportDetails.getAnalyticsReport();
        final Set<QueryParameterType<?>> flowReportRequiredParameter = flowReport.getRequiredParameterTypes();
        final Set<QueryParameterType<?>> analyticsRequiredParameters = analyticsReport.getRequiredParameterTypes();

        if (!flowReportRequiredParameter.containsAll(analyticsRequiredParameters))
        {
            return flowReport;
        }

        final AnalyticsReportSupportedOptions supportedOptions = reportDetails.getSupportedOptions();
        // The evaluator is built from the analytics report's supported options and the flow
        // report's required parameters, then judges this user's parameters.
        final TransparencyEvaluator evaluator = analyticsReportBuildingService.getTransparencyEvaluator(
                supportedOptions,
                flowReportRequiredParameter);

        if (evaluator.evaluate(getUsername(), parametersContainer))
        {
            // The ping is made only after the evaluator accepts, and a failed ping falls back
            // silently, unlike the BAD_REQUEST of the ANALYTICS branch.
            if (!isAnalyticsServerConnected(analyticsChannelManager))
            {
                // "Silent Fallback"
                return flowReport;
            }
            ranInAnalyticsPlatform = true;
            return analyticsReport;
        }
        else
        {
            return flowReport;
        }
    }

    private AnalyticsReportDetails findEquivalentAnalyticsReport(FlowReport<?> flowReport)
    {
        ValidationUtils.checkNull(flowReport);

        // Matching is by the report type on the wrapped report's resource; a null result means no
        // analytics equivalent, which both callers check.
        final ReportTypeDto reportType = flowReport.getReportResource().getReportTypeDto();

        return AnalyticsReportMatcher.getEquivalentReport(reportType, analyticsReportBuildingService);
    }

    @Override
    protected List<MetaDataResponse> getAdditionalMetadata()
    {
        // Adds one generic Platform entry only when AUTO chose analytics; otherwise the list is
        // empty.
        if (ranInAnalyticsPlatform)
        {
            final MetaDataResponse platform = new MetaDataResponse(MetadataResponseType.GENERIC.getFieldName(),
                    new ReportGenericMetadataResponse("Platform", "LiveNA"));

            return Collections.singletonList(platform);
        }
        else
        {
            return Collections.emptyList();
        }
    }

    private static boolean isAnalyticsServerConnected(AnalyticsChannelManager analyticsChannelManager)
    {
        // A null channel counts as not connected without a ping; otherwise every call pings, and
        // AnalyticsConnectionException means not connected.
        final ManagedChannel managedChannel = analyticsChannelManager.getManagedChannel();
        if (managedChannel == null)
        {
            return false;
        }
        try
        {
            AnalyticsConnectionUtils.ping(managedChannel);
            return true;
        }
        catch (AnalyticsConnectionException e)
        {
            return false;
        }
    }

    private static JsonRestApiException createException(Response.Status status, String message)
    {
        ValidationUtils.checkNull(message);

        // Only the first line is shown to the user, while the full text stays as the message.
        // Example: "No match" followed by a newline and "details" gives the user message "No
        // match"; a message without a newline is used whole.
        final String userMessage = !message.contains("\n") ? message : message.split("\n")[0];

        // The exception is thrown here rather than returned, so call sites written as throw
        // createException(...) end in this throw; the return type lets them read as throw
        // statements.
        throw new JsonRestApiException(status, message, userMessage, HttpRestApiBundleActivator.getSwaggerPath());
    }
}
