/*
 * Holds IS-IS neighbor details on top of a RoutingNeighborDto whose protocol the constructor fixes
 * to IS_IS. State, system type and usage are stored as the enums that decode their integer codes,
 * and the last update is stored as SNMP4J TimeTicks. Every field starts null or zero and is filled
 * in after construction through its setter. equals and hashCode are not overridden here, so the
 * superclass versions apply and ignore these fields.
 */
package com.melritix.lanet.commons.remote.dto.routing;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.io.Serializable;

import org.snmp4j.smi.TimeTicks;

public class ISISRoutingNeighborDto extends RoutingNeighborDto implements Serializable {

  /**
   * Read and written through getSystemId and setSystemId, not through accessors named after the
   * field.
   */
  private String neighborSystemId;
  private ISISNeighborState neighborState;
  private String snpaAddress;
  private ISISNeighborSystemType neighborType;
  private ISISNeighborTypeUsage neighborUsage;
  /**
   * SNMP TimeTicks count hundredths of a second, so a value of 500 means five seconds.
   */
  private TimeTicks lastUpdate;
  private long holdTimer;
  private String ipAddress;

  public ISISRoutingNeighborDto(final DeviceSerial deviceSerial, final String hostDeviceAddress, final String id, final long time) {
    super(deviceSerial, hostDeviceAddress, id, RoutingProtocol.IS_IS, time);
  }

  public String getSystemId() {
    return neighborSystemId;
  }

  /**
   * The argument is stored in neighborSystemId.
   */
  public void setSystemId(final String neighborRouterId) {
    this.neighborSystemId = neighborRouterId;
  }

  public ISISNeighborState getNeighborState() {
    return neighborState;
  }

  public void setNeighborState(final ISISNeighborState neighborState) {
    this.neighborState = neighborState;
  }

  public String getSnpaAddress() {
    return snpaAddress;
  }

  public void setSnpaAddress(final String snpaAddress) {
    this.snpaAddress = snpaAddress;
  }

  public ISISNeighborSystemType getNeighborType() {
    return neighborType;
  }

  public void setNeighborType(final ISISNeighborSystemType neighborType) {
    this.neighborType = neighborType;
  }

  public ISISNeighborTypeUsage getNeighborUsage() {
    return neighborUsage;
  }

  public void setNeighborUsage(final ISISNeighborTypeUsage neighborUsage) {
    this.neighborUsage = neighborUsage;
  }

  public TimeTicks getLastUpdate() {
    return lastUpdate;
  }

  public void setLastUpdate(final TimeTicks lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  public long getHoldTimer() {
    return holdTimer;
  }

  public void setHoldTimer(final long holdTimer) {
    this.holdTimer = holdTimer;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(final String ipAddress) {
    this.ipAddress = ipAddress;
  }

}
