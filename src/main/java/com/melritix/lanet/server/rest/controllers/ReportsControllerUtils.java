/*
 * Static helpers for the reports REST controllers that check report requests, run reports
 * synchronously or queue them asynchronously, and turn their results into response objects.
 * Synchronous runs register a ticket with RunningReportsManager, call performSync, and always
 * release the ticket afterwards; executeSyncAndParseResponse then maps each report's results
 * through createResponse. Asynchronous runs first attach webhook and sharing recipients to a
 * ReportStatusSubject keyed by the new job id, then build a JobInfoResponse and hand a callback to
 * performAsync. If queueing or sharing-config checks fail, the recipients are cleared from the
 * subject again. Error paths are converted into JsonRestApiException with a status and an href
 * pointing at the relevant resource.
 */
package com.melritix.lanet.server.rest.controllers;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.commons.ex.ConversionException;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification.Context;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification.KnownContext;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification.ReportSource;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.notifications.AttachmentRecipient;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.notifications.Recipient;
import com.melritix.lanet.server.core.notifications.ReportStatusSubject;
import com.melritix.lanet.server.core.notifications.UnresolvedSharingRecipient;
import com.melritix.lanet.server.core.notifications.WebhookRecipient;
import com.melritix.lanet.server.core.reporting.ReportExecutionException;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionJobDetails;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionPriority;
import com.melritix.lanet.server.core.reporting.ReportExecutionUtils;
import com.melritix.lanet.server.core.reporting.rest.ReportExecutionRestReportTask;
import com.melritix.lanet.server.core.reporting.rest.ReportsApiConverter;
import com.melritix.lanet.server.core.reporting.rest.TimeZoneConfig;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.resultstore.ReportResultFileGeneratorService;
import com.melritix.lanet.server.core.resultstore.ResultVisibility;
import com.melritix.lanet.server.core.resultstore.ResultVisibilityStringer;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.GenericExceptionMapper;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.AggregationResponseType;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.validators.InvalidParametersException;
import com.melritix.lanet.server.rest.reports.AdHocRestReportExecutionResultCallback;
import com.melritix.lanet.server.rest.reports.AggregationResponseFactory;
import com.melritix.lanet.server.rest.reports.InvalidSharingConfigException;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.ReportHrefGenerator;
import com.melritix.lanet.server.rest.reports.ReportPackageDto;
import com.melritix.lanet.server.rest.reports.RestReportExecutionResultCallback;
import com.melritix.lanet.server.rest.reports.RestReportExecutionResults;
import com.melritix.lanet.server.rest.reports.RestReportExecutionSpec;
import com.melritix.lanet.server.rest.reports.RunningReportsManager;
import com.melritix.lanet.server.rest.reports.SharingConfig;
import com.melritix.lanet.server.rest.reports.SharingConfigFactory;
import com.melritix.lanet.server.rest.reports.SharingConfigUtils;
import com.melritix.lanet.server.rest.requests.reporting.CallbackRequest;
import com.melritix.lanet.server.rest.requests.reporting.QueueJobRequest;
import com.melritix.lanet.server.rest.requests.reporting.ReportClassificationPojo;
import com.melritix.lanet.server.rest.requests.reporting.TimeConfigRequest;
import com.melritix.lanet.server.rest.requests.reporting.TimeZoneRequest;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.responses.ApiErrorResponse;
import com.melritix.lanet.server.rest.responses.ScheduleConfigResponse;
import com.melritix.lanet.server.rest.responses.SharingConfigResponse;
import com.melritix.lanet.server.rest.responses.reporting.AggregationDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.AggregationMultipleResultsResponse;
import com.melritix.lanet.server.rest.responses.reporting.JobInfoResponse;
import com.melritix.lanet.server.rest.responses.reporting.PassThroughLogoResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportExceptionResultResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportInfoResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportInfoWithParametersResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportResultResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportsControllerUtils {

  /**
   * Shared logger for all the static helpers; errors from sync runs, queueing failures and skipped
   * URLs are logged here.
   */
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * One shared stringer, used by createJobInfoResponse to write the job's PUBLIC or PRIVATE
   * visibility as text.
   */
  private static final ResultVisibilityStringer RESULT_VISIBILITY_STRINGER = new ResultVisibilityStringer();

  /**
   * Private constructor so the class is used only through its static methods.
   */
  private ReportsControllerUtils() {
  }

  /**
   * Resolves every request into a validated ReportPackageDto, in request order, and stops at the
   * first request that fails, so a single bad entry rejects the whole batch. username is passed
   * through to the factory without being checked here.
   */
  public static List<ReportPackageDto> createReportPackageDtos(ReportFactory reportFactory, String username, List<ReportRequestDto> requests, UriInfo uriInfo, Class<?> controllerClass) throws JsonRestApiException {
    checkNull(reportFactory);
    checkNull(requests);
    checkNull(uriInfo);
    checkNull(controllerClass);

    List<ReportPackageDto> reportPackages = new ArrayList<>();

    for (ReportRequestDto singleReportRequest : requests) {
      ReportCategory reportCategory = singleReportRequest.getReportCategory();
      String reportId = singleReportRequest.getId();
      JsonNode rawParameters = singleReportRequest.getParametersAsJsonNode();

      try {
        // The factory both looks the report up by category and id and validates the raw JSON
        // parameters against it.
        ReportPackageDto reportPackageDto = reportFactory.getValidatedReportWithParameters(reportCategory, reportId, username, rawParameters);
        if (reportPackageDto == null) {
          // A null result means no report matched; this throw is outside the catch types below, so
          // it escapes with its own message.
          throw createJsonException(controllerClass, uriInfo, Response.Status.BAD_REQUEST, "Problem with finding the report");
        }
        reportPackages.add(reportPackageDto);
      } catch (InvalidParametersException | IllegalArgumentException e) {
        // Parameter and argument errors become a 400 whose message is the exception's own text,
        // linked to the controller's base path.
        throw createJsonException(controllerClass, uriInfo, Response.Status.BAD_REQUEST, e.getMessage());
      }
    }

    return reportPackages;
  }

  /**
   * Runs the reports in the caller's thread and returns their results; a null ticket is replaced
   * with a random one. The ticket is held in RunningReportsManager only while the run is in
   * progress.
   */
  public static RestReportExecutionResults executeSyncAndGetResults(
    String name,
    LiveActionUser user,
    RunningReportsManager runningReportsManager,
    ReportExecutionManager reportExecutionManager,
    List<ReportPackageDto> reports,
    UriInfo uriInfo,
    String ticket,
    boolean useFastLane,
    ServerNameService serverNameService
  ) throws JsonRestApiException {
    // ticket, user and name are not part of this check: ticket may be null and is then generated.
    checkAllNull(runningReportsManager, reportExecutionManager, reports, uriInfo, serverNameService);

    RestReportExecutionResults executionResults = null;
    if(ticket == null) {
      ticket = runningReportsManager.generateRandomTicket();
    }

    // A fresh execution id for every call, so the same ticket in two requests still maps to
    // distinct executions.
    ReportExecutionId reportExecutionId = ReportExecutionId.newId();
    // Records whether add succeeded, so the finally block removes only a ticket this call
    // registered and never one owned by another run that caused a duplicate-ticket failure.
    boolean ticketAdded = false;
    try {
      try {
        runningReportsManager.add(user, ticket, reportExecutionId);
        ticketAdded = true;

        // The fast-lane flag maps directly onto one of two priority thresholds; the false flag
        // marks the run as not shared.
        RestReportExecutionSpec reportExecutionSpec = new RestReportExecutionSpec(name, reports, useFastLane ? ReportExecutionPriority.FASTLANE_THRESHOLD : ReportExecutionPriority.NORMAL_THRESHOLD, false, serverNameService);
        try {
          executionResults = reportExecutionManager.performSync(ReportExecutionClassification.REST_API_HOC_REPORT, user, reportExecutionId, reportExecutionSpec);
        } catch (ReportExecutionException e) {
          // A timeout is reported to the client as a 400 that carries the executor's message.
          if (ReportExecutionException.Type.TIMED_OUT.equals(e.getType())) {
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
          } else {
            Throwable cause = e.getCause();
            if (cause instanceof JsonRestApiException) {
              // A REST error raised inside the report task is rethrown unchanged, keeping its
              // original status and body.
              throw (JsonRestApiException) cause;
            } else if (cause instanceof ReportExecutionRestReportTask.RestReportExecutionResultsWrapperException) {
              RestReportExecutionResults executionResult = ((ReportExecutionRestReportTask.RestReportExecutionResultsWrapperException) cause).getExecutionResult();
              // Some tasks carry finished results inside an exception; those results are returned
              // as a normal outcome, and the finally block still releases the ticket.
              return executionResult;
            } else {
              LOGGER.error("Error running report synchronously", e);
              String errorMessage = "Error running report synchronously";
              // Any other cause is logged with its stack trace but reaches the client only as a
              // fixed 500 message.
              throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, errorMessage, errorMessage, HttpRestApiBundleActivator.getSwaggerPath());
            }
          }
        }
      } catch (RunningReportsManager.DuplicateTicketException e) {
        // A ticket already in use rejects the run with 400; ticketAdded is still false, so the
        // other run's ticket is left in place.
        String errorMessage = String.format("The ticket '%s' already exists so this report cannot be ran", ticket);
        throw new JsonRestApiException(Response.Status.BAD_REQUEST, errorMessage, errorMessage, HttpRestApiBundleActivator.getSwaggerPath());
      } catch (RunningReportsManager.InvalidTicketLengthException e) {
        String errorMessage = "The provided ticket did not meet ticket length restrictions";
        throw new JsonRestApiException(Response.Status.BAD_REQUEST, errorMessage, errorMessage, HttpRestApiBundleActivator.getSwaggerPath());
      }
    } finally {
      // Runs on success, on every throw and on the early return above, so a registered ticket is
      // never leaked.
      if (ticketAdded) {
        runningReportsManager.remove(user, ticket);
      }
    }
    return executionResults;
  }

  /**
   * Runs the reports synchronously and builds one AggregationMultipleResultsResponse per report
   * package, each holding the report's info, its REST parameters and one response per result.
   */
  public static List<AggregationMultipleResultsResponse<?>> executeSyncAndParseResponse(
          String name,
          LiveActionUser user,
          RunningReportsManager runningReportsManager,
          ReportExecutionManager reportExecutionManager,
          List<ReportPackageDto> reports,
          UriInfo uriInfo,
          ReportCategory reportCategory,
          AggregationResponseType viewType,
          String ticket,
          boolean useFastLane,
          ReportHrefGenerator hrefGenerator,
          ServerNameService serverNameService) {
    checkAllNull(runningReportsManager, reportExecutionManager, reports, uriInfo, reportCategory, viewType, hrefGenerator, serverNameService);

    List<AggregationMultipleResultsResponse<?>> multipleResponses = new ArrayList<>();
    RestReportExecutionResults executionResults = ReportsControllerUtils.executeSyncAndGetResults(name, user, runningReportsManager, reportExecutionManager, reports, uriInfo, ticket, useFastLane, serverNameService);

    // executionResults can be null only if performSync returned null; the list is then empty.
    if (executionResults != null) {
      Map<ReportPackageDto, List<RestReportExecutionResults.Result>> results = executionResults.getResults();
      // Output order follows the iteration order of the map returned by getResults.
      for (Map.Entry<ReportPackageDto, List<RestReportExecutionResults.Result>> entry : results.entrySet()) {
        ReportPackageDto reportPackageDto = entry.getKey();
        List<RestReportExecutionResults.Result> resources = entry.getValue();

        ReportResource reportResource = reportPackageDto.getReportResource();
        reportPackageDto.getRestReport();

        List<ReportResultResponse> responses = new ArrayList<>();
        for (RestReportExecutionResults.Result singleResult : resources) {
          ReportResultResponse response = createResponse(singleResult, viewType, uriInfo);
          // createResponse returns null for result types it does not handle; those are dropped
          // rather than added as empty entries.
          if (response != null) {
            responses.add(response);
          }
        }

        ReportInfoResponse reportInfo = ReportFactory.getResponse(reportResource);
        // The report info gets an href built from the report resource id, so clients can follow it
        // to the single-report resource.
        reportInfo.setHref(hrefGenerator.generate(reportResource.getId()));

        // Builds the parameter map echoed back to the client from the category's parameter
        // definitions and the query parameters of this package's REST report.
        LinkedHashMap<String, String> restApiParameters = ParameterUtils.getReportParameters(ReportFactory.getParameterMap(reportPackageDto.getReportResource().getReportCategory()), reportPackageDto.getRestReport().getQueryParameters());

        AggregationMultipleResultsResponse<ReportResultResponse> response = new AggregationMultipleResultsResponse<>(reportInfo, restApiParameters, responses);
        multipleResponses.add(response);
      }
    }
    return multipleResponses;
  }

  /**
   * Queues the reports for background execution and returns the job id with a JobInfoResponse
   * describing the job. Steps run in a set order: register the webhook, check and register sharing
   * configs, build job info and callback, then call performAsync. Failures after registration
   * clear the subject's notifiers.
   */
  public static RestReportAsyncQueuedResult queueAsyncReport(
    ReportExecutionManager reportExecutionManager,
    JobResultsService jobResultsService,
    NotificationService notificationService,
    UserIdManager userIdManager,
    ReportResultFileGeneratorService reportResultFileGeneratorService,
    ServerNameService serverNameService,
    LiveActionUser liveActionUser,
    QueueJobRequest request,
    UriInfo uriInfo,
    String remoteAddress,
    List<ReportPackageDto> reportPackages,
    List<ReportInfoWithParametersResponse> fullReportInfoResponses,
    Map<String, Object> globalReportParameters
  ) throws IllegalArgumentException, InvalidSharingConfigException {
    ReportExecutionId reportExecutionId = ReportExecutionId.newId();
    // The job id string is used both as the notification subject key and in the result and status
    // URLs.
    String jobId = reportExecutionId.getIdentifierString();
    ReportStatusSubject subject = new ReportStatusSubject(jobId);

    CallbackRequest callbackRequest = request.getCallback();
    String callbackUrl = null;
    if (callbackRequest != null) {
      try {
        // The callback URL is built from the request together with the caller's remote address; a
        // URL that cannot be built at all rejects the request with 400.
        callbackUrl = CallbackRequest.createCallbackUrl(callbackRequest, remoteAddress);
      } catch (MalformedURLException e) {
        String message = "Failed to build valid callback url from request";
        LOGGER.warn(message, e);
        throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, message, uriInfo);
      }
      if (callbackUrl != null && !callbackUrl.isEmpty()) {
        // A callback URL that was built but fails isValidUrl gets no webhook recipient, yet it is
        // still passed on to the job info below.
        if (isValidUrl(callbackUrl)) {
          Recipient recipient = new WebhookRecipient(callbackUrl, callbackRequest.getAuthorizationHeader());
          notificationService.requestNotifications(subject, recipient);
        } else
          LOGGER.info("The immediate callback url " + callbackUrl + " is not a valid url.");
      }
    }

    String resultsUrl = request.getResultsUrl();
    // An absent or unparsable results URL is replaced with null before it is given to the sharing
    // recipients, so they never receive a malformed link.
    if (!isValidUrl(resultsUrl)) {
      if (resultsUrl == null || resultsUrl.isEmpty())
        LOGGER.info("No results url provided");
      else
        LOGGER.info("The results url " + resultsUrl + " is not a valid url.");

      resultsUrl = null;
    }

    // determine what priority for execution
    ReportExecutionPriority priority = getPriority(request);
    // Unlike the sync path, the classification can come from the request; without one it is the
    // same REST ad hoc classification.
    ReportExecutionClassification classification = getClassificationOrDefault(request);
    // A job is shared from the start when its priority compares at or above the fast-lane
    // threshold; sharing configs below can also switch it to shared.
    boolean isShared = priority.compareTo(ReportExecutionPriority.FASTLANE_THRESHOLD) >= 0;

    // add any sharing configs specified to the notification service
    List<SharingConfigResponse> sharingConfig = request.getSharingConfig();
    if (sharingConfig != null && !sharingConfig.isEmpty()) {
      List<SharingConfig> sharingConfigs = new ArrayList<>();
      for (SharingConfigResponse sharingConfigJson : sharingConfig) {
        // Blank values are skipped before conversion, but the original list, blanks included, is
        // still stored in the job info later.
        if (sharingConfigJson.getValue() == null || sharingConfigJson.getValue().trim().isEmpty()) {
          LOGGER.info("Skipping empty sharing config: {}", sharingConfigJson);
          continue;
        }

        try {
          SharingConfig actualConfig = SharingConfigFactory.getSharingConfig(sharingConfigJson);
          // A config that converts but fails validation against the user id manager is treated the
          // same as one that cannot be converted.
          if (!SharingConfigUtils.isValidConfig(actualConfig, userIdManager)) {
            throw new InvalidSharingConfigException(actualConfig);
          }
          sharingConfigs.add(actualConfig);
        } catch (InvalidSharingConfigException e) {
          LOGGER.info("Unable to generate queue job due to invalid sharing config {}", e.getMessage());
          // Clearing the subject removes the webhook recipient registered above, so a rejected
          // request leaves no notifier behind.
          notificationService.clearNotifiers(subject);
          throw e;
        } catch (Exception e) {
          LOGGER.info("", e);
          notificationService.clearNotifiers(subject);
          // Any other conversion failure is reported as IllegalArgumentException carrying only the
          // original message.
          throw new IllegalArgumentException(e.getMessage());
        }
      }

      // message shared results if an shareConfigs indicate it should be
      isShared |= addSharingConfigListener(notificationService, subject, sharingConfigs, resultsUrl);
    }

    TimeZoneRequest timeZone = request.getTimeZone();
    ScheduleConfigResponse.TimeZoneResponse timeZoneResponse = null;

    if (timeZone != null) {
      // The request time zone is converted to the internal config and back into the response form
      // stored in the job info.
      TimeZoneConfig timeZoneConfig = ReportsApiConverter.convert(timeZone);
      timeZoneResponse = ReportsApiConverter.convert(timeZoneConfig);
    }

    String name = request.getName();

    if (name == null || name.isEmpty()) {
      // With no name given, a name is derived from the packages: the report's own name for one
      // package, a generic label for several.
      name = generateName(reportPackages);
    }

    PassThroughLogoResponse logo = null;
    if (request.getLogo() != null) {
      // Only the logo id is carried into the job info.
      logo = new PassThroughLogoResponse(request.getLogo().getId());
    }

    // Add details about each report to a job info response
    JobInfoResponse jobInfo = createJobInfoResponse(
      name,
      reportExecutionId,
      callbackUrl,
      fullReportInfoResponses,
      sharingConfig,
      timeZoneResponse,
      request.getClientTimeParameters(),
      isShared,
      request.getReportFootNote(),
      request.getPresentationMode(),
      uriInfo,
      globalReportParameters,
      logo,
      request.getSavedGroupId()
    );

    // The callback receives the same job info, shared flag and subject, so the stored results and
    // notifications match the response returned here.
    RestReportExecutionResultCallback reportExecutionResultCallback = new AdHocRestReportExecutionResultCallback(
      notificationService,
      jobResultsService,
      jobInfo,
      isShared,
      subject,
      liveActionUser,
      uriInfo,
      reportResultFileGeneratorService
    );
    RestReportExecutionSpec restReportExecutionSpec = new RestReportExecutionSpec(name, reportPackages, priority, isShared, serverNameService);

    try {
      // Any failure while queueing clears the subject's notifiers and is rethrown as
      // IllegalArgumentException with a generic message, so none of the cause reaches the caller.
      ReportExecutionJobDetails reportExecutionJobDetails = reportExecutionManager.performAsync(classification, liveActionUser, reportExecutionId, restReportExecutionSpec, reportExecutionResultCallback);
      // The returned id comes from the job details returned by performAsync.
      return new RestReportAsyncQueuedResult(reportExecutionJobDetails.getReportExecutionId(), jobInfo);
    } catch (Exception e) {
      LOGGER.warn("Unable to queue up the report " + reportExecutionId, e);
      notificationService.clearNotifiers(subject);
      throw new IllegalArgumentException("There was a problem when queueing up the job");
    }
  }

  /**
   * Maps one execution result to a response: a success becomes aggregation data shaped by
   * viewType, a failure becomes an error response, and any other type is logged and yields null.
   */
  public static ReportResultResponse createResponse(RestReportExecutionResults.Result singleResult, AggregationResponseType viewType, UriInfo uriInfo) {
    checkNull(singleResult);
    checkNull(viewType);

    switch (singleResult.getType()) {
      case SUCCESS:
        AggregationResultsResource resource = singleResult.getResource();
        AggregationDataResponse response = AggregationResponseFactory.getResponse(viewType, resource, uriInfo);

        return response;
      case FAILURE:
        Exception exception = singleResult.getException();
        // The failure's exception is turned into the same error body the REST layer produces, so
        // per-report failures look like ordinary API errors.
        ApiErrorResponse errorResponse = createErrorResponse(exception);
        ReportExceptionResultResponse exceptionResponse = new ReportExceptionResultResponse(errorResponse);

        return exceptionResponse;
      default:
        LOGGER.error("Unhandled result type: " + singleResult);
    }

    return null;
  }

  /**
   * A JsonRestApiException already carries its API error body and that body is reused; any other
   * exception goes through the generic mapper to get one.
   */
  public static ApiErrorResponse createErrorResponse(Exception exception) {
    if (exception instanceof JsonRestApiException) {
      checkNull(exception);
      return ((JsonRestApiException) exception).getApiErrorResponse();
    } else {
      JsonRestApiException genericApiException = GenericExceptionMapper.generateGenericApiException(exception);
      ApiErrorResponse jsonErrorResponse = genericApiException.getApiErrorResponse();

      return jsonErrorResponse;
    }
  }

  // Creates a JSON exception with the given status and message that reports to the class
  // provided.
  private static JsonRestApiException createJsonException(Class<?> controllerClass, UriInfo uriInfo, Response.Status status, String message) {
    // All four arguments are required, since each is used to build the exception or its href.
    checkNull(controllerClass);
    checkNull(uriInfo);
    checkNull(status);
    checkNull(message);

    // The href is the application's base URI joined with the path of the controller class, read
    // from the resource annotation on that class by UriBuilder.fromResource.
    URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
      .path(UriBuilder.fromResource(controllerClass).build().getPath()).build();

    return new JsonRestApiException(status, message, baseAggregationsUri.toString());
  }

  /**
   * Passes both arguments to checkNull and then delegates to the generator.
   */
  public static String generateHrefForReportId(ReportHrefGenerator generator, String id) {
    checkNull(generator);
    checkNull(id);

    return generator.generate(id);
  }

  /**
   * Looks up one report resource by category and id; both an IllegalArgumentException from the
   * factory and a null result become the same 404, whose href points at the controller's list of
   * reports.
   */
  public static ReportResource generateReportResource(ReportFactory reportFactory, ReportCategory reportCategory, String id, UriInfo uriInfo, Class<?> controllerClass) throws JsonRestApiException {
    checkNull(reportFactory);
    checkNull(reportCategory);
    checkNull(id);
    checkNull(uriInfo);
    checkNull(controllerClass);

    ReportResource reportResource;
    try {
      reportResource = reportFactory.getResource(reportCategory, id);
    } catch (IllegalArgumentException e) {
      URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
        .path(UriBuilder.fromResource(controllerClass).build().getPath()).build();

      throw new JsonRestApiException(Response.Status.NOT_FOUND,
        String.format("The report with id %s was not found. To view all available aggregations query the parent resource in the href provided.", id),
        baseAggregationsUri.toString());
    }

    if (reportResource == null) {
      URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
        .path(UriBuilder.fromResource(controllerClass).build().getPath()).build();

      throw new JsonRestApiException(Response.Status.NOT_FOUND,
        String.format("The report with id %s was not found. To view all available aggregations query the parent resource in the href provided.", id),
        baseAggregationsUri.toString());
    }
    return reportResource;
  }

  /**
   * Round-trips the object through a JSON string to get a JsonNode tree that can be validated as a
   * raw request body.
   */
  public static JsonNode convertObjectToJson(ObjectMapper mapper, Object request) {
    checkNull(mapper);
    checkNull(request);

    JsonNode jsonObject;
    String jsonString = null;

    try {
      jsonString = mapper.writeValueAsString(request);
      jsonObject = mapper.readTree(jsonString);
    } catch (JsonProcessingException e) {
      // JsonProcessingException is a subclass of IOException, so it must be caught first;
      // serialization and parse errors become a 400.
      throw new JsonRestApiException(Response.Status.BAD_REQUEST, "The body of the request could not be parsed as JSON", HttpRestApiBundleActivator.getSwaggerPath());
    } catch (IOException e) {
      String stackTrace = ExceptionUtils.getStackTrace(e);
      // Any other IOException is a 500 whose message is the full stack trace text.
      throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, stackTrace, HttpRestApiBundleActivator.getSwaggerPath());
    }

    return jsonObject;
  }

  /**
   * Several packages get a fixed generic label, one package gets its report's name, and an empty
   * list gives an empty string.
   */
  public static String generateName(List<ReportPackageDto> reportPackageDtos) {
    checkNull(reportPackageDtos);

    String name = "";
    if (reportPackageDtos.size() > 1) {
      name = "(Unnamed) Reports";
    } else if (reportPackageDtos.size() == 1) {
      ReportPackageDto reportPackageDto = reportPackageDtos.get(0);
      name = reportPackageDto.getReportResource().getName();
    }

    return name;
  }

  static boolean isValidUrl(String urlString) {
    if (urlString == null)
      return false;

    try {
      URL testUrl = new URL(urlString);
      testUrl.toURI();
      return true;
    } catch (MalformedURLException | URISyntaxException e) {
      return false;
    }
  }

  /**
   * Splits the sharing configs into attachment and non-attachment groups and registers at most one
   * recipient per group on the subject. Returns true if at least one recipient was registered; an
   * empty list registers nothing and returns false.
   */
  static boolean addSharingConfigListener(NotificationService notificationService, ReportStatusSubject subject, List<SharingConfig> sharingConfigs, String resultsUrl) {
    checkNull(notificationService);
    checkNull(sharingConfigs);

    boolean addedConfigs = false;

    // add any sharing configs specified to the notification service
    if (!sharingConfigs.isEmpty()) {

      // separate the attachment and non attachments shareConfigs
      List<SharingConfig> attachmentConfigs = new ArrayList<>();
      List<SharingConfig> nonAttachmentConfigs = new ArrayList<>();
      // The utility fills the two empty lists passed in, so they must be new lists.
      SharingConfigUtils.separateAttachmentConfigs(sharingConfigs, attachmentConfigs, nonAttachmentConfigs);

      // handle attachment shareConfigs
      if (!attachmentConfigs.isEmpty()) {
        // Both recipients receive the results URL, which is null when the request had no valid
        // one.
        AttachmentRecipient attachmentRecipient = new AttachmentRecipient(attachmentConfigs, resultsUrl);
        // Supply an attachment recipient for this job
        notificationService.requestNotifications(subject, attachmentRecipient);
        addedConfigs = true;
      }

      // handle non attachment shareConfigs
      if (!nonAttachmentConfigs.isEmpty()) {
        UnresolvedSharingRecipient recipient = new UnresolvedSharingRecipient(nonAttachmentConfigs, resultsUrl);
        // Supply an unresolved recipient for this job
        notificationService.requestNotifications(subject, recipient);
        addedConfigs = true;
      }

    }

    return addedConfigs;
  }

  /**
   * Builds the job description returned to the client and given to the execution callback,
   * including the result and status URLs derived from the job id.
   */
  static JobInfoResponse createJobInfoResponse(
    String name,
    ReportExecutionId reportExecutionId,
    String callback,
    List<ReportInfoWithParametersResponse> fullReportInfoResponses,
    List<SharingConfigResponse> sharingConfig,
    ScheduleConfigResponse.TimeZoneResponse timeZone,
    TimeConfigRequest clientTimeParameters,
    boolean isShared,
    String reportFootNote,
    String presentationMode,
    UriInfo uriInfo,
    Map<String, Object> globalReportParameters,
      PassThroughLogoResponse logo,
    String savedGroupId
  ) {
    String jobId = reportExecutionId.getIdentifierString();

    JobInfoResponse jobInfo = new JobInfoResponse();
    jobInfo.setName(name);
    jobInfo.setReports(fullReportInfoResponses);
    jobInfo.setSharingConfig(sharingConfig);
    jobInfo.setCallback(callback);
    jobInfo.setResult(ReportsResultsController.getResultsUrl(uriInfo, jobId));
    jobInfo.setStatus(getStatusUrl(uriInfo, jobId));
    jobInfo.setTimeZone(timeZone);
    jobInfo.setClientTimeParameters(clientTimeParameters);
    // Creation time is the current instant in ISO-8601 text, taken when the job info is built,
    // before the job is queued.
    jobInfo.setTime(Instant.now().toString());
    jobInfo.setReportFootNote(reportFootNote);
    jobInfo.setPresentationMode(presentationMode);
    jobInfo.setGlobalReportParameters(globalReportParameters);
    jobInfo.setLogo(logo);
    jobInfo.setSavedGroupId(savedGroupId);

    // Shared jobs are published with PUBLIC visibility and all others with PRIVATE.
    ResultVisibility visibility = isShared ? ResultVisibility.PUBLIC : ResultVisibility.PRIVATE;
    jobInfo.setVisibility(RESULT_VISIBILITY_STRINGER.toString(visibility));

    return jobInfo;
  }

  /**
   * The status URL is the base URI, then the queue controller's resource path, then the job id;
   * toASCIIString escapes any non-ASCII characters.
   */
  static String getStatusUrl(UriInfo uriInfo, String jobId) {
    checkNull(uriInfo);
    checkNull(jobId);

    String resultsUrl = uriInfo.getBaseUriBuilder()
      .path(UriBuilder.fromResource(ReportQueueController.class).build().getPath()).path(jobId).build().toASCIIString();

    return resultsUrl;
  }

  /**
   * An explicit priority string wins when it parses; a string that fails to convert is ignored,
   * and the fast-lane flag decides instead. For example priority "bogus" with useFastLane true
   * gives FASTLANE_THRESHOLD, and a null flag counts as false, giving NORMAL_THRESHOLD.
   */
  public static ReportExecutionPriority getPriority(QueueJobRequest request) {
    checkNull(request);

    String priority = request.getPriority();
    if (priority != null) {
      try {
        return ReportExecutionUtils.PRIORITY_JSON_STRINGER.fromString(priority);
      } catch (ConversionException e) {
        // do nothing to defer to the default
      }
    }

    Boolean useFastLane = request.getUseFastLane();
    if (useFastLane != null && useFastLane) {
      return ReportExecutionPriority.FASTLANE_THRESHOLD;
    } else {
      return ReportExecutionPriority.NORMAL_THRESHOLD;
    }
  }

  /**
   * With no classification in the request the REST ad hoc default is used. Otherwise the source
   * and context strings are matched to enum names, ignoring case, and anything missing falls back
   * to a default.
   */
  private static ReportExecutionClassification getClassificationOrDefault(QueueJobRequest request) {
    checkNull(request);

    ReportExecutionClassification classification;
    ReportClassificationPojo classificationPojo = request.getClassification();
    if (classificationPojo != null) {
      String source = classificationPojo.getSource();
      ReportSource reportSource;
      if (source != null) {
        // An unknown source name falls back to REST_API instead of failing the request.
        reportSource =
          Stream.of(ReportSource.values())
            .filter(value -> value.name().equalsIgnoreCase(source))
            .findFirst()
            .orElse(ReportSource.REST_API);
      } else {
        reportSource = ReportSource.REST_API;
      }
      String context = classificationPojo.getContext();
      Context parsedContext;
      if (context != null) {
        Optional<KnownContext> foundContext = Stream.of(KnownContext.values())
          .filter(value -> value.name().equalsIgnoreCase(context))
          .findFirst();
        // A context that matches no KnownContext name is still accepted as a free-form Context
        // holding the given string.
        parsedContext = foundContext
          .map(KnownContext::toContext)
          .orElseGet(() -> new Context(context));
      } else {
        // A classification with no context string gets the REPORT context.
        parsedContext = KnownContext.REPORT.toContext();
      }
      classification = new ReportExecutionClassification(reportSource, parsedContext);
    } else {
      classification = ReportExecutionClassification.REST_API_HOC_REPORT;
    }
    return classification;
  }

  /**
   * Immutable holder for one requested report: its category, id and raw JSON parameters, used as
   * input to createReportPackageDtos.
   */
  public static class ReportRequestDto {

    private final ReportCategory reportCategory;
    private final String id;
    private final JsonNode parametersAsJsonNode;

    public ReportRequestDto(ReportCategory reportCategory, String id, JsonNode parametersAsJsonNode) {
      this.reportCategory = reportCategory;
      this.id = id;
      this.parametersAsJsonNode = parametersAsJsonNode;
    }

    public ReportCategory getReportCategory() {
      return reportCategory;
    }

    public String getId() {
      return id;
    }

    public JsonNode getParametersAsJsonNode() {
      return parametersAsJsonNode;
    }
  }

  /**
   * Creates a JSON exception with the given status and message that reports to the class
   * provided
   */
  public static JsonRestApiException jsonException(Class clazz, UriInfo uriInfo, Response.Status status, String message) {
    // Builds the same base-path href as createJsonException, but passes all four arguments to
    // checkAllNull in one call.
    checkAllNull(clazz, uriInfo, status, message);

    URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
      .path(UriBuilder.fromResource(clazz).build().getPath()).build();

    return new JsonRestApiException(status, message, baseAggregationsUri.toString());
  }

}
