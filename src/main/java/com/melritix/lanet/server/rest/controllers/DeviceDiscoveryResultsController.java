/*
 * Serves the device results of a device discovery job, either for the whole job or for one device
 * serial. Results are looked up per node through DeviceDiscoveryManager. For the whole-job view,
 * each node's model passes through filterUserDevices. That method collects the serials of devices
 * with error messages plus already-known devices, and hands them with the model to
 * ExtendedDiscoveryModelFilter. The per-device view reads the same models without that step and
 * gathers a response from every node that knows the serial. A job with no models, or a serial
 * found on no node, answers 400.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedVlanDiscoveryModel;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryManager;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.resources.DeviceDiscoveryJobResource;
import com.melritix.lanet.server.rest.responses.deviceDiscovery.DiscoveredDeviceResponse;
import com.melritix.lanet.server.rest.responses.deviceDiscovery.DiscoveredDevicesResponse;
import com.melritix.lanet.server.rest.responses.deviceDiscovery.ExtendedDiscoveryModelFilter;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Both endpoints take the job ID from this class-level path and require the DISCOVER_DEVICE
 * capability.
 */
@Path("/deviceDiscovery/jobs/{jobId}/results")
public class DeviceDiscoveryResultsController extends AuthenticatedController {

    /**
     * Source of the per-node discovery models and the job resource for a job ID.
     */
    @Context
    private DeviceDiscoveryManager deviceDiscoveryManager;

    @Context
    private UriInfo uriInfo;

    /**
     * Gives access to the user account manager and the historical device info service used in
     * filterUserDevices.
     */
    @Context
    private RemoteServerServices remoteServerServices;

    /**
     * Passed to UserDeviceUtils when computing the serials the user can view.
     */
    @Context
    private SdfConfigManager configManager;

    /**
     * Passed into each response object built here.
     */
    @Context
    private ServerLicensePropertiesService serverLicensePropertiesService;

    /**
     * Returns every node's discovery model for the job, even while the job is unfinished, after
     * filtering each one for the calling user.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @CapabilitiesAllowed(Capability.DISCOVER_DEVICE)
    @ApiOperation(value = "See just the results of a job (even partial results).")
    public DiscoveredDevicesResponse getDeviceDiscoveryResults(
            @ApiParam(value = "The jobId. JobId is returned by the server upon creation of the job.", required = true)
                 @PathParam("jobId") UUID jobId) {

        // Missing models are the only not-found case. The job resource is looked up afterwards
        // just for its identification type.
        Optional<Map<NodeId, ExtendedDiscoveryModel>> discoveryModels = deviceDiscoveryManager.findDiscoveryModel(jobId);
        if (discoveryModels.isPresent()) {
            Optional<DeviceDiscoveryJobResource> deviceDiscoveryJobResource
                    = deviceDiscoveryManager.findJob(jobId);

            // If the job resource is gone but models remain, the DISCOVERY type is assumed, which
            // selects the user-viewable branch in filterUserDevices.
            DiscoveryManager.DeviceIdentificationType deviceIdentificationType = deviceDiscoveryJobResource.isPresent() ?
                    deviceDiscoveryJobResource.get().getDeviceIdentificationType() :
                    DiscoveryManager.DeviceIdentificationType.DISCOVERY;

            // Rebuilds the map with the same node keys, so toMap never meets duplicate keys. Each
            // value is replaced by its filtered model.
            Map<NodeId, ExtendedDiscoveryModel> filteredModels =
                    discoveryModels.get().entrySet().stream().collect(Collectors.toMap(
                            Map.Entry::getKey, entry -> filterUserDevices(entry.getValue(), deviceIdentificationType)
                    ));
            return new DiscoveredDevicesResponse(jobId, filteredModels, serverLicensePropertiesService);
        } else {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Could not find job", uriInfo);
        }
    }


    /**
     * Looks up one device by serial across all nodes of the job, using the resultId path segment
     * as the serial string. Unlike the list endpoint, no per-user filtering is applied.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{resultId}")
    @ApiOperation(value = "Get the discovered device information")
    @CapabilitiesAllowed(Capability.DISCOVER_DEVICE)
    public List<DiscoveredDeviceResponse> getDiscoveredDevice(
            @PathParam("jobId") UUID jobId,
            @PathParam("resultId") String resultId) {
        Optional<Map<NodeId, ExtendedDiscoveryModel>> discoveryModels = deviceDiscoveryManager.findDiscoveryModel(jobId);
        if (discoveryModels.isPresent()) {
            List<DiscoveredDeviceResponse> deviceResponses = new ArrayList<>();
            for (ExtendedDiscoveryModel model : discoveryModels.get().values()) {
                // The serial is rebuilt on each pass, but it holds the same value for every node.
                DeviceSerial deviceSerialKey = new DeviceSerial(resultId);
                Optional<ExtendedDeviceDiscoveryModel> deviceModel = model.getDeviceModel(deviceSerialKey);
                if (deviceModel.isPresent()) {
                    // Map.get returns null when a node has no interface or VLAN entry for this
                    // serial. That null is passed into the response unchanged.
                    List<ExtendedInterfaceDiscoveryModel> interfaceDiscoveryModels =
                            model.getExtendedInterfaceModelMap().get(deviceSerialKey);
                    List<ExtendedVlanDiscoveryModel> vlanDiscoveryModels =
                            model.getExtendedVlanModelMap().get(deviceSerialKey);

                    deviceResponses.add(new DiscoveredDeviceResponse(deviceModel.get(),
                                                                     interfaceDiscoveryModels,
                                                                     vlanDiscoveryModels,
                                                                     serverLicensePropertiesService));
                }
            }
            // An empty list means no node knew the serial, which is reported as 400 rather than
            // 404.
            if (!deviceResponses.isEmpty()) {
                return deviceResponses;
            } else {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST,
                                             "The resultID was not found in this device discovery job",
                                             uriInfo);
            }
        } else {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Could not find job", uriInfo);
        }
    }

    /**
     * Builds the set of serials handed to ExtendedDiscoveryModelFilter together with the model.
     * Every device whose model carries a non-empty error message is included. The identification
     * type then picks a second source of serials.
     */
    private ExtendedDiscoveryModel filterUserDevices(ExtendedDiscoveryModel model,
                                                     DiscoveryManager.DeviceIdentificationType deviceIdentificationType) {
        ValidationUtils.checkAllNull(model, deviceIdentificationType);
        UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices
                .getHistoricalDeviceInfoService();
        // The calling user's name comes from the inherited getUsername and scopes the
        // viewable-device lookup.
        String username = getUsername();
        Set<DeviceSerial> deviceSerialsToFilter = new HashSet<>();
        model.getExtendedDeviceModelMap().forEach((deviceSerial, extendedDeviceDiscoveryModel) -> {
            // Calls isEmpty directly on the error message, so it must not be null. An empty string
            // means the device has no error.
            if (!extendedDeviceDiscoveryModel.getDeviceModel().getErrorMessage().isEmpty()) {
                deviceSerialsToFilter.add(deviceSerial);
            }
        });

        // For a plain discovery, every serial the user can already view is added, placing existing
        // devices in the same set as failed ones.
        if (deviceIdentificationType == DiscoveryManager.DeviceIdentificationType.DISCOVERY) {
            Set<DeviceSerial> existingSerials = UserDeviceUtils.getViewableDeviceSerials(userAccountManager,
                                                                                         historicalDeviceInfoService,
                                                                                         configManager,
                                                                                         username,
                                                                                         false);
            deviceSerialsToFilter.addAll(existingSerials);
        } else {
            // For other identification types, only devices flagged as rediscovered and added are
            // included. These serials come from this model itself rather than from the user's
            // viewable devices.
            Set<DeviceSerial> existingDeviceSerials = model.getExtendedDeviceModelMap().values().stream()
                    .filter(ExtendedDeviceDiscoveryModel::isRediscoveredAndAdded)
                    .map(ExtendedDeviceDiscoveryModel::getSerial)
                    .collect(Collectors.toSet());
            deviceSerialsToFilter.addAll(existingDeviceSerials);
        }
        // The filter receives the model and the combined serial set.
        return ExtendedDiscoveryModelFilter.filterViewableDevices(model,
                                                                  deviceSerialsToFilter);
    }
}
