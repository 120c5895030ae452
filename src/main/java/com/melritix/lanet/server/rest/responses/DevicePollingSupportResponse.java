/*
 * Works out once, at construction, which kinds of polling a device may use by combining its
 * settings with the licensed features. The five results are final, and the getters only return
 * them, so they reflect the license and settings as they stood when the object was built. The
 * settings and license service must be non-null, or the constructor throws a NullPointerException.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;

import net.jcip.annotations.Immutable;

@Immutable
public class DevicePollingSupportResponse {
  private final boolean isNetflowPollingSupported;
  private final boolean isQosPollingSupported;
  private final boolean isIpslaPollingSupported;
  private final boolean isRoutingPollingSupported;
  private final boolean isLanPollingSupported;

  public DevicePollingSupportResponse(DeviceInfo deviceInfo, DeviceSettings deviceSettings, LicensePropertiesService licensePropertiesService) {
    // NetFlow needs a polling type other than NONE plus the NetFlow license. Unlike the other four
    // results, it does not look at the live-sensor or virtual-device flags.
    this.isNetflowPollingSupported = deviceSettings.getNetflowPollingType() != NetflowPollingType.NONE && licensePropertiesService.getLicenseFeatures().isNetFlowEnabled();
    // QoS, IP SLA, routing and LAN follow the same rule: the feature is licensed and the device is
    // neither a live sensor nor virtual. For example, licensed QoS on a virtual device gives
    // false.
    this.isQosPollingSupported = licensePropertiesService.getLicenseFeatures().isQosMonitoringEnabled() && !deviceSettings.isLiveSensor() && !deviceSettings.isVirtualDevice();
    this.isIpslaPollingSupported = licensePropertiesService.getLicenseFeatures().isIpSlaEnabled() && !deviceSettings.isLiveSensor() && !deviceSettings.isVirtualDevice();
    this.isRoutingPollingSupported = licensePropertiesService.getLicenseFeatures().isRoutingEnabled() && !deviceSettings.isLiveSensor() && !deviceSettings.isVirtualDevice();
    this.isLanPollingSupported = licensePropertiesService.getLicenseFeatures().isLanEnabled() && !deviceSettings.isLiveSensor() && !deviceSettings.isVirtualDevice();
  }

  public boolean isNetflowPollingSupported() {
    return isNetflowPollingSupported;
  }

  public boolean isQosPollingSupported() {
    return isQosPollingSupported;
  }

  public boolean isIpslaPollingSupported() {
    return isIpslaPollingSupported;
  }

  public boolean isRoutingPollingSupported() {
    return isRoutingPollingSupported;
  }

  public boolean isLanPollingSupported() {
    return isLanPollingSupported;
  }
}
