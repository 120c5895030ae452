/*
 * Builds the OltuOAuth2DataProvider from session settings, a time service and the session manager,
 * and registers it; the OAuth2 admin-app credentials activator reads it by this id. Session
 * settings are not fetched by an id of their own but taken from the RemoteServerServices bundle.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.session.SessionSettingsManager;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.session.SessionManager;
import com.melritix.lanet.server.websecurity.oauth.OltuOAuth2DataProvider;

/**
 * Activator to start the {@link OltuOAuth2DataProvider} oauth2 service.
 */
public class OltuOAuth2DataProviderActivator extends AutoBundleActivator {

  private OltuOAuth2DataProvider oltuOAuth2DataProvider;

  public OltuOAuth2DataProviderActivator() {
    super(
        sids(
            ServerServicesSids.REMOTE_SERVER_SERVICES_SID,
            ServerServicesSids.TIME_SERVICE_SID,
            ServerServicesSids.SESSION_MANAGER_SID),
        sids(ServerServicesSids.OLTU_O_AUTH_2_DATA_PROVIDER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    RemoteServerServices remoteServerServices = get(ServerServicesSids.REMOTE_SERVER_SERVICES_SID);
    // Session settings are reached through RemoteServerServices, which is why that id appears
    // among the dependencies instead of a settings id.
    SessionSettingsManager sessionSettingsManager = remoteServerServices.getSessionSettingsManager();
    TimeService timeService = get(ServerServicesSids.TIME_SERVICE_SID);
    SessionManager sessionManager = get(ServerServicesSids.SESSION_MANAGER_SID);
    oltuOAuth2DataProvider = new OltuOAuth2DataProvider(sessionSettingsManager, timeService, sessionManager);

    register(oltuOAuth2DataProvider, ServerServicesSids.OLTU_O_AUTH_2_DATA_PROVIDER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // There is no close step for the provider; stopping only drops the activator's reference to
    // it.
    oltuOAuth2DataProvider = null;
  }
}
