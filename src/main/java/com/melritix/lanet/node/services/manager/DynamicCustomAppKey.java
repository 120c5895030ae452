/*
 * Immutable cache key pairing an IP address with a port; two keys are equal only when both the
 * address and the port are equal.
 */
package com.melritix.lanet.node.services.manager;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class DynamicCustomAppKey implements Serializable {

  private final IpAddress ipAddress;
  private final int port;

  /**
   * The port is stored as given with no range check; only the address must be non-null.
   */
  public DynamicCustomAppKey(final IpAddress ipAddress, final int port) {
    ValidationUtils.checkNull(ipAddress);
    this.ipAddress = ipAddress;
    this.port = port;
  }

  public IpAddress getIpAddress() {
    return ipAddress;
  }

  public int getPort() {
    return port;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DynamicCustomAppKey that = (DynamicCustomAppKey) o;

    if (!ipAddress.equals(that.ipAddress)) {
      return false;
    }
    return port == that.port;
  }

  @Override
  public int hashCode() {
    int result = ipAddress.hashCode();
    // Combines the address hash and the port with the multiplier 31, matching the fields compared
    // in equals.
    result = 31 * result + port;
    return result;
  }
}
