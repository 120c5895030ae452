/*
 * Creates the IP SLA system test manager on top of the config manager and publishes it as a
 * service. The first sids list in the constructor names the id that doStart reads with get, and
 * the second names the id it registers. doStop is empty, so nothing here releases the manager.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestManagerService;
import com.melritix.lanet.server.core.ipsla.IpSlaSystemTestManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public final class IpSlaSystemTestManagerActivator extends AutoBundleActivator {

  public IpSlaSystemTestManagerActivator() {
    super(sids(ServerServicesSids.CONFIG_MANAGER_SID), sids(ServerServicesSids.IPSLA_SYSTEM_TEST_MANAGER_SID));
  }

  private IpSlaSystemTestManagerService ipslaTestManager;

  @Override
  public void doStart(final BundleContext context) throws Exception {
    final SdfConfigManager configManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
    // The implementation is held only in this field; no later call reads it or shuts it down.
    ipslaTestManager = new IpSlaSystemTestManagerImpl(configManager);
    register(ipslaTestManager, ServerServicesSids.IPSLA_SYSTEM_TEST_MANAGER_SID);
  }

  @Override
  public void doStop(final BundleContext context) throws Exception {
  }
}
