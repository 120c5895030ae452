/*
 * Creates an InternetProxyManager with no service dependencies and registers it on start. On stop
 * it shuts the manager down and clears it.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class InternetProxyActivator extends AutoBundleActivator {

  /** Bundle services */
  private InternetProxyManager manager;

  public InternetProxyActivator() {
    super(
        sids(),
        sids(ServerServicesSids.INTERNET_PROXY_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    // Create manager
    manager = new InternetProxyManager();
    // Register manager
    register(manager, ServerServicesSids.INTERNET_PROXY_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Shutdown manager
    manager.shutdown();
    // Clearing the field means the next doStart builds a new manager instead of reusing this one.
    manager = null;
  }
}
