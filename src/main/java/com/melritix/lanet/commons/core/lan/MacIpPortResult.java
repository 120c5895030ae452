/*
 * Holds one immutable, serializable result tying a MAC address to an interface, the IP addresses
 * seen for it through ARP, and an optional VLAN index. The constructor fixes all state, and
 * equals, hashCode and toString derive only from those four values.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.device.FullInterfaceId;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class MacIpPortResult implements Serializable {

  private final MacAddress macAddress;
  private final FullInterfaceId interfaceId;
  private final Set<IpAddress> arpIpAddresses;
  private final Short vlanIndex;

  /**
   * MAC and interface must be non-null; the ARP addresses and the VLAN index may be null.
   */
  public MacIpPortResult(MacAddress macAddress, FullInterfaceId interfaceId, Set<IpAddress> arpIpAddresses, Short vlanIndex) {
    ValidationUtils.checkNull(macAddress);
    ValidationUtils.checkNull(interfaceId);

    this.macAddress = macAddress;
    this.interfaceId = interfaceId;
    // A null ARP set becomes an empty set, so getters and equals never meet null here; otherwise
    // the set is copied in iteration order and wrapped unmodifiable, so later changes to the
    // caller's set do not reach this object.
    if (arpIpAddresses == null) {
      this.arpIpAddresses = Collections.emptySet();
    }
    else {
      this.arpIpAddresses = Collections.unmodifiableSet(new LinkedHashSet<>(arpIpAddresses));
    }
    this.vlanIndex = vlanIndex;
  }

  public MacAddress getMacAddress() {
    return macAddress;
  }

  public FullInterfaceId getInterfaceId() {
    return interfaceId;
  }

  public Set<IpAddress> getArpIpAddresses() {
    return arpIpAddresses;
  }

  public Short getVlanIndex() {
    return vlanIndex;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Uses getClass rather than instanceof, so a subclass instance never equals a base instance.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final MacIpPortResult other = (MacIpPortResult) obj;
    // ARP sets compare as sets, ignoring order; the VLAN index is compared null-safely, so two
    // null VLANs match.
    return (this.getMacAddress().equals(other.getMacAddress())
        && this.getInterfaceId().equals(other.getInterfaceId())
        && this.getArpIpAddresses().equals(other.getArpIpAddresses())
        && Objects.equals(this.getVlanIndex(), other.getVlanIndex()));
  }

  @Override
  public int hashCode() {
    // Combines the same four fields as equals with multiplier 59, so equal objects get equal
    // hashes.
    int hash = 7;
    hash = 59 * hash + (this.macAddress != null ? this.macAddress.hashCode() : 0);
    hash = 59 * hash + (this.interfaceId != null ? this.interfaceId.hashCode() : 0);
    hash = 59 * hash + (this.arpIpAddresses != null ? this.arpIpAddresses.hashCode() : 0);
    hash = 59 * hash + (this.vlanIndex != null ? this.vlanIndex.hashCode() : 0);
    return hash;
  }

  @Override
  public String toString() {
    StringBuilder string = new StringBuilder("MacIpPortResult[");
    string.append("macAddress=");
    string.append(this.getMacAddress().format(MacAddress.Format.DOT));
    string.append(", interfaceId=").append(this.getInterfaceId());
    string.append(", arpIpAddresses=(");
    // Addresses are joined with ", " inside parentheses, so an empty set prints as ().
    Iterator<IpAddress> iterator = this.arpIpAddresses.iterator();
    while (iterator.hasNext()) {
      string.append(iterator.next().format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
      if (iterator.hasNext()) {
        string.append(", ");
      }
    }
    string.append("), vlanIndex=").append(this.getVlanIndex());
    string.append("]");
    return string.toString();
  }

}
