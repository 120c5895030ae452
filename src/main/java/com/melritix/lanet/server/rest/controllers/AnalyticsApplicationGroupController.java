/*
 * Exposes REST endpoints under /analytics for listing, adding and removing the application groups
 * that the analytics manager monitors. It also lists groups that the application groups manager
 * knows but that are not yet monitored. Each endpoint reads from or updates one of the two
 * injected managers, converts the resulting ApplicationGroup objects with toAppGroupPojo, and
 * wraps them in a MultiApplicationGroupResponse. Failures become JsonRestApiException through
 * generateUserException, with client-side problems reported as 400 and everything else as 500. The
 * add and remove endpoints are restricted to the admin role.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.analytics.monitors.AnalyticsMonitoredApplicationGroupManager;
import com.melritix.lanet.server.core.applications.ApplicationGroup;
import com.melritix.lanet.server.core.applications.ApplicationGroupPojo;
import com.melritix.lanet.server.core.applications.ApplicationGroupsManager;
import com.melritix.lanet.server.core.applications.ApplicationMemberPojo;
import com.melritix.lanet.server.core.applications.MultiApplicationGroupResponse;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.RolesAllowed;
import com.melritix.lanet.server.rest.requests.AnalyticsAppGroupsRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

@Api("/analytics")
@Path("/analytics")
public class AnalyticsApplicationGroupController extends AuthenticatedController {

    /**
     * Injected per request by the JAX-RS runtime; generateUserException reads the base URI from
     * it.
     */
    @Context
    UriInfo uriInfo;
    /**
     * Holds the monitored groups; its settings map is keyed by group id, which getAddableGroups
     * relies on when subtracting key sets.
     */
    @Context
    AnalyticsMonitoredApplicationGroupManager analyticsAppGroupManager;
    /**
     * Supplies every defined application group, used here only to work out which ones can still be
     * added.
     */
    @Context
    ApplicationGroupsManager nxAppGroupsManager;

    @GET
    @Path("applicationGroups")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Gets the saved application groups in Analytics Server",
            notes = "This will return a list of application groups saved in the Analytics Server",
            response = MultiApplicationGroupResponse.class
    )
    public MultiApplicationGroupResponse getAnalyticsApplicationGroups() {
        try {
            // Null values in the monitored settings map are dropped before conversion, since
            // toAppGroupPojo requires a non-null group; the list follows the map's value order.
            List<ApplicationGroupPojo> appGroups = analyticsAppGroupManager.getAllMonitoredSettings().values().stream()
                    .filter(Objects::nonNull)
                    .map(AnalyticsApplicationGroupController::toAppGroupPojo)
                    .collect(Collectors.toList());
            return new MultiApplicationGroupResponse(appGroups);
        }
        catch (Exception e) {
            // Any failure, including one raised while converting a group, becomes a 500 carrying
            // the exception's message, or the status reason phrase if that message is null.
            throw generateUserException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @POST
    @Path("applicationGroups")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Assigns a list of application groups to Analytics Server",
            notes = "This will return the list of application groups that were just added in the Analytics Server",
            response = MultiApplicationGroupResponse.class
    )
    @RolesAllowed(Role.ADMIN)
    public MultiApplicationGroupResponse addApplicationGroups(
            @ApiParam(value = "new application groups", required = true)
            AnalyticsAppGroupsRequest addAppGroupRequest
    ) {
        try {
            // Both checks throw IllegalArgumentException so the catch below reports them as 400
            // rather than 500.
            if (addAppGroupRequest == null) {
                throw new IllegalArgumentException("No request object provided");
            }
            if (addAppGroupRequest.getGroupIds() == null) {
                throw new IllegalArgumentException("No application group IDs provided");
            }
            // Ids arrive as strings; UUID.fromString throws IllegalArgumentException on a
            // malformed one, which also becomes a 400. Collecting to a set drops duplicates, so
            // two copies of the same id reach startMonitoring once.
            Set<UUID> groupIds = addAppGroupRequest.getGroupIds().stream()
                    .map(UUID::fromString)
                    .collect(Collectors.toSet());
            // The response is built from the map startMonitoring returns, not from the requested
            // ids.
            Map<UUID, ApplicationGroup> addedGroups = analyticsAppGroupManager.startMonitoring(groupIds);
            List<ApplicationGroupPojo> appGroupPojos = addedGroups.values().stream()
                    .map(AnalyticsApplicationGroupController::toAppGroupPojo)
                    .collect(Collectors.toList());
            return new MultiApplicationGroupResponse(appGroupPojos);
        }
        catch (ObjectExistsException | NoSuchObjectException | IllegalArgumentException e) {
            // Already-monitored or unknown groups, missing input and malformed UUIDs count as
            // client errors; anything else falls through to the 500 below.
            throw generateUserException(Response.Status.BAD_REQUEST, e.getMessage());
        }
        catch (Exception e) {
            throw generateUserException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @GET
    @Path("addableApplicationGroups")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Gets a list of application groups that can be added to the Analytics Server",
            notes = "This will return a list of application groups that can be added to the Analytics Server",
            response = MultiApplicationGroupResponse.class
    )
    public MultiApplicationGroupResponse getAddableGroups() {
        try {
            ImmutableList<ApplicationGroup> nxGroups = nxAppGroupsManager.getApplicationGroups();
            // Indexes every defined group by id; Collectors.toMap throws IllegalStateException if
            // two groups share an id, which surfaces as a 500.
            Map<UUID, ApplicationGroup> nxGroupsById = nxGroups.stream()
                    .collect(Collectors.toMap(ApplicationGroup::getId, Function.identity()));
            Map<UUID, ApplicationGroup> analyticsGroups = analyticsAppGroupManager.getAllMonitoredSettings();
            // Addable means defined but not yet monitored. Example: defined {A, B, C} and
            // monitored {B} leave {A, C}.
            Set<UUID> addableGroups = CollectionUtils.setDifference(nxGroupsById.keySet(), analyticsGroups.keySet());
            // Each id is looked up again in nxGroupsById to get the full group for conversion.
            List<ApplicationGroupPojo> addableGroupsPojo = addableGroups.stream()
                    .map(id -> toAppGroupPojo(nxGroupsById.get(id)))
                    .collect(Collectors.toList());
            return new MultiApplicationGroupResponse(addableGroupsPojo);
        }
        catch (NoSuchObjectException e) {
            throw generateUserException(Response.Status.BAD_REQUEST, e.getMessage());
        }
        catch (Exception e) {
            throw generateUserException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @POST
    @Path("applicationGroups/bulkDelete")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Removes a list of application groups from the Analytics Server",
            notes = "This will return a list of application groups that were removed from the Analytics Server",
            response = MultiApplicationGroupResponse.class
    )
    @RolesAllowed(Role.ADMIN)
    public MultiApplicationGroupResponse removeAppGroups(
            @ApiParam(value = "application groups to be removed", required = true)
            AnalyticsAppGroupsRequest removeAppGroupRequest
    ) {
        try {
            if (removeAppGroupRequest == null) {
                throw new IllegalArgumentException("No request object provided");
            }
            if (removeAppGroupRequest.getGroupIds() == null) {
                throw new IllegalArgumentException("No application group IDs provided");
            }
            // Parsed and deduplicated as in addApplicationGroups, so a malformed id gives a 400.
            Set<UUID> groupIds = removeAppGroupRequest.getGroupIds().stream()
                    .map(UUID::fromString)
                    .collect(Collectors.toSet());
            // As with adding, the result reflects only the groups stopMonitoring returns.
            Map<UUID, ApplicationGroup> removedAnalyticsAppGroups = analyticsAppGroupManager.stopMonitoring(groupIds);
            List<ApplicationGroupPojo> removedAppGroupPojo = removedAnalyticsAppGroups.values().stream()
                    .map(AnalyticsApplicationGroupController::toAppGroupPojo)
                    .collect(Collectors.toList());
            return new MultiApplicationGroupResponse(removedAppGroupPojo);
        }
        catch (NoSuchObjectException | IllegalArgumentException e) {
            // Unlike adding, ObjectExistsException is not listed here, so it would become a 500.
            throw generateUserException(Response.Status.BAD_REQUEST, e.getMessage());
        }
        catch (Exception e) {
            throw generateUserException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Builds the transport form of a group: its id as a string, its name, and one
     * ApplicationMemberPojo per application that pairs the application name with the owning
     * group's name. The group must be non-null.
     */
    private static ApplicationGroupPojo toAppGroupPojo(ApplicationGroup applicationGroup) {
        ValidationUtils.checkNull(applicationGroup);
        return new ApplicationGroupPojo(applicationGroup.getId().toString(),
                applicationGroup.getName(),
                applicationGroup.getApplications().stream()
                        .map(app -> new ApplicationMemberPojo(app.getName(), applicationGroup.getName()))
                        .collect(Collectors.toList()));
    }

    /**
     * Wraps a status and message into the exception the REST layer returns. A null message is
     * replaced by the status reason phrase, so a 500 with no message reads Internal Server Error.
     * The attached URI is the application's base URI followed by the resource path declared on
     * AnalyticsDeviceController.
     */
    private JsonRestApiException generateUserException(Response.Status status, String message) {
        ValidationUtils.checkNull(status);
        message = Objects.toString(message, status.getReasonPhrase());
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(
                UriBuilder.fromResource(AnalyticsDeviceController.class).build().getPath()).build();
        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }
}
