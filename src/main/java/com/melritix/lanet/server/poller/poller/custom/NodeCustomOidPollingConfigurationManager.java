/*
 * Defines how a node reads and replaces its custom OID polling configuration, narrows it to one
 * device, and checks whether an OID entry applies to a device.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public interface NodeCustomOidPollingConfigurationManager {

  void setConfiguration(CustomOidPollingConfiguration configuration);
  CustomOidPollingConfiguration getConfiguration();
  CustomOidPollingConfiguration getAssociatedConfiguration(DeviceSerial deviceSerial);
  boolean isValidAssociatedOid(DeviceSerial deviceSerial, SingleOidConfiguration singleOidConfiguration);
  void shutdown();
}
