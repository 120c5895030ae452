/*
 * Reads and updates the time range restriction for the ANALYSIS report group through
 * TimeRangeRestrictionManager. The PUT requires the ADMIN role. It rejects a null body, checks the
 * requested id against the TimeRangeRestriction constants, converts it with valueOf, stores it and
 * echoes it back. Both endpoints return the selected restriction's name together with every
 * available option. Each option carries its name, display name and length in milliseconds.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.core.timeRangeRestriction.TimeRangeRestriction;
import com.melritix.lanet.server.core.timeRangeRestriction.TimeRangeRestrictionManager;
import com.melritix.lanet.server.core.timeRangeRestriction.TimeRangeRestrictionUtils;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.RolesAllowed;
import com.melritix.lanet.server.rest.requests.TimeRangeRestrictionRequest;
import com.melritix.lanet.server.rest.responses.TimeRangeRestrictionResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/timeRangeRestriction", description = "The time range restriction for reports")
@Path("/timeRangeRestriction")
public class TimeRangeRestrictionController extends AuthenticatedController {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Built once at class load from Enum::toString, while conversion uses valueOf, which matches
     * name(). The two agree only while no constant overrides toString.
     */
    private static final Set<String> TIME_RANGE_RESTRICTION_SET =
            CollectionUtils.toImmutableSet(Stream.of(TimeRangeRestriction.values())
                    .map(Enum::toString)
                    .collect(Collectors.toSet()));

    @Context
    private TimeRangeRestrictionManager timeRangeRestrictionManager;

    @Context
    private UriInfo uriInfo;

    @GET
    @Path("analysisReports")
    @Produces("application/json")
    @ApiOperation(value = "Gets the time range restriction of flow analysis reports", notes = "This will return time range restriction of flow analysis reports", response = TimeRangeRestrictionResponse.class)
    public TimeRangeRestrictionResponse getTimeRangeRestrictionId() {

        // Only the ANALYSIS group is read or written by this controller.
        TimeRangeRestriction timeRangeRestriction = timeRangeRestrictionManager.getTimeRangeRestriction(ReportGroup.ANALYSIS);

        return toResponse(timeRangeRestriction);
    }

    @PUT
    @Path("analysisReports")
    @Produces("application/json")
    @ApiOperation(value = "Updates the time range restriction of analysis reports", notes = "This will update the time range restriction of analysis reports", response = TimeRangeRestrictionResponse.class)
    @RolesAllowed(Role.ADMIN)
    public TimeRangeRestrictionResponse updateTimeRangeRestrictionId(
            @ApiParam(value = "The data to use for updating the time range restriction", required = true) TimeRangeRestrictionRequest request) {

        // A missing body is rejected with 400 before any validation or conversion runs.
        if(request == null) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Invalid request", uriInfo);
        }

        // Validation runs before conversion, so valueOf below only receives ids already found in
        // the enum set.
        validateTimeRangeRestrictionId(request.getTimeRangeId());

        TimeRangeRestriction timeRangeRestriction = convertToTimeRangeRestriction(request);
        // The restriction is stored before the response is built, so the reply matches what was
        // saved.
        timeRangeRestrictionManager.updateTimeRangeRestriction(ReportGroup.ANALYSIS, timeRangeRestriction);

        return toResponse(timeRangeRestriction);
    }

    private void validateTimeRangeRestrictionId(String timeRangeRestrictionId) {

        ValidationUtils.checkEmptyString(timeRangeRestrictionId);

        // The lookup is an exact, case-sensitive string match. A lowercase spelling of a
        // constant's name is rejected with 400 and logged.
        if (!TIME_RANGE_RESTRICTION_SET.contains(timeRangeRestrictionId)) {

            String message = "Invalid time range restriction id.";
            LOGGER.error(message);

            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, message, uriInfo);
        }
    }

    private TimeRangeRestrictionResponse toResponse(TimeRangeRestriction timeRangeRestriction) {

        ValidationUtils.checkNull(timeRangeRestriction);

        // Every constant is listed in declaration order, regardless of which one is selected. The
        // selected one is identified only by the name passed separately below.
        List<TimeRangeRestrictionResponse.TimeRangeOptionsResponse> timeRanges =
                Arrays.stream(TimeRangeRestriction.values())
                .map(timeRange -> new TimeRangeRestrictionResponse.TimeRangeOptionsResponse(
                        timeRange.name(),
                        timeRange.getDisplayName(),
                        TimeRangeRestrictionUtils.convertTimeRangeRestrictionToMilliseconds(timeRange)
                ))
                .collect(Collectors.toList());

        return new TimeRangeRestrictionResponse(
                timeRangeRestriction.name(),
                timeRanges
        );
    }

    private TimeRangeRestriction convertToTimeRangeRestriction(TimeRangeRestrictionRequest timeRangeRestrictionRequest) {

        ValidationUtils.checkNull(timeRangeRestrictionRequest);

        // Relies on the earlier validation. Called with an unchecked id, valueOf would throw
        // IllegalArgumentException for an unknown name.
        return TimeRangeRestriction.valueOf(timeRangeRestrictionRequest.getTimeRangeId());
    }

}
