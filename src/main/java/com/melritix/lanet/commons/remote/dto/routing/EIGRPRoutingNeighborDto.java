/*
 * Adds EIGRP timing and counter fields to a RoutingNeighborDto whose protocol the constructor
 * fixes to EIGRP. The counters start at zero and the up time starts at null, and all of them are
 * filled in later through setters. Equality, hashing and text form all defer to the superclass.
 */
package com.melritix.lanet.commons.remote.dto.routing;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.io.Serializable;

public class EIGRPRoutingNeighborDto extends RoutingNeighborDto implements Serializable {

  private int holdTime;
  private String upTime;
  private int srtt;
  private int rto;
  private int qCount;
  private int seqNum;

  /**
   * The protocol is not a parameter because every instance of this class is an EIGRP neighbor.
   */
  public EIGRPRoutingNeighborDto(final DeviceSerial deviceSerial, final String hostDeviceAddress, final String id, final long time) {
    super(deviceSerial, hostDeviceAddress, id, RoutingProtocol.EIGRP, time);
  }

  public int getHoldTime() {
    return holdTime;
  }

  public void setHoldTime(final int holdTime) {
    this.holdTime = holdTime;
  }

  public String getUpTime() {
    return upTime;
  }

  public void setUpTime(final String upTime) {
    this.upTime = upTime;
  }

  public int getSrtt() {
    return srtt;
  }

  public void setSrtt(final int srtt) {
    this.srtt = srtt;
  }

  public int getRto() {
    return rto;
  }

  public void setRto(final int rto) {
    this.rto = rto;
  }

  public int getqCount() {
    return qCount;
  }

  public void setqCount(final int qCount) {
    this.qCount = qCount;
  }

  public int getSeqNum() {
    return seqNum;
  }

  public void setSeqNum(final int seqNum) {
    this.seqNum = seqNum;
  }

  /**
   * Requires the exact runtime class, so a subclass instance never equals this one. None of the
   * EIGRP fields are compared, so two instances that differ only in these counters are equal if
   * the superclass says so.
   */
  @Override
  public boolean equals(final Object object) {
    if (object == null || object.getClass() != EIGRPRoutingNeighborDto.class) {
      return false;
    }
    return super.equals(object);
  }

  /**
   * Delegates to the superclass so that the hash matches equals, which also ignores the EIGRP
   * fields.
   */
  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public String toString() {
    return super.toString();
  }
}
