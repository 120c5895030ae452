/*
 * Immutable per-port spanning-tree record: the port's base number, priority and state, plus the
 * root bridge, designated bridge and designated port number it reports. It only holds the values
 * passed to the constructor and exposes them through getters, and StpVlanDataDto keeps an ordered
 * list of these for each VLAN. equals and hashCode both use all six fields.
 */
package com.melritix.lanet.commons.remote.dto.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.lan.StpPortState;
import com.melritix.lanet.commons.domain.lan.BridgeId;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Value Object representing the STP port data for this port
 */
@Immutable
public class StpPortDataDto implements Serializable {
  private final long basePortNumber;
  private final short stpPortPriority;
  private final StpPortState stpPortState;
  private final BridgeId rootBridgeId;
  private final BridgeId designatedBridgeId;
  private final long designatedBridgePortNumber;

  /**
   * The three object arguments go through ValidationUtils.checkNull before any field is assigned,
   * while the numeric fields take any value, including zero or negative ones.
   */
  public StpPortDataDto(long basePortNumber, short stpPortPriority, StpPortState stpPortState, BridgeId rootBridgeId, BridgeId designatedBridgeId, long designatedBridgePortNumber) {
    ValidationUtils.checkNull(stpPortState);
    ValidationUtils.checkNull(rootBridgeId);
    ValidationUtils.checkNull(designatedBridgeId);

    this.basePortNumber = basePortNumber;
    this.stpPortPriority = stpPortPriority;
    this.stpPortState = stpPortState;
    this.rootBridgeId = rootBridgeId;
    this.designatedBridgeId = designatedBridgeId;
    this.designatedBridgePortNumber = designatedBridgePortNumber;
  }

  public BridgeId getDesignatedBridgeId() {
    return designatedBridgeId;
  }

  public BridgeId getRootBridgeId() {
    return rootBridgeId;
  }

  public long getDesignatedBridgePortNumber() {
    return designatedBridgePortNumber;
  }

  public long getBasePortNumber() {
    return basePortNumber;
  }

  public short getStpPortPriority() {
    return stpPortPriority;
  }

  public StpPortState getStpPortState() {
    return stpPortState;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final StpPortDataDto other = (StpPortDataDto) obj;
    // Port state is compared by reference with ==, whereas both bridge ids are compared with
    // equals, so two equal instances hold the very same state object.
    return this.getBasePortNumber() == other.getBasePortNumber()
            && this.getStpPortPriority() == other.getStpPortPriority()
            && this.getStpPortState() == other.getStpPortState()
            && this.getRootBridgeId().equals(other.getRootBridgeId())
            && this.getDesignatedBridgeId().equals(other.getDesignatedBridgeId())
            && this.getDesignatedBridgePortNumber() == other.getDesignatedBridgePortNumber();
  }

  @Override
  public int hashCode() {
    int hash = 7;
    // Each long is folded to an int by XORing its upper and lower 32 bits, so port number 1 and
    // port number 4294967296 both contribute 1 here.
    hash = 97 * hash + (int) (this.basePortNumber ^ (this.basePortNumber >>> 32));
    // The short priority is widened and added as is, so a negative priority lowers the running
    // hash rather than being masked to a positive value.
    hash = 97 * hash + this.stpPortPriority;
    hash = 97 * hash + (this.stpPortState != null ? this.stpPortState.hashCode() : 0);
    hash = 97 * hash + Objects.hashCode(this.rootBridgeId);
    hash = 97 * hash + Objects.hashCode(this.designatedBridgeId);
    hash = 97 * hash + (int) (this.designatedBridgePortNumber ^ (this.designatedBridgePortNumber >>> 32));
    return hash;
  }

  @Override
  public String toString() {
    return "StpPortDataDto[" +
            "basePortNumber=" + basePortNumber +
            ", stpPortPriority=" + stpPortPriority +
            ", stpPortState=" + stpPortState +
            ", rootBridgeId=" + rootBridgeId +
            ", designatedBridgeId=" + designatedBridgeId +
            ", designatedBridgePortNumber=" + designatedBridgePortNumber + "]";
  }

}
