package com.melritix.lanet.commons.core.device;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.IpAddress.IpAddressVersion;
import com.melritix.lanet.commons.domain.ip.Ipv6Address.FormatStyle;

import java.io.Serializable;

/**
 * Pairs an IP address with an optional display name. When sorted, unnamed addresses come before
 * named ones.
 */
public class IpAddressNameWrapper implements Comparable<IpAddressNameWrapper>, Serializable {

  private final IpAddress ipAddress;
  private final String mappedName;

  public IpAddressNameWrapper(IpAddress ipAddress) {
    checkNull(ipAddress);
    this.ipAddress = ipAddress;
    mappedName = null;
  }

  public IpAddressNameWrapper(IpAddress ipAddress, String mappedName) {
    checkNull(ipAddress);
    this.ipAddress = ipAddress;
    this.mappedName = mappedName;
  }

  public IpAddressVersion getVersion() {
    return ipAddress.getVersion();
  }

  public short getMaxBits() {
    return ipAddress.getMaxBits();
  }

  public String format() {
    return ipAddress.format();
  }

  public String format(FormatStyle formatStyle) {
    return ipAddress.format(formatStyle);
  }

  public boolean isIpv4Compatible() {
    return ipAddress.isIpv4Compatible();
  }

  public IpAddress getIpAddress() {
    return ipAddress;
  }

  public boolean hasMappedName() {
    return mappedName != null;
  }

  /**
   * @return the mapped name
   */
  public String getMappedName() {
    return mappedName;
  }

  @Override
  public int compareTo(IpAddressNameWrapper o) {
    // A null argument sorts before this instance.
    if (o == null) {
      return 1;
    }

    // Compare mapped names with highest precedence
    if (this.hasMappedName() && o.hasMappedName()) {
      // When both are named, names are compared ignoring case first, then case-sensitively; equal
      // names fall through to the address comparison below.
      int nameResult = this.getMappedName().compareToIgnoreCase(o.getMappedName());
      if (nameResult == 0) {
        nameResult = this.getMappedName().compareTo(o.getMappedName());
      }
      if (nameResult != 0) {
        return nameResult;
      }
    }
    if (this.hasMappedName() && !o.hasMappedName()) {
      return 1;
    }
    if (!this.hasMappedName() && o.hasMappedName()) {
      return -1;
    }

    // Compare IP addresses
    int result = this.getIpAddress().compareTo(o.getIpAddress());
    // Equal addresses are tie-broken by version with IPv4 before IPv6, rather than by the enum's
    // declaration order.
    if (result == 0) {

      // Compare versions only if addresses are equal we don't want the default comparaison
      // implementation of an enum it uses ordinals -> NOK
      if (this.getVersion().equals(o.getVersion())) {
        return result;
      }
      if (this.getVersion().equals(IpAddressVersion.IPV4)
          && o.getVersion().equals(IpAddressVersion.IPV6)) {
        // Ipv4 before Ipv6
        return -1;
      }
      return 1;
    }
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || !this.getClass().equals(obj.getClass())) {
      return false;
    }
    IpAddressNameWrapper other = (IpAddressNameWrapper) obj;
    // The name comparison here is case-sensitive and the address always matters.
    if (this.ipAddress.equals(other.getIpAddress())
        && this.hasMappedName() == other.hasMappedName()
        && (!this.hasMappedName()
            || (this.hasMappedName() && this.getMappedName().equals(other.getMappedName())))) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hash = 3;
    hash = 97 * hash + (this.ipAddress != null ? this.ipAddress.hashCode() : 0);
    hash = 97 * hash + (this.mappedName != null ? this.mappedName.hashCode() : 0);
    return hash;
  }

  @Override
  public String toString() {
    return "IpAddressNameWrapper [ipAddress=" + ipAddress + ", mappedName=" + mappedName + "]";
  }
}
