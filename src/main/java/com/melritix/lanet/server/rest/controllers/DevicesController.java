/*
 * Handles the JAX-RS resource rooted at /devices: listing, reading, adding from discovery jobs,
 * removing and reconfiguring devices and their interfaces, plus virtual (non-SNMP) devices, bulk
 * tags, SNMP credentials and device-wide preferences. Endpoints that read or change existing
 * devices first resolve the caller's viewable device serials through UserDeviceUtils. An id that
 * exists in the config manager but lies outside that set gets 403, while an unknown id gets 404 or
 * 400. Private helpers turn request data into settings objects or change operations, which go to
 * injected services such as SdfConfigManager, UserDefinedEntityProperties, ServerGroupService,
 * SitesManager and VirtualDeviceManager. Service exceptions become REST errors carrying an href
 * back to the collection, and InvalidChangeException maps to 409 Conflict wherever it is caught.
 */
package com.melritix.lanet.server.rest.controllers;

import com.google.common.base.Strings;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.processor.extended.ExtendedDiscoveryProcessor;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.UDEPCapacityServiceImpl;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.settings.PollingInterval;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.SitesManagerImpl;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpecUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.core.topology.groups.AddGroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.AddMemberGroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.topology.groups.ReassignMemberGroupChangeOp;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.server.core.deviceconfig.manager.VirtualDeviceManager;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryManager;
import com.melritix.lanet.server.core.devicediscovery.DiscoveryManagerUtils;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManager;
import com.melritix.lanet.server.core.devicerefresh.DeviceRefreshSettings;
import com.melritix.lanet.server.core.devicerefresh.ServerDeviceRefreshService;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.core.user.UserConnectionSettingsManager;
import com.melritix.lanet.server.core.userdefinedsampleratio.UserDefinedSampleRatioService;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.IpAddressParameter;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.requests.DeviceRefreshRequest;
import com.melritix.lanet.server.rest.requests.device.AddDeviceRequest;
import com.melritix.lanet.server.rest.requests.device.AddDevicesRequest;
import com.melritix.lanet.server.rest.requests.device.AddVirtualDeviceRequest;
import com.melritix.lanet.server.rest.requests.device.AddVirtualDevicesRequest;
import com.melritix.lanet.server.rest.requests.device.BulkDeviceCredentialRequest;
import com.melritix.lanet.server.rest.requests.device.BulkDeviceTagConfigurationRequest;
import com.melritix.lanet.server.rest.requests.device.BulkInterfaceConfigurationRequest;
import com.melritix.lanet.server.rest.requests.device.DeviceConfigurationRequest;
import com.melritix.lanet.server.rest.requests.device.DeviceCredentialRequest;
import com.melritix.lanet.server.rest.requests.device.DeviceTagConfigurationRequest;
import com.melritix.lanet.server.rest.requests.device.InterfaceConfigurationRequest;
import com.melritix.lanet.server.rest.requests.device.MultipleBulkInterfaceConfigurationRequest;
import com.melritix.lanet.server.rest.requests.device.SetVirtualDeviceInterfacesRequest;
import com.melritix.lanet.server.rest.requests.device.VirtualDeviceInterfaceRequest;
import com.melritix.lanet.server.rest.requests.device.VirtualDeviceResponse;
import com.melritix.lanet.server.rest.requests.deviceDiscovery.AddDeviceRequestMapper;
import com.melritix.lanet.server.rest.requests.deviceDiscovery.TypedSnmpCredentialRequest;
import com.melritix.lanet.server.rest.resources.DeviceResource;
import com.melritix.lanet.server.rest.resources.DeviceResourceFactory;
import com.melritix.lanet.server.rest.resources.GroupResource;
import com.melritix.lanet.server.rest.resources.InterfaceResource;
import com.melritix.lanet.server.rest.resources.InterfaceResourceFactory;
import com.melritix.lanet.server.rest.resources.VirtualDeviceInterfaceResource;
import com.melritix.lanet.server.rest.resources.VirtualDeviceResource;
import com.melritix.lanet.server.rest.responses.DevicePollingSupportResponse;
import com.melritix.lanet.server.rest.responses.DevicePreferencesResponse;
import com.melritix.lanet.server.rest.responses.DeviceRefreshResponse;
import com.melritix.lanet.server.rest.responses.DeviceResponse;
import com.melritix.lanet.server.rest.responses.DevicesResponse;
import com.melritix.lanet.server.rest.responses.device.AddVirtualDevicesResponse;
import com.melritix.lanet.server.rest.responses.device.BulkDeviceCredentialResponse;
import com.melritix.lanet.server.rest.responses.device.BulkDeviceTagResponse;
import com.melritix.lanet.server.rest.responses.device.BulkInterfaceConfigurationResponse;
import com.melritix.lanet.server.rest.responses.device.DeviceConfigurationResponse;
import com.melritix.lanet.server.rest.responses.device.InterfaceConfigurationResponse;
import com.melritix.lanet.server.rest.responses.device.VirtualDeviceInterfacesResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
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
import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.authz.UnauthorizedException;

import static com.melritix.commons.util.ValidationUtils.checkEmptyCollection;
import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;

@Path("/devices")
@Api(value = "/devices", description = "The different network routers and devices registered to LiveNX")
public class DevicesController extends AuthenticatedController {

    private static final Logger LOGGER = LogManager.getLogger();
    public static final String IP_ADDRESS = "ip";
    /**
     * Same text as the includeHistorical query parameter name declared on getDevices.
     */
    public static final String INCLUDE_HISTORICAL_DEVICES = "includeHistorical";
    /**
     * Shared not-found message used by the config, interface and device lookups, so callers see
     * one wording whichever endpoint missed.
     */
    private static final String RESOURCE_NOT_FOUND_MSG = "No device found with provided id";

    /**
     * Source of current device info, device settings and serial existence checks. It also holds
     * the use-device-names preference read and written by the preferences endpoints.
     */
    @Context
    SdfConfigManager configManager;

    @Context
    ServerDeviceRefreshService serverDeviceRefreshService;

    /**
     * Per-device sample ratio store keyed by DeviceSerial. It is written when devices are added
     * and when a device config is updated, and read when a single device is returned.
     */
    @Context
    UserDefinedSampleRatioService userDefinedSampleRatioService;

    @Context
    ConnectionSettingsManager connectionSettingsManager;

    /**
     * Holds per-user CLI connection settings, written for each non monitor-only device after a
     * discovery add.
     */
    @Context
    UserConnectionSettingsManager userConnectionSettingsManager;

    /**
     * Gateway to the user account manager, historical device info, node manager, config manager
     * service and server group service. Methods fetch these from here on each call rather than
     * caching them in fields.
     */
    @Context
    RemoteServerServices remoteServerServices;

    @Context
    SitesManager sitesManager;

    /**
     * Store of tags, site names and interface properties. Every change is built as a list of
     * UserDefinedEntityPropertyChangeOp and applied with performChanges.
     */
    @Context
    UserDefinedEntityProperties userDefinedEntityProperties;

    /**
     * Supplies interface monitor models and the per-device map of selected interfaces, used both
     * for searching devices by interface IP and for checking interface tag requests.
     */
    @Context
    HierarchyMonitorModel hierarchyModel;

    @Context
    ServerGroupService groupService;

    /**
     * Per-request URI context; it is the base for every href placed in responses and in REST error
     * bodies.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Looks up discovery job results by job UUID; the add and add-or-update endpoints can only act
     * on jobs it still knows.
     */
    @Context
    DeviceDiscoveryManager discoveryManager;

    @Context
    ServerLicensePropertiesService serverLicensePropertiesService;

    /**
     * Performs the creation of virtual devices and the replacement of their interface sets on
     * behalf of the requesting user.
     */
    @Context
    VirtualDeviceManager virtualDeviceManager;

    /**
     * Passed to ExtendedDiscoveryProcessor. Node id validation in getValidNodeIdFromString instead
     * reads the node list through remoteServerServices.getNodeManager().
     */
    @Context
    NodeManager nodeManager;

    /**
     * Passed to SnmpConnectionSettingsSpecUtils when credential requests are turned into SNMP
     * settings specs.
     */
    @Context
    SnmpCredentialsStoreManager snmpCredentialStoreManager;

    /**
     * Add-only variant. If any device in the job already exists on its node, the whole request is
     * rejected with 400, and this check runs before any device is handed to the processor.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @CapabilitiesAllowed(Capability.ADD_EDIT_REMOVE_DEVICE)
    @ApiOperation(value = "Add a set of devices to LiveNX from a discovery process")
    public Response addDevices(
            @ApiParam(value = "JSON object with job id and array of device properties to add.", required = true) AddDevicesRequest addDevicesRequest) {
        return addOrUpdateDevices(addDevicesRequest, true);
    }

    /**
     * Add-or-update variant of the discovery add. Existing devices are accepted, and after
     * processing every device model of each processed node is flagged as rediscovered and added.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @CapabilitiesAllowed(Capability.ADD_EDIT_REMOVE_DEVICE)
    @ApiOperation(value = "Add or update a set of devices to LiveNX from a discovery process")
    public Response addOrUpdateDevices(
            @ApiParam(value = "JSON object with job id and array of device properties to add.", required = true) AddDevicesRequest addDevicesRequest) {
        return addOrUpdateDevices(addDevicesRequest, false);
    }

    @PUT
    @Path("preferences")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Sets the device preferences", response = DevicePreferencesResponse.class)
    public DevicePreferencesResponse setDevicePreferences(
            @ApiParam(value = "Json object containing device preferences to update", required = true) DevicePreferencesResponse request) {
        // A missing body gets 400 through newException, whose href points at the collection root.
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }
        // Only the use-device-name flag is taken from the request; any other content of the body
        // is ignored.
        this.configManager.setUseDeviceNames(request.isUseDeviceName());

        // The response re-reads the config manager, so it reports the stored value rather than
        // echoing the request.
        return new DevicePreferencesResponse(this.configManager.isUseDeviceNames());
    }

    @GET
    @Path("preferences")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the device preferences", response = DevicePreferencesResponse.class)
    public DevicePreferencesResponse getDevicePreferences() {
        return new DevicePreferencesResponse(this.configManager.isUseDeviceNames());
    }

    /**
     * Shared pipeline for both discovery add endpoints. Requests are grouped by node and mapped
     * onto that node's discovery model from the job, and all nodes are prepared before any is
     * processed. Each prepared model then goes to ExtendedDiscoveryProcessor, and the collected
     * sample ratios are stored last. An unknown job gets 400 and an empty device list gets 400. A
     * successful run answers 202 Accepted with no body.
     */
    private Response addOrUpdateDevices(AddDevicesRequest addDevicesRequest, boolean addOnly) {
        // A job id that is not in UUID form makes UUID.fromString throw IllegalArgumentException
        // before any lookup takes place.
        UUID jobId = UUID.fromString(addDevicesRequest.getJobId());
        // The result maps each cluster node to the discovery model it produced for this job; an
        // empty Optional means the job id is unknown to the discovery manager.
        Optional<Map<NodeId, ExtendedDiscoveryModel>> discoveryModels = discoveryManager.findDiscoveryModel(jobId);
        if (discoveryModels.isPresent()) {
            Map<NodeId, ExtendedDiscoveryModel> nodeDiscoveryModelMap = discoveryModels.get();
            List<AddDeviceRequest> addDeviceRequestList = addDevicesRequest.getAddDeviceRequestList();
            if (addDeviceRequestList != null && !addDeviceRequestList.isEmpty()) {
                // A new processor is built per request from the injected services. The sites
                // manager must be attached before addDevices is called.
                ExtendedDiscoveryProcessor processor = new ExtendedDiscoveryProcessor(configManager, nodeManager, userDefinedEntityProperties, serverLicensePropertiesService, remoteServerServices.getServerGroupService());
                processor.setAdditionalServerService(sitesManager);
                // Collects one sample ratio per discovered device; it is only handed to the sample
                // ratio service after every node has been processed.
                Map<DeviceSerial, Integer> userDefinedSampleRatioSettingsMap = new HashMap<>();
                // Requests without a node id are dropped here and never reported back. groupingBy
                // keeps each node's requests in their original order.
                Map<String, List<AddDeviceRequest>> nodeRequests = addDeviceRequestList.stream().filter((r) -> {
                    return r.getNodeId() != null;
                }).collect(Collectors.groupingBy(AddDeviceRequest::getNodeId));

                // Prepared models are gathered first and applied in a second loop. This lets the
                // add-only duplicate check reject the request for any node before any node has
                // been changed.
                Map<NodeId, ExtendedDiscoveryModel> modifiedModels = new HashMap<>();
                for (Map.Entry<String, List<AddDeviceRequest>> entry : nodeRequests.entrySet()) {
                    String nodeIdString = entry.getKey();
                    // A node id string that matches no known node is skipped silently, along with
                    // its requests.
                    Optional<NodeId> optional = getValidNodeIdFromString(nodeIdString);
                    if (optional.isPresent()) {
                        NodeId nodeId = optional.get();
                        ExtendedDiscoveryModel discoveryModel = nodeDiscoveryModelMap.get(nodeId);
                        // A node that produced no model in this job is also skipped silently. If
                        // every node is skipped, the method still returns 202 and stores an empty
                        // sample ratio map.
                        if (discoveryModel != null) {
                            List<AddDeviceRequest> nodeAddDeviceRequests = entry.getValue();
                            // Throws a REST error on the first request with missing settings or an
                            // unsupported poll interval, ending the whole request before any
                            // processing.
                            validatePollingIntervals(nodeAddDeviceRequests);
                            // Builds the model to apply from the job's model for this node and the
                            // node's requests; later steps use only this modified model.
                            ExtendedDiscoveryModel modifiedModel = AddDeviceRequestMapper.mapRequestToExtendedDiscoveryModel(discoveryModel, nodeAddDeviceRequests, sitesManager);

                            for (AddDeviceRequest request : nodeAddDeviceRequests) {
                                // putIfAbsent keeps the first ratio per result id. For example,
                                // two requests with the same result id and ratios 4 and 8 store 4.
                                userDefinedSampleRatioSettingsMap.putIfAbsent(new DeviceSerial(request.getResultId()), request.getUserDefinedSampleRatio());
                            }

                            if (addOnly) {
                                // Existing devices are detected on the modified model, so only
                                // devices that are part of the request can trigger the rejection.
                                List<DeviceModel> alreadyExistingDevices = getAlreadyExistingDevices(modifiedModel, nodeId);
                                if (!alreadyExistingDevices.isEmpty()) {
                                    StringJoiner existingDevicesJoiner = new StringJoiner(", ");

                                    for (DeviceModel alreadyExistingDevice : alreadyExistingDevices) {
                                        existingDevicesJoiner.add(DiscoveryManagerUtils.getSystemNameAndAddress(alreadyExistingDevice));
                                    }

                                    // The message lists each existing device through
                                    // DiscoveryManagerUtils.getSystemNameAndAddress, joined by ",
                                    // ", in the model's sorted order.
                                    throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "No devices were added, the following devices already existed in the system: " + existingDevicesJoiner.toString(), uriInfo);
                                }
                            }

                            modifiedModels.put(nodeId, modifiedModel);
                        }
                    }
                }

                for (Map.Entry<NodeId, ExtendedDiscoveryModel> modifiedEntry : modifiedModels.entrySet()) {
                    NodeId nodeId = modifiedEntry.getKey();
                    ExtendedDiscoveryModel modifiedModel = modifiedEntry.getValue();
                    try {
                        // The method reference lets the processor pass back the device configs it
                        // created, so per-user CLI settings can be stored for them.
                        processor.addDevices(modifiedModel, nodeId, this::updateConfigCliConnectionSettings);
                    } catch (InvalidChangeException e) {
                        // Nodes are processed one at a time. A conflict on one node ends the
                        // request with 409 after earlier nodes were already processed and before
                        // any sample ratio is stored.
                        throw ApiUtils.createRestApiException(Response.Status.CONFLICT, e.getMessage(), uriInfo);
                    }

                    if (!addOnly) {
                        // Runs only after a successful addDevices for this node, flagging every
                        // device model in the node's modified model.
                        modifiedModel.getExtendedDeviceModelMap().values().forEach((extendedDeviceDiscoveryModel) -> {
                            extendedDeviceDiscoveryModel.setRediscoveredAndAdded(true);
                        });
                    }
                }

                // Ratios are stored once for all processed nodes, after the loop has finished
                // without an exception.
                userDefinedSampleRatioService.updateSettings(userDefinedSampleRatioSettingsMap);
                return Response.accepted().build();


            } else {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "No devices were specified for the add", uriInfo);
            }
        } else {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "No job was found with the provided id: " + addDevicesRequest.getJobId(), uriInfo);
        }
    }

    /**
     * Callback from the processor after devices are added. For each device that is not
     * monitor-only it stores the device's CLI connection settings as explicit settings for the
     * calling user. A missing user or missing login is logged as a warning and the loop goes on
     * with the next device, so the add itself is not failed.
     */
    private void updateConfigCliConnectionSettings(List<DeviceConfig> deviceConfigs) {
        checkNull(deviceConfigs);
        // The username is read once, outside the lambda, so every device config in this batch is
        // stored under the same user.
        String username = this.getUsername();
        deviceConfigs.forEach((deviceConfig) -> {
            DeviceSerial serial = deviceConfig.getDeviceInfo().getSerial();
            if (!deviceConfig.getDeviceSettings().isMonitorOnly()) {
                try {
                    this.userConnectionSettingsManager.setExplicitCliConnectionSettings(username, serial, deviceConfig.getConfigCliConnectionSettings());
                } catch (NotLoggedInException | NoSuchUserException e) {
                    LOGGER.warn(e.getMessage(), e);
                }

            }
        });
    }

    /**
     * Finds the node whose UUID string equals the given text exactly. UUID.toString yields the
     * lowercase canonical form, so an id in upper case or in another layout finds no node and the
     * result is empty.
     */
    private Optional<NodeId> getValidNodeIdFromString(String nodeIdString) {
        List<NodeId> nodeIds = this.remoteServerServices.getNodeManager().getNodeIds();
        return nodeIds.stream().filter((nodeId) -> {
            return nodeId.getUuid().toString().equals(nodeIdString);
        }).findFirst();
    }

    /**
     * Lists the caller's viewable devices, optionally narrowed to those matching an IPv4 address
     * on the device itself or on one of its selected interfaces. includeHistorical defaults to
     * true, so devices known only from history are listed unless the caller passes false.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all of the devices", notes = "These are the different devices registered to LiveNX", response = DevicesResponse.class, authorizations = {@Authorization("Bearer")}, responseContainer = "List")
    public DevicesResponse getDevices(
            @ApiParam(value = "The ip address of a device or interface", required = false) @QueryParam("ip") String ipAddressString,
            @QueryParam("includeHistorical") @DefaultValue("true") boolean includeHistorical) {

        UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

        IpAddressParameter ipAddressParameter = null;

        if (ipAddressString != null) {
            // The ip parameter is only built and validated when present. A value that fails
            // validation makes ParameterUtils raise the error naming the "ip" parameter.
            ipAddressParameter = new IpAddressParameter(ipAddressString, null);
            String ipAddressName = IP_ADDRESS;

            ParameterUtils.validateParameter(ipAddressName, ipAddressParameter);
        }

        // Stays null when no ip was sent, which tells searchForDevices to return the full viewable
        // set.
        Ipv4Address ipAddress = null;
        if (ipAddressParameter != null) {
            ipAddress = ipAddressParameter.getValidatedParameter();
        }

        String username = getUsername();
        // The viewable set depends on the caller's username and the includeHistorical flag; it is
        // the only input the listing draws devices from.
        Set<DeviceSerial> devices = UserDeviceUtils
                .getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService,
                        configManager, username, includeHistorical);
        return generateDevicesResourceResponse(ipAddress, devices, configManager, historicalDeviceInfoService, userDefinedEntityProperties, serverLicensePropertiesService, hierarchyModel, groupService,
                userDefinedSampleRatioService, uriInfo);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    @ApiOperation(value = "Gets information about a specific device",
            notes = "These are the different devices registered to LiveNX",
            authorizations = {@Authorization("Bearer")}, response = DeviceResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Invalid ID supplied") })
    public DeviceResponse getDeviceInfo(
            @ApiParam(value = "ID of device to look up information on", required = true) @PathParam("id") String id) {
        // Returns a resource only when the id is among the caller's viewable serials, historical
        // ones included; otherwise the error branches below pick the status.
        DeviceResource deviceResource = getDeviceResource(id);
        if (deviceResource != null) {
            // May be null when the resource carries no device settings, in which case the response
            // has no polling-support part.
            DevicePollingSupportResponse devicePollingSupportResponse = generateDevicePollingSupportResponse(deviceResource, configManager,
                    serverLicensePropertiesService);

            DeviceResponse response = new DeviceResponse(deviceResource);
            response.setPollingSupported(devicePollingSupportResponse);

            Map<DeviceSerial, Integer> userDefinedSampleRatioMap = userDefinedSampleRatioService.getSettings();
            // There could be no sample ratio for this device
            response.setUserDefinedSampleRatio(userDefinedSampleRatioMap.get(deviceResource.getSerial()));

            return response;
        }

        // A null or empty id skips this check so no DeviceSerial is built from it. A current
        // device that the user cannot see gets 403 rather than 404.
        if (!Strings.isNullOrEmpty(id) && configManager.hasDeviceSerial(new DeviceSerial(id))) {
            throw ApiUtils.createRestApiException(Response.Status.FORBIDDEN, String.format("Device %s is not accessible by this user.", id), this.uriInfo);
        }
        // The not-found error carries an href to the /devices collection so a client can find
        // valid ids.
        URI infoElementsPath = uriInfo.getBaseUriBuilder()
                .path(UriBuilder.fromResource(DevicesController.class).build().getPath())
                .build();
        throw new JsonRestApiException(Response.Status.NOT_FOUND,
                String.format("The device with id %s was not found. Please look up the available devices in the parent resource.", id),
                infoElementsPath.toString());
    }

    /**
     * Removes every listed device the caller can see, ignoring ids outside the viewable set. It
     * answers 404 when the list is null or empty, or when none of the ids resolves. The response
     * holds the resources built before removal, so it describes the devices as they were.
     */
    @POST
    @Path("/bulkDelete")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Remove a device with the given serial from LiveNX")
    @CapabilitiesAllowed({Capability.ADD_EDIT_REMOVE_DEVICE})
    public DevicesResponse bulkRemoveDevices(List<String> ids) {
        if (ids != null && !ids.isEmpty()) {
            UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
            HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

            List<DeviceResource> resourcesToRemove = new ArrayList<>();
            List<DeviceSerial> serialsToRemove = new ArrayList<>();
            for (String id : ids) {
                // Each id is resolved on its own against the caller's viewable serials, historical
                // ones included; an id that does not resolve is dropped without an error.
                DeviceResource deviceResource = generateDeviceResourceFromId(userAccountManager, historicalDeviceInfoService, configManager,
                        userDefinedEntityProperties, hierarchyModel, groupService, userDefinedSampleRatioService,
                        getUsername(), id);
                if (deviceResource != null) {
                    resourcesToRemove.add(deviceResource);
                    serialsToRemove.add(deviceResource.getSerial());
                }
            }

            if (!serialsToRemove.isEmpty()) {
                LOGGER.info("Removing devices with serials: " + serialsToRemove.stream().map(DeviceSerial::getSerialString).collect(Collectors.joining(", ")));
                // All resolved serials go out in one bulk call rather than one call per device.
                this.remoteServerServices.getConfigManagerService().removeDeviceBulk(serialsToRemove, null);
                return new DevicesResponse(resourcesToRemove.stream().map(DeviceResponse::new).collect(Collectors.toList()));
            } else {
                throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, "There were no found devices to remove", this.uriInfo);
            }
        } else {
            throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, "There were no devices to remove", this.uriInfo);
        }

    }

    /**
     * Removes one device the caller can see. The resource is built before the removal call, so the
     * returned body still shows the removed device; an id the caller cannot see gets 404.
     */
    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Remove a device with the given serial from LiveNX")
    @CapabilitiesAllowed({Capability.ADD_EDIT_REMOVE_DEVICE})
    public DeviceResponse removeDevice(
            @PathParam("id") @ApiParam(value = "device serial to delete") String id) {
        UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

        DeviceResource deviceResource = generateDeviceResourceFromId(userAccountManager, historicalDeviceInfoService, configManager,
                userDefinedEntityProperties, hierarchyModel, groupService, userDefinedSampleRatioService,
                getUsername(), id);
        if (deviceResource != null) {
            LOGGER.info("Removing device with serial: " + deviceResource.getSerial().getSerialString());
            this.remoteServerServices.getConfigManagerService().removeDevice(deviceResource.getSerial());
            return new DeviceResponse(deviceResource);
        } else {
            throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, "There was no device with the requested serial", this.uriInfo);
        }
    }

    @GET
    @Path("/refresh/preferences")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the device auto refresh settings", response = DeviceRefreshResponse.class)
    public DeviceRefreshResponse getAutoDeviceRefreshSettings() {

        // Reads the current auto-refresh flag and interval from the refresh service and copies
        // them into the response.
        DeviceRefreshSettings deviceRefreshSettings = this.serverDeviceRefreshService.getDeviceRefreshSettings();
        return new DeviceRefreshResponse(deviceRefreshSettings.isEnableAutoRefresh(), deviceRefreshSettings.getAutoRefreshIntervalInDays());
    }

    @PUT
    @Path("/refresh/preferences")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Sets the device auto refresh settings", response = DeviceRefreshResponse.class)
    public DeviceRefreshResponse setAutoDeviceRefreshSettings(
            @ApiParam(value = "Json object to set the device auto refresh settings", required = true) DeviceRefreshRequest request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }

        boolean enableAutoRefresh = request.isEnableAutoRefresh();
        int autoRefreshIntervalInDays = request.getAutoRefreshIntervalInDays();

        // Only intervals from 1 through 45 days inclusive are stored. For example, 45 is saved,
        // while 0 and 46 get 400 and leave the current settings unchanged.
        if (autoRefreshIntervalInDays >= 1 && autoRefreshIntervalInDays <= 45) {
            DeviceRefreshSettings deviceRefreshSettings = new DeviceRefreshSettings(enableAutoRefresh, autoRefreshIntervalInDays);
            this.serverDeviceRefreshService.setDeviceRefreshSettings(deviceRefreshSettings);
            return new DeviceRefreshResponse(enableAutoRefresh, autoRefreshIntervalInDays);
        } else {
            final String errorMessage = "The auto-refresh interval in days value of " + autoRefreshIntervalInDays + " is not in the accepted range of 1 to 45 days.";
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, errorMessage, this.uriInfo);
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{id}/config")
    @ApiOperation(value = "Gets the properties of a device that are configurable")
    public DeviceConfigurationResponse getConfig(@ApiParam(value = "ID of device to look up configurable information on", required = true) @PathParam("id") String id) {

        // Resolves the id against the caller's viewable devices, historical ones included; null
        // means either unknown or not visible, and the checks below tell these apart.
        DeviceResource deviceResource = getDeviceResource(id);

        if (deviceResource != null) {
            // Returns the configurable view of a visible device.
            return new DeviceConfigurationResponse(deviceResource);
        }

        // A current device outside the caller's set gets 403; anything else unresolved falls
        // through to 404.
        if (!Strings.isNullOrEmpty(id) && configManager.hasDeviceSerial(new DeviceSerial(id))) {
            throw ApiUtils.createRestApiException(Response.Status.FORBIDDEN, String.format("Device %s is not accessible by this user.", id), this.uriInfo);
        }

        throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, RESOURCE_NOT_FOUND_MSG, this.uriInfo);
    }

    /**
     * Applies a configuration update to a visible device. The response is built from the request,
     * not re-read from storage. A missing device gets 404, validation, site, I/O, user or
     * authorization failures get 400, and a rejected change gets 409.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{id}/config")
    @ApiOperation(value = "Updates the properties of a device that are configurable")
    public DeviceConfigurationResponse updateConfig(@ApiParam(value = "ID of device to update configuration", required = true) @PathParam("id") String id,
                                                    @ApiParam(value = "The configuration update request", required = true) DeviceConfigurationRequest request) {
        final DeviceResource deviceResource = getDeviceResource(id);

        if (deviceResource != null) {
            try {
                // Steps inside this call write as they go, so a failure reported here can follow
                // writes that were already made, such as the sample ratio.
                updateConfig(deviceResource, request);
                return new DeviceConfigurationResponse(request);
            } catch (NoSuchDeviceException exception) {
                throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, exception.getMessage(), this.uriInfo);
            } catch (IllegalArgumentException | SitesManagerImpl.SiteInvalidOperationException | IOException | JAXBException | NoSuchUserException | AuthorizationException exception) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, exception.getMessage(), this.uriInfo);
            } catch (InvalidChangeException exception) {
                throw ApiUtils.createRestApiException(Response.Status.CONFLICT, exception.getMessage(), this.uriInfo);
            }
        }
        if (!Strings.isNullOrEmpty(id) && configManager.hasDeviceSerial(new DeviceSerial(id))) {
            throw ApiUtils.createRestApiException(Response.Status.FORBIDDEN, String.format("Device %s is not accessible by this user.", id), this.uriInfo);
        }
        throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, RESOURCE_NOT_FOUND_MSG, this.uriInfo);
    }

    /**
     * Creates virtual devices from the request and answers with each added device plus an href
     * built from its serial. A null or empty device list and conversion errors get 400. An unknown
     * user gets 401, a Shiro UnauthorizedException gets 403, and a rejected change gets 409.
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Path("/virtual")
    @ApiOperation(value = "Adds virtual (non-SNMP) devices.")
    @CapabilitiesAllowed(Capability.ADD_EDIT_REMOVE_DEVICE)
    public AddVirtualDevicesResponse addVirtualDevices(@ApiParam(value = "The request to add virtual devices", required = true) AddVirtualDevicesRequest request) {
        try {
            // Both checks run inside the try block, so their IllegalArgumentException turns into
            // 400.
            checkNull(request.getDevices(), "devices cannot be null");
            checkEmptyCollection(request.getDevices(), "devices cannot be empty");
            final List<VirtualDeviceResource> devicesResource = new ArrayList<>();
            for (AddVirtualDeviceRequest addVirtualDeviceRequest : request.getDevices()) {
                // Every request is converted before anything is added, so a bad entry anywhere
                // fails the call with nothing created.
                devicesResource.add(AddVirtualDeviceRequest.toVirtualDeviceResource(addVirtualDeviceRequest));
            }

            // The manager returns the devices it actually added; the response is built only from
            // that list, not from the request.
            final List<VirtualDeviceResource> addedDevices =
                    this.virtualDeviceManager.addVirtualDevices(getUsername(), devicesResource);

            final List<VirtualDeviceResponse> addedDevicesResponses = addedDevices.stream()
                    .map(addedDeviceResource -> new VirtualDeviceResponse(
                            getHrefForDeviceSerial(addedDeviceResource.getDeviceInfo().getDeviceSerial(), this.uriInfo),
                            addedDeviceResource))
                    .collect(Collectors.toList());
            return new AddVirtualDevicesResponse(addedDevicesResponses);
        } catch (IllegalArgumentException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), this.uriInfo);
        } catch (NoSuchUserException e) {
            throw ApiUtils.createRestApiException(Response.Status.UNAUTHORIZED, e.getMessage(), this.uriInfo);
        } catch (UnauthorizedException e) {
            throw ApiUtils.createRestApiException(Response.Status.FORBIDDEN, e.getMessage(), this.uriInfo);
        } catch (InvalidChangeException e) {
            throw ApiUtils.createRestApiException(Response.Status.CONFLICT, e.getMessage(), this.uriInfo);
        }
    }

    /**
     * Replaces the interface set of one virtual device. The device must exist in the config
     * manager and be among the caller's viewable non-historical devices. Interface indexes must be
     * unique within the request. An unknown device is reported as 400 here, through the
     * NoSuchDeviceException catch.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{id}/virtual/interfaces")
    @ApiOperation(value = "Sets the interfaces for a virtual device")
    @CapabilitiesAllowed(Capability.ADD_EDIT_REMOVE_DEVICE)
    public VirtualDeviceInterfacesResponse setVirtualDeviceInterfaces(
            @ApiParam(value = "ID of device to look up configurable information on", required = true) @PathParam("id") String id,
            @ApiParam(value = "The request to set the interfaces for a virtual device", required = true) SetVirtualDeviceInterfacesRequest request) {
        try {
            checkNull(request.getInterfaces(), "interfaces cannot be null");
            checkEmptyCollection(request.getInterfaces(), "interfaces cannot be empty");
            final DeviceSerial deviceSerial = new DeviceSerial(id);
            // Existence is checked before visibility, so an unknown serial gets 400 whatever the
            // caller may see.
            final DeviceInfo deviceInfo = this.configManager.getDeviceInfo(deviceSerial);
            if (deviceInfo == null) {
                throw new NoSuchDeviceException(deviceSerial);
            }
            // Uses the non-historical viewable set, so devices known only from history cannot have
            // interfaces set.
            if (!getViewableDevicesNoHistorical().contains(deviceSerial)) {
                throw ApiUtils.createRestApiException(Response.Status.FORBIDDEN, String.format("Device %s is not accessible by this user.", id), this.uriInfo);
            }

            final String systemName = deviceInfo.getSystemName();
            // Keyed by interface index so a repeated index is caught while building the map.
            final Map<Integer, VirtualDeviceInterfaceResource> interfaceResourcesMap = new HashMap<>();
            for (VirtualDeviceInterfaceRequest ifRequest : request.getInterfaces()) {
                final VirtualDeviceInterfaceResource ifResource =
                        VirtualDeviceInterfaceRequest.toVirtualDeviceInterfaceResource(systemName, ifRequest);
                // put returns the entry already stored under this index. For example, interfaces
                // "a" and "b" both with index 3 make the second put return "a", and the call fails
                // with 400 naming both.
                final VirtualDeviceInterfaceResource existing = interfaceResourcesMap.put(ifResource.getIfIndex(), ifResource);
                if (existing != null) {
                    throw new IllegalArgumentException(
                            String.format("Device %s has duplicate interface index values for interface \"%s\" and interface \"%s\".", systemName, existing.getName(), ifResource.getName()));
                }
            }

            try {
                // The whole map is sent for this single device in one call, so the device's
                // interfaces are set from the complete request.
                this.virtualDeviceManager.setVirtualDeviceInterfaces(
                        getUsername(),
                        Collections.singletonMap(new DeviceSerial(id), interfaceResourcesMap));
            } catch (InvalidChangeException e) {
                throw ApiUtils.createRestApiException(Response.Status.CONFLICT, e.getMessage(), this.uriInfo);
            }

            // The response lists the map's values, so its order follows HashMap iteration rather
            // than the request.
            return new VirtualDeviceInterfacesResponse(interfaceResourcesMap.values());
        } catch (IllegalArgumentException | NoSuchDeviceException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), this.uriInfo);
        } catch (NoSuchUserException e) {
            throw ApiUtils.createRestApiException(Response.Status.UNAUTHORIZED, e.getMessage(), this.uriInfo);
        } catch (UnauthorizedException e) {
            throw ApiUtils.createRestApiException(Response.Status.FORBIDDEN, e.getMessage(), this.uriInfo);
        } catch (InvalidChangeException e) {
            throw ApiUtils.createRestApiException(Response.Status.CONFLICT, e.getMessage(), this.uriInfo);
        }
    }

    /**
     * Returns the configurable view of one interface on a visible device. A missing interface on a
     * visible device gets 404, a current device outside the caller's set gets 403, and an unknown
     * device gets 400 with the not-found message.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{id}/interfaces/{interfaceName}/config")
    @ApiOperation(value = "Gets the properties of a device that are configurable")
    public InterfaceConfigurationResponse getInterfaceConfig(
            @ApiParam(value = "ID of device to look up configurable information on", required = true) @PathParam("id") String id,
            @ApiParam(value = "Name of interface to look up configurable information on", required = true) @PathParam("interfaceName") String interfaceName) {
        // The pair is null when the device is not visible or either argument is null. The second
        // element is null when the device is visible but has no such interface.
        final ImmutablePair<DeviceSerial, InterfaceResource> deviceInterfaceResource = getInterfaceResource(id, interfaceName);

        if (deviceInterfaceResource != null) {
            final InterfaceResource interfaceResource = deviceInterfaceResource.getSecond();
            if (interfaceResource != null) {
                return new InterfaceConfigurationResponse(interfaceResource);
            } else {
                throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, RESOURCE_NOT_FOUND_MSG, this.uriInfo);
            }
        }

        if (!Strings.isNullOrEmpty(id) && configManager.hasDeviceSerial(new DeviceSerial(id))) {
            throw ApiUtils.createRestApiException(Response.Status.FORBIDDEN, String.format("Device %s is not accessible by this user.", id), this.uriInfo);
        }

        throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, RESOURCE_NOT_FOUND_MSG, this.uriInfo);
    }

    /**
     * Updates one interface of a visible device and answers with the interface as stored
     * afterwards. Bad values get 400, an interface not in a loaded, normal state gets 500, and a
     * rejected change gets 409. Not-found and forbidden cases follow the GET endpoint on the same
     * path.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{id}/interfaces/{interfaceName}/config")
    @ApiOperation(value = "Updates the properties of a device that are configurable")
    public InterfaceConfigurationResponse updateConfig(@ApiParam(value = "ID of device of the interface to look up configurable information on", required = true) @PathParam("id") String id,
                                                       @ApiParam(value = "Name of interface to look up configurable information on", required = true) @PathParam("interfaceName") String interfaceName,
                                                       @ApiParam(value = "Interface configuration object", required = true) InterfaceConfigurationRequest request) {

        ImmutablePair<DeviceSerial, InterfaceResource> deviceInterfaceResource = getInterfaceResource(id, interfaceName);

        if (deviceInterfaceResource != null) {
            final InterfaceResource interfaceResource = deviceInterfaceResource.getSecond();
            if (interfaceResource != null) {
                try {
                    // The serial from the pair is used rather than the raw id, so the update
                    // targets the serial that passed the visibility check.
                    updateInterfaceConfig(deviceInterfaceResource.getFirst(), interfaceResource, request);

                    // Fetched again after the update so the response reflects stored state,
                    // including a changed address or subnet.
                    deviceInterfaceResource = getInterfaceResource(id, interfaceName);
                    return new InterfaceConfigurationResponse(deviceInterfaceResource.getSecond());
                } catch (IllegalArgumentException e) {
                    throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), this.uriInfo);
                } catch (IllegalStateException ex) {
                    throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, ex.getMessage(), this.uriInfo);
                } catch (InvalidChangeException e) {
                    throw ApiUtils.createRestApiException(Response.Status.CONFLICT, e.getMessage(), this.uriInfo);
                }
            } else {
                throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, RESOURCE_NOT_FOUND_MSG, this.uriInfo);
            }
        } else if (!Strings.isNullOrEmpty(id) && configManager.hasDeviceSerial(new DeviceSerial(id))) {
            throw ApiUtils.createRestApiException(Response.Status.FORBIDDEN, String.format("Device %s is not accessible by this user.", id), this.uriInfo);
        } else {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, RESOURCE_NOT_FOUND_MSG, this.uriInfo);
        }
    }

    /**
     * Applies interface tag and property changes for many interfaces at once. Requests that cannot
     * be applied are returned in the response instead of failing the call. All collected change
     * operations are applied together in one performChanges call, so an exception there rejects
     * the whole batch.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/interfaces/tags")
    @ApiOperation(value = "Updates the tags of a device interface")
    public BulkInterfaceConfigurationResponse updateTags(@ApiParam(value = "Bulk Interface configuration object", required = true)
                                                                 MultipleBulkInterfaceConfigurationRequest request) {
        List<BulkInterfaceConfigurationRequest> failedInterfaceConfigRequests = new ArrayList<>();
        // Snapshots of selected interfaces and viewable serials are taken once, before the loop,
        // and every request in the batch is checked against them.
        Map<DeviceSerial, Map<String, InterfaceMonitorModel>> allSelectedInterfaces = this.hierarchyModel.getAllSelectedInterfaces();
        Set<DeviceSerial> viewableDeviceSerials = getViewableDevicesNoHistorical();

        try {
            List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();
            for (BulkInterfaceConfigurationRequest bulkRequest : request.getBulkInterfaceConfigurationRequests()) {
                final DeviceSerial deviceSerial = new DeviceSerial(bulkRequest.getDeviceSerial());

                Map<String, InterfaceMonitorModel> interfaceNameToModelMap = allSelectedInterfaces.get(deviceSerial);
                // A request fails when its device is not viewable (non-historical set), the device
                // has no selected interfaces, or the named interface is not selected. For example,
                // an interface that exists but is not selected is returned as failed.
                if (!isValidDeviceId(viewableDeviceSerials, deviceSerial.getSerialString()) || interfaceNameToModelMap == null || interfaceNameToModelMap.get(bulkRequest.getInterfaceName()) == null) {
                    failedInterfaceConfigRequests.add(bulkRequest);
                } else {
                    List<UserDefinedEntityPropertyChangeOp> interfaceTagChangeOps = UserDefinedEntityPropertiesUtils.createInterfaceTagChangeOps(userDefinedEntityProperties, deviceSerial, bulkRequest.getInterfaceName(),
                            bulkRequest.getStringTags(), bulkRequest.getServiceProvider(), bulkRequest.getInputCapacity(), bulkRequest.getOutputCapacity(), bulkRequest.getWan(), bulkRequest.getXCon(), bulkRequest.getLabel()
                    );
                    // An empty operation list counts as a failure, so a request that would change
                    // nothing is reported back to the caller.
                    if (interfaceTagChangeOps.isEmpty()) {
                        failedInterfaceConfigRequests.add(bulkRequest);
                    } else {
                        changeOps.addAll(interfaceTagChangeOps);
                    }
                }

            }

            // Runs only after every request was checked, so the valid changes of the whole batch
            // land in a single call.
            userDefinedEntityProperties.performChanges(changeOps);
        } catch (IllegalArgumentException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), this.uriInfo);
        } catch (InvalidChangeException e) {
            throw ApiUtils.createRestApiException(Response.Status.CONFLICT, e.getMessage(), this.uriInfo);
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), this.uriInfo);
        }

        return new BulkInterfaceConfigurationResponse(failedInterfaceConfigRequests);
    }

    /**
     * Bulk device tag and site update. It follows the interface variant: devices outside the
     * caller's non-historical viewable set, or requests that yield no change operation, are
     * returned as failed. The rest are applied in one performChanges call.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/tags")
    @ApiOperation(value = "Updates the tags of a device")
    public BulkDeviceTagResponse updateTags(@ApiParam(value = "Bulk device configuration object", required = true) BulkDeviceTagConfigurationRequest request) {
        List<DeviceTagConfigurationRequest> failedDeviceTagConfigurationRequests = new ArrayList<>();
        Set<DeviceSerial> viewableDeviceSerials = getViewableDevicesNoHistorical();

        try {
            List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();
            for (DeviceTagConfigurationRequest deviceTagConfigurationRequest : request.getDeviceTagConfigurationRequests()) {
                DeviceTagConfigurationRequest bulkRequest = deviceTagConfigurationRequest;
                String deviceSerial = bulkRequest.getDeviceSerial();
                // Checks the raw serial string against the viewable set; a serial outside it goes
                // into the failed list.
                if (!isValidDeviceId(viewableDeviceSerials, deviceSerial)) {
                    failedDeviceTagConfigurationRequests.add(bulkRequest);
                } else {
                    // Tags and site name are both turned into change operations for the device in
                    // one step.
                    List<UserDefinedEntityPropertyChangeOp> deviceChangeOps = UserDefinedEntityPropertiesUtils.createDeviceTagSiteChangeOps(userDefinedEntityProperties, new DeviceSerial(deviceSerial),
                            bulkRequest.getStringTags(), bulkRequest.getSiteName());
                    if (deviceChangeOps.isEmpty()) {
                        failedDeviceTagConfigurationRequests.add(bulkRequest);
                    } else {
                        changeOps.addAll(deviceChangeOps);
                    }
                }


            }

            // One call for the whole batch; an exception here answers the whole request with an
            // error instead of the failed list.
            userDefinedEntityProperties.performChanges(changeOps);
        } catch (IllegalArgumentException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), this.uriInfo);
        } catch (InvalidChangeException e) {
            throw ApiUtils.createRestApiException(Response.Status.CONFLICT, e.getMessage(), this.uriInfo);
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), this.uriInfo);
        }

        return new BulkDeviceTagResponse(failedDeviceTagConfigurationRequests);
    }

    /**
     * Bulk SNMP credential update that reports failures per device instead of failing the call. A
     * device fails when it is outside the caller's non-historical viewable set, or when its
     * credential request cannot be turned into a settings spec.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/credentials")
    @ApiOperation(value = "Bulk update device credentials")
    public BulkDeviceCredentialResponse updateCredentials(@ApiParam(value = "Bulk device credential update request", required = true) BulkDeviceCredentialRequest bulkRequest) {
        Set<DeviceSerial> viewableDevices = getViewableDevicesNoHistorical();
        List<DeviceSerial> failedDevices = new ArrayList<>();
        Map<DeviceSerial, SnmpConnectionSettingsSpec> deviceSnmpConnectionSettingsMap = new HashMap<>();

        List<DeviceCredentialRequest> deviceCredentialRequests = bulkRequest.getDeviceCredentialRequests();
        for (DeviceCredentialRequest request : deviceCredentialRequests) {
            DeviceSerial deviceSerial = new DeviceSerial(request.getDeviceSerial());
            if (!viewableDevices.contains(deviceSerial)) {
                failedDevices.add(deviceSerial);
            } else {
                TypedSnmpCredentialRequest snmpCredentialRequest = request.getSnmpCredential();
                // A null spec means the credential request could not be resolved, and the device
                // is added to the failed list.
                SnmpConnectionSettingsSpec snmpConnectionSettingsSpec = SnmpConnectionSettingsSpecUtils.getSpecFromRequest(snmpCredentialRequest, connectionSettingsManager, snmpCredentialStoreManager);
                if (snmpConnectionSettingsSpec == null) {
                    failedDevices.add(deviceSerial);
                } else {
                    deviceSnmpConnectionSettingsMap.put(deviceSerial, snmpConnectionSettingsSpec);
                }
            }
        }

        // The bulk setter returns the serials it could not update, which are appended to the
        // failures found above. For example, two devices not viewable and one failed write give a
        // list of three.
        failedDevices.addAll(connectionSettingsManager.setSnmpConnectionSettingsSpecBulk(deviceSnmpConnectionSettingsMap));

        return new BulkDeviceCredentialResponse(failedDevices);
    }

    /**
     * Viewable serials for the caller without historical devices; the historical service is passed
     * as null because the flag is false. The write endpoints use this set, so only current devices
     * can be changed through them.
     */
    private Set<DeviceSerial> getViewableDevicesNoHistorical() {
        OobReplicableUserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        String username = getUsername();
        Set<DeviceSerial> viewableDeviceSerials = UserDeviceUtils.getViewableDeviceSerials(userAccountManager, null, configManager, username, false);
        return viewableDeviceSerials;
    }

    /**
     * Builds the full resource for a device the caller can see, historical ones included. It
     * returns null for a null id and for an id outside the viewable set, so callers must tell
     * these cases apart themselves.
     */
    private DeviceResource getDeviceResource(String id) {
        if (id == null) {
            return null;
        }

        UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

        String username = getUsername();
        DeviceResource deviceResource = generateDeviceResourceFromId(userAccountManager, historicalDeviceInfoService, configManager,
                userDefinedEntityProperties, hierarchyModel, groupService, userDefinedSampleRatioService,
                username, id);
        return deviceResource;
    }

    /**
     * Resolves a device and one of its interfaces for the caller. It returns null when either
     * argument is null or the device is not viewable; otherwise the pair's second element is null
     * when the interface cannot be built.
     */
    private ImmutablePair<DeviceSerial, InterfaceResource> getInterfaceResource(String id, String interfaceName) {
        if (id == null || interfaceName == null) {
            return null;
        }

        UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

        String username = getUsername();
        ImmutablePair<DeviceSerial, InterfaceResource> deviceInterfaceResourcePair =
                generateInterfaceResourceFromIdAndName(userAccountManager, historicalDeviceInfoService, configManager,
                        userDefinedEntityProperties, hierarchyModel, username, id, interfaceName);
        return deviceInterfaceResourcePair;
    }

    /**
     * Applies a device config request in a fixed order: sample ratio, virtual device info,
     * settings, group, site, then tags and site name. Each step writes as soon as it succeeds. An
     * exception in a later step does not undo the earlier writes.
     */
    private void updateConfig(DeviceResource deviceResource, DeviceConfigurationRequest request)
            throws SitesManagerImpl.SiteInvalidOperationException, IOException, JAXBException, NoSuchUserException, AuthorizationException, NoSuchDeviceException, InvalidChangeException, IllegalArgumentException {
        checkNull(deviceResource);
        checkNull(request);

        final DeviceSerial deviceSerial = deviceResource.getSerial();

        Integer userDefinedSampleRatio = request.getUserDefinedSampleRatio();
        // A ratio must be positive when given. For example, 0 and -5 are rejected while 1 is
        // stored; null passes the check.
        if (userDefinedSampleRatio != null && userDefinedSampleRatio <= 0) {
            throw new IllegalArgumentException("Invalid user defined sample ratio value: " + userDefinedSampleRatio + ". " + "Please use a number greater than 0.");
        }
        // Collections.singletonMap accepts a null value, so a request without a ratio still sends
        // an entry for this device.
        final Map<DeviceSerial, Integer> userDefinedSampleRatioSettingsMap = Collections.singletonMap(deviceSerial, userDefinedSampleRatio);
        userDefinedSampleRatioService.updateSettings(userDefinedSampleRatioSettingsMap);

        // Only touches device info when the request names a system name or description, and only
        // for virtual devices.
        updateDeviceInfo(request, deviceResource);

        DeviceSettings settings = deviceResource.getDeviceSettings();
        // A device without settings starts from a default DeviceSettings, so the request fields
        // are applied on top of defaults.
        if (settings == null) {
            settings = new DeviceSettings();
        }

        DeviceSettings updateSettings = createUpdatedSettings(settings, request);
        // Settings are written only when the request actually changed something, which avoids a
        // store call for a no-op update.
        if (!settings.equals(updateSettings)) {
            configManager.setDeviceSettings(deviceSerial, updateSettings);
        }

        GroupIdentifier groupId = null;

        // The device's current group, if any, decides whether a group change is an add, a
        // reassignment or a removal.
        GroupResource groupResource = deviceResource.getGroupResource();
        if (groupResource != null) {
            groupId = groupResource.getGroupIdentifier();
        }

        // A null result means no group change is needed, and nothing is sent to the group service.
        List<GroupChangeOp> groupChangeOps = createGroupChangeOp(groupService, deviceSerial, groupId, request.getGroupId(), request.getGroupName());
        if (groupChangeOps != null) {
            groupService.requestChanges(getUsername(), groupChangeOps);
        }

        // A blank or missing site name skips site creation and update, so only a named site can be
        // created or changed here.
        String site = request.getSite();
        if (site != null) {
            site = site.trim();
            if (!site.isEmpty()) {
                updateSite(getUsername(), site, request.getSiteIpRanges(), request.getIsDataCenterSite());
            }
        }

        // Tag and site name changes are applied only when at least one operation results.
        List<UserDefinedEntityPropertyChangeOp> tagChangeOps = UserDefinedEntityPropertiesUtils.createDeviceTagSiteChangeOps(userDefinedEntityProperties, deviceSerial,
                request.getStringTags(), request.getSite());
        if (!tagChangeOps.isEmpty()) {
            userDefinedEntityProperties.performChanges(tagChangeOps);
        }
    }

    /**
     * Rewrites system name and description for virtual devices only. Other DeviceInfo fields are
     * copied unchanged, and the new info is written only when it differs. Missing info or settings
     * throws NoSuchDeviceException, and an SNMP device gets IllegalArgumentException.
     */
    private void updateDeviceInfo(DeviceConfigurationRequest request, DeviceResource deviceResource) throws NoSuchDeviceException {
        checkNull(request);
        checkNull(deviceResource);

        if (hasDeviceInfoUpdate(request)) {
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceResource.getSerial());
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceResource.getSerial());
            if (deviceInfo == null || deviceSettings == null) {
                throw new NoSuchDeviceException(deviceResource.getSerial());
            }

            // Any request naming a system name or description, even an empty name, is refused for
            // an SNMP device.
            if (!deviceSettings.isVirtualDevice()) {
                throw new IllegalArgumentException("Attempting to update device information for an SNMP device");
            }

            String systemName;
            systemName = request.getSystemName();
            // An empty or null system name keeps the current name, but for the description only
            // null keeps it. For example, "" clears the description and leaves the name as it was.
            if (Strings.isNullOrEmpty(systemName)) {
                systemName = deviceInfo.getSystemName();
            }
            String systemDescription = request.getSystemDescription();
            if (systemDescription == null) {
                systemDescription = deviceInfo.getSystemDescription();
            }

            // Every field other than name and description is carried over from the current info in
            // the constructor's order, so changing DeviceInfo's constructor means revisiting this
            // call.
            DeviceInfo updatedDeviceInfo = new DeviceInfo(deviceInfo.getSerial(), deviceInfo.getAddress(), deviceInfo.getClientIp(),
                    systemName, deviceInfo.getSystemLocation(), systemDescription, deviceInfo.getIosVersion(),
                    deviceInfo.getVendorProduct(), deviceInfo.isNbarCapable(), deviceInfo.isNetflowCollectorCapable(),
                    deviceInfo.isMediatraceCapable(), deviceInfo.isExtendedTraceRouteCapable(),
                    deviceInfo.getIpSlaType(),
                    deviceInfo.isHqfSupportDetected(), deviceInfo.isNbar2Capable(), deviceInfo.isFlexibleNetflowCapable(),
                    deviceInfo.isPerfmonCapable(),
                    deviceInfo.isAvcCapable(), deviceInfo.isUnifiedPerfmonCapable(), deviceInfo.getFnfConfigType());
            // Skips the write when the rebuilt info equals the stored one, for example when the
            // request repeats the current name.
            if (!deviceInfo.equals(updatedDeviceInfo)) {
                configManager.setDeviceInfo(deviceResource.getSerial(), updatedDeviceInfo);
            }
        }
    }

    /**
     * True when either field is non-null, which means an empty string still counts as an update
     * request.
     */
    private static boolean hasDeviceInfoUpdate(DeviceConfigurationRequest request) {
        checkNull(request);

        return request.getSystemName() != null || request.getSystemDescription() != null;
    }

    /**
     * Applies interface tag changes first, then a manual address and subnet override when they
     * differ from the interface's current values. Tag changes are written before the state check,
     * so an IllegalStateException for an unloaded interface still leaves tag changes in place.
     */
    private void updateInterfaceConfig(DeviceSerial serial, InterfaceResource interfaceResource, InterfaceConfigurationRequest request)
            throws IllegalStateException, InvalidChangeException {
        checkNull(serial);
        checkNull(interfaceResource);
        checkNull(request);

        String interfaceName = interfaceResource.getName();

        List<UserDefinedEntityPropertyChangeOp> tagChangeOps = UserDefinedEntityPropertiesUtils.createInterfaceTagChangeOps(userDefinedEntityProperties, serial, interfaceName,
                request.getStringTags(), request.getServiceProvider(), request.getInputCapacity(), request.getOutputCapacity(), request.getWan(), request.getXCon(), request.getLabel()
        );
        // Guards against both a null and an empty operation list before performChanges is called.
        if (tagChangeOps != null && !tagChangeOps.isEmpty()) {
            userDefinedEntityProperties.performChanges(tagChangeOps);
        }

        // Current values are turned into strings through format() so they can be compared with the
        // request's strings. A missing value stays null, which Objects.equals treats as equal only
        // to another null.
        String existingAddress = (interfaceResource.getAddress() != null) ? (interfaceResource.getAddress().format()) : null;
        String existingSubnetMask = (interfaceResource.getSubnetMask() != null) ? (interfaceResource.getSubnetMask().format()) : null;

        String requestedAddress = request.getAddress();
        String requestedSubnet = request.getSubnetMask();

        // Comparison is textual, so a request must give the same text that format() yields for the
        // current values, or it counts as a change.
        if (!Objects.equals(existingAddress, requestedAddress) || !Objects.equals(existingSubnetMask, requestedSubnet)) {
            QosNodeStatus status = interfaceResource.getStatus();
            // An override needs an interface index and NORMAL status. A missing index or any other
            // status throws IllegalStateException, which the caller reports as 500.
            if (interfaceResource.getIfIndex() == null || status != QosNodeStatus.NORMAL) {
                throw new IllegalStateException("Interface is not loaded properly, so the Ip Address and Subnet Mask can not be changed.");
            }

            DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);
            // When the device has no settings, nothing is stored and the method returns without
            // error.
            if (deviceSettings != null) {
                Map<String, IfNodeForVirtualDeviceDto> existingManualIfNodeDtoMap = deviceSettings.getManualIfNodeDtoMap();
                ImmutableMapBuilder<String, IfNodeForVirtualDeviceDto> manualIfNodeDtoMapBuilder = new ImmutableMapBuilder<>(existingManualIfNodeDtoMap);

                if (requestedAddress == null || requestedSubnet == null) {
                    manualIfNodeDtoMapBuilder.remove(interfaceName);
                } else {
                    // The stored override takes name, abbreviated name, index and description from
                    // the interface resource; only address and subnet come from the request.
                    manualIfNodeDtoMapBuilder.put(interfaceName,
                            new IfNodeForVirtualDeviceDto(interfaceName, interfaceResource.getAbbreviatedName(), interfaceResource.getIfIndex().intValue(),
                            requestedAddress, requestedSubnet, interfaceResource.getDescription()));
                }

                Map<String, IfNodeForVirtualDeviceDto> newManualIfNodeDtoMap = manualIfNodeDtoMapBuilder.freeze();
                // Settings are written only when the override map changed, so repeating the
                // current override makes no store call.
                if (!existingManualIfNodeDtoMap.equals(newManualIfNodeDtoMap)) {
                    deviceSettings = deviceSettings.setManualIfNodeDtoMap(newManualIfNodeDtoMap);
                    configManager.setDeviceSettings(serial, deviceSettings);
                }
            }
        }
    }

    /**
     * Builds new settings by applying each non-null request field to the existing settings,
     * keeping each setter's returned value. Virtual devices may not have QoS, IP SLA, LAN or
     * routing polling enabled; asking for any of these throws IllegalArgumentException, while
     * setting them to false is allowed. Poll interval, polling and NetFlow polling carry no
     * virtual-device restriction.
     */
    private static DeviceSettings createUpdatedSettings(DeviceSettings existingSettings, DeviceConfigurationRequest request) {
        checkNull(existingSettings);
        checkNull(request);

        DeviceSettings newSettings = existingSettings;
        if (request.getPollInterval() != null) {
            // The interval is checked before it is applied, so an unsupported value fails the
            // whole update.
            validatePollInterval(request.getPollInterval());
            newSettings = newSettings.setPollInterval(request.getPollInterval());
        }
        if (request.getEnablePoll() != null) {
            newSettings = newSettings.setEnablePoll(request.getEnablePoll());
        }
        if (request.getEnableQosPoll() != null) {
            // The virtual-device test reads the existing settings, not the settings being built.
            // For example, a virtual device sending enableQosPoll=false is accepted, while true is
            // refused.
            if (existingSettings.isVirtualDevice() && request.getEnableQosPoll()) {
                throw new IllegalArgumentException("QoS polling cannot be enabled for a non-SNMP device");
            }
            newSettings = newSettings.setEnableQosPoll(request.getEnableQosPoll());
        }
        if (request.getEnableNetflowPoll() != null) {
            newSettings = newSettings.setEnableNetflowPoll(request.getEnableNetflowPoll());
        }
        if (request.getEnableIpslaPoll() != null) {
            if (existingSettings.isVirtualDevice() && request.getEnableIpslaPoll()) {
                throw new IllegalArgumentException("IP SLA polling cannot be enabled for a non-SNMP device");
            }
            newSettings = newSettings.setEnableIpslaPoll(request.getEnableIpslaPoll());
        }
        if (request.getEnableLanPoll() != null) {
            if (existingSettings.isVirtualDevice() && request.getEnableLanPoll()) {
                throw new IllegalArgumentException("LAN polling cannot be enabled for a non-SNMP device");
            }
            newSettings = newSettings.setEnableLanPoll(request.getEnableLanPoll());
        }
        if (request.getEnableRoutingPoll() != null) {
            if (existingSettings.isVirtualDevice() && request.getEnableRoutingPoll()) {
                throw new IllegalArgumentException("Routing polling cannot be enabled for a non-SNMP device");
            }
            newSettings = newSettings.setEnableRoutePolling(request.getEnableRoutingPoll());
        }

        return newSettings;
    }

    /**
     * Accepts only values present in PollingInterval.getMillisList(). The error message lists all
     * allowed values so the caller can pick one.
     */
    private static void validatePollInterval(long pollInterval) throws IllegalArgumentException {
        if (!PollingInterval.getMillisList().contains(pollInterval)) {
            String validPollingIntervals = PollingInterval.getMillisList().stream().map(Object::toString)
                    .collect(Collectors.joining(", "));

            throw new IllegalArgumentException("The provided polling interval of " + pollInterval +
                    " ms for is not a supported polling interval. Please use one of the following values: " + validPollingIntervals);
        }
    }

    /**
     * Decides which group operations a config request needs. With no current group and no group id
     * or name it returns null. A non-empty id wins over a name and must name an existing group. A
     * name joins an existing group of that name or creates a new group holding the device. With a
     * current group but blank id and name, the device is removed from groups. For example, current
     * group G1 and an empty id and name give the removal operations.
     */
    static List<GroupChangeOp> createGroupChangeOp(GroupService groupService, DeviceSerial deviceSerial, GroupIdentifier existingGroup, String groupId, String groupName) {
        checkNull(groupService);
        checkNull(deviceSerial);

        //no reason to create a change
        if (existingGroup == null && (groupId == null || groupId.isEmpty()) && (groupName == null || groupName.isEmpty())) {
            return null;
        }

        //Using an existing groupId
        if (groupId != null && !groupId.isEmpty()) {
            // An unknown id is rejected with IllegalArgumentException, which the REST layer
            // reports as 400.
            GroupIdentifier groupIdentifier = new GroupIdentifier(groupId);
            if (!groupService.hasGroup(groupIdentifier)) {
                throw new IllegalArgumentException("No group exists for request id " + groupId);
            }
            GroupChangeOp groupChangeOp = getGroupAssignmentChangeOp(existingGroup, groupIdentifier, deviceSerial);
            // A null assignment (device already in that group) becomes a null result, so no change
            // is requested.
            return groupChangeOp == null ? null : Collections.singletonList(groupChangeOp);
        }

        //If groupName is set, we either need to create a new group (with this member) or add to the existing
        if (groupName != null && !groupName.isEmpty()) {
            // An existing group with this name is reused rather than a second one being created.
            if (groupService.hasGroupWithName(groupName)) {
                Group2 group = groupService.getGroup(groupName);
                GroupIdentifier groupIdentifier = group.getId();
                GroupChangeOp groupChangeOp = getGroupAssignmentChangeOp(existingGroup, groupIdentifier, deviceSerial);
                return groupChangeOp == null ? null : Collections.singletonList(groupChangeOp);
            }
            List<GroupChangeOp> changeOps = new ArrayList<>();

            // The new group is built with the device already listed as a member.
            Group2.Builder newGroupBuilder = Group2.Builder.newInstance(groupName).setMembers(Arrays.asList(deviceSerial));
            AddGroupChangeOp op = GroupChangeOpFactory.createAddGroupChangeOp(newGroupBuilder.build());
            if (op != null) {
                changeOps.add(op);
            }

            // The builder's id is taken for the new group so the assignment operation below
            // targets the group created by the preceding operation.
            GroupIdentifier groupIdentifier = newGroupBuilder.getId();
            GroupChangeOp groupChangeOp = getGroupAssignmentChangeOp(existingGroup, groupIdentifier, deviceSerial);
            if (groupChangeOp != null) {
                changeOps.add(groupChangeOp);
            }
            return changeOps;
        }

        // Reached only when a current group exists and both id and name are blank, so the device
        // is taken out of its groups.
        List<GroupChangeOp> removeMembers = GroupChangeOpFactory.createRemoveMembersFromGroupChangeOps(groupService, Collections.singletonList(deviceSerial));
        return removeMembers;

    }

    /**
     * Picks the membership operation: an add when the device has no group, null when it already
     * belongs to the target, and a reassignment otherwise.
     */
    private static GroupChangeOp getGroupAssignmentChangeOp(GroupIdentifier existingGroup, GroupIdentifier newGroup, DeviceSerial deviceSerial) {
        if (existingGroup == null) {
            AddMemberGroupChangeOp addMemberOp = GroupChangeOpFactory.createAddGroupMemberChangeOp(newGroup, deviceSerial);
            return addMemberOp;
        }
        if (existingGroup.equals(newGroup)) {
            return null;
        }

        ReassignMemberGroupChangeOp reassignMember = GroupChangeOpFactory.createReassignGroupMemberChangeOp(existingGroup, newGroup, deviceSerial);
        return reassignMember;
    }

    /**
     * Creates a site or updates an existing one's IP ranges and data-center flag. Creating a site,
     * or changing either value on an existing one, needs MANAGE_SITE on the user's role and
     * otherwise throws AuthorizationException. A request that matches the existing site needs no
     * capability.
     */
    private void updateSite(String userName, String siteName, String siteIpRanges, Boolean isDataCenterSite)
            throws SitesManagerImpl.SiteInvalidOperationException, IOException, JAXBException, NoSuchUserException, AuthorizationException {
        checkNull(userName);
        checkNull(siteName);
        // The name is trimmed before the empty check and the lookup, so " HQ " and "HQ" address
        // the same site.
        siteName = siteName.trim();
        checkEmptyString(siteName);

        Set<IpAddressRange> ipRanges = new HashSet<>();
        // The ranges text is split on commas and converted by SiteHelperUtils; a null or blank
        // string leaves the set empty.
        if (siteIpRanges != null && !siteIpRanges.trim().isEmpty()) {
            String[] siteIpRangesArray = siteIpRanges.split(",");
            ipRanges.addAll(SiteHelperUtils.convertIpRangeStringToIpRangesIgnoreException(Arrays.asList(siteIpRangesArray)));
        }

        // A missing flag counts as false for a new site, but see the change test below for
        // existing sites.
        final boolean isDataCenter = getBooleanFromObject(isDataCenterSite);

        final UserAccountManager userAccountManager = this.remoteServerServices.getUserAccountManager();
        final Role role = userAccountManager.getRole(userName);
        if (sitesManager.hasSiteByName(siteName)) {
            Site site = sitesManager.getSiteByName(siteName);
            // The flag only counts as changed when the request sent one. For example, null never
            // changes it, while false on a site with flag true does.
            final boolean dataCenterChanged = isDataCenterSite != null && getBooleanFromObject(site.getIsDataCenter()) != isDataCenter;
            // Any non-null ranges text is compared, including blank text that yields an empty set.
            // For example, "" on a site with ranges counts as a change and clears them.
            final boolean ipRangesChanged = siteIpRanges != null && !site.getIpRanges().equals(ipRanges);
            if (dataCenterChanged || ipRangesChanged) {
                if (role.hasCapability(Capability.MANAGE_SITE)) {
                    if (ipRangesChanged) {
                        sitesManager.updateSiteIpRanges(site.getId(), ipRanges);
                    }
                    if (dataCenterChanged) {
                        sitesManager.updateSiteDataCenter(site.getId(), isDataCenter);
                    }
                } else {
                    throw new AuthorizationException("Only Admin users can configure sites");
                }
            }
        } else {
            // A new site needs MANAGE_SITE; it is created with the parsed ranges and the flag,
            // with null treated as false.
            if (role.hasCapability(Capability.MANAGE_SITE)) {
                Site site = new Site(siteName).toBuilder().withIpRanges(ipRanges).isDataCenter(isDataCenter).toSite();
                sitesManager.addSite(site);
            } else {
                throw new AuthorizationException("Only Admin users can create new sites");
            }
        }

    }

    /**
     * Treats a null Boolean as false, for example when the request omits the data-center flag.
     */
    private static boolean getBooleanFromObject(Boolean booleanValue) {
        return booleanValue != null ? booleanValue : false;
    }

    /**
     * Checks an id against the user's viewable serials with historical devices included.
     */
    public static boolean isValidDeviceId(UserAccountManager userAccountManager, HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager configManager, String username, String deviceId) {
        checkEmptyString(deviceId);
        return isValidDeviceId(UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, configManager, username, true), deviceId);
    }

    /**
     * Membership test of the id, turned into a DeviceSerial, in an already computed viewable set;
     * bulk endpoints use it to avoid recomputing the set per request.
     */
    private static boolean isValidDeviceId(Set<DeviceSerial> userViewableSerials, String deviceId) {
        checkNull(userViewableSerials);
        checkEmptyString(deviceId);

        DeviceSerial deviceSerial = new DeviceSerial(deviceId);
        return userViewableSerials.contains(deviceSerial);
    }

    /**
     * Returns the serial for a viewable id, historical ones included, or null when the user cannot
     * see it.
     */
    public static DeviceSerial getDeviceSerialFromDeviceId(UserAccountManager userAccountManager, HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager configManager, String username, String deviceId) {
        checkEmptyString(deviceId);

        if (isValidDeviceId(userAccountManager, historicalDeviceInfoService, configManager, username, deviceId)) {
            return new DeviceSerial(deviceId);
        }
        return null;
    }

    /**
     * The serial string serves as the resource id in hrefs, matching the id path parameter the
     * endpoints accept.
     */
    private static String getResourceIdFromDeviceSerial(DeviceSerial deviceSerial) {
        checkNull(deviceSerial);
        return deviceSerial.getSerialString();
    }

    /**
     * Builds the full resource for a viewable device, or returns null when the id is outside the
     * user's viewable set. A capacity service is created per call from the entity properties and
     * all interfaces are accepted.
     */
    private static DeviceResource generateDeviceResourceFromId(UserAccountManager userAccountManager, HistoricalDeviceInfoService historicalDeviceInfoServices,
                                                               SdfConfigManager configManager, UserDefinedEntityProperties userDefinedEntityProperties, HierarchyMonitorModel hierarchyModel,
                                                               GroupService groupService, UserDefinedSampleRatioService userDefinedSampleRatioService,
                                                               String username, String id) {
        DeviceSerial deviceSerial = getDeviceSerialFromDeviceId(userAccountManager, historicalDeviceInfoServices, configManager, username, id);
        if (deviceSerial != null) {
            CapacityService capacityService = new UDEPCapacityServiceImpl(userDefinedEntityProperties);
            return DeviceResourceFactory
                    .generateDeviceResource(configManager, historicalDeviceInfoServices,
                            userDefinedEntityProperties, hierarchyModel, capacityService,
                            groupService, userDefinedSampleRatioService,
                            deviceSerial, DeviceResourceFactory.ACCEPT_ALL_INTERFACES, true);
        }

        return null;
    }

    /**
     * Returns the serial paired with the named interface's resource for a viewable device, or null
     * when the device is not viewable. The interface part may still be null, which callers report
     * as 404.
     */
    private static ImmutablePair<DeviceSerial, InterfaceResource> generateInterfaceResourceFromIdAndName(UserAccountManager userAccountManager, HistoricalDeviceInfoService historicalDeviceInfoServices,
                                                                                                         SdfConfigManager configManager, UserDefinedEntityProperties userDefinedEntityProperties, HierarchyMonitorModel hierarchyModel,
                                                                                                         String username, String id, String interfaceName) {
        DeviceSerial deviceSerial = getDeviceSerialFromDeviceId(userAccountManager, historicalDeviceInfoServices, configManager, username, id);
        if (deviceSerial != null) {
            final InterfaceResourceFactory interfaceResourceFactory = new InterfaceResourceFactory(hierarchyModel);
            final InterfaceResource interfaceResource = interfaceResourceFactory
                    .generateInterfaceResource(userDefinedEntityProperties, hierarchyModel, new UDEPCapacityServiceImpl(userDefinedEntityProperties),
                            deviceSerial, interfaceName);
            return new ImmutablePair<>(deviceSerial, interfaceResource);
        }

        return null;
    }

    /**
     * Builds the collection response: it filters the serials by the optional IPv4 address and
     * builds resources in bulk. Each response then gets an href and its polling support. Every
     * argument except ipAddress must be non-null.
     */
    private static DevicesResponse generateDevicesResourceResponse(Ipv4Address ipAddress, Collection<DeviceSerial> deviceSerials, SdfConfigManager configManager,
                                                                   HistoricalDeviceInfoService historicalDeviceInfoService, UserDefinedEntityProperties userDefinedEntityProperties,
                                                                   LicensePropertiesService licensePropertiesService, HierarchyMonitorModel hierarchyModel,
                                                                   GroupService groupService, UserDefinedSampleRatioService userDefinedSampleRatioService,
                                                                   UriInfo uriInfo) {
        checkNull(deviceSerials);
        checkNull(configManager);
        checkNull(historicalDeviceInfoService);
        checkNull(userDefinedEntityProperties);
        checkNull(licensePropertiesService);
        checkNull(hierarchyModel);
        checkNull(groupService);
        checkNull(userDefinedSampleRatioService);
        checkNull(uriInfo);
        List<DeviceResponse> deviceResponses = new ArrayList<>();

        // A null address returns the input unchanged; otherwise only matching serials are kept.
        Collection<DeviceSerial> searchResults = searchForDevices(ipAddress, deviceSerials, configManager, historicalDeviceInfoService, hierarchyModel);

        CapacityService capacityService = new UDEPCapacityServiceImpl(userDefinedEntityProperties);
        List<DeviceResource> deviceResources = DeviceResourceFactory
                .generateBulkResources(configManager, historicalDeviceInfoService,
                        userDefinedEntityProperties, hierarchyModel, capacityService,
                        groupService, userDefinedSampleRatioService,
                        searchResults, DeviceResourceFactory.ACCEPT_ALL_INTERFACES, true);

        for (DeviceResource deviceResource : deviceResources) {
            DeviceSerial deviceSerial = deviceResource.getSerial();
            // The href is set on the resource before wrapping, so it appears in the built
            // response.
            deviceResource.setHref(getHrefForDeviceSerial(deviceSerial, uriInfo));

            DeviceResponse deviceResponse = new DeviceResponse(deviceResource);
            DevicePollingSupportResponse devicePollingSupportResponse = generateDevicePollingSupportResponse(deviceResource, configManager, licensePropertiesService);

            deviceResponse.setPollingSupported(devicePollingSupportResponse);
            deviceResponses.add(deviceResponse);
        }

        return new DevicesResponse(deviceResponses);
    }

    /**
     * Derives polling support from the device's current info and its resource settings, plus the
     * license properties. It returns null when the resource has no settings. The info may be null
     * for a serial the config manager does not hold.
     */
    private static DevicePollingSupportResponse generateDevicePollingSupportResponse(DeviceResource deviceResource, SdfConfigManager configManager, LicensePropertiesService licensePropertiesService) {
        checkNull(deviceResource);
        checkNull(configManager);
        checkNull(licensePropertiesService);
        DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceResource.getSerial());

        if (deviceResource.getDeviceSettings() != null) {
            DeviceSettings deviceSettings = deviceResource.getDeviceSettings();
            return new DevicePollingSupportResponse(deviceInfo, deviceSettings, licensePropertiesService);
        }

        return null;
    }

    /**
     * With no address every serial passes; otherwise the IP search decides.
     */
    private static Collection<DeviceSerial> searchForDevices(Ipv4Address ipAddress, Collection<DeviceSerial> allDevices,
                                                             SdfConfigManager configManager, HistoricalDeviceInfoService historicalDeviceInfoService, HierarchyMonitorModel hierarchyModel) {
        if (ipAddress == null) {
            return allDevices;
        } else {
            return searchForDevicesByIp(ipAddress, allDevices, configManager, historicalDeviceInfoService, hierarchyModel);
        }
    }

    /**
     * Keeps serials whose device address equals the IP, or else one of whose selected interfaces
     * carries that IP. A serial without current info is matched by its historical address,
     * compared only when that address is IPv4. Input order is kept in the result.
     */
    private static Collection<DeviceSerial> searchForDevicesByIp(Ipv4Address ip, Collection<DeviceSerial> allDevices,
                                                                 SdfConfigManager configManager, HistoricalDeviceInfoService historicalDeviceInfoService, HierarchyMonitorModel hierarchyModel) {
        List<DeviceSerial> result = new ArrayList<>();
        for (DeviceSerial deviceSerial : allDevices) {
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            if (deviceInfo != null) {
                // The device address is checked first; a match skips the interface scan.
                if (deviceInfo.getAddress().equals(ip)) {
                    result.add(deviceSerial);
                } else {
                    // Only interfaces selected in the device's settings are scanned; interfaces
                    // without a monitor model are skipped.
                    Set<String> selectedInterfaceNames = configManager.getDeviceSettings(deviceSerial).getSelectedInterfaceNames();
                    for (String interfaceName : selectedInterfaceNames) {
                        InterfaceMonitorModel interfaceModel = hierarchyModel.getInterface(deviceSerial, interfaceName);
                        if (interfaceModel != null) {
                            Ipv4Address address = interfaceModel.getIpAddress();
                            if ((address != null) && address.equals(ip)) {
                                result.add(deviceSerial);
                                // Stops at the first matching interface so a device with several
                                // matching interfaces is added once.
                                break;
                            }
                        }
                    }
                }
            } else {
                // No current info means the serial is taken to be historical and its last known
                // address is used.
                final HistoricalDeviceInfo2 historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
                final IpAddress ipAddress = historicalDeviceInfo.getDeviceAddress();
                // The instanceof test limits the match to IPv4 addresses, because the filter
                // itself is an Ipv4Address.
                if (ipAddress instanceof Ipv4Address) {
                    if (ipAddress.equals(ip)) {
                        result.add(deviceSerial);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Builds the device's href from its serial string through getHrefForResourceId.
     */
    private static String getHrefForDeviceSerial(DeviceSerial deviceSerial, UriInfo uriInfo) {
        String id = DevicesController.getResourceIdFromDeviceSerial(deviceSerial);
        return getHrefForResourceId(id, uriInfo);
    }


    private static String getHrefForResourceId(String id, UriInfo uriInfo) {
        URI infoElementsPath = uriInfo.getBaseUriBuilder()
                .path(UriBuilder.fromResource(DevicesController.class).build().getPath())
                .path(StringUtils.urlEncode(String.valueOf(id)))
                .build();

        return infoElementsPath.toString();
    }

    /**
     * Collects the device models of the discovery model, in sorted order, that
     * DiscoveryManagerUtils reports as already existing on the node. The add-only path uses this
     * list to refuse the request and to name the devices in the error.
     */
    private List<DeviceModel> getAlreadyExistingDevices(ExtendedDiscoveryModel discoveryModel, NodeId nodeId) {
        checkNull(discoveryModel);
        checkNull(nodeId);

        List<DeviceModel> existingModels = new ArrayList<>();
        List<ExtendedDeviceDiscoveryModel> sortedExtDeviceModels = discoveryModel.getSortedExtDeviceModels();
        if (sortedExtDeviceModels != null && !sortedExtDeviceModels.isEmpty()) {
            for (ExtendedDeviceDiscoveryModel sortedExtDeviceModel : sortedExtDeviceModels) {
                DeviceModel deviceModel = sortedExtDeviceModel.getDeviceModel();
                if (DiscoveryManagerUtils.isExistingDevice(this.configManager, deviceModel, nodeId)) {
                    existingModels.add(deviceModel);
                }
            }
        }

        return existingModels;
    }

    /**
     * Checks each add request in order and throws at the first problem: missing settings give 404
     * and an unsupported poll interval gives 400. Later requests are not examined.
     */
    private void validatePollingIntervals(List<AddDeviceRequest> addDeviceRequestList) throws JsonRestApiException {
        checkNull(addDeviceRequestList);

        for (AddDeviceRequest addDeviceRequest : addDeviceRequestList) {
            if (addDeviceRequest.getDeviceSettings() == null) {
                // Settings are required before the interval can be read, so their absence is
                // reported before any interval check.
                throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, "There were no settings for the device being added/updated", this.uriInfo);
            }
            long pollInterval = addDeviceRequest.getDeviceSettings().getPollInterval();
            try {
                validatePollInterval(pollInterval);
            } catch (IllegalArgumentException e) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), this.uriInfo);
            }
        }

    }

    /**
     * Builds, but does not throw, an error whose href is the /devices collection root; callers
     * throw the result.
     */
    private JsonRestApiException newException(Response.Status status, String message) {
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(UriBuilder.fromResource(DevicesController.class).build().getPath()).build();
        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }
}
