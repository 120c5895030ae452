/*
 * Builds a WMIC poller service around the user ID manager and a WmicEventPollerImpl, starts it,
 * then registers it under WMIC_POLLER_SERVICE_SID. doStop shuts it down and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.core.userid.WmicEventPollerImpl;
import com.melritix.lanet.server.core.userid.WmicPollerService;

public class WmicPollerServiceActivator extends AutoBundleActivator {

  private WmicPollerService wmicPollerService;

  public WmicPollerServiceActivator() {
    super(
        sids(ServerServicesSids.USER_ID_MANAGER_SID, ServerServicesSids.ADVISORY_FORWARDER_SID),
        sids(ServerServicesSids.WMIC_POLLER_SERVICE_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    UserIdManager userIdManager = get(ServerServicesSids.USER_ID_MANAGER_SID);

    // The same user ID manager goes both to the poller service and to the event poller, which also
    // takes the advisory forwarder fetched inline.
    wmicPollerService =
        new WmicPollerService(
            userIdManager,
            new WmicEventPollerImpl(
                userIdManager, get(ServerServicesSids.ADVISORY_FORWARDER_SID)));
    // start runs before register, so the service is already running when it is published.
    wmicPollerService.start();

    register(wmicPollerService, ServerServicesSids.WMIC_POLLER_SERVICE_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    wmicPollerService.shutdown();
    wmicPollerService = null;
  }
}
