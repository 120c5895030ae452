/*
 * Entity holding one device serial string under ATTR_DEVICE_SERIAL, and always reporting the fixed
 * "deviceSerialKey" as unique identifier and "NX_DeviceSerialObject" as order class.
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.logikos.discovery.domain.AtiIPDManagedObject;

public class NxDeviceSerialDomainObject extends AtiIPDManagedObject {

  public static final String ENT_NAME = "NX_DeviceSerialObject";
  public static final String ATTR_DEVICE_SERIAL = "deviceSerialValue";
  public static final String UID = "deviceSerialKey";

  public NxDeviceSerialDomainObject(final String chassisIdValue) {
    setProperty(ATTR_DEVICE_SERIAL, chassisIdValue);
  }

  @Override
  public String uniqueIdentifier() {
    return UID;
  }

  @Override
  public String orderClass() {
    return ENT_NAME;
  }
}
