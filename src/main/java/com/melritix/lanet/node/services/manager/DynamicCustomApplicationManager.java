package com.melritix.lanet.node.services.manager;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

/**
 * Manage dynamic custom application associations in DynamicCustomAppCache.
 */
public interface DynamicCustomApplicationManager extends DynamicCustomApplicationResolver {

  /**
   * Add or update the custom application name mapped to the given IpAddress and port.
   *
   * @param ipAddress the custom application's {@link IpAddress} instance
   * @param port      the custom application's port
   * @param appName   the custom application's name
   */
  void addOrUpdate(final IpAddress ipAddress, final int port, final String appName);

  /**
   * Close the cache and release resources.
   */
  void close();
}
