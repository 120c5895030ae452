/*
 * Runs the LDAP poller service over the user id manager, with the system clock as its time source
 * and the advisory forwarder, and publishes it. doStart starts the poller before registering it.
 * doStop shuts it down and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.clock.SystemClock;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.userid.LdapPollerService;
import com.melritix.lanet.server.core.userid.UserIdManager;

public final class LdapPollerServiceActivator extends AutoBundleActivator {

  public LdapPollerServiceActivator() {
    super(sids(ServerServicesSids.USER_ID_MANAGER_SID, ServerServicesSids.ADVISORY_FORWARDER_SID),
            sids(ServerServicesSids.LDAP_POLLER_SERVICE_SID));
  }

  private LdapPollerService ldapPollerService;

  @Override
  public void doStart(final BundleContext context) throws Exception {
    final UserIdManager userIdManager = get(ServerServicesSids.USER_ID_MANAGER_SID);

    // The advisory forwarder is passed straight from get with no typed local, so its type is
    // inferred from the constructor parameter.
    ldapPollerService = new LdapPollerService(userIdManager, new SystemClock(), get(ServerServicesSids.ADVISORY_FORWARDER_SID));
    ldapPollerService.start();
    register(ldapPollerService, ServerServicesSids.LDAP_POLLER_SERVICE_SID);
  }

  @Override
  public void doStop(final BundleContext context) throws Exception {
    ldapPollerService.shutdown();
    ldapPollerService = null;
  }

}
