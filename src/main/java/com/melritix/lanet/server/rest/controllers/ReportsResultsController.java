/*
 * Exposes REST endpoints under /reports/results that list, search, fetch, share and delete stored
 * job results by delegating to the injected JobResultsService. Each handler first resolves the
 * caller's username from the SecurityContext and validates or converts its query and path
 * parameters. Every input or service failure becomes a JsonRestApiException carrying an HTTP
 * status and the Swagger path. Both search endpoints funnel into findResultMetadataWithFilter,
 * which picks a time-range or most-recent query and sorts by queued time, while the per-id
 * endpoints read an UnbufferedResult's metadata and JSON body and wrap them through
 * createResponse. Empty result lists produce 204 No Content rather than an empty array.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.lanet.server.core.reporting.ReportExecutionPriority;
import com.melritix.lanet.server.core.reporting.ReportExecutionUtils;
import com.melritix.lanet.server.core.resultstore.JobMetadata;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.resultstore.JobResultsServiceImpl;
import com.melritix.lanet.server.core.resultstore.ResultMetadata;
import com.melritix.lanet.server.core.resultstore.ResultMetadataJson;
import com.melritix.lanet.server.core.resultstore.ResultType;
import com.melritix.lanet.server.core.resultstore.ResultTypeStringer;
import com.melritix.lanet.server.core.resultstore.ScheduleMetadata;
import com.melritix.lanet.server.core.resultstore.UnbufferedResult;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.AuthenticationRequired;
import com.melritix.lanet.server.rest.Compress;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.responses.reporting.AsyncReportResultsResponse;
import com.melritix.lanet.server.rest.responses.reporting.StoreSearchResultsResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/reports/results", description = "The end point to retrieve stored results")
@Path("/reports/results")
public class ReportsResultsController {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Converts the type query parameter to a ResultType; fromString throws ConversionException for
   * text it cannot map, and the two list endpoints handle that differently.
   */
  private static final ResultTypeStringer RESULT_TYPE_STRINGER = new ResultTypeStringer();

  private static final String SWAGGER_QUEUE_NAME_VALUES = "normal,fastLane";
  @Context
  private JobResultsService jobResultsService;
  /**
   * Also injected per request; used only to build the user message when a priority value cannot be
   * converted.
   */
  @Context
  private UriInfo uriInfo;

  /**
   * Lists the caller's most recent results without a time range, optionally narrowed by type,
   * queue and priorities. The limit is passed through unchanged, so this method applies no bound
   * or default to it.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Finds the most recent results for the provided user")
  @AuthenticationRequired
  public Response findMostRecentResultMetadata(
      @ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake."
          , required = true)
      @HeaderParam(HttpHeaders.AUTHORIZATION) final String authorization
      , @Context SecurityContext sc
      , @ApiParam(value = "The number of recent results to query for. Max:100 Default:50"
          , required = false) @QueryParam("limit") Integer limit
      , @ApiParam(value = "The type to filter the results to show", required=false,
      allowableValues = "adhoc,scheduled,unknown") @QueryParam("type") String type
      , @ApiParam(value = "The name of the queue to show. If none is provided, all queues will be used"
      , required = false, allowableValues = SWAGGER_QUEUE_NAME_VALUES) @QueryParam("queueName")String queueName
      , @ApiParam(value = "The priority of results to show"
      , required = false) @QueryParam("priority") List<String> priorities
  ) {

    String username = AuthenticatedController.getUsernameOrNull(sc);

    ResultType parsedType = null;
    // An absent or empty type means no type filter (null); an unmappable one is rejected with 400,
    // whereas the time-range search only logs and ignores it.
    if (type != null && !type.isEmpty()) {
      try {
        parsedType = RESULT_TYPE_STRINGER.fromString(type);
      } catch (ConversionException e) {
        LOGGER.info("Type was provided, but not valid.", e);
        throw new JsonRestApiException(Response.Status.BAD_REQUEST, "Invalid type is provided: " + type,
            HttpRestApiBundleActivator.getSwaggerPath());
      }
    }

    Set<ReportExecutionPriority> prioritySet = null;
    // Every priority string must convert, so one bad value among several rejects the whole
    // request; duplicates collapse in the set, and an absent or empty list leaves prioritySet null
    // rather than empty.
    if (priorities != null && !priorities.isEmpty()) {
      prioritySet = new HashSet<>();
      for (String priority : priorities) {
        ReportExecutionPriority foundPriority;
        try {
          foundPriority = ReportExecutionUtils.PRIORITY_JSON_STRINGER.fromString(priority);
        } catch (ConversionException e) {
          throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST,
                                                    "Unable to filter on an invalid priority",
                                                    uriInfo);
        }
        prioritySet.add(foundPriority);
      }
    }

    try {
      // The final argument is the extra predicate filter, null here; the scheduled search passes
      // its group filter through this same service method.
      List<ResultMetadata> foundMetadata = jobResultsService
          .findMostRecentResults(limit, parsedType, username, queueName, prioritySet, null);
      // An empty list yields 204 No Content instead of 200 with an empty array, so clients must
      // handle both statuses.
      if (foundMetadata.isEmpty()) {
        return Response.noContent().build();
      }
      // Order is whatever the service returns; unlike the search endpoints, no sort by queued time
      // is applied here.
      List<ResultMetadataJson> jsonResults = foundMetadata.stream()
          .map(ResultMetadataJson::new)
          .collect(Collectors.toList());
      StoreSearchResultsResponse jsonObject = new StoreSearchResultsResponse(jsonResults);
      return Response.ok(jsonObject, MediaType.APPLICATION_JSON_TYPE).build();
    } catch (RuntimeException e) {
      LOGGER.info("", e);
      throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), e.getMessage(),
          HttpRestApiBundleActivator.getSwaggerPath());
    }

  }

  /**
   * Searches within a required time range: both bounds must be present, parseable and strictly
   * ordered, while type is optional.
   */
  @GET
  @Path("search")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Finds all the metadata about the results for the provided user within a given time range")
  @AuthenticationRequired
  public Response findResultMetadata(
      @ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake."
          , required = true)
      @HeaderParam(HttpHeaders.AUTHORIZATION) final String authorization
      , @Context SecurityContext sc
      , @ApiParam(value = "The ISO8601 UTC Start time value", required = true)
      @QueryParam("startTime") String startTime
      , @ApiParam(value = "The ISO8601 UTC End time value", required = true)
      @QueryParam("endTime") String endTime
      , @ApiParam(value = "The type to filter the results to show", required=false,
      allowableValues = "adhoc,scheduled,unknown") @QueryParam("type") String type
  ) {

    String username = AuthenticatedController.getUsernameOrNull(sc);

    // Null and empty are treated alike for both bounds; either one missing is rejected before any
    // parsing.
    if (startTime == null || endTime == null || startTime.isEmpty() || endTime.isEmpty()) {
      throw new JsonRestApiException(
          Response.Status.BAD_REQUEST, "A valid time range was not provided.",
          HttpRestApiBundleActivator.getSwaggerPath());
    }

    Instant startInstant = null;
    Instant endInstant = null;
    try {
      // Instant.parse expects the ISO-8601 instant form; a failure on either bound produces the
      // same message.
      startInstant = Instant.parse(startTime);
      endInstant = Instant.parse(endTime);
    } catch (DateTimeParseException e) {
      throw new JsonRestApiException(Response.Status.BAD_REQUEST,
          "The time range values need to be provided in ISO8601 UTC format.",
          HttpRestApiBundleActivator.getSwaggerPath());
    }

    // Equal instants are rejected as well as reversed ones, so a zero-length range never reaches
    // the service.
    if (startInstant.equals(endInstant) || startInstant.isAfter(endInstant)) {
      throw new JsonRestApiException(
          Response.Status.BAD_REQUEST, "The start time needs to be before the end time.",
          HttpRestApiBundleActivator.getSwaggerPath());
    }

    ResultType parsedType = null;
    // Unlike findMostRecentResultMetadata, an unmappable type here is only logged, and the search
    // then runs across all types.
    if (type != null && !type.isEmpty()) {
      try {
        parsedType = RESULT_TYPE_STRINGER.fromString(type);
      } catch (ConversionException e) {
        LOGGER.info("Type was provided, but not valid, so not used", e);
      }
    }

    ResultType typeFilter = (parsedType != null) ? parsedType : null;

    // No predicate and no limit are passed, so the range query returns everything the service
    // finds for the range and type.
    return findResultMetadataWithFilter(startInstant, endInstant, username, typeFilter, null, null);
  }

  /**
   * Scheduled-report search: a full time range selects the range query, otherwise the most-recent
   * query is used; results can be narrowed to one scheduled group id and capped by limit.
   */
  @GET
  @Path("search/scheduled")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Finds all the metadata about the results for the provided user within a given time range, "
      + "if no time range is given results will be limited to 100")
  public Response findResultScheduledMetadata(
      @ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake."
          , required = false)
      @HeaderParam(HttpHeaders.AUTHORIZATION) final String authorization
      , @Context SecurityContext sc
      , @ApiParam(value = "The ISO8601 UTC Start time value", required = false)
      @QueryParam("startTime") String startTime
      , @ApiParam(value = "The ISO8601 UTC End time value", required = false)
      @QueryParam("endTime") String endTime
      , @ApiParam(value = "The scheduled group id to filter on", required = false)
      @QueryParam("id") final String scheduledGroupId
      , @ApiParam(value = "the number of results to limit", required = false) @QueryParam("limit")Integer limit
  ) {

    String username = AuthenticatedController.getUsernameOrNull(sc);
    Instant startInstant = null;
    Instant endInstant = null;
    try {
      // A range applies only when both bounds are non-empty; if just one is supplied, both are
      // dropped and the most-recent path is taken instead of reporting an error.
      if (startTime == null || startTime.isEmpty() || endTime == null || endTime.isEmpty()) {
        // no time range defined, fall back to the most recent results
        startInstant = null;
        endInstant = null;
      } else {
        startInstant = Instant.parse(startTime);
        endInstant = Instant.parse(endTime);
        // This JsonRestApiException is not a DateTimeParseException, so it escapes the surrounding
        // catch with its own message.
        if (startInstant.equals(endInstant) || startInstant.isAfter(endInstant)) {
          throw new JsonRestApiException(
              Response.Status.BAD_REQUEST, "The start time needs to be before the end time.",
              HttpRestApiBundleActivator.getSwaggerPath());
        }
      }
    } catch (DateTimeParseException e) {
      throw new JsonRestApiException(Response.Status.BAD_REQUEST,
          "The time range values need to be provided in ISO8601 UTC format.",
          HttpRestApiBundleActivator.getSwaggerPath());
    }

    // The default predicate accepts every result, so the service always receives a non-null filter
    // from this endpoint.
    Predicate<ResultMetadata> specificScheduleGroupFilter = (resultMetadata) -> true;

    // if a schedule id was provided, update the predicate to only filter based on that id
    if (scheduledGroupId != null && !scheduledGroupId.isEmpty()) {
      // Matches only results whose additional metadata is a ScheduleMetadata with an equal group
      // id; other metadata types, and null, are excluded. Calling equals on the requested id means
      // a null id from getId simply fails the match. For requested id g1, a result with group id
      // g2 is dropped.
      specificScheduleGroupFilter = (resultMetadata) -> {
        JobMetadata additionalMetadata = resultMetadata.getAdditionalMetadata();
        if (additionalMetadata instanceof ScheduleMetadata) {
          ScheduleMetadata scheduleMetadata = (ScheduleMetadata) additionalMetadata;
          if (scheduledGroupId.equals(scheduleMetadata.getScheduledGroupInfo().getId())) {
            return true;
          }
        }
        return false;
      };
    }

    // The type is fixed to SCHEDULED_REPORT whatever the query parameters, so ad hoc results never
    // appear here.
    return findResultMetadataWithFilter(startInstant, endInstant, username, ResultType.SCHEDULED_REPORT,
                                        specificScheduleGroupFilter, limit);
  }

  /**
   * Shared tail of both search endpoints. The range query is used only when both instants are
   * non-null; a single non-null bound falls through to the most-recent query.
   */
  private Response findResultMetadataWithFilter(Instant startInstant, Instant endInstant, String username, ResultType resultType,
                                                Predicate<ResultMetadata> filter, Integer limit) {
    // The scheduled search always passes SCHEDULED_REPORT; the general search passes its parsed
    // type, or null for all types.
    try {
      List<ResultMetadata> foundMetadata;
      if (startInstant != null && endInstant != null) {
        foundMetadata = jobResultsService.findResultMetadata(startInstant, endInstant, username, resultType, filter, limit);
      } else {
        // Queue name and priorities cannot be set from the search endpoints, so both are null, and
        // the predicate goes in as the extra filter.
        foundMetadata = jobResultsService.findMostRecentResults(limit, resultType, username, null, null, filter);
      }

      if (foundMetadata.isEmpty()) {
        return Response.noContent().build();
      }

      // Results are sorted by the natural order of their queued time, whichever query produced
      // them, before conversion to JSON.
      List<ResultMetadataJson> jsonResults = foundMetadata.stream().sorted(Comparator.comparing(ResultMetadata::getQueuedTime))
                                                          .map(ResultMetadataJson::new)
                                                          .collect(Collectors.toList());

      StoreSearchResultsResponse jsonObject = new StoreSearchResultsResponse(jsonResults);
      return Response.ok(jsonObject, MediaType.APPLICATION_JSON_TYPE).build();
    } catch (IllegalArgumentException e) {
      LOGGER.info("Error processing metadata request", e);
      throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), e.getMessage(),
        HttpRestApiBundleActivator.getSwaggerPath());
    } catch (IOException e) {
      LOGGER.info("", e);
      String errorMessage = "Problem when reading the result from disk";
      throw new JsonRestApiException(Response.Status.BAD_REQUEST, errorMessage, errorMessage, HttpRestApiBundleActivator.getSwaggerPath());
    } catch (RuntimeException e) {
      LOGGER.info("", e);
      String errorMessage = "Problem when parsing json of search results";
      throw new JsonRestApiException(Response.Status.BAD_REQUEST, errorMessage, errorMessage, HttpRestApiBundleActivator.getSwaggerPath());
    }
  }

  /**
   * Gets the results of a job if it exists and is available.
   *
   * @param sc - user's security context.
   * @param id - job id.
   * @return a response holding the metadata and the results of the job.
   */
  @GET
  @Path("{id}")
  @Compress
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Gets the results of a job if it exists and is available.")
  public Response getResults(
      @ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake."
          , required = false)
      @HeaderParam(HttpHeaders.AUTHORIZATION) final String authorization,
      @Context SecurityContext sc
      ,
      @PathParam("id") String id) {

    try {
      String username = AuthenticatedController.getUsernameOrNull(sc);
      // An anonymous caller is passed to the service as an empty username rather than null, so
      // access is decided by getUnbufferedResult instead of being refused here.
      if (username == null) {
        username = "";
      }

      UUID uuid;
      // The UUID is parsed in its own try so a malformed id gets the format message rather than
      // the outer handler's "no results" message.
      try {
        uuid = UUID.fromString(id);
      } catch (IllegalArgumentException e) {
        String errorMessage = String.format("The provided ID was not correctly formatted");
        throw new JsonRestApiException(
            Response.Status.BAD_REQUEST, errorMessage, errorMessage,
            HttpRestApiBundleActivator.getSwaggerPath());
      }
      UnbufferedResult unbufferedResult;
      try {
        unbufferedResult = jobResultsService.getUnbufferedResult(uuid, username);
      } catch (JobResultsServiceImpl.AccessRightViolationException e) {
        String errorMessage = e.getMessage();
        throw new JsonRestApiException(Response.Status.FORBIDDEN, errorMessage, errorMessage,
            HttpRestApiBundleActivator.getSwaggerPath());
      }

      // Metadata and JSON body are both read from the same unbuffered result and combined by
      // createResponse.
      ResultMetadata metadata = unbufferedResult.readMetadata();
      String rawResult = unbufferedResult.readBodyAsJson();
      AsyncReportResultsResponse responseEntity = createResponse(metadata, rawResult);
      Response response = Response.ok(responseEntity, MediaType.APPLICATION_JSON_TYPE).build();
      return response;
    }
    catch (IllegalArgumentException e) {
      throw new JsonRestApiException(
          Response.Status.BAD_REQUEST, "No results were found for the user/id combination", "No results found.",
          HttpRestApiBundleActivator.getSwaggerPath());
    }
    catch (IOException e) {
      String errorMessage = String.format("Problem when reading the result from disk");
      throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, errorMessage, errorMessage, HttpRestApiBundleActivator.getSwaggerPath());
    }
  }

  /**
   * Calls shareResult for the caller and returns the UnbufferedResult it yields in the same shape
   * as getResults.
   */
  @POST
  @Path("{id}/share")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Removes the results of a job if it exists and is available.")
  public Response shareResults(
      @ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake."
          , required = false)
      @HeaderParam(HttpHeaders.AUTHORIZATION) final String authorization,
      @Context SecurityContext sc
      ,
      @PathParam("id") String id) {
    try {
      String username = AuthenticatedController.getUsernameOrNull(sc);
      // Unlike getResults, an anonymous caller is refused outright, with the same 400 "no results"
      // message used for a missing result, so the two cases look identical to the client.
      if (username == null) {
        throw new JsonRestApiException(
            Response.Status.BAD_REQUEST, "No results were found for the user/id combination", "No results found.",
            HttpRestApiBundleActivator.getSwaggerPath());
      }

      UUID uuid = null;
      try {
        uuid = UUID.fromString(id);
      } catch (IllegalArgumentException e) {
        String errorMessage = String.format("The provided ID was not correctly formatted");
        throw new JsonRestApiException(
            Response.Status.BAD_REQUEST, errorMessage, errorMessage,
            HttpRestApiBundleActivator.getSwaggerPath());
      }

      UnbufferedResult unbufferedResult;
      try {
        unbufferedResult = jobResultsService.shareResult(uuid, username);
      } catch (JobResultsServiceImpl.AccessRightViolationException e) {
        String errorMessage = e.getMessage();
        throw new JsonRestApiException(Response.Status.FORBIDDEN, errorMessage, errorMessage, HttpRestApiBundleActivator.getSwaggerPath());
      }

      ResultMetadata metadata = unbufferedResult.readMetadata();
      String rawResult = unbufferedResult.readBodyAsJson();
      AsyncReportResultsResponse responseEntity = createResponse(metadata, rawResult);
      Response response = Response.ok(responseEntity, MediaType.APPLICATION_JSON_TYPE).build();
      return response;
    }
    catch (IllegalArgumentException e) {
      throw new JsonRestApiException(
          Response.Status.BAD_REQUEST, "No results were found for the user/id combination", "No results found.",
          HttpRestApiBundleActivator.getSwaggerPath());
    }
    catch (IOException e) {
      String errorMessage = String.format("Problem when reading the result from disk");
      throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, errorMessage, errorMessage, HttpRestApiBundleActivator.getSwaggerPath());
    }
  }

  /**
   * Calls removeResult for the caller and returns an empty 200 when it reports success.
   */
  @DELETE
  @Path("{id}")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Removes the results of a job if it exists and is available.")
  public Response removeResults(
      @ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake."
          , required = false)
      @HeaderParam(HttpHeaders.AUTHORIZATION) final String authorization,
      @Context SecurityContext sc
      , @PathParam("id") String id) {

    try {
      String username = AuthenticatedController.getUsernameOrNull(sc);
      if (username == null) {
        // no username means that this operation can't properly identify what result to delete
        String errorMessage = "No valid user credentials were provided.";
        throw new JsonRestApiException(
            Response.Status.FORBIDDEN, errorMessage, errorMessage, HttpRestApiBundleActivator.getSwaggerPath());
      }

      UUID uuid = null;
      try {
        uuid = UUID.fromString(id);
      } catch (IllegalArgumentException e) {
        String errorMessage = String.format("The provided ID was not correctly formatted");
        throw new JsonRestApiException(
            Response.Status.BAD_REQUEST, errorMessage, errorMessage,
            HttpRestApiBundleActivator.getSwaggerPath());
      }

      try {
        // A false return means nothing was removed and is reported as 400 not found; that
        // exception is not an AccessRightViolationException, so it passes straight through the
        // inner catch.
        if (!jobResultsService.removeResult(uuid, username)) {
          throw new JsonRestApiException(
              Response.Status.BAD_REQUEST, "No results were found for the user/id combination", "No results found.",
              HttpRestApiBundleActivator.getSwaggerPath());
        }
      } catch (JobResultsServiceImpl.AccessRightViolationException e) {
        String errorMessage = e.getMessage();
        throw new JsonRestApiException(
            Response.Status.FORBIDDEN, errorMessage, errorMessage,
            HttpRestApiBundleActivator.getSwaggerPath());
      }
      return Response.ok().build();
    }
    catch (IllegalArgumentException e) {
      throw new JsonRestApiException(
          Response.Status.BAD_REQUEST, "No results were found for the user/id combination", "No results found.",
          HttpRestApiBundleActivator.getSwaggerPath());
    }
    catch (IOException e) {
      String errorMessage = String.format("Problem when reading the result from disk");
      throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, errorMessage, errorMessage, HttpRestApiBundleActivator.getSwaggerPath());
    }
  }

  /**
   * Pairs the converted metadata with the body string, which is set as-is without re-parsing.
   */
  private AsyncReportResultsResponse createResponse(ResultMetadata metadata, String body) {
    AsyncReportResultsResponse response = new AsyncReportResultsResponse();
    response.setMetadata(new ResultMetadataJson(metadata));
    response.setResults(body);
    return response;
  }

  public static String getResultsUrl(UriInfo uriInfo, String jobId) {
    String path = UriBuilder.fromResource(ReportsResultsController.class).build().getPath();
    String resultsUrl = uriInfo.getBaseUriBuilder().path(path).path(jobId).build().toASCIIString();
    return resultsUrl;
  }

}
