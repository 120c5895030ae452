/*
 * Describes one device that can be added, as seven strings set once in the constructor and exposed
 * through getters. Five of them go through ValidationUtils.checkNull; region and tag are stored
 * without any check and may be null.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.util.ValidationUtils;

public class AnalyticsAddableDeviceResponse extends MetadataWrappedResponse {
  private final String deviceName;
  private final String liveNxNode;
  private final String site;
  private final String region;
  private final String tag;
  private final String deviceSerial;
  private final String nodeId;

  /**
   * Parameter order differs from field order, with deviceSerial second and nodeId fourth; since
   * all are Strings, the compiler cannot catch a swapped argument.
   */
  public AnalyticsAddableDeviceResponse(String deviceName, String deviceSerial, String liveNxNode, String nodeId, String site, String region, String tag) {
    ValidationUtils.checkNull(deviceName);
    ValidationUtils.checkNull(liveNxNode);
    ValidationUtils.checkNull(nodeId);
    ValidationUtils.checkNull(site);
    ValidationUtils.checkNull(deviceSerial);

    this.deviceName = deviceName;
    this.deviceSerial = deviceSerial;
    this.liveNxNode = liveNxNode;
    this.site = site;
    this.region = region;
    this.tag = tag;
    this.nodeId = nodeId;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getLiveNxNode() {
    return liveNxNode;
  }

  public String getSite() {
    return site;
  }

  public String getRegion() {
    return region;
  }

  public String getTag() {
    return tag;
  }

  public String getDeviceSerial() {
    return deviceSerial;
  }

  public String getNodeId() {
    return nodeId;
  }
}
