/*
 * Gathers, for one device, the EIGRP, OSPF and IS-IS neighbors found for it, plus one flag per
 * protocol that records whether polling that protocol failed. The lists default to an immutable
 * empty list and the flags default to false. A fresh instance therefore reads as having no
 * neighbors and no errors until setters replace the lists or raise the flags.
 */
package com.melritix.lanet.commons.remote.dto.routing;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class RoutingDeviceDto implements Serializable {

  private DeviceSerial deviceSerial;
  private String deviceName;
  /**
   * Collections.emptyList() is immutable, so before any setter runs, adding to the list returned
   * by a getter throws UnsupportedOperationException. To fill in neighbors, pass a whole list to
   * the setter.
   */
  private List<EIGRPRoutingNeighborDto> eigrpNeighbors = Collections.emptyList();
  private List<OSPFRoutingNeighborDto> ospfNeighbors = Collections.emptyList();
  private List<ISISRoutingNeighborDto> isisNeighbors = Collections.emptyList();

  /**
   * Each flag is independent of its list. An empty list can mean that polling failed or that no
   * neighbors exist, and only the flag tells the two apart.
   */
  private boolean eigrpPollError = false;
  private boolean ospfPollError = false;
  private boolean isisPollError = false;

  public RoutingDeviceDto(final DeviceSerial deviceSerial) {
    this.deviceSerial = deviceSerial;
  }

  public DeviceSerial getDeviceSerial() {
    return deviceSerial;
  }

  public void setDeviceSerial(final DeviceSerial deviceSerial) {
    this.deviceSerial = deviceSerial;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(final String deviceName) {
    this.deviceName = deviceName;
  }

  public List<EIGRPRoutingNeighborDto> getEIGRPNeighbors() {
    return eigrpNeighbors;
  }

  /**
   * Stores the caller's list reference as given, with no copy and no null check.
   */
  public void setEIGRPNeighbors(final List<EIGRPRoutingNeighborDto> eigrpNeighbors) {
    this.eigrpNeighbors = eigrpNeighbors;
  }

  public List<OSPFRoutingNeighborDto> getOSPFeighbors() {
    return ospfNeighbors;
  }

  public void setOSPFNeighbors(final List<OSPFRoutingNeighborDto> ospfNeighbors) {
    this.ospfNeighbors = ospfNeighbors;
  }

  public void setISISNeighbors(final List<ISISRoutingNeighborDto> isisNeighbors) {
    this.isisNeighbors = isisNeighbors;
  }

  public List<ISISRoutingNeighborDto> getISISNeighbors() {
    return isisNeighbors;
  }

  public boolean isOspfPollError() {
    return ospfPollError;
  }

  public void setOspfPollError(final boolean ospfPollError) {
    this.ospfPollError = ospfPollError;
  }

  public boolean isIsisPollError() {
    return isisPollError;
  }

  public void setIsisPollError(final boolean isisPollError) {
    this.isisPollError = isisPollError;
  }

  public boolean isEigrpPollError() {
    return eigrpPollError;
  }

  public void setEigrpPollError(final boolean eigrpPollError) {
    this.eigrpPollError = eigrpPollError;
  }

  /**
   * Calls getSerialString() on deviceSerial, so toString throws NullPointerException when the
   * serial was constructed or set as null. Each neighbor list prints through its own toString.
   */
  @Override
  public String toString() {
    return getClass().getSimpleName() +
            "[deviceSerial=" + getDeviceSerial().getSerialString() +
            ", deviceName=" + getDeviceName() +
            ", eigrpNeighbors=" + getEIGRPNeighbors() +
            ", ospfNeighbors=" + getOSPFeighbors() +
            ", isisNeighbors=" + getISISNeighbors() +
            ", eigrpPollError=" + isEigrpPollError() +
            ", ospfPollError=" + isOspfPollError() +
            ", isisPollError=" + isIsisPollError() +
            "]";
  }

}
