/*
 * Disabled dynamic custom application manager: additions are dropped, closing does nothing, and
 * every lookup resolves to null.
 */
package com.melritix.lanet.node.services.manager;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

public class NodeDisabledDynamicCustomApplicationManager implements DynamicCustomApplicationManager {

  @Override
  public void addOrUpdate(final IpAddress ipAddress, final int port, final String serverName) {

  }

  @Override
  public String resolve(final IpAddress appServerIp, final int appServerPort) {
    return null;
  }

  @Override
  public void close() {

  }
}
