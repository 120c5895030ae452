/*
 * Holds one row pairing an interface index with an IP address and its netmask, so the row can be
 * looked up by index through IfIndexKeyed. All three values are set once in the constructor and
 * only read afterwards. Equality and hashing cover every field, so rows can be kept in sets or
 * used as map keys.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class IpAddrTableEntry implements IfIndexKeyed {
  private final int ifIndex;
  private final IpAddress ipAddress;
  private final IpAddress netMask;

  public IpAddrTableEntry(int ifIndex, IpAddress ipAddress, IpAddress netMask) {
    this.ifIndex = ifIndex;
    this.ipAddress = ipAddress;
    this.netMask = netMask;
  }

  @Override
  public int getIfIndex() {
    return this.ifIndex;
  }

  public IpAddress getIpAddress() {
    return this.ipAddress;
  }

  public IpAddress getNetMask() {
    return this.netMask;
  }

  @Override
  public String toString() {
    return "IpAddrEntry [ifIndex=" + this.ifIndex + ", ipAddress=" + this.ipAddress + ", netMask=" + this.netMask + "]";
  }

  /**
   * Two rows are equal only when they are the same class and have the same index, address and
   * mask; Objects.equals lets a null address or mask match another null.
   */
  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    if((obj == null) || (this.getClass() != obj.getClass())) {
      return false;
    }
    final IpAddrTableEntry other = (IpAddrTableEntry) obj;
    return  this.getIfIndex() == other.getIfIndex()
        && Objects.equals(this.getIpAddress(), other.getIpAddress())
        && Objects.equals(this.getNetMask(), other.getNetMask());
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 89 * hash + this.ifIndex;
    hash = 89 * hash + Objects.hashCode(this.ipAddress);
    hash = 89 * hash + Objects.hashCode(this.netMask);
    return hash;
  }
}
