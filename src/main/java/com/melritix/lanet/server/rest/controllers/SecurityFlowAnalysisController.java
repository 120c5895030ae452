/*
 * Accepts a JSON request of source and destination addresses, ports, protocols and applications,
 * folds them into one flex search string, and queues a single flow aggregation report that uses
 * it. runReport fixes the remaining report parameters, builds a job description (name, result and
 * status URLs, the server's default time zone, visibility) with createJobInfoResponse, and hands
 * that description to a completion callback tied to a notification subject keyed by the job id.
 * The report runs asynchronously through the report execution manager, so the caller only gets
 * back a queued status with the job name and id. If the execution manager rejects the job as
 * invalid, the caller gets an empty QueueStatusResponse instead.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.time.TimeZoneUtils;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.notifications.ReportStatusSubject;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionPriority;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueState;
import com.melritix.lanet.server.core.reporting.ReportExecutionValidationException;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.resultstore.ReportResultFileGeneratorService;
import com.melritix.lanet.server.core.resultstore.ResultVisibility;
import com.melritix.lanet.server.core.resultstore.ResultVisibilityStringer;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.tech.netflow.security.SecurityFlexStringBuilder;
import com.melritix.lanet.server.rest.flow.FlowRestReportType;
import com.melritix.lanet.server.rest.parameters.DisplayFilterParameter;
import com.melritix.lanet.server.rest.parameters.EndDateParameter;
import com.melritix.lanet.server.rest.parameters.ExecutionTypeParameter;
import com.melritix.lanet.server.rest.parameters.FlexSearchParameter;
import com.melritix.lanet.server.rest.parameters.FlowDirectionParameter;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.parameters.ShouldWaitForDnsResolutionParameter;
import com.melritix.lanet.server.rest.parameters.StartDateParameter;
import com.melritix.lanet.server.rest.reports.AdHocRestReportExecutionResultCallback;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.ReportPackageDto;
import com.melritix.lanet.server.rest.reports.RestReport;
import com.melritix.lanet.server.rest.reports.RestReportExecutionResultCallback;
import com.melritix.lanet.server.rest.reports.RestReportExecutionSpec;
import com.melritix.lanet.server.rest.reports.RunningReportsManager;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.responses.ScheduleConfigResponse;
import com.melritix.lanet.server.rest.responses.SharingConfigResponse;
import com.melritix.lanet.server.rest.responses.reporting.JobInfoResponse;
import com.melritix.lanet.server.rest.responses.reporting.QueueStatusResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportInfoResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportInfoWithParametersResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/reports/security", description = "Security flow report analysis")
@Path("/reports/security")
public class SecurityFlowAnalysisController extends AuthenticatedController {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Turns a ResultVisibility value into the string stored on each job info response built by
     * createJobInfoResponse.
     */
    private static final ResultVisibilityStringer RESULT_VISBILITY_STRINGER = new ResultVisibilityStringer();
    @Context
    private RemoteServerServices remoteServerServices;
    @Context
    private SdfConfigManager configManager;

    @Context
    private ReportExecutionManager reportExecutionManager;

    @Context
    private ReportFactory reportFactory;

    @Context
    private ReportResultFileGeneratorService reportResultFileGeneratorService;

    @Context
    private RunningReportsManager runningReportsManager;

    /**
     * Base URI of the current request; used to build the result and status URLs and passed on to
     * the completion callback.
     */
    @Context
    private UriInfo uriInfo;

    @Context
    private NotificationService notificationService;

    @Context
    private JobResultsService jobResultsService;

    @Context
    private ServerNameService serverNameService;

    /**
     * Handles POST /reports/security. Every list in the request is optional: a null list is
     * skipped, null entries are dropped, blank entries are dropped from the string lists, and
     * duplicates collapse into a Set before reaching the builder. Start and end times go into the
     * report parameters as given, with no range or order check here.
     */
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @ApiOperation(value = "Runs a particular aggregation or time series on the specified reports", notes = "Returns results from about the operation(s)", response = QueueStatusResponse.class)
    public QueueStatusResponse runReport(@ApiParam(value = "The request", required = true) final ReportRequest reportRequest) {
        final SecurityFlexStringBuilder builder = new SecurityFlexStringBuilder();
        if (reportRequest.getSourceIpAddresses() != null) {
            builder.addSourceIpAddresses(reportRequest.getSourceIpAddresses().stream()
                    .filter(Objects::nonNull)
                    .filter(e -> !e.trim().isEmpty())
                    .collect(Collectors.toSet()));
        }
        if (reportRequest.getDestinationIpAddresses() != null) {
            builder.addDestinationIpAddresses(reportRequest.getDestinationIpAddresses().stream()
                    .filter(Objects::nonNull)
                    .filter(e -> !e.trim().isEmpty())
                    .collect(Collectors.toSet()));
        }
        // Ports are Integers, so only null entries are removed; values are not range-checked here.
        if (reportRequest.getSourcePorts() != null) {
            builder.addSourcePorts(reportRequest.getSourcePorts().stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet()));
        }
        if (reportRequest.getDestinationPorts() != null) {
            builder.addDestinationPorts(reportRequest.getDestinationPorts().stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet()));
        }
        if (reportRequest.getProtocols() != null) {
            builder.addProtocols(reportRequest.getProtocols().stream()
                    .filter(Objects::nonNull)
                    .filter(e -> !e.trim().isEmpty())
                    .collect(Collectors.toSet()));
        }
        if (reportRequest.getApplications() != null) {
            builder.addApplications(reportRequest.getApplications().stream()
                    .filter(Objects::nonNull)
                    .filter(e -> !e.trim().isEmpty())
                    .collect(Collectors.toSet()));
        }
        // build() runs once after all criteria are added, so the one string holds every filter. It
        // is the only request-driven filter in the report, passed as the FLEX_SEARCH parameter.
        final String flexSearchString = builder.build();

        // The report is looked up in the FLOW category by the security analysis report id and is
        // created as an AGGREGATION chart, matching the EXECUTION_TYPE parameter set below.
        final ReportResource securityAnalysisResource = reportFactory.getResource(ReportCategory.FLOW,
                FlowRestReportType.SECURITY_ANALYSIS.getReportIdString());
        final RestReport securityAnalysisReport = reportFactory.getReport(securityAnalysisResource, ChartType.AGGREGATION);

        // *** REPORT PARAMETERS ***
        final QueryParametersContainer securityAnalysisParameters = new QueryParametersContainer();
        // Apart from the dates and the flex search, the parameters are fixed. There is no display
        // filtering, the flow direction covers both inbound and outbound, and the report does not
        // wait for DNS resolution.
        securityAnalysisParameters.put(QueryParameterType.DISPLAY_FILTER, new DisplayFilterParameter(null, NFDisplayFilter.newInstance("No Display Filtering")));
        securityAnalysisParameters.put(QueryParameterType.START_DATE, new StartDateParameter(reportRequest.getStartTime(), null));
        securityAnalysisParameters.put(QueryParameterType.END_DATE, new EndDateParameter(reportRequest.getEndTime(), null));
        securityAnalysisParameters.put(QueryParameterType.FLEX_SEARCH, new FlexSearchParameter(flexSearchString, null));
        securityAnalysisParameters.put(QueryParameterType.FLOW_DIRECTION, new FlowDirectionParameter("both", "Inbound and Outbound Combined"));
        securityAnalysisParameters.put(QueryParameterType.EXECUTION_TYPE, new ExecutionTypeParameter(null, ChartType.AGGREGATION));
        securityAnalysisParameters.put(QueryParameterType.SHOULD_WAIT_FOR_DNS_RESOLUTION, new ShouldWaitForDnsResolutionParameter(false, false));

        // Binds the parameters to the requesting user. This must happen before getQueryParameters
        // is read back below to build the REST parameter map in the job description.
        securityAnalysisReport.setQueryParameters(getUsername(), securityAnalysisParameters);
        // *** REPORT PARAMETERS ***

        final List<ReportPackageDto> reportPackageDtos = new ArrayList<>();
        // The job holds exactly one report package. generateName derives the job name from this
        // list.
        reportPackageDtos.add(new ReportPackageDto(securityAnalysisReport, securityAnalysisResource));

        // A new id is made on each call. Its string form, jobId, is used in the status and result
        // URLs, in the notification subject and in the returned queue status.
        final ReportExecutionId reportExecutionId = ReportExecutionId.newId();
        final String jobId = reportExecutionId.getIdentifierString();

        final String name = ReportsControllerUtils.generateName(reportPackageDtos);

        // Fast lane is not used by this report
        final boolean useFastLaneValue = false;

        // The time zone sent with the job comes from the server's default zone at this instant. It
        // carries whether DST is in effect now, whether enabling DST is possible for the zone, and
        // the standard offset in seconds (for example, a zone whose standard time is one hour
        // ahead of UTC gives 3600).
        final Instant now = Instant.now();
        final ZoneId systemDefaultZoneId = ZoneId.systemDefault();
        final String id = systemDefaultZoneId.getId();
        final ScheduleConfigResponse.TimeZoneResponse timeZoneResponse = new ScheduleConfigResponse.TimeZoneResponse(id,
                systemDefaultZoneId.getRules().isDaylightSavings(now),
                TimeZoneUtils.isEnablingDstPossible(systemDefaultZoneId), systemDefaultZoneId.getRules().getStandardOffset(now).getTotalSeconds());

        // The REST-facing parameter map is derived from the category's parameter definitions and
        // the query parameters set above. The two trailing nulls leave the extra fields of the
        // full report info empty.
        final ReportInfoResponse reportInfoResponse = ReportFactory.getResponse(securityAnalysisResource);
        final LinkedHashMap<String, String> restApiParameters = ParameterUtils.getReportParameters(ReportFactory.getParameterMap(securityAnalysisResource.getReportCategory()),
                securityAnalysisReport.getQueryParameters());
        final ReportInfoWithParametersResponse fullReportInfoResponse = new ReportInfoWithParametersResponse(reportInfoResponse, restApiParameters, null, null);

        // No callback URL and no sharing entries are given, and isShared is false, so the job's
        // visibility is always PRIVATE.
        final JobInfoResponse jobInfoResponse = createJobInfoResponse(name,
                reportExecutionId,
                null,
                Arrays.asList(fullReportInfoResponse),
                new ArrayList<>(),
                timeZoneResponse,
                false);

        // The execution spec reuses the same name and package list as the job info and runs at
        // priority P4.
        final RestReportExecutionSpec reportExecutionSpec = new RestReportExecutionSpec(name, reportPackageDtos, ReportExecutionPriority.P4, false, serverNameService);

        // Keyed by the job id so that the notifiers held for it can be cleared
        final ReportStatusSubject notificationSubject = new ReportStatusSubject(jobId);
        // The callback receives the job description and the subject, so on completion it can
        // publish results and notify through the subject keyed by this job id.
        final RestReportExecutionResultCallback notificationCallback = new AdHocRestReportExecutionResultCallback(notificationService,
                jobResultsService,
                jobInfoResponse,
                false,
                notificationSubject,
                getUser(),
                this.uriInfo,
                reportResultFileGeneratorService);

        // performAsync only queues the job. Results arrive later through notificationCallback, not
        // through this method's return value.
        try {
            this.reportExecutionManager.performAsync(ReportExecutionClassification.REST_API_SECURITY_ANALYSIS,
                    getUser(),
                    reportExecutionId,
                    reportExecutionSpec,
                    notificationCallback);
        } catch (ReportExecutionValidationException rve) {
            // The job was never queued, so the notifiers registered under its subject are cleared
            // here. The caller then gets a QueueStatusResponse with no name or job id.
            LOGGER.warn("", rve);
            // release the notifiers registered for this job
            this.notificationService.clearNotifiers(notificationSubject);
            return new QueueStatusResponse();
        }

        // The returned time is taken after queuing, so it can differ slightly from the time
        // recorded in the job info.
        return QueueStatusResponse.newNormalQueueInstance(name, jobId, ReportExecutionQueueState.QUEUED, Instant.now());
    }

    /**
     * Fills a JobInfoResponse for one job. The result and status URLs are both derived from the
     * job id, and the time is the current instant in ISO-8601 UTC form from Instant.toString.
     * Visibility is PUBLIC when isShared is true and PRIVATE otherwise, stored as the stringer's
     * text.
     */
    private JobInfoResponse createJobInfoResponse(final String name,
                                                  final ReportExecutionId reportExecutionId,
                                                  final String callback,
                                                  final List<ReportInfoWithParametersResponse> fullReportInfoResponses,
                                                  final List<SharingConfigResponse> sharingConfig,
                                                  final ScheduleConfigResponse.TimeZoneResponse timeZone,
                                                  final boolean isShared) {
        final String jobId = reportExecutionId.getIdentifierString();
        final JobInfoResponse jobInfo = new JobInfoResponse();
        jobInfo.setName(name);
        jobInfo.setReports(fullReportInfoResponses);
        jobInfo.setSharingConfig(sharingConfig);
        jobInfo.setCallback(callback);
        jobInfo.setResult(getResultsUrl(jobId));
        jobInfo.setStatus(getStatusUrl(jobId));
        jobInfo.setTimeZone(timeZone);
        jobInfo.setTime(Instant.now().toString());
        final ResultVisibility visbility = isShared ?
                ResultVisibility.PUBLIC :
                ResultVisibility.PRIVATE;
        jobInfo.setVisibility(RESULT_VISBILITY_STRINGER.toString(visbility));
        return jobInfo;
    }

    /**
     * Uses the same result URL scheme as ReportsResultsController, so the link points at that
     * controller's resource.
     */
    private String getResultsUrl(final String jobId) {
        return ReportsResultsController.getResultsUrl(uriInfo, jobId);
    }

    private String getStatusUrl(final String jobId) {
        final String resultsUrl = uriInfo.getBaseUriBuilder()
                .path(UriBuilder.fromResource(ReportQueueController.class).build().getPath())
                .path(jobId)
                .build()
                .toASCIIString();
        return resultsUrl;
    }

    /**
     * JSON body of runReport, bound through its getters and setters. Absent times default to 0 and
     * absent lists stay null, which runReport treats as "no criterion of this kind".
     */
    public static class ReportRequest {
        private long startTime;
        private long endTime;
        private List<String> sourceIpAddresses;
        private List<String> destinationIpAddresses;
        private List<Integer> sourcePorts;
        private List<Integer> destinationPorts;
        private List<String> protocols;
        private List<String> applications;

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public List<String> getSourceIpAddresses() {
            return sourceIpAddresses;
        }

        public void setSourceIpAddresses(List<String> ipAddresses) {
            this.sourceIpAddresses = ipAddresses;
        }

        public List<String> getDestinationIpAddresses() {
            return destinationIpAddresses;
        }

        public void setDestinationIpAddresses(List<String> destinationIpAddresses) {
            this.destinationIpAddresses = destinationIpAddresses;
        }

        public List<Integer> getSourcePorts() {
            return sourcePorts;
        }

        public void setSourcePorts(List<Integer> ports) {
            this.sourcePorts = ports;
        }

        public List<Integer> getDestinationPorts() {
            return destinationPorts;
        }

        public void setDestinationPorts(List<Integer> destinationPorts) {
            this.destinationPorts = destinationPorts;
        }

        public List<String> getProtocols() {
            return protocols;
        }

        public void setProtocols(List<String> protocols) {
            this.protocols = protocols;
        }

        public List<String> getApplications() {
            return applications;
        }

        public void setApplications(List<String> applications) {
            this.applications = applications;
        }
    }
}
