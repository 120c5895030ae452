/*
 * Immutable, serializable description of how one MAC address on one VLAN is forwarded at a port:
 * the port itself plus a from-connection and a to-connection, either of which may be absent.
 * Instances come only from the nested builder, which fixes the three required values and lets the
 * two connections be set, changed or copied before build. The private constructor requires a
 * present to-connection to start at the forwarding port. The device is read from the port rather
 * than stored on its own.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.DirectionalFullInterDeviceInterfaceIdConnection;
import com.melritix.lanet.commons.domain.device.FullInterfaceId;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class MacForwardingPath implements Serializable {
  private final MacAddress macAddress;
  private final short vlanIndex;
  private final FullInterfaceId forwardingPortId;
  private final DirectionalFullInterDeviceInterfaceIdConnection forwardingFromConnection;
  private final DirectionalFullInterDeviceInterfaceIdConnection forwardingToConnection;

  /**
   * The parameter forwardingPortId_otherEnd becomes forwardingPortId; both connections may be
   * null, which the hasForwarding...Connection methods report.
   */
  private MacForwardingPath(MacAddress macAddress, short vlanIndex,
          FullInterfaceId forwardingPortId_otherEnd,
          DirectionalFullInterDeviceInterfaceIdConnection fromConnection,
          DirectionalFullInterDeviceInterfaceIdConnection toConnection) {
    ValidationUtils.checkNull(macAddress);
    ValidationUtils.checkNull(forwardingPortId_otherEnd);

    // A to-connection must begin at this port, so its getInterfaceId1 has to equal
    // forwardingPortId; a mismatch throws IllegalArgumentException with no message, while the
    // from-connection is not checked at all.
    if (toConnection != null &&
            !forwardingPortId_otherEnd.equals(toConnection.getInterfaceId1())) {
      throw new IllegalArgumentException();
    }

    this.macAddress = macAddress;
    this.vlanIndex = vlanIndex;
    this.forwardingPortId = forwardingPortId_otherEnd;
    this.forwardingFromConnection = fromConnection;
    this.forwardingToConnection = toConnection;
  }

  /**
   * Derived from the port, so the device is always the one owning forwardingPortId.
   */
  public DeviceSerial getDeviceSerial() {
    return forwardingPortId.getDeviceSerial();
  }

  public MacAddress getMacAddress() {
    return macAddress;
  }

  public short getVlanIndex() {
    return vlanIndex;
  }

  public FullInterfaceId getForwardingPortId() {
    return forwardingPortId;
  }

  public DirectionalFullInterDeviceInterfaceIdConnection getForwardingFromConnection() {
    return forwardingFromConnection;
  }

  public boolean hasForwardingFromConnection() {
    return forwardingFromConnection != null;
  }

  public DirectionalFullInterDeviceInterfaceIdConnection getForwardingToConnection() {
    return forwardingToConnection;
  }

  public boolean hasForwardingToConnection() {
    return forwardingToConnection != null;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    final MacForwardingPath other = (MacForwardingPath) obj;
    // Connections use Objects.equals because either may be null; the device serial is compared
    // too, though it already follows from the port ID.
    return getDeviceSerial().equals(other.getDeviceSerial())
            && getMacAddress().equals(other.getMacAddress())
            && getVlanIndex() == other.getVlanIndex()
            && getForwardingPortId().equals(other.getForwardingPortId())
            && Objects.equals(getForwardingFromConnection(), other.getForwardingFromConnection())
            && Objects.equals(getForwardingToConnection(), other.getForwardingToConnection());
  }

  @Override
  public int hashCode() {
    int hash = 5;

    // Factor 79 over the five stored fields; the device serial is left out since it comes from
    // forwardingPortId, which is already hashed.
    hash = 79 * hash + (this.macAddress != null ? this.macAddress.hashCode() : 0);
    hash = 79 * hash + this.vlanIndex;
    hash = 79 * hash + (this.forwardingPortId != null ? this.forwardingPortId.hashCode() : 0);
    hash = 79 * hash + (this.forwardingFromConnection != null ? this.forwardingFromConnection.hashCode() : 0);
    hash = 79 * hash + (this.forwardingToConnection != null ? this.forwardingToConnection.hashCode() : 0);
    return hash;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    // The MAC is printed in DASH format, and a null connection prints as the text null.
    sb.append("MacForwardingPath[")
      .append("macAddress=").append(getMacAddress().format(MacAddress.Format.DASH))
      .append(", vlanIndex=").append(getVlanIndex())
      .append(", forwardingPortId=").append(getForwardingPortId())
      .append(", forwardingFromConnection=").append(getForwardingFromConnection())
      .append(", forwardingToConnection=").append(getForwardingToConnection())
      .append("]");

    return sb.toString();
  }

  /**
   * Mutable builder: MAC, VLAN and port are fixed at creation and the connections are set later;
   * the to-connection check runs only in build.
   */
  public static class MacForwardingPathBuilder {
    private final MacAddress macAddress;
    private final short vlanIndex;
    private final FullInterfaceId forwardingPortId;
    private DirectionalFullInterDeviceInterfaceIdConnection forwardingFromConnection;
    private DirectionalFullInterDeviceInterfaceIdConnection forwardingToConnection;

    public MacForwardingPathBuilder(MacAddress macAddress, short vlanIndex, FullInterfaceId forwardingPortId) {
      ValidationUtils.checkNull(macAddress);
      ValidationUtils.checkNull(forwardingPortId);

      this.macAddress = macAddress;
      this.vlanIndex = vlanIndex;
      this.forwardingPortId = forwardingPortId;
    }

    /**
     * Copies the references to the connections, not the connection objects, so the copy can then
     * be given other connections without changing this builder.
     */
    public MacForwardingPathBuilder copy() {
      MacForwardingPathBuilder copiedBuilder = new MacForwardingPathBuilder(macAddress, vlanIndex, forwardingPortId);

      copiedBuilder.setForwardingFromConnection(this.forwardingFromConnection);
      copiedBuilder.setForwardingToConnection(this.forwardingToConnection);

      return copiedBuilder;
    }

    public MacAddress getMacAddress() {
      return macAddress;
    }

    public short getVlanIndex() {
      return vlanIndex;
    }

    public FullInterfaceId getForwardingPortId() {
      return forwardingPortId;
    }

    public DirectionalFullInterDeviceInterfaceIdConnection getForwardingFromConnection() {
      return forwardingFromConnection;
    }

    public DirectionalFullInterDeviceInterfaceIdConnection getForwardingToConnection() {
      return forwardingToConnection;
    }

    public void setForwardingFromConnection(DirectionalFullInterDeviceInterfaceIdConnection forwardingFromConnection) {
      this.forwardingFromConnection = forwardingFromConnection;
    }

    public void setForwardingToConnection(DirectionalFullInterDeviceInterfaceIdConnection forwardingToConnection) {
      this.forwardingToConnection = forwardingToConnection;
    }

    /**
     * Can be called repeatedly; each call makes a new path from the current connection values and
     * throws IllegalArgumentException if the to-connection does not start at the port.
     */
    public MacForwardingPath build() {
      return new MacForwardingPath(macAddress, vlanIndex, forwardingPortId, forwardingFromConnection, forwardingToConnection);
    }
  }

}
