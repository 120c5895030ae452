/*
 * Serves the /reports/qos REST endpoints, which list QoS report definitions, describe one report,
 * and run either one report built from query parameters or several reports sent as a JSON body.
 * Both run paths follow the same pipeline. Each request is serialized to JSON with the registered
 * ObjectMapper and wrapped as a report request DTO tagged with the QoS category.
 * ReportsControllerUtils then turns these DTOs into report packages and runs them synchronously
 * through the injected running-reports and execution managers. The injected context fields supply
 * the factory, managers and URI info used by every handler. Href generators are built on each call
 * from the request URI and this class.
 */
package com.melritix.lanet.server.rest.controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.AggregationResponseType;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.ResultsViewParameter;
import com.melritix.lanet.server.rest.qos.QosMultipleReportRequest;
import com.melritix.lanet.server.rest.qos.QosSingleReportRequest;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.ReportHrefGenerator;
import com.melritix.lanet.server.rest.reports.ReportPackageDto;
import com.melritix.lanet.server.rest.reports.RunningReportsManager;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.responses.reporting.AggregationMultipleRequestResultsResponse;
import com.melritix.lanet.server.rest.responses.reporting.AggregationMultipleResultsResponse;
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

import javax.servlet.http.HttpServletRequest;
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

@Api(value = "/reports/qos", description = "The different reports on qos data that can be ran")
@Path("/reports/qos")
public class QosReportsController extends AuthenticatedController {
    /**
     * Every factory, lookup and execution call receives this category, so these endpoints only
     * list, resolve or run QoS reports.
     */
    public final static ReportCategory REPORT_CATEGORY = ReportCategory.QOS;

    public final static String ID = "id";
    public final static String DEVICE_SERIAL = "deviceSerial";
    public final static String INTERFACE = "interface";
    public final static String DIRECTION = "direction";
    public final static String START_TIME = "startTime";
    public final static String END_TIME = "endTime";
    public final static String START_TIME_COMP = "startTimeComp";
    public final static String END_TIME_COMP = "endTimeComp";
    public final static String BIN_DURATION = "binDuration";
    public final static String FLEX_SEARCH = "flexSearch";
    public final static String SITE = "site";
    public final static String SOURCE_SITE = "sourceSite";
    public final static String DESTINATION_SITE = "destinationSite";
    public final static String IP_ADDRESS = "ipAddress";
    public final static String WAN = "wan";
    public final static String EXCLUDE_CLASS_DEFAULTS = "excludeClassDefaults";
    public final static String MONTHLY_COMPARISON = "comparisonMonth";
    public final static String TIME_ZONE = "timeZone";
    public final static String CUSTOM_OID_CONFIG_ID = "customOidConfig";
    public final static String LAYER_2_QOS_PARAMETER = "layer2QosStatsParameter";
    public final static String EXECUTION_TYPE = "executionType";
    public final static String REQUESTS = "requests";
    public final static String VIEW = "view";
    public final static String ALERTS_TYPE = "alertsType";
    public final static String REPORT_ID = "reportId";
    public final static String BUSINESS_HOURS = "businessHours";
    public final static String TICKET = "ticket";
    public final static String USE_FAST_LANE = "useFastLane";
    public final static String RELATIVE_TIME = "relativeTime";
    public final static String VLAN_INDEX = "vlanIndex";
    /**
     * The query name for this constant is "unit", not a spelling of the constant's own name, so
     * clients send ?unit=... to set it.
     */
    public final static String QOS_CLASS_DATA_TYPE = "unit";
    public final static String INTERFACE_UTILIZATION_THRESHOLD = "interfaceUtilizationThreshold";
    public final static String UTILIZATION_ABOVE_THRESHOLD_DURATION = "utilizationAboveThresholdDurationInHours";
    public final static String UTILIZATION_UNDER_THRESHOLD_DURATION = "utilizationUnderThresholdDurationInHours";
    public final static String QOS_CLASS_FILTER = "qosClass";


    /**
     * Maps each parameter type a report may declare to the query name a client must send. It is
     * passed to ReportInfoResponse so that report descriptions advertise names the run endpoint
     * actually accepts.
     */
    public final static Map<QueryParameterType<?>, String> PARAMETER_MAP;

    static {
        ImmutableMapBuilder<QueryParameterType<?>, String> builder = new ImmutableMapBuilder<>();
        builder.put(QueryParameterType.DEVICE_SERIAL, DEVICE_SERIAL);
        builder.put(QueryParameterType.DEVICE_INTERFACE, INTERFACE);
        builder.put(QueryParameterType.INTERFACE_DIRECTION, DIRECTION);
        // The map is many-to-one: three direction types all resolve to "direction". A client
        // therefore sends the same query name whichever direction type a given report declares.
        builder.put(QueryParameterType.BURSTABLE_INTERFACE_DIRECTION, DIRECTION);
        builder.put(QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER, DIRECTION);
        builder.put(QueryParameterType.START_DATE, START_TIME);
        builder.put(QueryParameterType.END_DATE, END_TIME);
        builder.put(QueryParameterType.START_DATE_COMP, START_TIME_COMP);
        builder.put(QueryParameterType.END_DATE_COMP, END_TIME_COMP);
        builder.put(QueryParameterType.BIN_DURATION, BIN_DURATION);
        builder.put(QueryParameterType.FLEX_SEARCH, FLEX_SEARCH);
        builder.put(QueryParameterType.SITE, SITE);
        builder.put(QueryParameterType.RESULTS_VIEW, VIEW);
        builder.put(QueryParameterType.ALERTS_TYPE, ALERTS_TYPE);
        builder.put(QueryParameterType.EXECUTION_TYPE, EXECUTION_TYPE);
        builder.put(QueryParameterType.IP_ADDRESS, IP_ADDRESS);
        builder.put(QueryParameterType.WAN_ONLY, WAN);
        builder.put(QueryParameterType.EXCLUDE_CLASS_DEFAULT, EXCLUDE_CLASS_DEFAULTS);
        builder.put(QueryParameterType.MONTHLY_COMPARISON, MONTHLY_COMPARISON);
        builder.put(QueryParameterType.TIME_ZONE, TIME_ZONE);
        builder.put(QueryParameterType.BUSINESS_HOURS, BUSINESS_HOURS);
        builder.put(QueryParameterType.CUSTOM_OID_CONFIG, CUSTOM_OID_CONFIG_ID);
        builder.put(QueryParameterType.LAYER_2_QOS_STATS_PARAMETER, LAYER_2_QOS_PARAMETER);
        builder.put(QueryParameterType.RELATIVE_TIME_PARAMETER, RELATIVE_TIME);
        builder.put(QueryParameterType.VLAN_INDEX_PARAMETER, VLAN_INDEX);
        builder.put(QueryParameterType.QOS_CLASS_DATA_TYPE_PARAMETER, QOS_CLASS_DATA_TYPE);
        builder.put(QueryParameterType.INTERFACE_UTILIZATION_THRESHOLD, INTERFACE_UTILIZATION_THRESHOLD);
        builder.put(QueryParameterType.INTERFACE_UTILIZATION_ABOVE_THRESHOLD_DURATION, UTILIZATION_ABOVE_THRESHOLD_DURATION);
        builder.put(QueryParameterType.INTERFACE_UTILIZATION_UNDER_THRESHOLD_DURATION, UTILIZATION_UNDER_THRESHOLD_DURATION);
        builder.put(QueryParameterType.QOS_CLASS_FILTER_PARAMETER, QOS_CLASS_FILTER);
        // The map is built once, when the class loads, and frozen. It is shared read-only by every
        // request.
        PARAMETER_MAP = builder.freeze();
    }

    /**
     * Used only to find the JSON ObjectMapper, so request objects are serialized with the same
     * mapper configuration the JAX-RS layer uses.
     */
    @Context private Providers providers;
    @Context private RemoteServerServices remoteServerServices;
    @Context private SdfConfigManager configManager;
    @Context private UserDefinedEntityProperties userDefinedEntityProperties;
    @Context private ReportFactory reportFactory;
    @Context private RunningReportsManager runningReportsManager;
    @Context private ReportExecutionManager reportExecutionManager;
    @Context private UriInfo uriInfo;
    @Context private ServerNameService serverNameService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the available reports for qos data", notes = "This will return all the available reports and the information about the report if you were to query it directly", response = MultipleReportInfoResponse.class, responseContainer = "List")
    public MultipleReportInfoResponse getAllReportsInfo() {
        // Each call gets a new generator built from the current request's UriInfo and this
        // controller class, so the returned hrefs match the URL the client used.
        ReportHrefGenerator generator = createHrefGenerator();
        MultipleReportInfoResponse allReportResponses = reportFactory.getAllReportResponses(REPORT_CATEGORY, generator);
        return allReportResponses;
    }

    /**
     * Resolves the report by id within the QoS category and describes it using this controller's
     * query names. The lookup, including how an unknown id is handled, is done in
     * ReportsControllerUtils.generateReportResource.
     */
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get information about a particular qos report",
            notes = "Returns information about all the qos reports", response = ReportInfoResponse.class)
    @ApiResponses(value = {@ApiResponse(code = 404, message = "Invalid ID supplied")})
    public ReportInfoResponse getAggregationInfoById(
            @ApiParam(value = "ID of report that needs to be fetched", required = true) @PathParam("id") String id) {
        ReportResource resource = generateReportResource(id);
        return new ReportInfoResponse(resource, PARAMETER_MAP);
    }

    /**
     * Runs a single report described entirely by query parameters. It validates the view, packs
     * every filter into one QosSingleReportRequest, and pushes it as a one-element list through
     * the same transform, package and execute steps as runMultipleReports. It returns the first
     * result, or throws if there is none.
     */
    @GET
    @Produces("application/json")
    @Path("/{id}/run")
    @ApiOperation(value = "Runs a particular aggregation on the specified report",
            notes = "Returns information about the aggregation operation", response = DetailedAggregationDataResponse.class)
    @ApiResponses(value = {@ApiResponse(code = 404, message = "Invalid ID supplied")})
    public AggregationMultipleResultsResponse<?> runReport(
            @ApiParam(value = "ID of report that needs to be fetched", required = true) @PathParam("id") String id,
            @ApiParam(value = "The the device serial to filter the query on", required = false) @QueryParam(DEVICE_SERIAL) String deviceSerialString,
            @ApiParam(value = "The interface to filter the query on", required = false) @QueryParam(INTERFACE) String networkInterface,
            @ApiParam(value = "The site to filter the query on", required = false) @QueryParam(SITE) String site,
            @ApiParam(value = "The direction to filter the query on", required = false) @QueryParam(DIRECTION) String directionString,
            @ApiParam(value = "The binning duration to use", allowableValues = "auto,poll,1min,5min,15min", required = false) @QueryParam(BIN_DURATION) String binDurationString,
            @ApiParam(value = "The UTC starting time of the query", required = false) @QueryParam(START_TIME) Long startTime,
            @ApiParam(value = "The UTC ending time of the query", required = false) @QueryParam(END_TIME) Long endTime,
            @ApiParam(value = "The UTC starting time for comparison time range of the query", required = false) @QueryParam(START_TIME_COMP) Long startTimeComp,
            @ApiParam(value = "The UTC ending time for comparison time range  of the query", required = false) @QueryParam(END_TIME_COMP) Long endTimeComp,
            @ApiParam(value = "A string to be used as the flex search string to narrow down the results", required = false) @QueryParam(FLEX_SEARCH) String flexFilter,
            @ApiParam(value = "A string to be used as the alert technolgy type", required = false) @QueryParam(ALERTS_TYPE) String alertsView,
            @ApiParam(value = "A string to be used as filter the report", required = false) @QueryParam(IP_ADDRESS) String ipAddress,
            @ApiParam(value = "A boolean to determine if this is for wan only or not", required = false) @QueryParam(WAN) Boolean wan,
            @ApiParam(value = "A boolean to determine if this report should exclude class defaults", required = false) @QueryParam(EXCLUDE_CLASS_DEFAULTS) Boolean excludeClassDefaults,
            @ApiParam(value = "A string for the month to compare", required = false) @QueryParam(MONTHLY_COMPARISON) String monthlyChange,
            @ApiParam(value = "A string indicating the time zone for any times generated on the server", required = false) @QueryParam(TIME_ZONE) String timeZone,
            @ApiParam(value = "The ticket id for this particular request for running a report", required = false) @QueryParam(TICKET) String ticket,
            @ApiParam(value = "The method running the report", required = false) @QueryParam(EXECUTION_TYPE) String executionType,
            @ApiParam(value = "The view/format of the data that was queried", allowableValues = "basic,detailed", required = false) @QueryParam(VIEW) @DefaultValue("detailed") String view,
            @ApiParam(value = "The option to enable business hours filtering", allowableValues = "none,enable,invert", required = false) @QueryParam(BUSINESS_HOURS) @DefaultValue("none") String businessHours,
            @ApiParam(value = "INTERNAL USE ONLY, specifies this report is of high priority") @QueryParam(USE_FAST_LANE) @DefaultValue("false") Boolean useFastLane
    ) throws Exception {
        // The view defaults to "detailed" through @DefaultValue, and DETAILED is also given to
        // ResultsViewParameter. It is checked under the VIEW name before any request object or
        // package is built, so a bad view fails before any report work starts.
        ResultsViewParameter viewParameter = new ResultsViewParameter(view, AggregationResponseType.DETAILED);
        ParameterUtils.validateParameter(VIEW, viewParameter);

        // The arguments are positional, and many of them are Strings, so swapping two of them
        // would still compile but filter on the wrong field. View and useFastLane are not included
        // here: they control how the report is executed and returned, not what it queries.
        QosSingleReportRequest request = new QosSingleReportRequest(
                id, startTime, endTime, startTimeComp, endTimeComp,
                directionString, networkInterface, deviceSerialString, flexFilter, site,
                binDurationString, ipAddress, wan, excludeClassDefaults, executionType, alertsView, monthlyChange, timeZone, ticket, businessHours);

        LiveActionUser user = getUser();
        String username = getUsername();

        // Arrays.asList wraps the single request so this endpoint can reuse the list-based helpers
        // shared with runMultipleReports.
        List<ReportsControllerUtils.ReportRequestDto> transformedRequests = transformRequests(Arrays.asList(request));
        List<ReportPackageDto> reportPackages = ReportsControllerUtils.createReportPackageDtos(reportFactory, username, transformedRequests, uriInfo, getClass());

        AggregationResponseType viewType = viewParameter.getValidatedParameter();
        ReportHrefGenerator generator = createHrefGenerator();
        String name = ReportsControllerUtils.generateName(reportPackages);

        // The query value is a boxed Boolean. This guard keeps a missing value from being unboxed
        // as null and falls back to normal priority (false).
        boolean useFastLaneValue = false;
        if (useFastLane != null) {
            useFastLaneValue = useFastLane;
        }

        // The report runs synchronously. This call returns only after the results have been parsed
        // into one response per package, using the validated view type and the ticket for this
        // request.
        List<AggregationMultipleResultsResponse<?>> responses = ReportsControllerUtils.executeSyncAndParseResponse(name, user, runningReportsManager, reportExecutionManager, reportPackages, uriInfo,
                REPORT_CATEGORY, viewType, ticket, useFastLaneValue, generator, serverNameService);
        // An empty result list means execution produced nothing usable. The client gets a
        // NO_CONTENT error that carries the href of the requested report id, so it can go back to
        // the report definition.
        if (responses.isEmpty()) {
            ReportHrefGenerator hrefGenerator = createHrefGenerator();
            String reportHref = hrefGenerator.generate(id);
            throw new JsonRestApiException(Response.Status.NO_CONTENT, "Unable to properly execute report and get results.", reportHref);
        } else {
            // Only one request was submitted, so only the first response is returned.
            return responses.get(0);
        }
    }

    /**
     * Runs every request in the JSON body as one synchronous execution. The body supplies the
     * view, ticket and fast-lane flag shared by all of the requests, and the per-report results
     * come back wrapped in one response.
     */
    @POST
    @Path("run")
    @Consumes("application/json")
    @Produces("application/json")
    @ApiOperation(value = "Runs one or more qos reports",
            notes = "Returns information about all the qos reports", response = AggregationMultipleRequestResultsResponse.class)
    @ApiResponses(value = {@ApiResponse(code = 404, message = "Invalid ID supplied")})
    public AggregationMultipleRequestResultsResponse<?> runMultipleReports(@Context HttpServletRequest servletRequest,
            @ApiParam(value = "The body request", required = true) QosMultipleReportRequest multipleReportRequest) {
        String viewString = multipleReportRequest.getViewType();
        // Unlike runReport, the view comes from the body and has no @DefaultValue. A missing or
        // unknown view string is therefore left to ResultsViewParameter, with DETAILED as its
        // given default.
        ResultsViewParameter viewParameter = new ResultsViewParameter(viewString, AggregationResponseType.DETAILED);

        List<QosSingleReportRequest> requests = multipleReportRequest.getRequests();
        // The view is checked before the request list, so a body with both problems reports only
        // the view error. Both errors point the client to the Swagger path.
        if (viewParameter == null || !viewParameter.isValid()) {
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, "The results view parameter was invalid",
                    HttpRestApiBundleActivator.getSwaggerPath());
        } else if (requests == null || requests.isEmpty()) {
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, "No requests were provided.",
                    HttpRestApiBundleActivator.getSwaggerPath());
        }

        LiveActionUser user = getUser();
        String username = getUsername();
        // Conversion happens only after validation, so the ObjectMapper lookup and package
        // creation never run for an empty request list.
        List<ReportsControllerUtils.ReportRequestDto> transformedRequests = transformRequests(requests);
        List<ReportPackageDto> reportPackages = ReportsControllerUtils.createReportPackageDtos(reportFactory, username, transformedRequests, uriInfo, getClass());

        AggregationResponseType viewType = viewParameter.getValidatedParameter();
        // A single ticket from the body applies to the whole batch, not to each report on its own.
        String ticket = multipleReportRequest.getTicket();
        ReportHrefGenerator generator = createHrefGenerator();
        String name = ReportsControllerUtils.generateName(reportPackages);


        // Same null guard as in runReport: an absent flag in the body means normal priority.
        boolean useFastLaneValue = false;
        if (multipleReportRequest.getUseFastLane() != null) {
            useFastLaneValue = multipleReportRequest.getUseFastLane();
        }

        List<AggregationMultipleResultsResponse<?>> responses = ReportsControllerUtils.executeSyncAndParseResponse(name, user, runningReportsManager, reportExecutionManager, reportPackages, uriInfo, REPORT_CATEGORY,
                viewType, ticket, useFastLaneValue, generator, serverNameService);
        // Unlike runReport, an empty result list is not treated as an error here. It is returned
        // wrapped as it is.
        return new AggregationMultipleRequestResultsResponse<>(responses);
    }

    /**
     * Asks the JAX-RS providers for the ObjectMapper registered for application/json, scoped to
     * QosSingleReportRequest, so the request is serialized the same way the API reads and writes
     * JSON. The actual conversion is delegated to ReportsControllerUtils.
     */
    private JsonNode convertObjectToJson(QosSingleReportRequest request) {
        ContextResolver<ObjectMapper> contextResolver = providers.getContextResolver(ObjectMapper.class, MediaType.APPLICATION_JSON_TYPE);
        ObjectMapper mapper = contextResolver.getContext(QosSingleReportRequest.class);
        return ReportsControllerUtils.convertObjectToJson(mapper, request);
    }

    /**
     * Produces one DTO per request, in input order, each pairing the request's own report id with
     * its JSON form and the QoS category. An empty input list gives an empty output list. The id
     * comes from the request object, so in runReport it is the value copied from the path
     * parameter.
     */
    private List<ReportsControllerUtils.ReportRequestDto> transformRequests(List<QosSingleReportRequest> requests) {
        List<ReportsControllerUtils.ReportRequestDto> transformedRequests = new ArrayList<>();
        for (QosSingleReportRequest request : requests) {
            String id = request.getReportId();
            ReportsControllerUtils.ReportRequestDto transformedRequest = new ReportsControllerUtils.ReportRequestDto(REPORT_CATEGORY, id, convertObjectToJson(request));
            transformedRequests.add(transformedRequest);
        }
        return transformedRequests;
    }

    /**
     * Thin wrapper that fixes the QoS category, the current URI info and this controller class for
     * the shared lookup.
     */
    private ReportResource generateReportResource(String id) {
        return ReportsControllerUtils.generateReportResource(reportFactory, REPORT_CATEGORY, id, uriInfo, getClass());
    }

    private ReportHrefGenerator createHrefGenerator() {
        ReportHrefGenerator generator = new ReportHrefGenerator(uriInfo, getClass());
        return generator;
    }
}
