/*
 * Serves REST endpoints under /reports/saved that list, create, fetch, update and delete saved
 * report groups for the authenticated caller. Each handler gets the caller's username from
 * getUsername, delegates storage and lookup to SavedReportsManager, and turns domain groups into
 * responses with SavedReportApiConverter. The converter's boolean argument marks whether the group
 * is one of the caller's own or only viewable. Create and update validate the assembled group
 * before persisting it. Every failure is funnelled through throwException into a BAD_REQUEST
 * JsonRestApiException whose URI is this resource's base path.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.email.AppMailerService;
import com.melritix.lanet.reporting.ui.ReportUtils;
import com.melritix.lanet.server.core.schedulereports.SavedReportApiConverter;
import com.melritix.lanet.server.core.schedulereports.SavedReportControllerUtils;
import com.melritix.lanet.server.core.schedulereports.SavedReportGroup;
import com.melritix.lanet.server.core.schedulereports.SavedReportsManager;
import com.melritix.lanet.server.core.schedulereports.SavedReportsManager.SavedReportsInvalidOperationException;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.validators.InvalidParametersException;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.requests.reporting.saved.SavedReportGroupRequest;
import com.melritix.lanet.server.rest.responses.reporting.saved.MultipleSavedReportGroupsResponse;
import com.melritix.lanet.server.rest.responses.reporting.saved.SavedReportGroupResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/reports/saved", description = "The saved reports configured in LiveNX")
@Path("/reports/saved")
public class SavedReportsController extends AuthenticatedController {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Owns saved report groups: id generation, per-user lookup, viewable lookup, create, update
     * and delete.
     */
    @Context
    private SavedReportsManager savedReportsManager;

    @Context
    private UriInfo uriInfo;

    /**
     * Passed, along with userIdManager, to group validation before a group is created or updated.
     */
    @Context
    private ReportFactory reportFactory;

    @Context
    private UserIdManager userIdManager;

    /**
     * Consulted only when creating a group that has sharing settings, to require a configured mail
     * server.
     */
    @Context
    private AppMailerService appMailerService;

    public SavedReportsController() {
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the saved report groups", notes = "This will return all the saved report groups", response = MultipleSavedReportGroupsResponse.class)
    public MultipleSavedReportGroupsResponse getAllGroups() {
        try {
            String username = getUsername();
            // The caller's own groups are fetched as a set, and only to decide each response's
            // ownership flag.
            Set<SavedReportGroup> savedGroupsForUser = savedReportsManager.getSavedGroups(username);
            // The viewable list decides which groups appear and in what order. The contains check
            // against the set relies on SavedReportGroup equality, so a viewable group matching an
            // owned one is flagged true.
            List<SavedReportGroup> allViewableGroups = savedReportsManager.getViewableSavedReports(username);

            List<SavedReportGroupResponse> responses = allViewableGroups.stream()
                    .map(group -> SavedReportApiConverter.convert(group, savedGroupsForUser.contains(group)))
                    .collect(Collectors.toList());

            return new MultipleSavedReportGroupsResponse(responses);
        } catch (Exception e) {
            LOGGER.error("", e);
            throw throwException(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create a new saved report group", notes = "This will return the created saved report group", response = SavedReportGroupResponse.class)
    public SavedReportGroupResponse createGroup(@ApiParam(value = "The data used for create the saved group", required = true) SavedReportGroupRequest groupRequest) {
        try {
            String username = getUsername();
            // The id is generated before conversion so that validation and creation both see the
            // final id.
            String id = savedReportsManager.generateNewId();
            SavedReportGroup newGroup = SavedReportApiConverter.convert(id, groupRequest, username);
            // Checks run in order: validation, mail configuration, then presentation mode. Any
            // failure throws before createScheduleGroup, so nothing is stored for a rejected
            // request.
            newGroup.validateOrThrowIllegalArgumentException(reportFactory, userIdManager);
            // An empty sharing config skips the mail check, so unshared groups can be created
            // without a mail server.
            if (!groupRequest.getSharingConfig().isEmpty() && !appMailerService.isConfigured()) {
                // throwException returns rather than throws, hence the throw. Inside this try, the
                // exception lands in the JsonRestApiException clause, which logs and rethrows it
                // unchanged.
                throw throwException(Response.Status.BAD_REQUEST, "Email server is not configured." );
            }
            if (!ReportUtils.isValidPresentationMode(groupRequest.getPresentationMode())) {
                throw throwException(Response.Status.BAD_REQUEST, "Presentation Mode value is not valid.");
            }
            // The creator is the owner, so the response is flagged true.
            SavedReportGroup group = savedReportsManager.createScheduleGroup(username, newGroup);

            SavedReportGroupResponse response = SavedReportApiConverter.convert(group, true);
            return response;
        } catch (SavedReportsInvalidOperationException e) {
            // Manager errors get a message built from both the error and the original request,
            // rather than the raw exception message.
            throw throwException(Response.Status.BAD_REQUEST, SavedReportControllerUtils.getSavedReportsInvalidOperationExceptionMessage(e, groupRequest));
        } catch (JsonRestApiException e) {
            LOGGER.error(e.getUserMessage(), e);
            throw e;
        } catch (InvalidParametersException e) {
            throw throwException(Response.Status.BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("", e);
            throw throwException(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the saved group with the specified Id", notes = "This will return the saved info with the provided Id", response = SavedReportGroupResponse.class)
    public SavedReportGroupResponse getGroup(@ApiParam(value = "ID of group to be fetched", required = true)
                                             @PathParam("id") String id) {
        try {
            // Lookup runs in two stages: first the caller's own groups, then, if that throws,
            // every group the caller may view.
            String username = getUsername();
            try {
                SavedReportGroup ownedReportGroup = savedReportsManager.getSavedGroup(username, id);
                SavedReportGroupResponse response = SavedReportApiConverter.convert(ownedReportGroup, true);
                return response;
            } catch (SavedReportsInvalidOperationException e) {
                // RESOURCE_NOT_FOUND is the expected outcome when the caller does not own the
                // group and is logged at debug. Other error types are warned about, but the lookup
                // still falls through to the viewable search.
                if (SavedReportsInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND.equals(e.getErrorType())) {
                    LOGGER.debug("Report {} not owned by current user {}", id, username);
                } else {
                    LOGGER.warn("Unsupported error", e);
                }
            }

            try {
                // Linear search of the viewable list by id equality. If none matches, a
                // RESOURCE_NOT_FOUND error reaches the outer catch and becomes a 400 carrying that
                // exception's message.
                SavedReportGroup group = savedReportsManager.getViewableSavedReports(username).stream()
                        .filter(scheduleGroup -> scheduleGroup.getId().equals(id))
                        .findFirst()
                        .orElseThrow(() -> new SavedReportsInvalidOperationException(SavedReportsInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND));

                // Found only through the viewable list, so it is reported as not owned.
                SavedReportGroupResponse response = SavedReportApiConverter.convert(group, false);
                return response;
            } catch (NoSuchElementException noSuchElementException) {
                throw new SavedReportsInvalidOperationException(SavedReportsInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
            }

        } catch (Exception e) {
            LOGGER.error("", e);
            throw throwException(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    @PUT
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "update the saved group with the specified Id", notes = "This will return the  update saved group with the provided Id", response = SavedReportGroupResponse.class)
    public SavedReportGroupResponse updateGroup(@ApiParam(value = "ID of group to be fetched", required = true)
                                             @PathParam("id") String id,
                                             @ApiParam(value = "The data used for create the saved group", required = true) SavedReportGroupRequest groupRequest,
                                             @QueryParam("fields") String fields) {
        try {
            String username = getUsername();
            // Presentation mode is rejected before the existing group is loaded, so an invalid
            // mode fails even for an unknown id.
            if (!ReportUtils.isValidPresentationMode(groupRequest.getPresentationMode())) {
                throw throwException(Response.Status.BAD_REQUEST, "Presentation Mode value is not valid.");
            }
            // Loads the group through the caller's own groups. Its value matters only in the
            // partial-update branch, but the call runs either way.
            SavedReportGroup oldGroup = savedReportsManager.getSavedGroup(username, id);
            // With fields, only the listed fields are merged onto the old group; for example,
            // fields=name,description splits into name and description. Without fields, the whole
            // request is converted with the path id and the caller as owner, replacing the stored
            // group.
            SavedReportGroup updatedGroup = fields != null
                    ? SavedReportApiConverter.parseFieldsAndConvert(fields.split(","), groupRequest, oldGroup)
                    : SavedReportApiConverter.convert(id, groupRequest, username);
            // Validation runs after merging, so a partial update is still checked as a complete
            // group.
            updatedGroup.validateOrThrowIllegalArgumentException(reportFactory, userIdManager);
            SavedReportGroup group = savedReportsManager.updateSavedReportGroup(username, updatedGroup, true);

            // The stored result of the update, not the request, is returned and flagged as owned.
            SavedReportGroupResponse response = SavedReportApiConverter.convert(group, true);
            return response;
        } catch (SavedReportsInvalidOperationException e) {
            throw throwException(Response.Status.BAD_REQUEST, SavedReportControllerUtils.getSavedReportsInvalidOperationExceptionMessage(e, groupRequest));
        } catch (JsonRestApiException e) {
            // Covers the presentation-mode rejection above. Logged and rethrown as is, so its
            // message and URI are kept.
            LOGGER.error(e);
            throw e;
        } catch (InvalidParametersException e) {
            throw throwException(Response.Status.BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("", e);
            throw throwException(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    private JsonRestApiException throwException(Response.Status status, String message) {
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
                .path(UriBuilder.fromResource(SavedReportsController.class).build().getPath())
                .build();
        return new JsonRestApiException(status, message, message, baseAggregationsUri.toString());
    }

    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete the saved group with the specified Id", notes = "This will return the deleted saved group with the provided Id", response = SavedReportGroupResponse.class)
    public SavedReportGroupResponse deleteGroup(@ApiParam(value = "ID of group to be deleted", required = true)
                                                @PathParam("id") String id) {
        try {
            String username = getUsername();
            // The manager returns the removed group, which is echoed back flagged as owned, since
            // only the caller's own groups are addressed by username.
            SavedReportGroup group = savedReportsManager.deleteScheduleGroup(username, id);

            SavedReportGroupResponse response = SavedReportApiConverter.convert(group, true);
            return response;
        } catch (Exception e) {
            // Any failure, including an unknown id, is logged and reported as 400.
            LOGGER.error("", e);
            throw throwException(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }
}
