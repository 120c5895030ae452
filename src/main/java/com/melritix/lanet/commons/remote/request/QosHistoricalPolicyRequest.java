/*
 * Immutable job request that names a device interface, a direction and an optional policy name for
 * a historical QoS policy lookup between two long time bounds.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

@SuppressWarnings("serial")
public class QosHistoricalPolicyRequest extends JobRequest {

  private final DeviceSerial serial;
  private final String interfaceName;
  /**
   * No range or order check is made on start and end, so any pair of long values is accepted.
   */
  private final long start;
  private final long end;
  private final InterfaceDirection direction;
  private final String policyName;

  public QosHistoricalPolicyRequest(String source, DeviceSerial serial, String interfaceName, long start, long end, InterfaceDirection direction, String policyName) {
    super(source);

    // Serial, interface name and direction are checked; policyName is not, so it may be null.
    ValidationUtils.checkNull(serial);
    ValidationUtils.checkNull(interfaceName);
    ValidationUtils.checkNull(direction);

    this.serial = serial;
    this.interfaceName = interfaceName;
    this.start = start;
    this.end = end;
    this.direction = direction;
    // Stored as given, with no trimming or emptiness check.
    this.policyName = policyName;
  }

  public DeviceSerial getSerial() {
    return serial;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  public long getStart() {
    return start;
  }

  public long getEnd() {
    return end;
  }

  public InterfaceDirection getDirection() {
    return direction;
  }

  public String getPolicyName() {
    return policyName;
  }
}
