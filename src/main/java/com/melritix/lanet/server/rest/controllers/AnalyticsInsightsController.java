/*
 * Serves a POST endpoint that checks an insights report request and returns the report parameters
 * built by the insights service. getReports checks the request in a fixed order. It checks the
 * body, the time range, the limit and the ordering strings, then the analytics connection and at
 * least one analytics device. Each failure becomes a 400 built by createUserFacingException.
 * createOrderBy and getSortOrder turn the two checked ordering strings into an OrderBy. A service
 * failure maps to 400 when the flex search is rejected and to 500 otherwise.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.analytics.AnalyticsDeviceUtils;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.analytics.OrderBy;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.analytics.AnalyticsTopInsightsService;
import com.melritix.lanet.server.analytics.InvalidFlexSearchException;
import com.melritix.lanet.server.analytics.config.AnalyticsChannelManager;
import com.melritix.lanet.server.analytics.config.AnalyticsServerConnectionPropertiesManager;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.AnalyticsInsightsReportsRequest;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;
import com.melritix.lanet.server.rest.responses.AnalyticsReportsResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Set;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Api("/analytics/insights")
@Path("/analytics/insights")
public class AnalyticsInsightsController extends AuthenticatedController {

    @Context
    SdfConfigManager configManager;

    @Context
    AnalyticsServerConnectionPropertiesManager serverConnectionPropertiesManager;

    @Context
    AnalyticsChannelManager analyticsChannelManager;

    @Context
    AnalyticsTopInsightsService insightsService;

    private static final String ASCENDING_ORDER = "ASC";
    private static final String DESCENDING_ORDER = "DESC";

    /**
     * The accepted ordering strings. The match uses String equality, so it is case-sensitive:
     * "asc" or "Desc" is rejected with a 400.
     */
    private static final Set<String> VALID_ORDER_VALUES = CollectionUtils.toImmutableSet(ASCENDING_ORDER, DESCENDING_ORDER);

    @Context
    UriInfo uriInfo;

    @POST
    @Path("reports")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(
            value = "Makes a request to obtain the parameters to run a set of reports which contain insights",
            notes = "Obtains a list of parameters that can be used to run reports which drive the \"Insights\" page",
            response = AnalyticsReportsResponse.class)
    public AnalyticsReportsResponse getReports(@ApiParam(value = "Request filters", required = true) AnalyticsInsightsReportsRequest request) {
        if(request == null) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, "No request structure provided");
        }

        // Equal times pass: start 1000 and end 1000 is accepted, while start 2000 and end 1000 is
        // rejected.
        if(request.getStartTimeMillis() > request.getEndTimeMillis()) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, "The end time must be equal to or greater than the start time");
        }

        // Zero or a negative limit is rejected before it can reach the service call.
        if(request.getLimit() <= 0) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, "The limit value must be positive");
        }

        if(request.getOrder() == null) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, "No ordering provided");
        }

        AnalyticsInsightsReportsRequest.Order order  = request.getOrder();

        // Only exactly "ASC" or "DESC" passes. This means getSortOrder's default branch is never
        // reached from this endpoint.
        if(StringUtils.isNullOrEmptyString(order.getTime()) || !VALID_ORDER_VALUES.contains(order.getTime())) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, "The 'time' field in was not a valid value");
        }

        if(StringUtils.isNullOrEmptyString(order.getVolume()) || !VALID_ORDER_VALUES.contains(order.getVolume())) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, "The 'volume' field in was not a valid value");
        }

        // This endpoint can only be accessed after LiveNA is configured and connected
        if(serverConnectionPropertiesManager.getProperties() == null) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, "LiveNA is not yet configured");
        }

        if(analyticsChannelManager.getManagedChannel() == null) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, "LiveNA is not connected");
        }

        // Scans every configured device setting. One device recognised as an analytics device is
        // enough, and an empty settings map fails this check.
        if(configManager.getDeviceSettingsBulk().entrySet().stream().noneMatch(entry -> AnalyticsDeviceUtils.isAnalyticsDevice(entry.getValue()))) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, "No LiveNA devices have been added");
        }

        String flexSearch = request.getFlexSearch();
        // A missing flex search is replaced so the service never receives null.
        flexSearch = flexSearch == null ? "" : flexSearch;

        // The order was checked above, so both of its strings are known-valid values here.
        OrderBy orderBy = createOrderBy(request.getOrder());

        try {
            List<SingleReportPojo> insightReportRequests = insightsService.getTopApplicationVolumeInsightsReports(getUsername(),
                    request.getStartTimeMillis(), request.getEndTimeMillis(), flexSearch, orderBy, request.getLimit());

            return new AnalyticsReportsResponse(insightReportRequests);
        } catch (InvalidFlexSearchException e) {
            // The 400 message comes from the exception's cause, not from the
            // InvalidFlexSearchException itself.
            throw createUserFacingException(Response.Status.BAD_REQUEST, e.getCause().getMessage());
        } catch (Exception e) {
            // Any other failure becomes a 500 carrying that exception's message, or its description when it has none.
            throw createUserFacingException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Passes "timestamp" with the time direction first and "anomaly_count" with the volume
     * direction second. For example, time "DESC" and volume "ASC" give timestamp DESCENDING and
     * then anomaly_count ASCENDING.
     */
    private OrderBy createOrderBy(AnalyticsInsightsReportsRequest.Order order) {
        ValidationUtils.checkNull(order);

        OrderBy orderBy = OrderBy.two("timestamp", getSortOrder(order.getTime()),
                "anomaly_count", getSortOrder(order.getVolume()));

        return orderBy;
    }

    private OrderBy.SortOrder getSortOrder(String sortOrderString) {
        // The null check runs first because a switch on a null String throws NullPointerException.
        ValidationUtils.checkNull(sortOrderString);

        OrderBy.SortOrder sortOrder;

        switch (sortOrderString) {
            case ASCENDING_ORDER:
                sortOrder = OrderBy.SortOrder.ASCENDING;
                break;
            case DESCENDING_ORDER:
                sortOrder = OrderBy.SortOrder.DESCENDING;
                break;
            default:
                // Any string other than the two constants becomes a 400 that names the rejected
                // value.
                throw createUserFacingException(Response.Status.BAD_REQUEST, "Invalid sort order value: " + sortOrderString);
        }

        return sortOrder;
    }

    /**
     * Builds the exception but does not throw it; callers write "throw
     * createUserFacingException(...)" so the compiler sees the branch end. Both arguments must be
     * non-null, and the request's uriInfo is passed along with them.
     */
    private JsonRestApiException createUserFacingException(Response.Status status, String message) {
        ValidationUtils.checkNull(status);
        ValidationUtils.checkNull(message);

        return ApiUtils.createUserMessageException(status, message, uriInfo);
    }
}
