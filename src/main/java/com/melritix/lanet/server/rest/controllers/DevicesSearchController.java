/*
 * Answers POST /devices/search with the serial, system name and host name of each selected device.
 * The request body is optional, and the caller's username comes from the security context. Which
 * serials are returned is decided by DevicesSearchControllerUtils.getDevices, which takes explicit
 * serials or falls back to those the user can view, then applies any flex search string. Names are
 * then looked up serial by serial through the historical device info service and the config
 * manager.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.DeviceUtils;
import com.melritix.lanet.server.rest.requests.DeviceSearchFilerRequest;
import com.melritix.lanet.server.rest.responses.DeviceResponse;
import com.melritix.lanet.server.rest.responses.DevicesResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("/devices/search")
@Api(value = "/devices/search", description = "Resolution for the names of the different network routers and devices registered to LiveNX")
public class DevicesSearchController {

    public static final String IP_ADDRESS = "ip";

    @Context
    SdfConfigManager configManager;

    @Context
    RemoteServerServices remoteServerServices;

    @Context
    FlexSearchStringDeviceResolver deviceResolver;

    @POST
    @Produces("application/json")
    @Consumes("application/json")
    @ApiOperation(value = "Gets a resolved list of device names for provided serials, or all serials for the requesting user",
            response = DevicesResponse.class,
            responseContainer = "List")
    public DevicesResponse getDeviceNames(
            @Context SecurityContext sc,
            @ApiParam(value = "The information for filtering down the results via serial or flex search", required = false) DeviceSearchFilerRequest request
    ) {
        HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

        // An empty request carries no serials and no flex search, so getDevices falls back to all
        // serials the user can view. Passing null would fail getDevices' null check.
        if (request == null) {
            request = new DeviceSearchFilerRequest();
        }

        // The username may be null. In that case getDevices skips the viewable-device lookup, and
        // with no serials in the request the result is empty.
        String username = AuthenticatedController.getUsernameOrNull(sc);
        Set<DeviceSerial> flexFilteredSerials = DevicesSearchControllerUtils.getDevices(username, remoteServerServices.getUserAccountManager(), historicalDeviceInfoService, configManager, deviceResolver, request);

        List<DeviceResponse> devices = new ArrayList<>();

        for (DeviceSerial deviceSerial : flexFilteredSerials) {
            // The pair holds the system name first and the host name second, matching the two
            // setters below.
            ImmutablePair<String, String> namePair = DeviceUtils.getDeviceNamesForDeviceSerial(historicalDeviceInfoService, configManager, deviceSerial);
            DeviceResponse deviceResponse = new DeviceResponse();

            deviceResponse.setSerial(deviceSerial.getSerialString());
            deviceResponse.setSystemName(namePair.getFirst());
            deviceResponse.setHostName(namePair.getSecond());

            devices.add(deviceResponse);
        }

        DevicesResponse response = new DevicesResponse(devices);
        return response;
    }
}
