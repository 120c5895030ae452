/*
 * Assigns devices to analytics nodes by writing a node name into each device's DeviceSettings in
 * the SdfConfigManager, and lists the devices that are assigned or could be. The list of assigned
 * devices comes from a scan of all device settings. Add and remove check every requested serial
 * first, collect the changed settings in a map and store them with one setDeviceSettingsBulk call,
 * so a rejected serial stops the request before anything is written. Each reply adds display data
 * per serial (name, site, region, tags) through buildDeviceInformation. Errors in the handlers are
 * rethrown as JsonRestApiException, mostly with status 400.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.analytics.AnalyticsDeviceUtils;
import com.melritix.analytics.AnalyticsNodeUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ex.DeviceNotFoundException;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.regions.ImmutableLinkedRegion;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.RolesAllowed;
import com.melritix.lanet.server.rest.requests.AnalyticsAddDevicesRequest;
import com.melritix.lanet.server.rest.requests.AnalyticsRemoveDevicesRequest;
import com.melritix.lanet.server.rest.responses.AnalyticsAddableDeviceResponse;
import com.melritix.lanet.server.rest.responses.AnalyticsAddableDevicesResponse;
import com.melritix.lanet.server.rest.responses.AnalyticsDeviceResponse;
import com.melritix.lanet.server.rest.responses.AnalyticsDevicesResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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

import static com.melritix.commons.collection.CollectionUtils.setDifference;
import static com.melritix.commons.util.ValidationUtils.checkNull;

@Api(value = "/analytics")
@Path("/analytics")
public class AnalyticsDeviceController extends AuthenticatedController {

  @Context
  UriInfo uriInfo;
  @Context
  SdfConfigManager configManager;
  @Context
  UserDefinedEntityProperties userDefinedEntityProperties;
  @Context
  SitesManager sitesManager;
  @Context
  NodeManager nodeManager;

  @GET
  @Path("devices")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Gets the saved devices in Analytics Server",
    notes = "This will return a list of devices saved in the Analytics Server",
    response = AnalyticsDevicesResponse.class)
  public AnalyticsDevicesResponse getAnalyticsDevices() {
    // This call sits outside the try, so a failure while scanning settings propagates as is
    // instead of becoming a 400 error.
    List<ImmutablePair<DeviceSerial, String>> analyticsDevices = getAnalyticsDevicesInternal();
    try {
      return generateAnalyticsDevicesResponse(analyticsDevices, userDefinedEntityProperties, sitesManager,
        configManager);
    } catch (Exception e) {
      throw generateUserException(Response.Status.BAD_REQUEST, e.getMessage());
    }
  }

  /**
   * Returns a (serial, analytics node name) pair for each device whose settings
   * AnalyticsDeviceUtils counts as an analytics device, in the iteration order of the bulk
   * settings map.
   */
  private List<ImmutablePair<DeviceSerial, String>> getAnalyticsDevicesInternal() {
    Map<DeviceSerial, DeviceSettings> allDevices = configManager.getDeviceSettingsBulk();
    return allDevices.entrySet().stream()
      .filter(entry -> AnalyticsDeviceUtils.isAnalyticsDevice(entry.getValue()))
      .map(entry -> ImmutablePair.makePair(entry.getKey(), entry.getValue().getAnalyticsNode()))
      .collect(Collectors.toList());
  }

  @POST
  @Path("devices")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Adds a list of devices to the Analytics Server",
    notes = "This will add the list of devices to the Analytics Server",
    response = AnalyticsDevicesResponse.class)
  @RolesAllowed(value = Role.ADMIN)
  public AnalyticsDevicesResponse addDevicesToAnalytics(
    @ApiParam(value = "new devices",
      required = true) AnalyticsAddDevicesRequest addDeviceRequest
  ) {
    try {
      // Each null check throws IllegalArgumentException, which the catch below turns into a 400
      // response with the given message.
      if (addDeviceRequest == null) {
        throw new IllegalArgumentException("No request object provided");
      }

      if (addDeviceRequest.getAnalyticsNode() == null) {
        throw new IllegalArgumentException("No analytics node provide");
      }

      if (addDeviceRequest.getDeviceSerials() == null) {
        throw new IllegalArgumentException("No device serials object provided");
      }

      String analyticsNode = addDeviceRequest.getAnalyticsNode();
      // The node name must be recognised by AnalyticsNodeUtils before any device is looked at.
      if (!AnalyticsNodeUtils.isAnalyticsNode(analyticsNode)) {
        throw new Exception("The analytics node" + analyticsNode + " does not exist");
      }

      // Converting the strings into DeviceSerial objects happens inside the try, so a serial the
      // constructor rejects also ends as a 400 error.
      List<DeviceSerial> requestedDevices = convertDeviceSerialStringToDeviceSerial(addDeviceRequest.getDeviceSerials());
      List<ImmutablePair<DeviceSerial, String>> newAnalyticsDevices = new ArrayList<>(requestedDevices.size());
      Map<DeviceSerial, DeviceSettings> updatedSettings = new HashMap<>();

      // Every serial is validated in this loop before any write; the first unknown or already
      // assigned device aborts the whole request with nothing stored.
      for (DeviceSerial deviceSerial : requestedDevices) {
        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        if (deviceSettings == null) {
          throw new DeviceNotFoundException("DeviceSerial " + deviceSerial + " does not exist.");
        }

        // A device that already counts as an analytics device is rejected instead of reassigned,
        // so moving it to another node takes a remove followed by an add.
        if (AnalyticsDeviceUtils.isAnalyticsDevice(deviceSettings)) {
          throw new Exception("The device " + deviceSerial + " has already been added to the Analytics Server");
        }

        // The settings object returned by setAnalyticsNode is what gets stored; the map is keyed
        // by serial, so a serial repeated in the request is stored once.
        updatedSettings.put(deviceSerial, deviceSettings.setAnalyticsNode(analyticsNode));
        newAnalyticsDevices.add(ImmutablePair.makePair(deviceSerial, analyticsNode));
      }

      // All changed settings are written in a single bulk call, and only after every requested
      // device has passed its checks.
      configManager.setDeviceSettingsBulk(updatedSettings);

      // The reply is built after the write, so if device info is missing here the request fails
      // with 400 even though the assignments are already saved.
      return generateAnalyticsDevicesResponse(newAnalyticsDevices, userDefinedEntityProperties, sitesManager,
        configManager);
    } catch (Exception e) {
      throw generateUserException(Response.Status.BAD_REQUEST, e.getMessage());
    }
  }

  /**
   * Removal uses POST on "devices/bulkDelete" with a body that lists serials, and it is limited to
   * the admin role.
   */
  @POST
  @Path("devices/bulkDelete")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Removes a list of devices from the Analytics Server",
    notes = "This will remove a list of devices from the Analytics Server",
    response = AnalyticsDevicesResponse.class)
  @RolesAllowed(value = Role.ADMIN)
  public AnalyticsDevicesResponse removeDeviceFromAnalyticsServer(
    @ApiParam(value = "devices to be removed",
      required = true) AnalyticsRemoveDevicesRequest removeDeviceRequest
  ) {
    try {
      if (removeDeviceRequest == null) {
        throw new IllegalArgumentException("No request object provided");
      }

      if (removeDeviceRequest.getDeviceSerials() == null) {
        throw new IllegalArgumentException("No device serials object provided");
      }

      List<DeviceSerial> requestedDevices = convertDeviceSerialStringToDeviceSerial(
        removeDeviceRequest.getDeviceSerials());

      List<ImmutablePair<DeviceSerial, String>> removedAnalyticsDevices = new ArrayList<>(requestedDevices.size());
      Map<DeviceSerial, DeviceSettings> updatedSettings = new HashMap<>();

      for (DeviceSerial deviceSerial : requestedDevices) {
        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        if (deviceSettings == null) {
          throw new DeviceNotFoundException("DeviceSerial " + deviceSerial + " does not exist.");
        }

        // A device counts as assigned here when it has a non-null node name; this check does not
        // go through AnalyticsDeviceUtils as the add path does.
        String analyticsNode = deviceSettings.getAnalyticsNode();
        if (analyticsNode == null) {
          throw new Exception("The device " + deviceSerial + " is not a device in the Analytics Server");
        }

        // Clearing the node name to null is what removes the device from analytics.
        updatedSettings.put(deviceSerial, deviceSettings.setAnalyticsNode(null));
        // The pair keeps the node name the device had before, so the reply shows which node each
        // device was removed from.
        removedAnalyticsDevices.add(ImmutablePair.makePair(deviceSerial, analyticsNode));
      }

      configManager.setDeviceSettingsBulk(updatedSettings);

      return generateAnalyticsDevicesResponse(removedAnalyticsDevices, userDefinedEntityProperties, sitesManager,
        configManager);
    } catch (Exception e) {
      throw generateUserException(Response.Status.BAD_REQUEST, e.getMessage());
    }
  }

  @GET
  @Path("addableDevices")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Gets a list of devices that can be added to the Analytics Server",
    notes = "This will return a list of devices that can be added to the Analytics Server",
    response = AnalyticsAddableDevicesResponse.class)
  public AnalyticsAddableDevicesResponse getAddableDevices() {
    try {
      List<ImmutablePair<DeviceSerial, String>> analyticsDevices = getAnalyticsDevicesInternal();
      // Keeps only the serials of the assigned devices so they can be subtracted from the full
      // device list.
      List<DeviceSerial> analyticsDeviceSerials = analyticsDevices.stream()
        .map(ImmutablePair::getFirst)
        .collect(Collectors.toList());

      List<DeviceSerial> allDevices = configManager.getDeviceSerials();
      // Addable devices are all configured serials minus those already assigned to an analytics
      // node.
      Set<DeviceSerial> addableDevices = setDifference(allDevices, analyticsDeviceSerials);

      // Each remaining device is mapped to the node that manages it; a device with no node id, or
      // whose node id has no NodeInfo, maps to null and is then dropped without an error.
      List<ImmutablePair<DeviceSerial, NodeInfo>> devicesAndNodes = addableDevices.stream()
        .map(deviceSerial -> {
          NodeId nodeId = configManager.getNodeIdForDevice(deviceSerial);
          if (nodeId == null) {
            return null;
          }

          NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
          if (nodeInfo == null) {
            return null;
          }

          return ImmutablePair.makePair(deviceSerial, nodeInfo);
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());

      return generateAddableDevicesResponse(devicesAndNodes, userDefinedEntityProperties, sitesManager, configManager);
    } catch (Exception e) {
      throw generateUserException(Response.Status.BAD_REQUEST, e.getMessage());
    }
  }

  /**
   * Builds one DeviceSerial per string, keeping order and duplicates; a null list is passed to
   * checkNull before the stream runs.
   */
  private static List<DeviceSerial> convertDeviceSerialStringToDeviceSerial(List<String> deviceSerialStrings) {
    checkNull(deviceSerialStrings);
    return deviceSerialStrings.stream()
      .map(DeviceSerial::new)
      .collect(Collectors.toList());
  }

  /**
   * Gathers the display fields shared by both reply types. It fails with DeviceNotFoundException
   * when the config manager has no DeviceInfo for the serial.
   */
  private static DeviceInformation buildDeviceInformation(
    DeviceSerial deviceSerial, UserDefinedEntityProperties userDefinedEntityProperties, SitesManager sitesManager,
    SdfConfigManager configManager
  ) throws DeviceNotFoundException {
    checkNull(deviceSerial);
    checkNull(userDefinedEntityProperties);
    checkNull(configManager);
    checkNull(sitesManager);

    DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
    if (deviceInfo == null) {
      throw new DeviceNotFoundException(
        String.format("Device serial %s is not found.", deviceSerial.getSerialString())
      );
    }
    String deviceName = deviceInfo.getSystemName();
    // The site name comes from the device's user-defined properties and is later passed to
    // checkNull in the DeviceInformation constructor.
    String siteName = SiteHelperUtils.getSiteForDevice(deviceSerial, userDefinedEntityProperties);

    String regionName = null;
    // The region stays null in two cases: getSiteByName throws NoSuchObjectException for an
    // unknown site name, or the site has no linked region.
    try {
      Site site = sitesManager.getSiteByName(siteName);
      ImmutableLinkedRegion region = site.getRegion();
      if (region != null) {
        regionName = region.getRegion().getLongName();
      }
    } catch (NoSuchObjectException e) {
      // unknown site: the device is reported without a region
    }

    String deviceSerialString = deviceSerial.getSerialString();
    // Only string-type tags attached to this device's entity id are looked up.
    Set<EntityTag> deviceTags = userDefinedEntityProperties.getTagsForEntityId(
      new DeviceEntityId(deviceSerial), EntityTag.EntityTagType.STR
    );

    String tagNames = null;
    // Tag names are joined with ", ", so tags named "core" and "edge" become "core, edge"; a null
    // tag set leaves the field null.
    if (deviceTags != null) {
      tagNames = deviceTags.stream()
        .map(EntityTag::getName)
        .collect(Collectors.joining(", "));
    }
    return new DeviceInformation(deviceName, deviceSerialString, siteName, regionName, tagNames);
  }

  /**
   * Produces one AnalyticsDeviceResponse per pair, in list order; the second element of each pair
   * is the analytics node name. A single device without DeviceInfo makes the whole call throw.
   */
  private static AnalyticsDevicesResponse generateAnalyticsDevicesResponse(
    List<ImmutablePair<DeviceSerial, String>> devicesAndNodes, UserDefinedEntityProperties userDefinedEntityProperties,
    SitesManager sitesManager, SdfConfigManager configManager
  ) throws DeviceNotFoundException {
    checkNull(devicesAndNodes);
    checkNull(userDefinedEntityProperties);
    checkNull(sitesManager);
    checkNull(configManager);

    List<AnalyticsDeviceResponse> responses = new ArrayList<>(devicesAndNodes.size());

    for (ImmutablePair<DeviceSerial, String> deviceSerialAndNode : devicesAndNodes) {
      DeviceSerial deviceSerial = deviceSerialAndNode.getFirst();
      String analyticsNode = deviceSerialAndNode.getSecond();

      DeviceInformation deviceInformation = buildDeviceInformation(
        deviceSerial, userDefinedEntityProperties, sitesManager, configManager);

      responses.add(new AnalyticsDeviceResponse(deviceInformation.getDeviceName(),
        deviceInformation.getDeviceSerial(), analyticsNode, deviceInformation.getSite(),
        deviceInformation.getRegion(), deviceInformation.getDeviceTag()));
    }

    return new AnalyticsDevicesResponse(responses);
  }

  /**
   * Same as generateAnalyticsDevicesResponse, except that each entry names the managing node and
   * gives its id as the node UUID's string form instead of an analytics node.
   */
  private static AnalyticsAddableDevicesResponse generateAddableDevicesResponse(
    List<ImmutablePair<DeviceSerial, NodeInfo>> devicesAndNodes, UserDefinedEntityProperties userDefinedEntityProperties,
    SitesManager sitesManager, SdfConfigManager configManager
  ) throws DeviceNotFoundException {
    checkNull(devicesAndNodes);
    checkNull(userDefinedEntityProperties);
    checkNull(sitesManager);
    checkNull(configManager);

    List<AnalyticsAddableDeviceResponse> responses = new ArrayList<>(devicesAndNodes.size());

    for (ImmutablePair<DeviceSerial, NodeInfo> deviceAndNode : devicesAndNodes) {
      DeviceSerial deviceSerial = deviceAndNode.getFirst();
      NodeInfo liveNxNode = deviceAndNode.getSecond();
      String nodeName = liveNxNode.getName();
      String nodeId = liveNxNode.getNodeId().getUuid().toString();

      DeviceInformation deviceInformation = buildDeviceInformation(
        deviceSerial, userDefinedEntityProperties, sitesManager, configManager);

      responses.add(new AnalyticsAddableDeviceResponse(deviceInformation.getDeviceName(),
        deviceInformation.getDeviceSerial(), nodeName, nodeId, deviceInformation.getSite(),
        deviceInformation.getRegion(), deviceInformation.getDeviceTag()));
    }

    return new AnalyticsAddableDevicesResponse(responses);
  }

  /**
   * Immutable holder for the per-device display fields; the constructor requires name, serial and
   * site to be non-null, while region and tag text may be null.
   */
  private static class DeviceInformation {
    private final String deviceName;
    private final String site;
    private final String region;
    private final String deviceTag;
    private final String deviceSerial;

    public DeviceInformation(String deviceName, String deviceSerial, String site, String region, String deviceTag) {
      checkNull(deviceName);
      checkNull(deviceSerial);
      checkNull(site);

      this.deviceName = deviceName;
      this.site = site;
      this.region = region;
      this.deviceTag = deviceTag;
      this.deviceSerial = deviceSerial;
    }

    public String getDeviceName() {
      return deviceName;
    }

    public String getSite() {
      return site;
    }

    public String getRegion() {
      return region;
    }

    public String getDeviceTag() {
      return deviceTag;
    }

    public String getDeviceSerial() {
      return deviceSerial;
    }
  }

  /**
   * Matches the other controller's error helper: Objects.toString replaces a null message with the
   * status reason phrase, and the URI is the base URI plus this class's "/analytics" path.
   */
  private JsonRestApiException generateUserException(Response.Status status, String message) {
    checkNull(status);
    message = Objects.toString(message, status.getReasonPhrase());
    URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(UriBuilder
      .fromResource(AnalyticsDeviceController.class).build().getPath()).build();

    return new JsonRestApiException(status, message, baseAggregationsUri.toString());
  }
}
