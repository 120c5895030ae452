/*
 * Serves GET /tags, listing every string-type tag defined on devices and interfaces. Each tag's
 * members are filtered down to devices the calling user may view. The set of viewable device
 * serials is computed once per request and reused for every tag. Each tag becomes a TagResponse
 * holding its display name and a list of (device serial, interface name) pairs. Whole-device
 * members carry a null interface name.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.responses.MultipleTagsResponse;
import com.melritix.lanet.server.rest.responses.TagResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

@Api(value = "/tags", description = "The different tags defined in LiveNX")
@Path("/tags")
public class TagsController extends AuthenticatedController {

    @Context 
    private RemoteServerServices remoteServerServices;

    @Context 
    private UserDefinedEntityProperties userDefinedEntityProperties;

    @Context 
    private SdfConfigManager configManager;

    @GET
    @Produces("application/json")
    @ApiOperation(value = "Gets all the defined tags in LiveNX", notes = "This will return all the different tags on the devices/interfaces in LiveNX", response = MultipleTagsResponse.class)
    public MultipleTagsResponse getAllStringTags() {

        final UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        final HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

        final String username = getUsername();
        // Computed once before the loop and shared by every generateTagResponse call, so the
        // permission lookup runs once per request rather than once per tag.
        final Set<DeviceSerial> viewableDeviceSerials =
                UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, configManager, username, true);

        // Only STR-type tags are included. The order returned by getAllTagsSorted carries straight
        // into the response.
        final List<EntityTag> tags = userDefinedEntityProperties.getAllTagsSorted(EntityTag.EntityTagType.STR);
        final List<TagResponse> tagResponses = new ArrayList<>();

        for(EntityTag tag : tags) {

            final TagResponse tagResponse = generateTagResponse(tag, viewableDeviceSerials);

            // generateTagResponse as shown always returns a new object, so every tag is added. A
            // tag whose members are all hidden from the user still appears, with an empty pair
            // list.
            if(tagResponse != null) {

                tagResponses.add(tagResponse);
            }
        }

        return new MultipleTagsResponse(tagResponses);
    }

    /**
     * Collects the tag's entities that belong to viewable devices. Device entities map to (serial,
     * null) and interface entities to (serial, interface name). Entity ids of any other type are
     * skipped.
     */
    private TagResponse generateTagResponse(EntityTag tag, Set<DeviceSerial> viewableDeviceSerials) {

        final Set<EntityId> entityIds = userDefinedEntityProperties.getEntityIdsForTag(tag);
        final List<Pair<DeviceSerial, String>> deviceSerialInterfacePairs = new ArrayList<>();

        for(EntityId entityId : entityIds) {

            if(entityId instanceof DeviceEntityId) {

                DeviceSerial deviceSerial = ((DeviceEntityId) entityId).getDeviceSerial();

                // Don't want to give back to the user something that they don't have access to
                if(viewableDeviceSerials.contains(deviceSerial)) {

                    // The null second element marks a whole-device membership, which distinguishes
                    // it from the interface entries added below.
                    deviceSerialInterfacePairs.add(new ImmutablePair<>(deviceSerial, null));
                }
            }
            else if(entityId instanceof InterfaceEntityId) {
                InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;

                DeviceSerial deviceSerial = interfaceEntityId.getDeviceSerial();
                String interfaceName = interfaceEntityId.getInterfaceName();

                // Don't want to give back to the user something that they don't have access to
                if(viewableDeviceSerials.contains(deviceSerial)) {

                    deviceSerialInterfacePairs.add(new ImmutablePair<>(deviceSerial, interfaceName));
                }
            }
        }

        return new TagResponse(tag.getDisplayName(), deviceSerialInterfacePairs);
    }
}
