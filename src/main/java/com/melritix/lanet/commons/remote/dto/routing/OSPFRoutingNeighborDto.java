/*
 * Adds the neighbor router ID and the decoded OSPF state to a RoutingNeighborDto whose protocol
 * the constructor fixes to OSPF. Both fields stay null until their setters are called.
 */
package com.melritix.lanet.commons.remote.dto.routing;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.io.Serializable;

/**
 * equals and hashCode are inherited from RoutingNeighborDto, so the router ID and state play no
 * part in them.
 */
public class OSPFRoutingNeighborDto extends RoutingNeighborDto implements Serializable {

  private String neighborRouterId;
  private OSPFNeighborState neighborState;

  public OSPFRoutingNeighborDto(final DeviceSerial deviceSerial, final String hostDeviceAddress, final String id, final long time) {
    super(deviceSerial, hostDeviceAddress, id, RoutingProtocol.OSPF, time);
  }

  public String getNeighborRouterId() {
    return neighborRouterId;
  }

  public void setNeighborRouterId(final String neighborRouterId) {
    this.neighborRouterId = neighborRouterId;
  }

  public OSPFNeighborState getNeighborState() {
    return neighborState;
  }

  public void setNeighborState(final OSPFNeighborState neighborState) {
    this.neighborState = neighborState;
  }

}
