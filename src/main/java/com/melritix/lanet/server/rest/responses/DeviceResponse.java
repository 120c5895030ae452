/*
 * Flattens a DeviceResource into a view suited to JSON. Addresses, node id, site ranges and tags
 * become strings, interfaces and group become their own response objects, and the status collapses
 * into one down flag. The no-argument constructor plus setters let Jackson or callers fill it
 * field by field, while the resource constructor fills it all at once. pollingSupported is not set
 * by that constructor, so callers add it later through setPollingSupported. settings and
 * capabilities have getters only, so only the resource constructor fills them.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.PacketInspectionSourceField;
import com.melritix.lanet.server.rest.resources.DeviceCapabilityResource;
import com.melritix.lanet.server.rest.resources.DeviceResource;
import com.melritix.lanet.server.rest.resources.DeviceSettingsJsonWrapper;
import com.melritix.lanet.server.rest.resources.GroupResource;
import com.melritix.lanet.server.rest.resources.InterfaceResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeviceResponse extends MetadataWrappedResponse {

  /**
   * href is left out of the JSON when null. The other fields, apart from pollingSupported, carry
   * no such annotation.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String href;
  private String id;
  private String serial;
  private String address;
  private String clientIp;
  private String systemName;
  private String hostName;
  private String systemLocation;
  private String systemDescription;
  private String nodeId;

  private OS osVersion;
  /**
   * This is the text form of osVersion. Only the resource constructor and setOsVersion write it,
   * which keeps the two fields in step.
   */
  private String osVersionString;

  private VendorProduct vendorProduct;
  private String site;
  private List<String> siteIp;
  private Boolean isDataCenterSite;

  private List<String> tags;

  private Boolean taggedOmni;

  private List<InterfaceResponse> interfaces;
  private Boolean monitorOnly;

  private DeviceSettingsJsonWrapper settings;
  private DeviceCapabilityResource capabilities;

  /**
   * This stays null, and so is absent from the JSON, until setPollingSupported is called.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private DevicePollingSupportResponse pollingSupported;

  private GroupResponse group;

  private PacketInspectionSourceField linkInfo;

  private String analyticsNode;

  /**
   * down is primitive, so the no-argument constructor leaves it false rather than null.
   */
  private boolean down;
  private Integer userDefinedSampleRatio;


  public DeviceResponse() {
  }

  public DeviceResponse(final DeviceResource resource) {
    this.href = resource.getHref();
    this.id = resource.getId();
    // The serial is read without a null check, so the resource must carry one. Address and client
    // IP, in contrast, map null to null.
    this.serial = resource.getSerial().getSerialString();
    this.address = resource.getAddress() != null ? resource.getAddress().format() : null;
    this.clientIp = resource.getClientIp() != null ? resource.getClientIp().format() : null;
    this.systemName = resource.getSystemName();
    this.hostName = resource.getHostName();
    this.systemLocation = resource.getSystemLocation();
    this.systemDescription = resource.getSystemDescription();
    // The node id is turned into its UUID string, and a missing node gives null.
    this.nodeId = resource.getNodeId() != null ? resource.getNodeId().getUuid().toString() : null;
    this.osVersion = resource.getOsVersion();
    this.osVersionString = resource.getOsVersion() != null ? resource.getOsVersion().toString() : null;
    this.vendorProduct = resource.getVendorProduct();
    this.site = resource.getSite() != null ? resource.getSite().getDisplayName() : null;
    // A null set stays null, while an empty set gives an empty list, so the JSON tells "no data"
    // apart from "no ranges". The order follows the set's iteration order.
    if (resource.getSiteIp() != null) {
      this.siteIp = new ArrayList<>();
      Set<IpAddressRange> siteIps = resource.getSiteIp();
      for (final IpAddressRange ip : siteIps) {
        this.siteIp.add(ip.format());
      }
    } else {
      this.siteIp = null;
    }
    this.isDataCenterSite = resource.getIsDataCenterSite();

    // Tags get the same null-versus-empty handling and use display names. Two tags with the same
    // display name both appear in the list.
    if (resource.getTags() != null) {
      this.tags = new ArrayList<>();
      Set<EntityTag> tagPool = resource.getTags();
      for (final EntityTag tag : tagPool) {
        this.tags.add(tag.getDisplayName());
      }
    } else {
      this.tags = null;
    }

    this.taggedOmni = resource.isTaggedOmni();

    // interfaces is always a list here, never null. If the resource returns a null interface list,
    // the loop throws a NullPointerException.
    this.interfaces = new ArrayList<>();
    List<InterfaceResource> interfaceResources = resource.getInterfaces();
    for (final InterfaceResource interfaceResource : interfaceResources) {
      interfaces.add(new InterfaceResponse(interfaceResource));
    }

    this.monitorOnly = resource.isMonitorOnly();
    // Settings are wrapped in a DeviceSettingsJsonWrapper, while capabilities and group are taken
    // as they are or converted. Each stays null when the resource has none.
    if (resource.getDeviceSettings() != null) {
      this.settings = new DeviceSettingsJsonWrapper(resource.getDeviceSettings());
    }
    if (resource.getDeviceCapabilities() != null) {
      this.capabilities = resource.getDeviceCapabilities();
    }
    GroupResource groupResource = resource.getGroupResource();
    if (groupResource != null) {
      this.group = new GroupResponse(groupResource);
    }
    this.linkInfo = resource.getLinkInfo();
    this.analyticsNode = resource.getAnalyticsNode();
    // Any status other than NORMAL counts as down, including null. For example, NORMAL gives false
    // and every other value gives true.
    this.down = (resource.getStatus() != QosNodeStatus.NORMAL);
    this.userDefinedSampleRatio = resource.getUserDefinedSampleRatio();
  }

  public String getHref() {
    return href;
  }

  public void setHref(String href) {
    this.href = href;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getSerial() {
    return serial;
  }

  public void setSerial(String serial) {
    this.serial = serial;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getClientIp() {
    return clientIp;
  }

  public void setClientIp(String clientIp) {
    this.clientIp = clientIp;
  }

  public String getSystemName() {
    return systemName;
  }

  public void setSystemName(String systemName) {
    this.systemName = systemName;
  }

  public String getHostName() {
    return hostName;
  }

  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  public String getSystemLocation() {
    return systemLocation;
  }

  public void setSystemLocation(String systemLocation) {
    this.systemLocation = systemLocation;
  }

  public String getSystemDescription() {
    return systemDescription;
  }

  public void setSystemDescription(String systemDescription) {
    this.systemDescription = systemDescription;
  }

  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(String nodeId) {
    this.nodeId = nodeId;
  }

  public OS getOsVersion() {
    return osVersion;
  }

  /**
   * This setter also refreshes osVersionString, so passing null clears both fields.
   */
  public void setOsVersion(OS osVersion) {
    this.osVersion = osVersion;
    this.osVersionString = osVersion != null ? osVersion.toString() : null;
  }

  public String getOsVersionString() {
    return osVersionString;
  }

  public VendorProduct getVendorProduct() {
    return vendorProduct;
  }

  public void setVendorProduct(VendorProduct vendorProduct) {
    this.vendorProduct = vendorProduct;
  }

  /**
   * This returns the live list, so changes made through it alter this response.
   */
  public List<InterfaceResponse> getInterfaces() {
    return interfaces;
  }

  public void setInterfaces(List<InterfaceResponse> interfaces) {
    this.interfaces = interfaces;
  }

  public String getSite() {
    return site;
  }

  public void setSite(String site) {
    this.site = site;
  }

  public List<String> getSiteIp() {
    return siteIp;
  }

  public void setSiteIp(List<String> siteIp) {
    this.siteIp = siteIp;
  }

  public Boolean getIsDataCenterSite() {
    return isDataCenterSite;
  }

  public void setIsDataCenterSite(Boolean isDataCenterSite) {
    this.isDataCenterSite = isDataCenterSite;
  }

  public List<String> getTags() {
    return tags;
  }

  public void setTags(List<String> tags) {
    this.tags = tags;
  }

  public Boolean isTaggedOmni() {
    return taggedOmni;
  }

  public void setTaggedOmni(Boolean omniTaggedDevice) {
    this.taggedOmni = omniTaggedDevice;
  }

  public Boolean isMonitorOnly() {
    return monitorOnly;
  }

  public void setMonitorOnly(Boolean monitorOnly) {
    this.monitorOnly = monitorOnly;
  }

  public DeviceSettingsJsonWrapper getSettings() {
    return settings;
  }

  public DeviceCapabilityResource getCapabilities() {
    return capabilities;
  }

  public GroupResponse getGroup() {
    return group;
  }

  public void setGroup(GroupResponse group) {
    this.group = group;
  }

  public PacketInspectionSourceField getLinkInfo() {
    return linkInfo;
  }

  public void setLinkInfo(PacketInspectionSourceField linkInfo) {
    this.linkInfo = linkInfo;
  }

  public DevicePollingSupportResponse getPollingSupported() {
    return pollingSupported;
  }

  public void setPollingSupported(DevicePollingSupportResponse pollingSupported) {
    this.pollingSupported = pollingSupported;
  }

  public String getAnalyticsNode() {
    return analyticsNode;
  }

  public void setAnalyticsNode(String analyticsNode) {
    this.analyticsNode = analyticsNode;
  }

  public boolean isDown() {
    return down;
  }

  public void setDown(boolean down) {
    this.down = down;
  }

  public Integer getUserDefinedSampleRatio() {
    return userDefinedSampleRatio;
  }

  public void setUserDefinedSampleRatio(Integer userDefinedSampleRatio) {
    this.userDefinedSampleRatio = userDefinedSampleRatio;
  }
}
