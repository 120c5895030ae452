/*
 * Exposes REST endpoints under /reports/schedule for listing, creating, reading, updating and
 * clearing the schedule of saved report groups scoped to the caller's username. Each request
 * converts between API request and response objects and SavedReportGroup through
 * SavedReportApiConverter, and delegates storage to SavedReportsManager. Create and update
 * validate the converted group against the report factory and user id manager before saving. Every
 * failure is turned by throwException into a JsonRestApiException with status BAD_REQUEST that
 * carries the controller's base URI.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.email.AppMailerService;
import com.melritix.lanet.reporting.ui.ReportUtils;
import com.melritix.lanet.server.core.schedulereports.SavedReportApiConverter;
import com.melritix.lanet.server.core.schedulereports.SavedReportControllerUtils;
import com.melritix.lanet.server.core.schedulereports.SavedReportGroup;
import com.melritix.lanet.server.core.schedulereports.SavedReportsManager;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.validators.InvalidParametersException;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.requests.ScheduleGroupRequest;
import com.melritix.lanet.server.rest.responses.MultipleScheduleGroupsResponse;
import com.melritix.lanet.server.rest.responses.ScheduleGroupResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.time.DateTimeException;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

@Api(value = "/reports/schedule", description = "The schedule reports configured in LiveNX")
@Path("/reports/schedule")
public class ScheduleReportsController extends AuthenticatedController {

    @Context
    private SavedReportsManager savedReportsManager;

    @Context
    private UriInfo uriInfo;

    @Context
    private ReportFactory reportFactory;

    @Context
    private UserIdManager userIdManager;

    @Context
    private AppMailerService appMailerService;

    /**
     * Maps each group of the caller to its API form; any exception, whatever its cause, is logged
     * with its stack trace and answered as 400 with the exception's message.
     */
    @GET
    @Path("/groups")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the schedule report groups",
            notes = "This will return all the schedule report groups",
            response = MultipleScheduleGroupsResponse.class)
    public MultipleScheduleGroupsResponse getAllScheduleGroups() {
        try {
            String username = getUsername();
            Set<SavedReportGroup> groups = savedReportsManager.getScheduleGroups(username);
            return new MultipleScheduleGroupsResponse(groups.stream().map(s -> SavedReportApiConverter.convert(s)).collect(Collectors.toList()));
        } catch (Exception e) {
            LOGGER.error("", e);
            throw throwException(BAD_REQUEST, e.getMessage());
        }
    }


    /**
     * Checks the request in order: a non-null schedule config, group validation, a configured mail
     * server when sharing entries exist, and then a valid presentation mode. Only then does it
     * persist.
     */
    @POST
    @Path("/groups")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create a new schedule report group",
            notes = "This will return the created schedule report group",
            response = ScheduleGroupResponse.class)
    public ScheduleGroupResponse createANewGroup(@ApiParam(value = "The data used for create the schedule group", required = true) ScheduleGroupRequest scheduleGroupRequest) {
        try {
            ValidationUtils.checkNull(scheduleGroupRequest.getScheduleConfig());
            String username = getUsername();
            // The id is drawn before any validation runs, so a request rejected below has still
            // consumed a call to generateNewId.
            String id = savedReportsManager.generateNewId();
            SavedReportGroup newGroup = SavedReportApiConverter.convert(id, scheduleGroupRequest, username);
            newGroup.validateOrThrowIllegalArgumentException(reportFactory, userIdManager);
            // An empty sharing config needs no mail server, so a group with no recipients can be
            // created even when email is unconfigured.
            if (!scheduleGroupRequest.getSharingConfig().isEmpty() && !appMailerService.isConfigured()) {
                throw throwException(BAD_REQUEST, "Email server is not configured.");
            }
            if (!ReportUtils.isValidPresentationMode(scheduleGroupRequest.getPresentationMode())) {
                throw throwException(BAD_REQUEST, "Presentation Mode value is not valid.");
            }
            SavedReportGroup group = savedReportsManager.createScheduleGroup(username, newGroup);
            return SavedReportApiConverter.convert(group);
        } catch (SavedReportsManager.SavedReportsInvalidOperationException savedReportsInvalidOperationException) {
            throw throwException(BAD_REQUEST, SavedReportControllerUtils.getSavedReportsInvalidOperationExceptionMessage(savedReportsInvalidOperationException, scheduleGroupRequest));
        } catch (DateTimeException dateTimeException) {
            LOGGER.error(dateTimeException.getMessage());
            throw throwException(BAD_REQUEST, "endBy exceeds maximum or minimum Instant.");
        } catch (JsonRestApiException e) {
            LOGGER.error(e.getUserMessage(), e);
            throw e;
        } catch (InvalidParametersException e) {
            throw throwException(BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("", e);
            throw throwException(BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Looks up a single group by the caller's username and the path id; any lookup failure is
     * reported as 400, not 404.
     */
    @GET
    @Path("/groups/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the schedule group with the specified Id",
            notes = "This will return the schedule info with the provided Id",
            response = ScheduleGroupResponse.class)
    public ScheduleGroupResponse getSingleScheduleGroup(@ApiParam(value = "ID of group to be fetched", required = true) @PathParam("id") String id) {
        try {
            String username = getUsername();
            SavedReportGroup group = savedReportsManager.getSavedGroup(username, id);
            return SavedReportApiConverter.convert(group);
        } catch (Exception e) {
            LOGGER.error("", e);
            throw throwException(BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Unlike create, this checks the presentation mode before conversion and has no null check on
     * the schedule config and no mail-server check. The id comes from the path, so the body cannot
     * change which group is updated.
     */
    @PUT
    @Path("/groups/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "update the schedule group with the specified Id",
            notes = "This will return the  update schedule group with the provided Id",
            response = ScheduleGroupResponse.class)
    public ScheduleGroupResponse updateSingleScheduleGroup(@ApiParam(value = "ID of group to be fetched", required = true) @PathParam("id") String id, @ApiParam(value = "The data used for create the schedule group", required = true) ScheduleGroupRequest scheduleGroupRequest) {
        try {
            String username = getUsername();
            if (!ReportUtils.isValidPresentationMode(scheduleGroupRequest.getPresentationMode())) {
                throw throwException(BAD_REQUEST, "Presentation Mode value is not valid.");
            }
            SavedReportGroup updatedGroup = SavedReportApiConverter.convert(id, scheduleGroupRequest, username);
            updatedGroup.validateOrThrowIllegalArgumentException(reportFactory, userIdManager);
            SavedReportGroup group = savedReportsManager.updateSavedReportGroup(username, updatedGroup, true);
            return SavedReportApiConverter.convert(group);
        } catch (SavedReportsManager.SavedReportsInvalidOperationException savedReportsInvalidOperationException) {
            throw throwException(BAD_REQUEST, SavedReportControllerUtils.getSavedReportsInvalidOperationExceptionMessage(savedReportsInvalidOperationException, scheduleGroupRequest));
        } catch (DateTimeException dateTimeException) {
            LOGGER.error(dateTimeException.getMessage());
            throw throwException(BAD_REQUEST, "endBy exceeds maximum or minimum Instant.");
        } catch (JsonRestApiException e) {
            // Only the exception is passed here, so the log line records the exception itself, not
            // the user message that create logs.
            LOGGER.error(e);
            throw e;
        } catch (InvalidParametersException e) {
            throw throwException(BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("", e);
            throw throwException(BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Returns the exception instead of throwing it; callers write "throw throwException(...)" so
     * the compiler treats the branch as ending.
     */
    private JsonRestApiException throwException(Response.Status status, String message) {
        // Appends the class's own @Path to the application base, so a base of /api/ yields
        // /api/reports/schedule as the error's reference URI.
        URI baseAggregationsUri = uriInfo
                .getBaseUriBuilder()
                .path(UriBuilder.fromResource(ScheduleReportsController.class).build().getPath())
                .build();
        // The same text is given for both message arguments, so user-facing and detailed messages
        // are identical.
        return new JsonRestApiException(status, message, message, baseAggregationsUri.toString());
    }

    /**
     * Reads the current group first so that each of its other fields can be copied into the
     * replacement built below. The response is the group as stored after the update, not a deleted
     * record.
     */
    @DELETE
    @Path("/groups/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete the schedule group with the specified Id",
            notes = "This will return the deleted schedule group with the provided Id",
            response = ScheduleGroupResponse.class)
    public ScheduleGroupResponse deleteSingleScheduleGroup(@ApiParam(value = "ID of group to be deleted", required = true) @PathParam("id") String id) {
        try {
            String username = getUsername();
            SavedReportGroup group = savedReportsManager.getSavedGroup(username, id);
            // Deleting removes the schedule config (passed as null) while keeping the group itself
            group = savedReportsManager.updateSavedReportGroup(username, new SavedReportGroup(group.getId(), group.getName(), group.getResultUrl(), group.getSharingConfig(), null, group.getReports(), group.getVisibility(), group.getClientTimeParameters(), group.getGlobalReportParameters(), group.getReportFootNote(), group.getPresentationMode(), group.getLogo(), username), true);
            return SavedReportApiConverter.convert(group);
        } catch (Exception e) {
            LOGGER.error("", e);
            throw throwException(BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * With no argument, log4j names the logger after the calling class, which here is
     * ScheduleReportsController.
     */
    private static final Logger LOGGER = LogManager.getLogger();
}
