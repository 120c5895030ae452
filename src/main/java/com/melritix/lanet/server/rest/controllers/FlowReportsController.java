/*
 * Serves the flow-report REST endpoints: it lists the flow reports, describes one report, runs
 * reports synchronously and exports one report's results as CSV. Every run path follows the same
 * steps. Each ReportExecutionRequest is serialized to JSON with the injected ObjectMapper and
 * wrapped in a ReportRequestDto tagged with the FLOW category. ReportsControllerUtils and
 * ReportFactory then turn those DTOs into ReportPackageDtos, which are executed with the current
 * user, the running-reports manager, the execution manager and the server name service. The JSON
 * endpoints get parsed response objects back. The CSV endpoints instead collect the successful
 * AggregationResultsResources themselves and rethrow the first failure they find. The JAX-RS
 * @Context fields are the only state, and REPORT_CATEGORY pins every factory and utility call here
 * to flow reports.
 */
package com.melritix.lanet.server.rest.controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.GenericExceptionMapper;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.flow.FlowExecutionRequest;
import com.melritix.lanet.server.rest.flow.ReportExecutionRequest;
import com.melritix.lanet.server.rest.parameters.AggregationResponseType;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.ResultsViewParameter;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.ReportHrefGenerator;
import com.melritix.lanet.server.rest.reports.ReportPackageDto;
import com.melritix.lanet.server.rest.reports.RestReportExecutionResults;
import com.melritix.lanet.server.rest.reports.RunningReportsManager;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.responses.reporting.AggregationDataCsvUtils;
import com.melritix.lanet.server.rest.responses.reporting.AggregationMultipleRequestResultsResponse;
import com.melritix.lanet.server.rest.responses.reporting.AggregationMultipleResultsResponse;
import com.melritix.lanet.server.rest.responses.reporting.BasicAggregationDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.DetailedAggregationDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.MultipleReportInfoResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportInfoResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Providers;

/**
 * Mounted at /reports/flow. getUsername and getUser, used by both execution helpers, are inherited
 * from AuthenticatedController, so every run is attributed to the authenticated caller.
 */
@Api(value = "/reports/flow", description = "The different reports on flow data that can be ran")
@Path("/reports/flow")
public class FlowReportsController extends AuthenticatedController {
    /**
     * Passed to the factory, to the href and resource lookups and to every ReportRequestDto, so an
     * id given to this controller is only ever resolved among flow reports.
     */
    private static final ReportCategory REPORT_CATEGORY = ReportCategory.FLOW;

    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String DEVICE_SERIAL = "deviceSerial";
    public static final String INTERFACE = "interface";
    public static final String DIRECTION = "direction";
    public static final String FLOW_TYPE = "flowType";
    public static final String SORT_BY = "sortBy";
    public static final String FLEX_SEARCH = "flexSearch";
    public static final String BUSINESS_HOURS = "businessHours";
    public static final String FLOW_BIN_DURATION = "binDuration";
    public static final String SITE = "site";
    public static final String EXECUTION_TYPE = "executionType";

    /**
     * VIEW is the name RESULTS_VIEW maps to in PARAMETER_MAP, and it matches the view query
     * parameter of run, which defaults to detailed.
     */
    public static final String REQUESTS = "requests";
    public static final String VIEW = "view";
    public static final String REPORT_ID = "reportId";

    /**
     * TICKET and USE_FAST_LANE name query parameters that the run endpoints read directly. Neither
     * has an entry in PARAMETER_MAP, so neither is among the names handed to ReportInfoResponse.
     */
    public static final String DISPLAY_FILTER = "displayFilter";
    public static final String OTHER_AGGREGATION = "otherAggregation";
    public static final String TOP_ANALYSIS_DISPLAY_TYPE = "topAnalysisDisplayType";
    public static final String TOP_ANALYSIS_LIMIT = "topAnalysisLimit";
    public static final String TICKET = "ticket";
    public static final String USE_FAST_LANE = "useFastLane";
    public static final String SHOULD_WAIT_FOR_DNS_RESOLUTION = "shouldWaitForDnsResolution";
    public static final String REPORT_EXECUTION_PLATFORM = "reportExecutionPlatform";
    public static final String TIME_ZONE = "timeZone";

    /**
     * Maps each QueryParameterType a flow report may take to the query parameter name this
     * controller uses for it. getAggregationInfoById passes it to ReportInfoResponse together with
     * the report resource.
     */
    public static final Map<QueryParameterType<?>, String> PARAMETER_MAP;

    static {
        // The map is filled in one place inside the static initializer and frozen at the end, so
        // the final PARAMETER_MAP is assigned exactly once, before any request is served.
        ImmutableMapBuilder<QueryParameterType<?>, String> builder = new ImmutableMapBuilder<>();
        builder.put(QueryParameterType.START_DATE, START_TIME);
        builder.put(QueryParameterType.END_DATE, END_TIME);
        builder.put(QueryParameterType.DEVICE_SERIAL, DEVICE_SERIAL);
        builder.put(QueryParameterType.DEVICE_INTERFACE, INTERFACE);
        builder.put(QueryParameterType.FLOW_DIRECTION, DIRECTION);
        builder.put(QueryParameterType.FLOW_TYPE, FLOW_TYPE);
        builder.put(QueryParameterType.TOTAL_DATA_SORT_BY, SORT_BY);
        builder.put(QueryParameterType.FLEX_SEARCH, FLEX_SEARCH);
        // RESULTS_VIEW is not a report filter like the other entries; it selects the basic or
        // detailed response shape, yet it is still listed so the info response names it.
        builder.put(QueryParameterType.RESULTS_VIEW, VIEW);
        builder.put(QueryParameterType.EXECUTION_TYPE, EXECUTION_TYPE);

        builder.put(QueryParameterType.DISPLAY_FILTER, DISPLAY_FILTER);
        builder.put(QueryParameterType.BUSINESS_HOURS, BUSINESS_HOURS);
        // FLOW_BIN_DURATION maps to binDuration, which run and both CSV endpoints default to auto.
        builder.put(QueryParameterType.FLOW_BIN_DURATION, FLOW_BIN_DURATION);

        builder.put(QueryParameterType.TOP_ANALYSIS_DISPLAY_TYPE, TOP_ANALYSIS_DISPLAY_TYPE);
        builder.put(QueryParameterType.TOP_ANALYSIS_LIMIT, TOP_ANALYSIS_LIMIT);
        builder.put(QueryParameterType.SITE, SITE);
        builder.put(QueryParameterType.OTHER_AGGREGATION_PARAMETER, OTHER_AGGREGATION);
        // The last three entries have no matching @QueryParam on the GET endpoints of this class.
        builder.put(QueryParameterType.SHOULD_WAIT_FOR_DNS_RESOLUTION, SHOULD_WAIT_FOR_DNS_RESOLUTION);
        builder.put(QueryParameterType.REPORT_EXECUTION_PLATFORM, REPORT_EXECUTION_PLATFORM);
        builder.put(QueryParameterType.TIME_ZONE, TIME_ZONE);
        // freeze produces the map stored in the public constant; any put added after this line
        // would not reach PARAMETER_MAP.
        PARAMETER_MAP = builder.freeze();
    }

    /**
     * Injected by the JAX-RS runtime. providers is used only to look up the ObjectMapper in
     * convertObjectToJson; the other fields are passed through to the factory and the report
     * utilities.
     */
    @Context
    private Providers providers;
    @Context
    private ReportFactory reportFactory;
    @Context
    private ReportExecutionManager reportExecutionManager;
    @Context
    private RunningReportsManager runningReportsManager;
    /**
     * uriInfo lets ReportHrefGenerator build links relative to the current request. It is also
     * passed to the utilities that create and execute report packages.
     */
    @Context
    private UriInfo uriInfo;
    @Context
    private ServerNameService serverNameService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the available reports for flow data",
            notes = "This will return all the available reports and the information about the report if you were to query it directly",
            response = MultipleReportInfoResponse.class, responseContainer = "List")
    public MultipleReportInfoResponse getAllReportsInfo() {
        // The generator is built from the request URI and this class, so the hrefs in the listing
        // point back at this controller's paths.
        ReportHrefGenerator generator = createHrefGenerator();
        MultipleReportInfoResponse allReportResponses = reportFactory.getAllReportResponses(REPORT_CATEGORY, generator);
        return allReportResponses;
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get information about a particular report",
            notes = "Returns information about all the reports",
            response = ReportInfoResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Invalid ID supplied")})
    public ReportInfoResponse getAggregationInfoById(@ApiParam(value = "ID of report that needs to be fetched", required = true) @PathParam("id") String id) {
        // The report is resolved within the FLOW category through ReportsControllerUtils, and its
        // info is then paired with PARAMETER_MAP so the parameter names shown match this
        // controller.
        ReportResource resource = generateReportResource(id);
        return new ReportInfoResponse(resource, PARAMETER_MAP);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("run")
    @ApiOperation(value = "Runs a particular aggregation or time series on the specified reports",
            notes = "Returns results from about the operation(s)",
            response = AggregationMultipleRequestResultsResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Invalid ID supplied"),
            @ApiResponse(code = 400, message = "The input parameters were invalid"),
            @ApiResponse(code = 200, message = "Basic View of the Response", response = BasicAggregationDataResponse.class),
            @ApiResponse(code = 200, message = "Detailed Views of the Response", response = DetailedAggregationDataResponse.class)})
    public AggregationMultipleRequestResultsResponse<?> runReport(@ApiParam(value = "The request object to query for", required = true) FlowExecutionRequest request) {
        // A request with no JSON body reaches this method as null. It is answered with a 400 whose
        // link points at the Swagger description, rather than being run.
        if (request != null) {
            List<ReportExecutionRequest> requests = request.getRequests();
            // The body's view type is paired with DETAILED as the second argument; runReports
            // later calls getValidatedParameter on this object to get the AggregationResponseType
            // used for parsing.
            ResultsViewParameter viewParameter = new ResultsViewParameter(request.getViewType(), AggregationResponseType.DETAILED);
            // The ticket and fast-lane flag come from the top-level body, so one value applies to
            // every report in the batch. Any ticket or flag on an individual request is not used
            // here.
            List<AggregationMultipleResultsResponse<?>> responses = runReports(requests, viewParameter, request.getTicket(), request.getUseFastLane());
            // Per-report responses are returned in the list order produced by runReports, wrapped
            // in one envelope.
            return new AggregationMultipleRequestResultsResponse<>(responses);
        } else {
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, "The body is missing the valid JSON parameters", HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{id}/run")
    @ApiOperation(value = "Runs a particular aggregation or time series on the specified report",
            notes = "Returns results from running the report",
            response = AggregationMultipleResultsResponse.class)
    @ApiResponses(value = {@ApiResponse(code = 404, message = "Invalid ID supplied"),
            @ApiResponse(code = 400, message = "The input parameters were invalid"),
            @ApiResponse(code = 200, message = "Basic View of the Response", response = BasicAggregationDataResponse.class),
            @ApiResponse(code = 200, message = "Detailed Views of the Response", response = DetailedAggregationDataResponse.class)})
    public AggregationMultipleResultsResponse<?> run(@ApiParam(value = "ID of aggregation that needs to be queried", required = true) @PathParam("id") String id,
                                                     @ApiParam(value = "The UTC starting time of the query", required = false) @QueryParam("startTime") Long startTime,
        @ApiParam(value = "The UTC ending time of the query", required = false) @QueryParam("endTime") Long endTime,
        @ApiParam(value = "The direction of the flow data to query", allowableValues = "separated,inbound,outbound,both", required = false) @QueryParam("direction") String direction,
        @ApiParam(value = "The interface to filter the query on", required = false) @QueryParam("interface") String interfaces,
        @ApiParam(value = "The the device serial to filter the query on", required = false) @QueryParam("deviceSerial") String deviceSerial,
        @ApiParam(value = "The type of flow to query the data on", allowableValues = "basic,medianet,nsel,pfr,avc,unknown,wireless,liveflowmediadn,velocloud,all", required = false) @QueryParam("flowType") String flowType,
        @ApiParam(value = "The field to sort the data by", required = false) @QueryParam("sortBy") String sortBy,
        @ApiParam(value = "A string to be used as the flex search string to narrow down the results", required = false) @QueryParam("flexSearch") String flexFilter,
        @ApiParam(value = "The name of the display filter to filter the query on", required = false) @QueryParam("displayFilter") String displayFilterName,
        @ApiParam(value = "The ticket id for this particular request for running a report", required = false) @QueryParam("ticket") String ticket,
        @ApiParam(value = "The method running the report", required = false) @QueryParam("executionType") String executionType,
        @ApiParam(value = "The view/format of the data that was queried", allowableValues = "basic,detailed", required = false) @QueryParam("view") @DefaultValue("detailed") String view,
        @ApiParam(value = "The option to enable business hours filtering", allowableValues = "none,enable,invert", required = false) @QueryParam("businessHours") @DefaultValue("none") String businessHours,
        @ApiParam(value = "The option to determine the bin size of the flow data", allowableValues = "auto,1min,5min", required = false) @QueryParam("binDuration") @DefaultValue("auto") String binDuration,
        @ApiParam(value = "The display type for top analysis reports", allowableValues = "bytes,unique,raw", required = false) @QueryParam("topAnalysisDisplayType") @DefaultValue("bytes") String topAnalysisDisplayType,
        @ApiParam(value = "INTERNAL USE ONLY, specifies this report is of high priority") @QueryParam("useFastLane") @DefaultValue("false") Boolean useFastLane) {
        // All filter values are copied as given, nulls included; executionType is whatever the
        // client sent. The positional order must match the ReportExecutionRequest constructor,
        // since several neighbouring arguments are plain Strings and a swap would still compile.
        ReportExecutionRequest request = new ReportExecutionRequest(id, executionType, startTime, endTime, direction, interfaces, deviceSerial,
            flowType, sortBy, flexFilter, displayFilterName, ticket, businessHours, binDuration,
            topAnalysisDisplayType, useFastLane);
        // Unlike the POST path, the view comes from the query string, which defaults to detailed
        // when absent.
        ResultsViewParameter viewParameter = new ResultsViewParameter(view, AggregationResponseType.DETAILED);
        // The single request is wrapped in a list so it goes through the same batch path as
        // runReport.
        List<AggregationMultipleResultsResponse<?>> results = runReports(Arrays.asList(request), viewParameter, ticket, useFastLane);
        // Only the first response is returned, which is the one for the single request. A null or
        // empty list ends in a NO_CONTENT exception whose link is this report's own href,
        // generated from the id.
        if (results != null && !results.isEmpty()) {
            return results.get(0);
        } else {
            ReportHrefGenerator hrefGenerator = createHrefGenerator();
            String reportHref = hrefGenerator.generate(id);
            throw new JsonRestApiException(Response.Status.NO_CONTENT, "Unable to properly execute report and get results.", reportHref);
        }
    }

    @GET
    @Produces({"text/csv", MediaType.APPLICATION_JSON})
    @Path("{id}/runAggregation.csv")
    @ApiOperation(value = "Runs a particular aggregation on the specified report",
            notes = "Returns the results of the aggregation in a csv format")
    @ApiResponses(value = {@ApiResponse(code = 404, message = "Invalid ID supplied"),
            @ApiResponse(code = 400, message = "The input parameters were invalid")})
    public Response runAggregationCsv(@ApiParam(value = "ID of aggregation that needs to be queried", required = true) @PathParam("id") String id,
                                      @ApiParam(value = "The UTC starting time of the query", required = false) @QueryParam("startTime") Long startTime,
                                      @ApiParam(value = "The UTC ending time of the query", required = false) @QueryParam("endTime") Long endTime,
        @ApiParam(value = "The direction of the flow data to query", allowableValues = "separated,inbound,outbound,both", required = false) @QueryParam("direction") String direction,
        @ApiParam(value = "The interface to filter the query on", required = false) @QueryParam("interface") String interfaces,
        @ApiParam(value = "The the device serial to filter the query on", required = false) @QueryParam("deviceSerial") String deviceSerial,
        @ApiParam(value = "The type of flow to query the data on", allowableValues = "basic,medianet,nsel,pfr,avc,unknown,wireless,liveflowmediadn,velocloud,all", required = false) @QueryParam("flowType") String flowType,
        @ApiParam(value = "The field to sort the data by", required = false) @QueryParam("sortBy") String sortBy,
        @ApiParam(value = "A string to be used as the flex search string to narrow down the results", required = false) @QueryParam("flexSearch") String flexFilter,
        @ApiParam(value = "The name of the display filter to filter the query on", required = false) @QueryParam("displayFilter") String displayFilterName,
        @ApiParam(value = "The ticket id for this particular request for running a report", required = false) @QueryParam("ticket") String ticket,
        @ApiParam(value = "The option to enable business hours filtering", allowableValues = "none,enable,invert", required = false) @QueryParam("businessHours") @DefaultValue("none") String businessHours,
        @ApiParam(value = "The option to determine the bin size of the flow data", allowableValues = "auto,1min,5min", required = false) @QueryParam("binDuration") @DefaultValue("auto") String binDuration,
        @ApiParam(value = "The display type for top analysis reports", allowableValues = "bytes,unique,raw", required = false) @QueryParam("topAnalysisDisplayType") @DefaultValue("bytes") String topAnalysisDisplayType,
        @ApiParam(value = "INTERNAL USE ONLY, specifies this report is of high priority") @QueryParam("useFastLane") @DefaultValue("false") Boolean useFastLane) {
        // The execution type is fixed to aggregation instead of being read from the query, and
        // there is no view parameter because the output is always CSV. The remaining arguments
        // keep the same positional order as in run.
        ReportExecutionRequest request = new ReportExecutionRequest(id, "aggregation", startTime, endTime, direction, interfaces, deviceSerial,
            flowType, sortBy, flexFilter, displayFilterName, ticket, businessHours, binDuration,
            topAnalysisDisplayType, useFastLane);
        // Any failed report surfaces from executeSingleReport as an exception, so at this point
        // the list holds only successful resources, possibly none.
        List<AggregationResultsResource> resources = executeSingleReport(request);
        // The resources are rendered by AggregationDataCsvUtils, and the response is explicitly
        // typed text/csv.
        return Response.ok(AggregationDataCsvUtils.createAggregationCsvFile(resources), "text/csv").build();
    }

    @GET
    @Produces({"text/csv", MediaType.APPLICATION_JSON})
    @Path("{id}/runTimeSeries.csv")
    @ApiOperation(value = "Runs a particular time series aggregation on the specified report",
            notes = "Returns the time series data in csv format")
    @ApiResponses(value = {@ApiResponse(code = 404, message = "Invalid ID supplied"),
            @ApiResponse(code = 400, message = "The input parameters were invalid")})
    public Response runTimeSeriesCsv(@ApiParam(value = "ID of aggregation that needs to be queried", required = true) @PathParam("id") String id,
                                     @ApiParam(value = "The UTC starting time of the query", required = false) @QueryParam("startTime") Long startTime,
                                     @ApiParam(value = "The UTC ending time of the query", required = false) @QueryParam("endTime") Long endTime,
        @ApiParam(value = "The direction of the flow data to query", allowableValues = "separated,inbound,outbound,both", required = false) @QueryParam("direction") String direction,
        @ApiParam(value = "The interface to filter the query on", required = false) @QueryParam("interface") String interfaces,
        @ApiParam(value = "The the device serial to filter the query on", required = false) @QueryParam("deviceSerial") String deviceSerial,
        @ApiParam(value = "The type of flow to query the data on", allowableValues = "basic,medianet,nsel,pfr,avc,unknown,wireless,liveflowmediadn,velocloud,all", required = false) @QueryParam("flowType") String flowType,
        @ApiParam(value = "The field to sort the data by", required = false) @QueryParam("sortBy") String sortBy,
        @ApiParam(value = "A string to be used as the flex search string to narrow down the results", required = false) @QueryParam("flexSearch") String flexFilter,
        @ApiParam(value = "The name of the display filter to filter the query on", required = false) @QueryParam("displayFilter") String displayFilterName,
        @ApiParam(value = "The ticket id for this particular request for running a report", required = false) @QueryParam("ticket") String ticket,
        @ApiParam(value = "The option to enable business hours filtering", allowableValues = "none,enable,invert", required = false) @QueryParam("businessHours") @DefaultValue("none") String businessHours,
        @ApiParam(value = "The option to determine the bin size of the flow data", allowableValues = "auto,1min,5min", required = false) @QueryParam("binDuration") @DefaultValue("auto") String binDuration,
        @ApiParam(value = "The display type for top analysis reports", allowableValues = "bytes,unique,raw", required = false) @QueryParam("topAnalysisDisplayType") @DefaultValue("bytes") String topAnalysisDisplayType,
        @ApiParam(value = "INTERNAL USE ONLY, specifies this report is of high priority") @QueryParam("useFastLane") @DefaultValue("false") Boolean useFastLane) {
        // Identical to runAggregationCsv except that the execution type is timeseries and the rows
        // are rendered by createTimeSeriesCsvFile.
        ReportExecutionRequest request = new ReportExecutionRequest(id, "timeseries", startTime, endTime, direction, interfaces, deviceSerial,
            flowType, sortBy, flexFilter, displayFilterName, ticket, businessHours, binDuration,
            topAnalysisDisplayType, useFastLane);
        List<AggregationResultsResource> resources = executeSingleReport(request);
        return Response.ok(AggregationDataCsvUtils.createTimeSeriesCsvFile(resources), "text/csv").build();
    }

    /**
     * Runs one request synchronously and flattens all successful results into a single list. It is
     * shared by both CSV endpoints.
     */
    private List<AggregationResultsResource> executeSingleReport(ReportExecutionRequest request) {
        final String username = getUsername();
        // Goes through the same transformation as runReports, so a CSV run and a JSON run of the
        // same request build the same report packages.
        List<ReportsControllerUtils.ReportRequestDto> requests = transformRequests(Arrays.asList(request));
        List<ReportPackageDto> reportPackageDtos = ReportsControllerUtils.createReportPackageDtos(reportFactory, username, requests, uriInfo, getClass());
        LiveActionUser user = getUser();
        String ticket = request.getTicket();
        // The execution name is derived from the report packages themselves, not from the request
        // id.
        String name = ReportsControllerUtils.generateName(reportPackageDtos);

        // The request holds a Boolean that may be null, for example when it is built by code that
        // passed no flag. Null is treated as false instead of being auto-unboxed, which would
        // throw.
        boolean useFastLane = false;
        if (request.getUseFastLane() != null) {
            useFastLane = request.getUseFastLane();
        }
        // Blocks until the reports finish. The ticket and fast-lane flag are taken from this
        // request alone.
        RestReportExecutionResults results =
                ReportsControllerUtils.executeSyncAndGetResults(name, user, runningReportsManager, reportExecutionManager, reportPackageDtos, uriInfo, ticket, useFastLane, serverNameService);
        // A null result set means nothing came back at all; that is reported as NO_CONTENT, with
        // the Swagger path as the link.
        if (results != null) {
            Map<ReportPackageDto, List<RestReportExecutionResults.Result>> resultsMap = results.getResults();
            List<AggregationResultsResource> resources = new ArrayList<>();
            // Each report package's result list is checked separately, in the iteration order of
            // the map returned by getResults.
            for (List<RestReportExecutionResults.Result> resultList : resultsMap.values()) {
                // Only the first FAILURE in a list is looked at. Results that are neither FAILURE
                // nor SUCCESS are ignored by both this filter and the SUCCESS filter below.
                RestReportExecutionResults.Result failedResult =
                        resultList.stream().filter(result -> RestReportExecutionResults.Result.Type.FAILURE.equals(result.getType())).findFirst().orElse(null);

                // A single failure aborts the whole call. Resources already collected from earlier
                // lists are discarded and the client gets an error instead of a partial CSV.
                if (failedResult != null) {
                    Exception exception = failedResult.getException();
                    // A JsonRestApiException is rethrown unchanged so its own status and message
                    // reach the client. Any other exception is converted by GenericExceptionMapper
                    // into an API exception first.
                    if (exception instanceof JsonRestApiException) {
                        throw (JsonRestApiException)exception;
                    } else {
                        throw GenericExceptionMapper.generateGenericApiException(exception);
                    }
                }
                // Within a list, successful resources keep the order they had in that list.
                resources.addAll(resultList.stream().filter(result -> RestReportExecutionResults.Result.Type.SUCCESS.equals(result.getType())).map(
                        RestReportExecutionResults.Result::getResource).collect(Collectors.toList()));
            }

            // The list can be empty when no result had SUCCESS type; the CSV writers are then
            // called with an empty list.
            return resources;
        } else {
            throw new JsonRestApiException(Response.Status.NO_CONTENT, "No results found.", HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    /**
     * Shared by runReport and run. It builds report packages from the requests and hands them,
     * along with the view type and href generator, to ReportsControllerUtils, which runs them and
     * parses the results into one response per report.
     */
    private List<AggregationMultipleResultsResponse<?>> runReports(List<ReportExecutionRequest> requests, ResultsViewParameter viewParameter,
                                                                   String ticket, Boolean useFastLane) {
        final String username = getUsername();
        List<ReportsControllerUtils.ReportRequestDto> transformedRequests = transformRequests(requests);
        List<ReportPackageDto> reportPackageDtos = ReportsControllerUtils.createReportPackageDtos(reportFactory, username, transformedRequests, uriInfo, getClass());
        // The view is resolved before anything runs, so a view value that fails validation affects
        // no report.
        AggregationResponseType viewType = viewParameter.getValidatedParameter();
        LiveActionUser user = getUser();
        // This builds the same kind of generator as createHrefGenerator; it is passed to the
        // parser so hrefs in the responses point at this controller.
        ReportHrefGenerator hrefGenerator = new ReportHrefGenerator(uriInfo, getClass());
        String name = ReportsControllerUtils.generateName(reportPackageDtos);
        // A null Boolean from the body or query is treated as false rather than being unboxed
        // directly.
        boolean useFastLaneValue = false;
        if (useFastLane != null) {
            useFastLaneValue = useFastLane.booleanValue();
        }
        return ReportsControllerUtils.executeSyncAndParseResponse(name, user, runningReportsManager, reportExecutionManager, reportPackageDtos, uriInfo, REPORT_CATEGORY, viewType, ticket,
                useFastLaneValue, hrefGenerator, serverNameService);
    }

    /**
     * Gets the ObjectMapper that the application registers for JSON through the injected
     * Providers. The request is serialized with that mapper, so the report receives its parameters
     * as a JSON tree built with the same settings the REST layer uses.
     */
    private JsonNode convertObjectToJson(ReportExecutionRequest request) {
        ContextResolver<ObjectMapper> contextResolver = providers.
            getContextResolver(ObjectMapper.class, MediaType.APPLICATION_JSON_TYPE);
        ObjectMapper mapper = contextResolver.getContext(ReportExecutionRequest.class);
        return ReportsControllerUtils.convertObjectToJson(mapper, request);
    }

    /**
     * Produces one ReportRequestDto per request, in input order, each tagged with FLOW, its report
     * id and the request as JSON. An empty input gives an empty list.
     */
    private List<ReportsControllerUtils.ReportRequestDto> transformRequests(List<ReportExecutionRequest> requests) {
        List<ReportsControllerUtils.ReportRequestDto> transformedRequests = new ArrayList<>();
        for (ReportExecutionRequest request : requests) {
            String id = request.getReportId();
            ReportsControllerUtils.ReportRequestDto transformedRequest = new ReportsControllerUtils.ReportRequestDto(REPORT_CATEGORY, id, convertObjectToJson(request));
            transformedRequests.add(transformedRequest);
        }
        return transformedRequests;
    }

    /**
     * The resource is looked up in the FLOW category, with links built from the current request
     * URI and this class.
     */
    private ReportResource generateReportResource(String id) {
        return ReportsControllerUtils.generateReportResource(reportFactory, REPORT_CATEGORY, id, uriInfo, getClass());
    }

    /**
     * Creates a new generator on each call, bound to the current uriInfo, so the links reflect the
     * host and path of the request being served.
     */
    private ReportHrefGenerator createHrefGenerator() {
        ReportHrefGenerator generator = new ReportHrefGenerator(uriInfo, getClass());
        return generator;
    }
}
