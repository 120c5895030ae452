package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.schedulereports.SavedReportApiConverter;
import com.melritix.lanet.server.core.schedulereports.SavedReportGroup;
import com.melritix.lanet.server.core.schedulereports.SavedReportsManager;
import com.melritix.lanet.server.rest.RolesAllowed;
import com.melritix.lanet.server.rest.requests.reporting.saved.SavedReportGroupAssignmentRequest;
import com.melritix.lanet.server.rest.responses.reporting.saved.MultipleSavedReportGroupsResponse;
import com.melritix.lanet.server.rest.responses.reporting.saved.SavedReportGroupResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * API to retrieve information about the Report Templates
 * in LiveNX
 */
@Api(value = "/reports/templates", description = "The reports templates in LiveNX")
@Path("/reports/templates")
public class ReportTemplatesController extends AuthenticatedController {
    /**
     * A Logger for this controller
     */
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The saved reports manager
     */
    @Context
    private SavedReportsManager savedReportsManager;
    /**
     * the UriInfo provided by the Provider
     */
    @Context
    private UriInfo uriInfo;
    /**
     * The job results manager
     */
    @Context
    private JobResultsService jobResultsService;

    /**
     * retrieve all the {@link SavedReportGroup} of the server
     * @return a {@link MultipleSavedReportGroupsResponse} containing all the {@link SavedReportGroup}
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the saved report groups",
            notes = "This will return all the saved report groups",
            response = MultipleSavedReportGroupsResponse.class)
    @RolesAllowed({Role.ADMIN})
    public MultipleSavedReportGroupsResponse getAllTemplates() {
        // Any failure below is logged and reported to the caller as BAD_REQUEST carrying the
        // exception message, including failures from the manager itself.
        try {
            String username = getUsername();//the admin that call this endpoint
            Set<SavedReportGroup> savedGroups = savedReportsManager.getSavedGroups();
            // The second argument is true only for groups owned by the calling admin. A group with
            // a null owner fails here and the whole request becomes BAD_REQUEST.
            List<SavedReportGroupResponse> responses = savedGroups.stream().map(group -> SavedReportApiConverter.convert(group, group.getOwner().equals(username), group.getOwner())).collect(Collectors.toList());
            return new MultipleSavedReportGroupsResponse(responses);
        } catch (Exception e) {
            LOGGER.error("Error getting all the SavedReportGroup", e);
            throw ReportsControllerUtils.jsonException(getClass(), uriInfo, Status.BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Reassign the saved report to one or more job owner
     * @param request A  POJO that will hold the SavedGroups to reassign and their new owner
     * @return a {@link MultipleSavedReportGroupsResponse} containing the reassigned reports groups
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("bulkAssign")
    @ApiOperation(value = "Assign saved report groups to another user",
            notes = "Only admin can use this",
            response = MultipleSavedReportGroupsResponse.class)
    @RolesAllowed({Role.ADMIN})
    public MultipleSavedReportGroupsResponse assignTemplates(@ApiParam(value = "The report groups to reassign", required = true) SavedReportGroupAssignmentRequest request) {
        try {
            String username = getUsername();//the admin that call this endpoint
            List<SavedReportGroupAssignmentRequest.SavedReportGroupAssignmentElement> templateListToAssign = request.getTemplateList();
            // The keys of the returned map are used below as saved group ids. An empty template
            // list leads to an empty response.
            Map<String, String> updatedGroups = savedReportsManager.updateTemplates(templateListToAssign);
            // Job results are moved using the same map, so only groups the manager reports as
            // updated have their results reassigned.
            jobResultsService.changeGroupOwnership(updatedGroups);
            // Ids that no longer resolve to a group are dropped, so the response can hold fewer
            // entries than the map. After reassigning away from the caller, the ownership flag is
            // false.
            List<SavedReportGroupResponse> responses = updatedGroups.keySet().stream().map(savedReportsManager::getSavedGroup).filter(Objects::nonNull).map(group -> SavedReportApiConverter.convert(group, group.getOwner().equals(username), group.getOwner())).collect(Collectors.toList());
            return new MultipleSavedReportGroupsResponse(responses);
        } catch (Exception e) {
            LOGGER.error("Error while assigning template to new owner", e);
            throw ReportsControllerUtils.jsonException(getClass(), uriInfo, Status.BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Delete a list of {@link SavedReportGroup} (only admin can perform that kind of operation)
     * @param request A POJO containing the id of the templates to delete
     * @return a standart {@link Status#OK} response if everything went fine, a {@link Status#BAD_REQUEST} containing an error message otherwise
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete report groups",
            notes = "Only admin can use this")
    @RolesAllowed({Role.ADMIN})
    public Response deleteTemplates(@ApiParam(value = "The report groups to delete", required = true) SavedReportGroupAssignmentRequest request) {
        try {
            // The group set is read once before the loop. Each requested id is checked against
            // this snapshot.
            Set<SavedReportGroup> savedGroups = savedReportsManager.getSavedGroups();
            List<SavedReportGroupAssignmentRequest.SavedReportGroupAssignmentElement> templateListToDelete = request.getTemplateList();
            for (SavedReportGroupAssignmentRequest.SavedReportGroupAssignmentElement savedReportGroupAssignmentElement : templateListToDelete) {
                String groupId = savedReportGroupAssignmentElement.getTemplateId();
                SavedReportGroup group = savedReportsManager.getSavedGroup(groupId);
                // An id that does not resolve to a group in the snapshot is logged and skipped
                // instead of failing the whole request.
                if (savedGroups.contains(group)) {
                    // The group is deleted under its current owner, so an admin can delete any
                    // user's group.
                    savedReportsManager.deleteScheduleGroup(group.getOwner(), groupId);
                } else {
                    LOGGER.warn("can't find the SavedReportGroup to delete: " + groupId);
                }
            }
            // OK is returned even when some or all ids were skipped, and also for an empty list.
            return Response.ok().build();
        } catch (Exception e) {
            LOGGER.error("Exception when trying to delete templates", e);
            throw ReportsControllerUtils.jsonException(getClass(), uriInfo, Status.BAD_REQUEST, e.getMessage());
        }
    }
}
