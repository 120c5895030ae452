package com.melritix.lanet.commons.core.netflow.filter.display.exception;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;

/**
 * The exception thrown when the device/interface pair of an interface filter entry could not
 * be resolved. This could be because the device is missing, the device's serial number does not
 * match the serial number associated with the interface filter entry, or the device is present but
 * the interface associated with the interface filter entry does not exist on the device.
 */
public class InterfaceFilterResolutionException
    extends RuntimeException
    implements Serializable {

  /**
   * There is one value per static factory method. Only MISSING_INTERFACE carries a meaningful
   * interface name.
   */
  public enum Cause {
    DEVICE_MISMATCH,
    MISSING_DEVICE,
    MISSING_INTERFACE
  }

  /**
   * The cause of this resolution exception.
   */
  private final Cause exceptionCause;

  /**
   * The serial number of the device related to this exception.
   */
  private final DeviceSerial deviceSerial;

  /**
   * The name of the interface related to this exception.
   */
  private final String interfaceName;

  /**
   * Creates a new InterfaceFilterResolutionException object. Instances are created through the
   * static factory methods.
   * 
   * @param exceptionCause The cause of this exception
   * @param deviceSerial The serial number of the device
   * @param interfaceName The name of the interface causing the exception or "" to indicate that the
   *          missing interface is irrelevant to the exception
   */
  private InterfaceFilterResolutionException(Cause exceptionCause, DeviceSerial deviceSerial,
                                             String interfaceName) {
    // No message is given, so getMessage() returns null. Callers read the cause, serial and
    // interface name instead.
    super();

    if (exceptionCause == null) {
      throw new IllegalArgumentException("exceptionCause is null");
    }

    if (deviceSerial == null) {
      throw new IllegalArgumentException("deviceSerial is null");
    }

    // Only MISSING_INTERFACE requires a name. The other factories pass "", so getInterfaceName
    // never returns null.
    if ((exceptionCause == Cause.MISSING_INTERFACE) && (interfaceName == null)) {
      throw new IllegalArgumentException("interfaceName is null");
    }

    this.exceptionCause = exceptionCause;
    this.deviceSerial = deviceSerial;
    this.interfaceName = interfaceName;
  }

  public static InterfaceFilterResolutionException newDeviceMismatchInstance(DeviceSerial deviceSerial) {
    return new InterfaceFilterResolutionException(Cause.DEVICE_MISMATCH, deviceSerial, "");
  }

  public static InterfaceFilterResolutionException newDeviceMissingInstance(DeviceSerial deviceSerial) {
    return new InterfaceFilterResolutionException(Cause.MISSING_DEVICE, deviceSerial, "");
  }

  /**
   * interfaceName must not be null, but an empty name is accepted.
   */
  public static InterfaceFilterResolutionException newInterfaceMissingInstance(DeviceSerial deviceSerial,
                                                                              String interfaceName) {
    return new InterfaceFilterResolutionException(Cause.MISSING_INTERFACE, deviceSerial, interfaceName);
  }

  public Cause getExceptionCause() {
    return exceptionCause;
  }

  public DeviceSerial getDeviceSerial() {
    return deviceSerial;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

}
