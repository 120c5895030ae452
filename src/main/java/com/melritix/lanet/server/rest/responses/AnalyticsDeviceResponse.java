/*
 * Describes one analytics device as six final strings exposed through getters. The no-argument
 * constructor leaves every field null, while the full constructor runs ValidationUtils.checkNull
 * on the name, node, site and serial and stores region and tag unchecked.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public final class AnalyticsDeviceResponse extends MetadataWrappedResponse {

  private final String deviceName;
  private final String analyticsNode;
  private final String site;
  private final String region;
  private final String tag;
  private final String deviceSerial;

  public AnalyticsDeviceResponse() {
    this.deviceName = null;
    this.analyticsNode = null;
    this.site = null;
    this.region = null;
    this.tag = null;
    this.deviceSerial = null;
  }

  /**
   * Arguments follow a different order from the fields, with deviceSerial second; all six are
   * Strings, so a swap compiles silently.
   */
  public AnalyticsDeviceResponse(final String deviceName, final String deviceSerial, final String analyticsNode, final String site, final String region, final String tag) {
    ValidationUtils.checkNull(deviceName);
    ValidationUtils.checkNull(analyticsNode);
    ValidationUtils.checkNull(site);
    ValidationUtils.checkNull(deviceSerial);

    this.deviceName = deviceName;
    this.deviceSerial = deviceSerial;
    this.analyticsNode = analyticsNode;
    this.site = site;
    this.region = region;
    this.tag = tag;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getAnalyticsNode() {
    return analyticsNode;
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

}
