package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Container for a device interface name, IP address, and subnet mask.
 */
@Immutable
public class InterfaceInfo implements Serializable {

  private final String interfaceName;
  private final String interfaceAbbreviation;
  private final IpAddress ipAddress;
  private final IpAddress subnetMask;

  /**
   * Constructs an InterfaceInfo instance using the given interfaceName for both the interface name
   * and interfaceAbbreviation.
   *
   * @param interfaceName the interface's name.
   * @param ipAddress     the interface's IP address
   * @param subnetMask    the subnet mask for the given IP address
   */
  public InterfaceInfo(String interfaceName, IpAddress ipAddress, IpAddress subnetMask) {
    // The abbreviation defaults to the full name, not to the result of
    // InterfaceAbbreviation.abbreviate.
    this(interfaceName, interfaceName, ipAddress, subnetMask);
  }

  /**
   * Constructs an InterfaceInfo instance.
   *
   * @param interfaceName         the interface's name.
   * @param interfaceAbbreviation the interface's abbreviated name.
   * @param ipAddress             the interface's IP address
   * @param subnetMask            the subnet mask for the given IP address
   */
  public InterfaceInfo(String interfaceName, String interfaceAbbreviation, IpAddress ipAddress, IpAddress subnetMask) {
    // Only the name is validated. The abbreviation, address and mask may be null, and the getters
    // below handle a null address or mask.
    ValidationUtils.checkEmptyString(interfaceName);
    this.interfaceName = interfaceName;
    this.interfaceAbbreviation = interfaceAbbreviation;
    this.ipAddress = ipAddress;
    this.subnetMask = subnetMask;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(interfaceName)
            ^ Objects.hashCode(interfaceName)
            ^ Objects.hashCode(ipAddress)
            ^ Objects.hashCode(subnetMask);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    // Checked with instanceof, not getClass, so a subclass instance passes this check.
    // InterfaceInfoV3 calls this method from its own equals.
    if (!(obj instanceof InterfaceInfo)) {
      return false;
    }

    InterfaceInfo iInfo = (InterfaceInfo) obj;

    return Objects.equals(interfaceName, iInfo.interfaceName)
            && Objects.equals(interfaceAbbreviation, iInfo.interfaceAbbreviation)
            && Objects.equals(ipAddress, iInfo.ipAddress)
            && Objects.equals(subnetMask, iInfo.subnetMask);
  }

  @Override
  public String toString() {
    return new StringBuilder()
            .append("[interfaceName: ")
            .append(interfaceName)
            .append(" interfaceAbbreviation: ")
            .append(interfaceAbbreviation)
            .append(" ipAddress: ")
            .append(ipAddress)
            .append(" ipMask: ")
            .append(subnetMask)
            .append("]")
            .toString();
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  public String getInterfaceAbbreviation() {
    return interfaceAbbreviation;
  }

  public IpAddress getIpAddress() {
    return ipAddress;
  }

  /**
   * Returns null, not an empty string, when there is no address.
   */
  public String getIpAddressString() {
    return (ipAddress != null) ? ipAddress.format() : null;
  }

  public IpAddress getSubnetMask() {
    return subnetMask;
  }

  public String getSubnetMaskString() {
    return (subnetMask != null) ? subnetMask.format() : null;
  }

  /**
   * Yields a subnet only when both the address and the mask are IPv4 addresses. Any other
   * combination, or a missing value, gives null.
   */
  public Ipv4Subnet getSubnet() {
    return (ipAddress != null && subnetMask != null && ipAddress instanceof Ipv4Address && subnetMask instanceof Ipv4Address)
            ? Ipv4Subnet.forAddressAndMask((Ipv4Address) ipAddress, (Ipv4Address) subnetMask)
            : null;
  }
}
