/*
 * Abstract base for a routing-neighbor history record. It holds when the event happened, which
 * device was involved, the host and neighbor addresses, the interface, the protocol and the
 * neighbor status. Every value comes from the single constructor and is read back through getters.
 * No setter exists, and because the fields are private, subclasses cannot change them either.
 */
package com.melritix.lanet.commons.remote.dto.routing;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.io.Serializable;
import java.util.Date;

public abstract class HistoricalRoutingDto implements Serializable {

  private final Date eventDate;
  private DeviceSerial deviceSerial;
  /**
   * These empty-string defaults never survive construction, because the constructor always assigns
   * the fields. A null argument therefore leaves the field null, not empty.
   */
  private String hostDeviceName = "";
  private String hostDeviceAddress = "";
  private String neighborAddress;
  private String interfaceName = "";
  private RoutingProtocol protocol;
  private RoutingNeighborStatus status;

  /**
   * Nothing is validated, so any argument, including eventDate, may be null.
   */
  public HistoricalRoutingDto(final Date eventDate, final DeviceSerial deviceSerial, final String hostDeviceName, final String hostDeviceAddress,
    final String neighborAddress, final String interfaceName, final RoutingProtocol protocol, final RoutingNeighborStatus status) {
    this.eventDate = eventDate;
    this.deviceSerial = deviceSerial;
    this.hostDeviceName = hostDeviceName;
    this.hostDeviceAddress = hostDeviceAddress;
    this.neighborAddress = neighborAddress;
    this.interfaceName = interfaceName;
    this.protocol = protocol;
    this.status = status;
  }

  /**
   * Returns the stored Date object itself, not a copy.
   */
  public Date getEventDate() {
    return eventDate;
  }

  public DeviceSerial getDeviceSerial() {
    return deviceSerial;
  }

  public String getHostDeviceName() {
    return hostDeviceName;
  }

  public String getHostDeviceAddress() {
    return hostDeviceAddress;
  }

  public String getNeighborAddress() {
    return neighborAddress;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  public RoutingProtocol getProtocol() {
    return protocol;
  }

  public RoutingNeighborStatus getStatus() {
    return status;
  }

}
