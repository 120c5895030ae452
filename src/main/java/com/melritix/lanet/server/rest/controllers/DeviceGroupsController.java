/*
 * Lists every group from the injected GroupService as one JSON collection. getAllGroups passes its
 * two expand flags to generateGroupResponses. That method builds a single site/data-center tag
 * predicate from the user-defined entity properties. It then hands the predicate, each group and
 * both flags to DeviceResourceFactory, which builds the group resource that each GroupResponse
 * wraps. No state is kept between requests beyond the two injected services.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.server.rest.resources.DeviceResourceFactory;
import com.melritix.lanet.server.rest.resources.GroupResource;
import com.melritix.lanet.server.rest.responses.GroupResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Controller for device groups.
 **/
@Api(value = "/deviceGroups",
     description = "Information about the groups a device can belong to")
@Path("/deviceGroups")
public class DeviceGroupsController {
    
    @Context
    GroupService groupService;
    
    @Context
    UserDefinedEntityProperties userDefinedEntityProperties;
    
    /**
     * These are the query parameter names for the two flags. Each flag defaults to true when
     * absent, so a bare request asks for both members and properties to be expanded.
     */
    public static final String EXPAND_MEMBERS = "expandMembers";
    public static final String EXPAND_PROPERTIES = "expandProperties";
    
    @GET
    @ApiOperation(value = "Get all the device groups that have been added to LiveNX")
    @Produces(MediaType.APPLICATION_JSON)
    public GroupsCollectionResponse getAllGroups(
        @QueryParam(EXPAND_MEMBERS) @DefaultValue(value = "true")
            boolean expandMembers,
        @QueryParam(EXPAND_PROPERTIES) @DefaultValue(value = "true")
            boolean expandProperties) {
        
        // The injected fields are passed in as arguments because the helper reads only its
        // parameters.
        List<GroupResponse> groupResponses =
            this.generateGroupResponses(groupService, userDefinedEntityProperties, expandMembers,
                expandProperties);
        
        return new GroupsCollectionResponse(groupResponses);
    }
    
    private List<GroupResponse> generateGroupResponses(GroupService groupService,
        UserDefinedEntityProperties userDefinedEntityProperties, boolean expandMembers,
        boolean expandProperties) {
        
        // The predicate is built once per request and reused for every group rather than rebuilt
        // for each one.
        final Predicate<EntityTag> siteDataCenterPredicate =
            DeviceResourceFactory.createSiteDataCenterPredicate(userDefinedEntityProperties);
        
        List<GroupResponse> groupResponses = new ArrayList<>();
        
        // Responses follow the order of this list, and an empty group list yields an empty
        // collection rather than an error.
        List<Group2> groups = groupService.getGroupList();
        for (Group2 group : groups) {
            GroupResource groupResource = DeviceResourceFactory
                .generateGroupResource(siteDataCenterPredicate, userDefinedEntityProperties, 
                    group, expandMembers, expandProperties);
            final GroupResponse groupResponse = new GroupResponse(groupResource);
            groupResponses.add(groupResponse);
        }
        return groupResponses;
    }
    
}
