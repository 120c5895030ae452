/*
 * Creates the OAuth2 client credentials user manager on top of the application config store, the
 * OobReplicableUserAccountManager, stored authentication and the replicable session manager, then
 * registers it. doStart only wires these four services into the constructor. The manager is kept
 * in a field so doStop can close it and release the reference.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.session.ReplicableSessionManager;
import com.melritix.lanet.server.websecurity.oauth.OAuth2ClientCredentialsUserManager;

/**
 * Starts the OAuth2 client credentials user manager.
 */
public class OAuth2ClientCredentialsUserManagerActivator extends AutoBundleActivator {

  private OAuth2ClientCredentialsUserManager manager;

  public OAuth2ClientCredentialsUserManagerActivator() {
    super(
        sids(
            ServerServicesSids.APP_PROP_NODE_STORE_SID,
            ServerServicesSids.USER_ACCOUNT_MANAGER_SID,
            ServerServicesSids.STORED_AUTHENTICATION_MANAGER_SID,
            ServerServicesSids.SESSION_MANAGER_SID),
        sids(ServerServicesSids.OAUTH2_CLIENT_CREDENTIALS_USER_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    PropNodeStore propNodeStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
    // Whatever is registered under USER_ACCOUNT_MANAGER_SID must be an
    // OobReplicableUserAccountManager, or this assignment fails with a ClassCastException.
    OobReplicableUserAccountManager oobReplicableUserAccountManager = get(ServerServicesSids.USER_ACCOUNT_MANAGER_SID);
    StoredAuthenticationManager storedAuthenticationManager = get(ServerServicesSids.STORED_AUTHENTICATION_MANAGER_SID);
    // The Oltu data provider activator reads this same id as a plain SessionManager; here the
    // registered object must be a ReplicableSessionManager.
    ReplicableSessionManager replicableSessionManager = get(ServerServicesSids.SESSION_MANAGER_SID);

    manager =
        new OAuth2ClientCredentialsUserManager(
            propNodeStore,
            oobReplicableUserAccountManager,
            storedAuthenticationManager,
            replicableSessionManager);

    register(manager, ServerServicesSids.OAUTH2_CLIENT_CREDENTIALS_USER_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    manager.close();
    manager = null;
  }
}
