/*
 * Serves a POST endpoint that returns the parameters for prediction reports. getReports first
 * checks the request body, the time range and the limit. It then checks that the analytics
 * connection is configured and live and that at least one analytics device exists. Each failed
 * check becomes a 400 through createUserFacingException. The checked values go to the predictions
 * service, and its result is wrapped in an AnalyticsReportsResponse. A rejected flex search maps
 * to 400, and any other service failure maps to 500.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.analytics.AnalyticsDeviceUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.analytics.AnalyticsPredictionsService;
import com.melritix.lanet.server.analytics.InvalidFlexSearchException;
import com.melritix.lanet.server.analytics.config.AnalyticsChannelManager;
import com.melritix.lanet.server.analytics.config.AnalyticsServerConnectionPropertiesManager;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.AnalyticsPredictionReportsRequest;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;
import com.melritix.lanet.server.rest.responses.AnalyticsReportsResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Api("/analytics/predictions")
@Path("/analytics/predictions")
public class AnalyticsPredictionsController extends AuthenticatedController {

    @Context
    SdfConfigManager configManager;

    @Context
    AnalyticsServerConnectionPropertiesManager serverConnectionPropertiesManager;

    @Context
    AnalyticsChannelManager analyticsChannelManager;

    @Context
    AnalyticsPredictionsService predictionsService;

    @Context
    UriInfo uriInfo;

    @POST
    @Path("reports")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(
            value = "Makes a request to obtain the parameters to run a set of reports which contain predictions",
            notes = "Obtains a list of parameters that can be used to run reports which drive the \"Predictions\" page",
            response = AnalyticsReportsResponse.class)
    public AnalyticsReportsResponse getReports(@ApiParam(value = "Request filters", required = true) AnalyticsPredictionReportsRequest request) {
        if(request == null) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, "No request structure provided");
        }

        // Equal start and end times are allowed; only a start later than the end is refused, for
        // example start 5000 with end 4000.
        if(request.getStartTimeMillis() > request.getEndTimeMillis()) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, "The end time must be equal to or greater than the start time");
        }

        // A limit of zero or less is refused before the service is called.
        if(request.getLimit() <= 0) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, "The limit value must be positive");
        }

        // This endpoint can only be accessed after LiveNA is configured and connected
        if(serverConnectionPropertiesManager.getProperties() == null) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, "LiveNA is not yet configured");
        }

        if(analyticsChannelManager.getManagedChannel() == null) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, "LiveNA is not connected");
        }

        // Passes as soon as any configured device counts as an analytics device; with no device
        // settings at all, the request fails.
        if(configManager.getDeviceSettingsBulk().entrySet().stream().noneMatch(entry -> AnalyticsDeviceUtils.isAnalyticsDevice(entry.getValue()))) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, "No LiveNA devices have been added");
        }

        String flexSearch = request.getFlexSearch();
        // A null flex search is replaced so the service never receives null.
        flexSearch = flexSearch == null ? "" : flexSearch;

        try {
            List<SingleReportPojo> predictionReports = predictionsService.getPredictionReports(getUsername(),
                    request.getStartTimeMillis(), request.getEndTimeMillis(), flexSearch, request.getLimit());

            return new AnalyticsReportsResponse(predictionReports);
        } catch (InvalidFlexSearchException e) {
            // The 400 message is taken from the wrapped cause rather than from the
            // InvalidFlexSearchException itself.
            throw createUserFacingException(Response.Status.BAD_REQUEST, e.getCause().getMessage());
        } catch (Exception e) {
            // Any other failure becomes a 500 carrying that exception's message, or its description when it has none.
            throw createUserFacingException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Returns the exception for the caller to throw. Both status and message must be non-null, and
     * the current request's uriInfo goes along with them.
     */
    private JsonRestApiException createUserFacingException(Response.Status status, String message) {
        ValidationUtils.checkNull(status);
        ValidationUtils.checkNull(message);

        return ApiUtils.createUserMessageException(status, message, uriInfo);
    }
}
