/*
 * Carries the identifying and addressing strings for one device: id, type, uuid, host name, system
 * IP, local system IP and site id. Only the device id is checked at construction.
 */
package com.melritix.lanet.server.viptela.dto;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * Viptela device related parameters.
 */
@Immutable
public final class ViptelaDeviceModel {
  private final String deviceId;
  private final String deviceType;
  private final String uuid;
  private final String hostName;
  private final String systemIp;
  private final String localSystemIp;
  private final String siteId;

  /**
   * Only deviceId goes through ValidationUtils.checkNull; the other six values are stored exactly
   * as passed. Callers of getters such as getHostName or getSiteId must therefore be ready for
   * null.
   */
  public ViptelaDeviceModel(String deviceId, String deviceType, String uuid, String hostName, String systemIp, String localSystemIp, String siteId) {
    ValidationUtils.checkNull(deviceId);
    this.deviceId = deviceId;
    this.deviceType = deviceType;
    this.uuid = uuid;
    this.hostName = hostName;
    this.systemIp = systemIp;
    this.localSystemIp = localSystemIp;
    this.siteId = siteId;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getDeviceType() {
    return deviceType;
  }

  public String getUuid() {
    return uuid;
  }

  public String getHostName() {
    return hostName;
  }

  public String getSystemIp() {
    return systemIp;
  }

  public String getLocalSystemIp() {
    return localSystemIp;
  }

  public String getSiteId() {
    return siteId;
  }

}
