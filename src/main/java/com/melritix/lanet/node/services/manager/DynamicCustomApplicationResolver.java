package com.melritix.lanet.node.services.manager;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.IpAddressPort;

/**
 * Resolve custom application name based on the application {@link IpAddress} and port.
 */
public interface DynamicCustomApplicationResolver {

  /**
   * Resolve custom application name based on the application {@link IpAddress} and port.
   *
   * @param appServerIp   the custom application's {@link IpAddress} instance
   * @param appServerPort the custom application's port
   * @return the custom application name instance or {@code null} if unresolved
   */
  String resolve(final IpAddress appServerIp, final int appServerPort);

  /**
   * Resolve custom application name based on the application {@link IpAddressPort}.
   *
   * @param appServerIpPort the custom application's {@link IpAddressPort} instance
   * @return the custom application name instance or {@code null} if unresolved
   */
  default String resolve(final IpAddressPort appServerIpPort) {
    // Rejects null, then resolves using the address and port carried by the IpAddressPort.
    ValidationUtils.checkNull(appServerIpPort);
    return resolve(appServerIpPort.getAddress(), appServerIpPort.getPort());
  }
}
