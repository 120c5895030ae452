/*
 * Provides REST endpoints under /applicationGroups to list, fetch, create, rename or re-member,
 * and delete named application groups through ApplicationGroupsManager. It also suggests
 * application members, either from chosen groups or from every application known to
 * ApplicationsManagerImpl. The add, update and delete endpoints require MANAGE_APPLICATION_GROUPS,
 * while the read endpoints carry no capability annotation. Domain ApplicationGroup and
 * ApplicationMember objects are turned into pojos by two static convertToPojo overloads, and the
 * group overload reuses the member one. Both listing endpoints reject a non-positive limit and,
 * when the hint is not blank, delegate ranking and limiting to StringSearchUtils.search.
 * IllegalArgumentException from the manager is reported as a 400.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.text.StringSearchUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.server.core.applications.ApplicationGroup;
import com.melritix.lanet.server.core.applications.ApplicationGroupPojo;
import com.melritix.lanet.server.core.applications.ApplicationGroupsManager;
import com.melritix.lanet.server.core.applications.ApplicationMember;
import com.melritix.lanet.server.core.applications.ApplicationMemberPojo;
import com.melritix.lanet.server.core.applications.ApplicationsManagerImpl;
import com.melritix.lanet.server.core.applications.MultiApplicationGroupResponse;
import com.melritix.lanet.server.core.applications.MultiApplicationMemberResponse;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.resources.ApplicationResource;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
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
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("/applicationGroups")
@Api(value = "/applicationGroups", description = "Information related to application groups")
public class ApplicationGroupsController extends AuthenticatedController {

    private static final Logger LOGGER = LogManager.getLogger();

    @Context
    private UriInfo uriInfo;

    @Context
    private ApplicationGroupsManager applicationGroupsManager;

    @Context
    private ApplicationsManagerImpl applicationsManager;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get application groups", response = MultiApplicationGroupResponse.class)
    public MultiApplicationGroupResponse getApplicationGroups(
        @ApiParam(value = "A hint towards obtaining a smaller amount of sorted application groups", required = false) @QueryParam("hint") String hint,
        @ApiParam(value = "The limiting amount of results to return", required = false) @QueryParam("limit") Integer limit) {

        // A null limit means no limit. Zero or a negative value is rejected before any lookup.
        if (limit != null && limit <= 0) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Invalid limit provided. Please use a positive value", uriInfo);
        }

        List<ApplicationGroup> foundGroups = applicationGroupsManager.getApplicationGroups();
        // A hint made only of whitespace counts as no hint. Without a hint, truncation keeps the
        // manager's order; for example, 10 groups with limit 3 yield the first 3 via a subList
        // view of the returned list.
        if (hint != null && !hint.trim().isEmpty()) {
            foundGroups = StringSearchUtils.search(foundGroups, ApplicationGroup::getName, hint, limit);
        } else if (limit != null && foundGroups.size() > limit) {
            foundGroups = foundGroups.subList(0, limit);
        }
        List<ApplicationGroupPojo> pojos = foundGroups.stream().map(ApplicationGroupsController::convertToPojo).collect(Collectors.toList());
        return new MultiApplicationGroupResponse(pojos);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get application group for ID", response = ApplicationGroupPojo.class)
    @Path("/{id}")
    public ApplicationGroupPojo getApplicationGroup(@PathParam("id") UUID id) {
        ApplicationGroup applicationGroup = applicationGroupsManager.getApplicationGroupById(id);
        // An unknown id returns null rather than an error. Under JAX-RS this becomes a 204 No
        // Content response.
        return applicationGroup != null ? convertToPojo(applicationGroup) : null;
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Add application group", response = ApplicationGroupPojo.class)
    @CapabilitiesAllowed(Capability.MANAGE_APPLICATION_GROUPS)
    public ApplicationGroupPojo addApplicationGroup(
        @ApiParam(value = "The application group", required = true) ApplicationGroupPojo applicationGroup) {
        try {
            // Only the member names are kept, and any group name on incoming members is dropped. A
            // null applications list throws NullPointerException, which this catch does not
            // handle.
            List<ApplicationMember> applications =
                applicationGroup.getApplications().stream().map(pojo -> new ApplicationMember(pojo.getName())).collect(Collectors.toList());
            ApplicationGroup added = applicationGroupsManager.addApplicationGroup(applicationGroup.getName(), applications);
            return convertToPojo(added);
        } catch (IllegalArgumentException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    @PUT
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update application group for ID", response = ApplicationGroupPojo.class)
    @CapabilitiesAllowed(Capability.MANAGE_APPLICATION_GROUPS)
    public ApplicationGroupPojo updateApplicationGroup(
        @PathParam("id") UUID id,
        @ApiParam(value = "The application group", required = true) ApplicationGroupPojo applicationGroup) {
        // The group must exist before any change is attempted. A missing group is reported as 400,
        // not 404.
        ApplicationGroup existingApplicationGroup = applicationGroupsManager.getApplicationGroupById(id);
        if (existingApplicationGroup == null) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST,
                                             "Cannot update an Application Group. There is no application group with this ID: " +
                                             id.toString(),
                                             uriInfo);
        }

        String existingAppGroupName = existingApplicationGroup.getName();
        String name = applicationGroup.getName();
        List<ApplicationMemberPojo> applicationPojos = applicationGroup.getApplications();

        // A rename only happens for a non-empty name that differs from the current one. For
        // example, sending "Video" for a group already named "Video" gives false.
        boolean updateName = name != null && !name.isEmpty() && !name.equals(existingAppGroupName);
        // A null list means "leave the members alone". An empty list still counts as a request to
        // change them.
        boolean updateApplications = applicationPojos != null;

        ApplicationGroup updated = null;
        List<ApplicationMember> applications = new ArrayList<>();
        try {
            if (updateApplications) {
                List<ApplicationMember> existingApplications = existingApplicationGroup.getApplications();
                applications.addAll(applicationPojos.stream().map(pojo -> new ApplicationMember(pojo.getName())).collect(Collectors.toList()));
                // Members are compared by containment both ways, so order and duplicates are
                // ignored. [A,B] against a request of [B,A] or [A,A,B] gives no change. The result
                // depends on ApplicationMember.equals.
                updateApplications = !existingApplications.containsAll(applications) || !applications.containsAll(existingApplications);
            }

            // Picks exactly one manager call: a combined update when both name and members change,
            // a members-only update, or a rename only.
            if (updateApplications) {
                if (updateName) {
                    updated = applicationGroupsManager.updateApplicationGroup(id, name, applications);
                } else {
                    updated = applicationGroupsManager.updateApplicationGroupApplications(id, applications);
                }
            } else if (updateName) {
                updated = applicationGroupsManager.updateApplicationGroupName(id, name);
            }
        } catch (IllegalArgumentException e) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }

        // updated stays null when neither name nor members changed. Resending a group's current
        // values therefore ends in the 400 below.
        if (updated != null) {
            return convertToPojo(updated);
        }
        throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST,
                                         "Cannot update an Application Group. Request does not have any valid information",
                                         uriInfo);
    }

    @DELETE
    @Path("/{id}")
    @CapabilitiesAllowed(Capability.MANAGE_APPLICATION_GROUPS)
    public void deleteApplicationGroup(@PathParam("id") UUID id) {
        try {
            // A manager IllegalArgumentException, for example for an unknown id, becomes a 400
            // user message. Success returns no body.
            applicationGroupsManager.deleteApplicationGroup(id);
        } catch (IllegalArgumentException e) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/suggestions")
    public MultiApplicationMemberResponse getAllApplications(
        @ApiParam(value = "A hint towards obtaining a smaller amount of sorted applications", required = false) @QueryParam("hint") String hint,
        @ApiParam(value = "The limiting amount of results to return", required = false) @QueryParam("limit") Integer limit,
        @ApiParam(value = "One or more application group ids to limit the applications to match", required = false) @QueryParam("id") List<String> ids) {
        if (limit != null && limit <= 0) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Invalid limit provided. Please use a positive value", uriInfo);
        }

        // A Set merges members that several groups or applications share, subject to
        // ApplicationMember equals and hashCode.
        Set<ApplicationMember> applications = new HashSet<>();
        if (ids != null && !ids.isEmpty()) {
            // A malformed id string makes UUID.fromString throw and fails the whole request with
            // 400. A well-formed id with no matching group is skipped silently. An
            // IllegalArgumentException from the manager call inside this try gets the same format
            // message.
            for (String id : ids) {
                try {
                    UUID groupId = UUID.fromString(id);
                    ApplicationGroup applicationGroup = applicationGroupsManager.getApplicationGroupById(groupId);
                    if (applicationGroup != null) {
                        // Each member is tagged with the name of the group it was fetched from.
                        applications.addAll(applicationGroup.getApplications()
                                                            .stream()
                                                            .map(applicationMember -> applicationMember.withGroupName(applicationGroup.getName()))
                                                            .collect(Collectors.toSet()));
                    }
                } catch (IllegalArgumentException e) {
                    throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST,
                                                     "Application group id provided with incorrect format",
                                                     uriInfo);
                }
            }
        } else {
            // Without ids, every known application is listed, and the manager is asked for each
            // one's group. Applications in no group get a null group name.
            List<ApplicationResource> applicationResources = applicationsManager.getApplications();
            applications.addAll(applicationResources.stream().map(app -> {
                String name = app.getName();
                ApplicationGroup groupForApplication = applicationGroupsManager.getGroupForApplication(name);
                String groupName = groupForApplication != null ? groupForApplication.getName() : null;
                return new ApplicationMember(name, groupName);
            }).collect(Collectors.toSet()));
        }

        List<ApplicationMember> found = new ArrayList<>();
        // With a hint, the search applies the limit first. In every case the result is then sorted
        // by name and limited again. Without a hint, {c,a,b} with limit 2 yields [a,b].
        if (hint != null && !hint.trim().isEmpty()) {
            found.addAll(StringSearchUtils.search(applications, ApplicationMember::getName, hint, limit));
        } else {
            found.addAll(applications);
        }

        List<ApplicationMemberPojo> pojos = found.stream()
                                                 .map(ApplicationGroupsController::convertToPojo)
                                                 .sorted(Comparator.comparing(ApplicationMemberPojo::getName))
                                                 .limit(limit != null ? limit : Long.MAX_VALUE)
                                                 .collect(Collectors.toList());
        return new MultiApplicationMemberResponse(pojos);

    }

    private static ApplicationGroupPojo convertToPojo(ApplicationGroup applicationGroup) {
        // Both converters reject null input up front through ValidationUtils.checkNull.
        ValidationUtils.checkNull(applicationGroup);

        List<ApplicationMemberPojo> applications = applicationGroup.getApplications()
                                                                   .stream()
                                                                   .map(ApplicationGroupsController::convertToPojo)
                                                                   .collect(Collectors.toList());

        // The UUID is sent to clients as its string form.
        UUID applicationGroupId = applicationGroup.getId();
        return new ApplicationGroupPojo(applicationGroupId.toString(), applicationGroup.getName(), applications);
    }

    private static ApplicationMemberPojo convertToPojo(ApplicationMember application) {
        ValidationUtils.checkNull(application);
        return new ApplicationMemberPojo(application.getName(), application.getGroupName());
    }
}
