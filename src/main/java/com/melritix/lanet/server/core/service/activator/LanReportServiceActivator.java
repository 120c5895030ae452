/*
 * Builds the LAN report service from the historical device info, server node distribution and user
 * account services, and publishes it under the LAN report id. The three ids listed in the
 * constructor are exactly the ones doStart fetches, in the same order as the implementation's
 * constructor arguments. doStop closes the service and clears the field, so a later doStart works
 * with a fresh instance.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.server.core.lan.LanReportServiceImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

public final class LanReportServiceActivator extends AutoBundleActivator {

  public LanReportServiceActivator() {
    super(sids(ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
                    ServerServicesSids.SERVER_NODE_DISTRIBUTION_SERVICE_SID,
                    ServerServicesSids.USER_ACCOUNT_MANAGER_SID),
            sids(ServerServicesSids.LAN_REPORT_SERVICE_SID));
  }

  private LanReportServiceImpl lanReportService;

  @Override
  public void doStart(final BundleContext context) throws Exception {
    final HistoricalDeviceInfoService historicalDeviceInfoService = get(ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
    final ServerNodeDistributionService serverNodeDistributionService = get(ServerServicesSids.SERVER_NODE_DISTRIBUTION_SERVICE_SID);
    final UserAccountManager userAccountManager = get(ServerServicesSids.USER_ACCOUNT_MANAGER_SID);
    lanReportService = new LanReportServiceImpl(historicalDeviceInfoService, serverNodeDistributionService, userAccountManager);
    register(lanReportService, ServerServicesSids.LAN_REPORT_SERVICE_SID);
  }

  @Override
  public void doStop(final BundleContext context) throws Exception {
    // close is called on the same instance that was registered. This requires a prior successful
    // doStart, because otherwise the field is null.
    lanReportService.close();
    lanReportService = null;
  }
}
