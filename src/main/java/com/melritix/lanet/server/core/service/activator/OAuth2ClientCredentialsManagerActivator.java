/*
 * Combines the client credentials user manager and the admin-app client credentials manager into
 * one OAuth2ClientCredentialsManager, which is registered and closed on stop. Both inputs are
 * registered by their own activators in this package, so this activator lists those two ids as its
 * dependencies.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.websecurity.oauth.OAuth2AdminAppClientCredentialsManager;
import com.melritix.lanet.server.websecurity.oauth.OAuth2ClientCredentialsManager;
import com.melritix.lanet.server.websecurity.oauth.OAuth2ClientCredentialsUserManager;

/**
 * Starts the OAuth2 client credentials manager.
 */
public class OAuth2ClientCredentialsManagerActivator extends AutoBundleActivator {

  private OAuth2ClientCredentialsManager manager;

  public OAuth2ClientCredentialsManagerActivator() {
    super(
        sids(
            ServerServicesSids.OAUTH2_CLIENT_CREDENTIALS_USER_MANAGER_SID,
            ServerServicesSids.OAUTH2_ADMIN_APP_CREDENTIALS_MANAGER_SID),
        sids(ServerServicesSids.OAUTH2_CLIENT_CREDENTIALS_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    OAuth2ClientCredentialsUserManager oAuth2ClientCredentialsUserManager = get(ServerServicesSids.OAUTH2_CLIENT_CREDENTIALS_USER_MANAGER_SID);
    OAuth2AdminAppClientCredentialsManager oAuth2AdminAppClientCredentialsManager = get(ServerServicesSids.OAUTH2_ADMIN_APP_CREDENTIALS_MANAGER_SID);
    manager = new OAuth2ClientCredentialsManager(oAuth2ClientCredentialsUserManager, oAuth2AdminAppClientCredentialsManager);

    register(manager, ServerServicesSids.OAUTH2_CLIENT_CREDENTIALS_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // This activator closes only its own manager; the two inputs are closed in the doStop methods
    // of the activators that created them.
    manager.close();
    manager = null;
  }
}
