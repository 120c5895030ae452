/*
 * Builds the OAuth2 admin-app client credentials manager from the file locations and the Oltu
 * OAuth2 data provider, registers it, and closes it on stop.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.websecurity.oauth.OAuth2AdminAppClientCredentialsManager;
import com.melritix.lanet.server.websecurity.oauth.OltuOAuth2DataProvider;

/**
 * Starts the OAuth2 admin app client credentials manager.
 */
public class OAuth2AdminAppClientCredentialsManagerActivator extends AutoBundleActivator {

  private OAuth2AdminAppClientCredentialsManager manager;

  public OAuth2AdminAppClientCredentialsManagerActivator() {
    // The file locations dependency is named through NodeServicesSids, and doStart reads it with
    // that same id, while the manager itself is registered under a ServerServicesSids id.
    super(
        sids(
            NodeServicesSids.FILE_LOCATIONS_SID,
            ServerServicesSids.OLTU_O_AUTH_2_DATA_PROVIDER_SID),
        sids(ServerServicesSids.OAUTH2_ADMIN_APP_CREDENTIALS_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
    OltuOAuth2DataProvider oltuOAuth2DataProvider = get(ServerServicesSids.OLTU_O_AUTH_2_DATA_PROVIDER_SID);

    manager = new OAuth2AdminAppClientCredentialsManager(fileLocations, oltuOAuth2DataProvider);

    register(manager, ServerServicesSids.OAUTH2_ADMIN_APP_CREDENTIALS_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Close runs before the reference is dropped; doStop assumes doStart assigned the manager.
    manager.close();
    manager = null;
  }
}
