/*
 * Creates the SSO service from the application property-node store and the replicable session
 * manager, and registers it under SSO_SERVICE_SID. doStop only drops the field reference and calls
 * no close method on the service.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.security.saml.SsoService;
import com.melritix.lanet.server.core.security.saml.SsoServiceImpl;
import com.melritix.lanet.server.core.session.ReplicableSessionManager;

public class SsoServiceActivator extends AutoBundleActivator {

  private SsoService ssoService;

  public SsoServiceActivator() {
    super(sids(
            APP_PROP_NODE_STORE_SID,
            SESSION_MANAGER_SID),
            sids(
                    SSO_SERVICE_SID
            ));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    PropNodeStore propNodeStore = get(APP_PROP_NODE_STORE_SID);
    ReplicableSessionManager sessionManager = get(SESSION_MANAGER_SID);
    // Both dependencies come from get, using the ids listed first in the constructor.
    ssoService = new SsoServiceImpl(propNodeStore, sessionManager);
    register(ssoService, SSO_SERVICE_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    ssoService = null;
  }
}
