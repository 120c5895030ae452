/*
 * Serves the /reports/queue REST resource for asynchronous report jobs: listing the caller's
 * active queue entries, admin-only statistics over all queues, submitting a multi-report job, and
 * registering, refreshing or removing callback URLs. Job submission validates the request, then
 * resolves each requested report's category and parameters through the report factory into a
 * package and an info response. It hands both lists to the REST execution manager to queue, logs
 * the request, and returns the new job ID. Collaborators are injected with @Context, and most
 * failures are thrown as JSON REST exceptions that point at this resource's base URI.
 */
package com.melritix.lanet.server.rest.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.email.AppMailerService;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.reporting.ui.ReportUtils;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueEntryState;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueState;
import com.melritix.lanet.server.core.reporting.ReportExecutionStatisticsUtils;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.AuthenticationRequired;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.ObjectMapperProvider;
import com.melritix.lanet.server.rest.RolesAllowed;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.validators.InvalidParametersException;
import com.melritix.lanet.server.rest.reports.InvalidSharingConfigException;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportCategoryStringer;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.ReportPackageDto;
import com.melritix.lanet.server.rest.reports.ReportQueueCallbackManager;
import com.melritix.lanet.server.rest.reports.RestReportExecutionManager;
import com.melritix.lanet.server.rest.requests.SuccessfulQueuedJobResponse;
import com.melritix.lanet.server.rest.requests.reporting.CallbackRequest;
import com.melritix.lanet.server.rest.requests.reporting.QueueJobRequest;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;
import com.melritix.lanet.server.rest.responses.reporting.JobInfoResponse;
import com.melritix.lanet.server.rest.responses.reporting.QueueItemsResponse;
import com.melritix.lanet.server.rest.responses.reporting.QueueRegistrationResponse;
import com.melritix.lanet.server.rest.responses.reporting.QueueStatisticsResponse;
import com.melritix.lanet.server.rest.responses.reporting.QueueStatusResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportInfoResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportInfoWithParametersResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Providers;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Responsible for publishing external reporting queue up something to the reporting queue
 */
@Api(value = "/reports/queue", description = "Report queue for asynchronous reporting")
@Path("/reports/queue")
public class ReportQueueController extends AuthenticatedController {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Separate logger used only for the one-line audit entry of a successfully queued job;
	 * warnings and errors go to LOGGER.
	 */
	private static final Logger REST_API_LOGGER = SDFLoggerUtil.getRestApiLogger();
	/**
	 * Indentation is switched off so the whole job request serializes onto a single log line.
	 */
	private static final ObjectMapper OBJECT_MAPPER = ObjectMapperProvider.createDefaultObjectMapper().configure(SerializationFeature.INDENT_OUTPUT, false);
	/**
	 * Turns each requested report's category text into a ReportCategory, and throws
	 * ConversionException on text it does not recognise.
	 */
	private static final Stringer<ReportCategory> REPORT_CATEGORY_STRINGER = new ReportCategoryStringer();

	@Context
	private Providers providers;
	@Context
	private UriInfo uriInfo;
	@Context
	private NotificationService notificationService;
	@Context
	private JobResultsService jobResultsService;
	@Context
	private ReportFactory reportFactory;
	@Context
	private ReportExecutionManager reportExecutionManager;
	@Context
	private UserIdManager userIdManager;
	@Context
	private ReportQueueCallbackManager callbackManager;
	@Context
	private AppMailerService appMailerService;
	@Context
	private ServerNameService serverNameService;
	/**
	 * Supplies the per-user queue snapshots and queues new jobs; reportExecutionManager is used
	 * here only for the all-user statistics.
	 */
	@Context
	private RestReportExecutionManager restReportExecutionManager;

	/**
	 * Gets the current queue status
	 * @return the current items being executed or waiting to be executed
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("Gets a snapshot of all items queued or running")
	public QueueItemsResponse getQueue() {
		LiveActionUser user = getUser();
		// Only the calling user's entries are fetched, and the filter below keeps just QUEUED and
		// RUNNING, so any other queue state is dropped as well.
		List<ReportExecutionQueueEntryState> queuedItems = restReportExecutionManager.getQueuedItems(user);
		// filter out any completed executions
		List<QueueStatusResponse> queue = queuedItems.stream()
				.filter(state -> ReportExecutionQueueState.QUEUED.equals(state.getQueueState())
						|| ReportExecutionQueueState.RUNNING.equals(state.getQueueState()))
				.map(QueueStatusResponse::newInstanceFromEntry)
				.collect(Collectors.toList());

		QueueItemsResponse response = new QueueItemsResponse(queue);
		return response;
	}

	/**
	 * Gets statistics for all of the queues
	 * @return the queue statistics
	 */
	@GET
	@Path("statistics")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed(Role.ADMIN)
	@AuthenticationRequired
	@ApiOperation("Gets a statistical analysis of all of the queues right now")
	public QueueStatisticsResponse getQueueStatistics(@ApiParam(value = "The bearer token for this request. "
			+ "Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from "
			+ "the client or the OAuth handshake.",
			defaultValue = "Bearer 123XYZ", required = true) @HeaderParam("Authorization") String authorization) {

		// Reads the full queue from the execution manager rather than the per-user view, so the
		// statistics cover every user's entries.
		return ReportExecutionStatisticsUtils.getStatisticsResponse(reportExecutionManager.getQueuedItems());
	}

	/**
	 * Creates and enqueues a new generic job
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Creates a new job to be run"
			, notes = "This will create a new job and return the created resource"
			, response = SuccessfulQueuedJobResponse.class)
	public SuccessfulQueuedJobResponse createNewJob(@ApiParam(value = "The data to use for creating the new job", required = true) QueueJobRequest request
			, @Context HttpServletRequest requestInfo) {

		// Checks run in order and stop at the first failure: null body, missing or empty report
		// list, sharing requested without a configured mailer, then an invalid presentation mode;
		// each one is a 400.
		if (request == null) {
			throw jsonException(Response.Status.BAD_REQUEST, "The received object is null");
		}
		
		if (request.getReports() == null || request.getReports().isEmpty()) {
			throw jsonException(Response.Status.BAD_REQUEST, "No reports were provided.");
		}
		
		// A null or empty sharing config skips the mailer check, so jobs that share nothing can
		// still be queued when e-mail is not configured.
		if (request.getSharingConfig() != null && !request.getSharingConfig().isEmpty() 
				&& !appMailerService.isConfigured()) {
			throw jsonException(Response.Status.BAD_REQUEST, "E-mail server is not configured.");
		}

		if (!ReportUtils.isValidPresentationMode(request.getPresentationMode())) {
			throw jsonException(Response.Status.BAD_REQUEST, "Presentation Mode value is not valid.");
		}

		LiveActionUser liveActionUser = getUser();
		// The token is passed to queueAsync with the user; if it is missing, the method stops with
		// a 500 before any report is resolved.
		String apiToken = getApiToken();
		if (apiToken == null) {
			throw jsonException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to obtain API token for authentication request.");
		}
		
		// Both lists are filled in step, with one package and one info response per requested
		// report in request order, and they are handed together to queueAsync.
		List<ReportPackageDto> reportPackages = new ArrayList<>();
		List<ReportInfoWithParametersResponse> fullReportInfoResponses = new ArrayList<>();
		Map<String, Object> globalReportParameters = request.getGlobalReportParameters();
		for (SingleReportPojo singleReportRequest : request.getReports()) {
			
			String reportCategoryString = singleReportRequest.getReportId().getCategory();
			String reportId = singleReportRequest.getReportId().getId();

			Map<String, Object> rawParameters = singleReportRequest.getParameters();
			// Global parameters are combined with this report's own parameters; ParameterUtils
			// decides how they merge.
			Map<String, Object> mergedRawParameter = ParameterUtils.mergeGlobalAndLocalReportParams(globalReportParameters, rawParameters);

			ReportCategory reportCategory;
			try {
				// An unknown category aborts the whole job with a 400, so nothing is queued if any
				// single entry is bad.
				reportCategory = REPORT_CATEGORY_STRINGER.fromString(reportCategoryString);	
			} catch (ConversionException e) {
				String invalidCategoryString = String.format("Invalid report category provided: %s", reportCategoryString);
				LOGGER.info(invalidCategoryString);
				throw jsonException(Response.Status.BAD_REQUEST, invalidCategoryString);
			}

			ReportPackageDto reportPackageDto;
			try {
				// Parameter validation and lookup failures become 400s carrying the factory's
				// message, and a null package below is also treated as a report that was not
				// found.
				reportPackageDto = reportFactory.getValidatedReportWithParameters(reportCategory, reportId, liveActionUser.getUsername(), mergedRawParameter);
			} catch (InvalidParametersException | NoSuchObjectException e) {
				throw jsonException(Response.Status.BAD_REQUEST, e.getMessage());
			}

			if (reportPackageDto == null) {
				throw jsonException(Response.Status.BAD_REQUEST, "Problem with finding the report for " + reportCategory + " with id " + reportId);
			}

			reportPackages.add(reportPackageDto);

			ReportInfoResponse reportInfoResponse = ReportFactory.getResponse(reportPackageDto.getReportResource());
			// The parameter definitions for the report's category are paired with the validated
			// report's query parameters, and the result is kept in a LinkedHashMap so its order is
			// preserved.
			LinkedHashMap<String, String> reportParameters = ParameterUtils.getReportParameters(ReportFactory.getParameterMap(reportPackageDto.getReportResource().getReportCategory()), reportPackageDto.getRestReport().getQueryParameters());
			// The caller's own report name and description are carried into the info response
			// alongside the resolved report data.
			ReportInfoWithParametersResponse fullReportInfoResponse = new ReportInfoWithParametersResponse(reportInfoResponse, reportParameters, singleReportRequest.getReportName(), singleReportRequest.getReportDescription());
			fullReportInfoResponses.add(fullReportInfoResponse);
		}
		
		try {
			// The caller's remote address, the request URI and the global parameters are queued
			// along with the resolved packages; a null result is reported as a server error.
			RestReportAsyncQueuedResult queuedResult = restReportExecutionManager.queueAsync(liveActionUser, apiToken, request, uriInfo, requestInfo.getRemoteAddr(), reportPackages, fullReportInfoResponses, globalReportParameters);
			if (queuedResult == null) {
				throw jsonException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to properly queue up the report. Please contact ExampleCorp.");
			}
			// Logging runs only after a successful queue, and a serialization failure there is
			// swallowed so it cannot turn a queued job into an error response.
			logSuccessfulQueuedJobResponse(queuedResult.getReportExecutionId(), request);
			return createSuccessfulQueuedJobResponse(queuedResult.getReportExecutionId(), request, queuedResult.getJobInfoResponse());
		} catch (InvalidSharingConfigException e) {
			// The handlers go from specific to general: a sharing-config problem echoes its detail
			// in a 400, an IllegalArgumentException gets a generic 400, and anything else gets a
			// generic 500.
			LOGGER.warn("Unable to queue up the report due to invalid sharing config {}", e.getMessage());
			throw jsonException(Response.Status.BAD_REQUEST, "Unable to queue up report due to invalid sharing configuration: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			LOGGER.warn("Unable to queue up the report", e);
			throw jsonException(Response.Status.BAD_REQUEST, "There was a problem when queueing up the job");
		} catch (Exception e) {
			LOGGER.warn("Unable to queue up the report", e);
			throw jsonException(Response.Status.INTERNAL_SERVER_ERROR, "There was a problem when queueing up the job");
		}
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("Registers a callback for this queue")
	@Path("register")
	public QueueRegistrationResponse registerCallback(CallbackRequest request, @Context HttpServletRequest requestInfo) {
		// The client-supplied authorization header is handed to the callback manager together with
		// the built URL.
		String authorizationHeader = request.getAuthorizationHeader();

		String remoteAddr = requestInfo.getRemoteAddr();
		String callbackUrl;
		try {
			// The URL is built from the request and the caller's remote address; a
			// MalformedURLException becomes a 400 through ApiUtils rather than jsonException.
			callbackUrl = CallbackRequest.createCallbackUrl(request, remoteAddr);
		} catch (MalformedURLException e) {
			String message = "Failed to build valid callback url from request";
			LOGGER.warn(message, e);
			throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, message, uriInfo);
		}
		LiveActionUser user = getUser();
		
		// The snapshot is taken before registration and, unlike getQueue, is not filtered by
		// state, so entries in any state are returned.
		List<ReportExecutionQueueEntryState> queuedItems = restReportExecutionManager.getQueuedItems(user);
		// The UUID returned here is the registration id that the PUT and DELETE register/{id}
		// paths expect.
		UUID registeredId = callbackManager.registerCallbacks(user, callbackUrl, authorizationHeader);
		
		List<QueueStatusResponse> queue = queuedItems.stream()
				.map(QueueStatusResponse::newInstanceFromEntry)
				.collect(Collectors.toList());
		return new QueueRegistrationResponse(registeredId.toString(), callbackUrl, queue);
	}

	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("Updates the expiration for a callback based on registration id")
	@Path("register/{id}")
	public Response refreshCallback(@PathParam("id") String id) {

		try {
			// A malformed UUID and a false result from the manager give the same 400 message, so
			// the client cannot tell the two cases apart.
			UUID uuid = UUID.fromString(id);
			LiveActionUser user = getUser();
			boolean refreshedCallback = callbackManager.refreshCallback(user, uuid);
			if (!refreshedCallback) {
				throw jsonException(Response.Status.BAD_REQUEST, "Provided callback id was not valid");
			}
			return Response.ok().build();
		} catch (IllegalArgumentException e) {
			throw jsonException(Response.Status.BAD_REQUEST, "Provided callback id was not valid");
		}
	}

	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("Removes a specified callback based on registration id")
	@Path("register/{id}")
	public Response removeCallback(@PathParam("id") String id) {

		try {
			UUID uuid = UUID.fromString(id);
			LiveActionUser user = getUser();
			// The result is not inspected, so any well-formed UUID returns 200 unless the manager
			// throws.
			callbackManager.removeCallbacks(user, uuid);
			return Response.ok().build();
		} catch (IllegalArgumentException e) {
			throw jsonException(Response.Status.BAD_REQUEST, "Provided callback id was not valid");
		}
	}

	private JsonRestApiException jsonException(Response.Status status, String message) {
		// The URI is the application base plus this class's @Path whatever sub-path failed, so a
		// base of /api/ gives /api/reports/queue.
		URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(UriBuilder.fromResource(getClass()).build().getPath()).build();
		return new JsonRestApiException(status, message, baseAggregationsUri.toString());
	}

	/*
	 * Does an info level logging of the queue request. Swallows serialization exceptions.
	 */
	private void logSuccessfulQueuedJobResponse(ReportExecutionId reportExecutionId, QueueJobRequest request) {
		ValidationUtils.checkNull(reportExecutionId);
		ValidationUtils.checkNull(request);

		try {
			// The username is read from the current request context, and the full request is
			// written by the compact mapper.
			REST_API_LOGGER.info("Report Queued: {} by {} based on {}", reportExecutionId, getUsername()
					, OBJECT_MAPPER.writeValueAsString(request));
		} catch (JsonProcessingException e) {
			// Only Jackson failures are caught here; the job is already queued, so the error is
			// logged and the caller still receives a success response.
			LOGGER.error("Unable to log successfully queued report for " + reportExecutionId, e);
		}
	}

	/**
	 * Copies the execution id's string form into jobId and echoes the original request and the
	 * manager's job info back to the client.
	 */
	private static SuccessfulQueuedJobResponse createSuccessfulQueuedJobResponse(ReportExecutionId reportExecutionId
			, QueueJobRequest request, JobInfoResponse jobInfo) {
		// Only the id is checked; the request and jobInfo are set as given.
		ValidationUtils.checkNull(reportExecutionId);

		String jobId = reportExecutionId.getIdentifierString();
		SuccessfulQueuedJobResponse successfulQueueResponse = new SuccessfulQueuedJobResponse();
		successfulQueueResponse.setJobId(jobId);
		successfulQueueResponse.setRequest(request);
		successfulQueueResponse.setJobInfo(jobInfo);
		return successfulQueueResponse;
	}
}
