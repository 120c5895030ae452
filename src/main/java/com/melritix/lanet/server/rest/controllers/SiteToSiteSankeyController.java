/*
 * Exposes REST endpoints for the site to site sankey chart: one splits a time range into the sub
 * ranges the chart uses, one runs the sankey report synchronously and packages its tables, and one
 * cancels a running request by its ticket. A sub range config built once in the constructor is
 * shared by the breakdown endpoint, request validation and the result response, so all three agree
 * on which durations are supported and how they split. A data request is registered with
 * RunningReportsManager under its ticket before the report runs and removed afterwards, which is
 * what lets the cancel endpoint reach it from another call. Failures are turned into REST API
 * exceptions with a 400 or 500 status.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.SankeyProcessor;
import com.melritix.lanet.common.core.netflow.report.SankeyResult;
import com.melritix.lanet.common.core.netflow.report.SiteToSiteSankeyExecutionSpec;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionException;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.reports.RunningReportsManager;
import com.melritix.lanet.server.rest.reports.cachestore.ReportCacheManager;
import com.melritix.lanet.server.rest.reports.cachestore.ReportSubTimeRangesConfig;
import com.melritix.lanet.server.rest.requests.SiteToSiteSankeyRequest;
import com.melritix.lanet.server.rest.responses.SankeyMetadataResponse;
import com.melritix.lanet.server.rest.responses.SankeyResultResponse;
import com.melritix.lanet.server.rest.responses.SubTimeRangeResponse;
import com.melritix.lanet.server.rest.responses.SubTimeRangesResponse;
import com.melritix.lanet.server.rest.responses.reporting.DetailedAggregationDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReferencedTableData;
import com.melritix.lanet.server.viptela.ViptelaBfdManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/siteToSiteSankey", description = "For the site to site sankey chart")
@Path("/siteToSiteSankey")
public class SiteToSiteSankeyController extends AuthenticatedController {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Built by SankeyProcessor once per controller instance and only read afterwards; it decides
     * both whether a duration is supported and how that duration is split.
     */
    private final ReportSubTimeRangesConfig sankeyChartBinSizeConfig;
    @Context
    private UriInfo uriInfo;
    @Context
    private RemoteServerServices remoteServerServices;
    @Context
    private SdfConfigManager sdfConfigManager;
    @Context
    private UserDefinedEntityProperties userDefinedEntityProperties;
    @Context
    private ServerBusinessHoursManager serverBusinessHoursManager;
    @Context
    private ReportConfigurationManager reportConfigurationManager;
    @Context
    private ReportCacheManager cacheManager;
    @Context
    private UserAccountManager userAccountManager;
    @Context
    private HistoricalDeviceInfoService historicalDeviceInfoService;
    @Context
    private ViptelaBfdManager viptelaBfdManager;
    @Context
    private ReportExecutionManager reportExecutionManager;
    @Context
    private RunningReportsManager runningReportsManager;

    public SiteToSiteSankeyController() {
        sankeyChartBinSizeConfig = SankeyProcessor.createSankeyTimeRangesConfig();
    }

    @GET
    @Path("timeBreakDown")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the sub time ranges of the provided time range.",
      notes = "Currently only 5 minutes, 15 minutes, 1 hour, 6 hours, 1 day, 1 week are supported.",
      response = SubTimeRangesResponse.class)
    public SubTimeRangesResponse getTimeRangeBreakDowns(
      @ApiParam(value = "The start time of the full time range in epoch milliseconds", required = true) @QueryParam("timeRangeStart") Long timeRangeStart,
      @ApiParam(value = "The end time of the full time range in epoch milliseconds", required = true) @QueryParam("timeRangeEnd") Long timeRangeEnd) {
        // Any exception here, including a failed null check, is logged at error level and reported
        // as a 400 with its message.
        try {
            ValidationUtils.checkNull(timeRangeStart);
            ValidationUtils.checkNull(timeRangeEnd);
            return convertToResponse(timeRangeStart, timeRangeEnd);
        } catch (Exception exception) {
            LOGGER.error("", exception);
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, exception.getMessage(), uriInfo);
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the data for the site to site sankey chart",
      notes = "notes",
      response = SankeyResultResponse.class)
    public SankeyResultResponse getSiteToSiteSankeyData(
      @ApiParam(value = "query params for the sankey", required = true) SiteToSiteSankeyRequest sankeyRequest) {

        // A client that wants to cancel later supplies its own ticket; without one, a random
        // ticket is generated so that registration still has a key.
        String ticket = sankeyRequest.getTicket();
        if (ticket == null) {
            ticket = runningReportsManager.generateRandomTicket();
        }
        // A fresh execution id per call links the running-reports entry to the execution that
        // performSync runs.
        final ReportExecutionId reportExecutionId = ReportExecutionId.newId();
        // Stays false until add succeeds, so the finally block removes only a ticket this call
        // registered; a DuplicateTicketException from add leaves the other request's entry in
        // place.
        boolean registered = false;
        try {
            // Validation runs before registration, so a rejected request never holds its ticket.
            validateOrThrowIllegalArgumentException(sankeyRequest);
            long timeRangeStart = sankeyRequest.getTimeRangeStartTime();
            long timeRangeEnd = sankeyRequest.getTimeRangeEndTime();

            runningReportsManager.add(getUser(), ticket, reportExecutionId);
            registered = true;
            // Blocks until the report finishes; a null result is reported to the client as a
            // cancelled request.
            SankeyResult sankeyResult = reportExecutionManager.performSync(ReportExecutionClassification.REST_API_SANKEY,
                getUser(),
                reportExecutionId,
                new SiteToSiteSankeyExecutionSpec(sankeyRequest));

            if (sankeyResult == null) {
                throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "The request was cancelled", uriInfo);
            }

            // The breakdown is computed from the raw request times, in the same way as GET
            // timeBreakDown computes it for the same range.
            SubTimeRangesResponse subTimeRangesResponse = convertToResponse(timeRangeStart, timeRangeEnd);

            DetailedAggregationDataResponse detailedCoreTable = new DetailedAggregationDataResponse(sankeyResult.getCoreTable(), uriInfo);
            DetailedAggregationDataResponse detailedReferenceTable = new DetailedAggregationDataResponse(sankeyResult.getReferenceTable(), uriInfo);
            // The core table carries the id column that points into the reference table; the
            // reference table points to nothing further, hence the null.
            ReferencedTableData tableData = ReferencedTableData.from(
              new ImmutablePair<>(detailedCoreTable, sankeyResult.getReferenceIdInCoreTable()),
              new ImmutablePair<>(detailedReferenceTable, null));

            SankeyMetadataResponse metadata = new SankeyMetadataResponse(sankeyRequest);
            return new SankeyResultResponse(
              metadata,
              subTimeRangesResponse,
              tableData,
              sankeyResult.getTopApplications(),
              sankeyResult.getBasicAvcFlexSearchString(),
              sankeyResult.getPfrFlexSearchString(),
              sankeyResult.getMedianetFlexSearchString());
        } catch (JsonRestApiException e) {
            // Exceptions already shaped for the API are rethrown unchanged, so the general
            // Exception handler below does not rewrap them with a new status.
            throw e;
        } catch (RunningReportsManager.DuplicateTicketException e) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "A request already exists with this ticket", uriInfo);
        } catch (RunningReportsManager.InvalidTicketLengthException e) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "The provided ticket for the request is invalid", uriInfo);
        } catch (ReportExecutionException e) {
            // A cause message with text is returned as a client error; with no cause, or a null or
            // empty cause message, the failure becomes a 500 with the wrapper's own message.
            final Throwable cause = e.getCause();
            final String causeMessage = cause != null ? cause.getMessage() : null;
            if (cause != null && causeMessage != null && !causeMessage.isEmpty()) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, causeMessage, uriInfo);
            } else {
                throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
            }
        } catch (Exception exception) {
            // Everything else, including IllegalArgumentException from validation, ends as a 400;
            // it is logged at info level, unlike the error level used by the breakdown endpoint.
            LOGGER.info("", exception);
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, exception.getMessage(), uriInfo);
        } finally {
            // Once registered by this request, the ticket is removed on every exit path, success or failure.
            if (registered) {
                runningReportsManager.remove(getUser(), ticket);
            }
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Cancels the site to site sankey operation",
      notes = "Returns an OK if the task was cancelled or did not exist")
    @Path("cancel/{id}")
    public Response cancelJob(@PathParam("id") String id) {
        // Delegates to cancel, which answers 200 as long as the manager's cancel returns without
        // throwing.
        return cancel(id);
    }

    /**
     * Passes the calling user along with the ticket, so the manager can match the entry that add
     * registered for that user.
     */
    private Response cancel(String ticket) {
        ValidationUtils.checkNull(ticket);
        LiveActionUser user = getUser();
        runningReportsManager.cancel(user, ticket);
        return Response.ok().build();
    }

    private SubTimeRangesResponse convertToResponse(Long timeRangeStart, Long timeRangeEnd) {
        ValidationUtils.checkNull(timeRangeStart);
        ValidationUtils.checkNull(timeRangeEnd);

        // Sub ranges are computed from the raw times and each is then normalized to five minutes;
        // the full range is normalized separately, not derived from the sub ranges.
        List<TimeRange> subTimeRanges = sankeyChartBinSizeConfig.breakIntoSubTimeRanges(timeRangeStart, timeRangeEnd);
        // sub time ranges
        subTimeRanges = DateTimeUtils.normalizeToFiveMins(subTimeRanges);

        // full time range
        TimeRange normalizeTimeRange = DateTimeUtils.normalizeToFiveMins(timeRangeStart, timeRangeEnd);
        // Reassigns the boxed parameters, so only the normalized full range reaches the response;
        // the caller's own variables are untouched.
        timeRangeStart = normalizeTimeRange.getStartMillis();
        timeRangeEnd = normalizeTimeRange.getEndMillis();

        List<SubTimeRangeResponse> breakDowns = new ArrayList<>();
        // Indices run from 0 to n-1 in the order breakIntoSubTimeRanges returned the ranges; with
        // 3 sub ranges the entries are numbered 0, 1 and 2.
        for (int i = 0; i < subTimeRanges.size(); i++) {
            breakDowns.add(new SubTimeRangeResponse(i,subTimeRanges.get(i).getStartMillis(),subTimeRanges.get(i).getEndMillis()));
        }

        return new SubTimeRangesResponse(timeRangeStart, timeRangeEnd, breakDowns);
    }

    /**
     * Checks run in order and the first failure wins: source site, destination site, time order,
     * then supported duration.
     */
    private void validateOrThrowIllegalArgumentException(final SiteToSiteSankeyRequest sankeyRequest) throws IllegalArgumentException {
        final String srcSite = sankeyRequest.getSrcSite();
        if (srcSite == null) {
            throw new IllegalArgumentException("srcSite cannot be null.");
        }

        final String dstSite = sankeyRequest.getDstSite();
        if (dstSite == null) {
            throw new IllegalArgumentException("dstSite cannot be null.");
        }

        long timeRangeStartTime = sankeyRequest.getTimeRangeStartTime();
        long timeRangeEndTime = sankeyRequest.getTimeRangeEndTime();
        // Equal start and end times pass this check and are left to isTimeRangeSupported; a start
        // of 1000 and an end of 500 fail here.
        if (timeRangeEndTime < timeRangeStartTime) {
            throw new IllegalArgumentException("Invalid time inputs, start time cannot be greater than end time.");
        }

        if (!sankeyChartBinSizeConfig.isTimeRangeSupported(timeRangeStartTime, timeRangeEndTime)) {
            throw new IllegalArgumentException("Invalid duration. Cannot break down the time ranges.");
        }
    }
}
