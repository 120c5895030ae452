/*
 * Immutable, serializable snapshot of one interface at a timestamp: its InterfaceId (device serial
 * plus interface name), selection flag, index, bandwidth, interface type and LAN port type. Both
 * constructors replace a null type with UNKNOWN and a null port type with OTHER, so those getters
 * never return null. equals compares every field, while equalsIgnoreTimestamp drops only the
 * timestamp so two snapshots can be compared for a change in anything else. hashCode is computed
 * once and cached.
 */
package com.melritix.lanet.commons.core.device;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.domain.device.InterfaceType;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class HistoricalInterfaceInfo implements Serializable {

  /**
   * The factory assigns ACCESS_PORT to access-port indexes, TRUNK_PORT to trunking indexes with at
   * least one VLAN, and OTHER to everything else, including every virtual-device interface.
   */
  public enum LanPortType implements Serializable {
    OTHER,
    TRUNK_PORT,
    ACCESS_PORT
  }

  private final long timestamp;
  /**
   * Holds both the device serial and the interface name; getInterfaceName reads the name back from
   * it.
   */
  private final InterfaceId interfaceId;
  private final boolean isSelectedInterface;
  private final long interfaceIndex;
  private final long bandwidth;
  private final InterfaceType type;
  private final LanPortType lanPortType;
  /**
   * Zero means not yet computed; volatile lets a hash cached by one thread be seen by others, and
   * a race only recomputes the same value.
   */
  private volatile int hashCode = 0;

  /**
   * Builds the InterfaceId from serial and name, both of which must be non-null.
   */
  public HistoricalInterfaceInfo(
      long timestamp,
      DeviceSerial deviceSerial,
      String interfaceName,
      boolean isSelectedInterface,
      long interfaceIndex,
      long bandwidth,
      InterfaceType type,
      LanPortType lanPortType) {
    checkNull(deviceSerial);
    checkNull(interfaceName);
    this.timestamp = timestamp;
    this.interfaceId = new InterfaceId(deviceSerial, interfaceName);
    this.isSelectedInterface = isSelectedInterface;
    this.interfaceIndex = interfaceIndex;
    this.bandwidth = bandwidth;
    this.type = type != null ? type : InterfaceType.UNKNOWN;
    this.lanPortType = lanPortType != null ? lanPortType : LanPortType.OTHER;
  }

  /**
   * Takes an already-built InterfaceId; only that id is null-checked, type and port type still get
   * defaults.
   */
  public HistoricalInterfaceInfo(
      long timestamp,
      InterfaceId interfaceId,
      boolean isSelectedInterface,
      long interfaceIndex,
      long bandwidth,
      InterfaceType type,
      LanPortType lanPortType) {
    checkNull(interfaceId);
    this.timestamp = timestamp;
    this.interfaceId = interfaceId;
    this.isSelectedInterface = isSelectedInterface;
    this.interfaceIndex = interfaceIndex;
    this.bandwidth = bandwidth;
    this.type = type != null ? type : InterfaceType.UNKNOWN;
    this.lanPortType = lanPortType != null ? lanPortType : LanPortType.OTHER;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public InterfaceId getInterfaceId() {
    return interfaceId;
  }

  public String getInterfaceName() {
    return interfaceId.getInterfaceName();
  }

  public boolean isSelectedInterface() {
    return isSelectedInterface;
  }

  public long getInterfaceIndex() {
    return interfaceIndex;
  }

  /**
   * @return the bandwidth in bit/s
   */
  public long getBandwidth() {
    return bandwidth;
  }

  public InterfaceType getType() {
    return type;
  }

  public LanPortType getLanPortType() {
    return lanPortType;
  }

  /**
   * Equal only when all seven fields match; bandwidth goes through Objects.equals, which boxes
   * both longs but compares the same values as ==.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final HistoricalInterfaceInfo other = (HistoricalInterfaceInfo) obj;
    return this.getInterfaceId().equals(other.getInterfaceId())
        && this.getTimestamp() == other.getTimestamp()
        && this.isSelectedInterface() == other.isSelectedInterface()
        && this.getInterfaceIndex() == other.getInterfaceIndex()
        && Objects.equals(this.getBandwidth(), other.getBandwidth())
        && this.getType() == other.getType()
        && this.getLanPortType() == other.getLanPortType();
  }

  /**
   * Not matched by hashCode, which includes the timestamp, so two objects equal here can still
   * hash differently and cannot share a hash-based lookup on this basis.
   */
  public boolean equalsIgnoreTimestamp(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final HistoricalInterfaceInfo other = (HistoricalInterfaceInfo) obj;
    return this.getInterfaceId().equals(other.getInterfaceId())
        && this.isSelectedInterface() == other.isSelectedInterface()
        && this.getInterfaceIndex() == other.getInterfaceIndex()
        && Objects.equals(this.getBandwidth(), other.getBandwidth())
        && this.getType() == other.getType()
        && this.getLanPortType() == other.getLanPortType();
  }

  @Override
  public int hashCode() {
    // A hash that happens to be 0 is recomputed on each call, giving the same result.
    if (this.hashCode == 0) {
      int hash = 5;
      // Folds the long into an int by XORing its high and low halves, as Long.hashCode does; for
      // example 0x100000001 gives 1 ^ 1 = 0.
      hash = 97 * hash + (int) (this.timestamp ^ (this.timestamp >>> 32));
      hash = 97 * hash + Objects.hashCode(this.interfaceId);
      hash = 97 * hash + (this.isSelectedInterface ? 1 : 0);
      hash = 97 * hash + (int) (this.interfaceIndex ^ (this.interfaceIndex >>> 32));
      hash = 97 * hash + (int) (this.bandwidth ^ (this.bandwidth >>> 32));
      hash = 97 * hash + (this.type != null ? this.type.hashCode() : 0);
      hash = 97 * hash + (this.lanPortType != null ? this.lanPortType.hashCode() : 0);
      this.hashCode = hash;
    }
    return this.hashCode;
  }

  @Override
  public String toString() {
    // The bandwidth is printed with a bps suffix, matching the bit-per-second unit of
    // getBandwidth.
    return getClass().getSimpleName()
        + "[timestamp="
        + getTimestamp()
        + ", interfaceId="
        + getInterfaceId()
        + ", isSelectedInterface="
        + isSelectedInterface()
        + ", interfaceIndex="
        + getInterfaceIndex()
        + ", bandwidth="
        + getBandwidth()
        + "bps"
        + ", type="
        + getType()
        + ", lanPortType="
        + getLanPortType()
        + "]";
  }
}
