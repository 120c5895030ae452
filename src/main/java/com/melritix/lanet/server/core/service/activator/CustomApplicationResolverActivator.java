/*
 * Builds the custom-application resolver on top of the custom applications manager and publishes
 * it as a service. The first sid list passed to the constructor names the service that doStart
 * reads with get, and the second names the one it registers. The resolver field is set by doStart
 * and closed and cleared by doStop, so doStop expects doStart to have completed.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.customapp.AdaptiveCustomApplicationResolver;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.customapp.UpdatingCustomApplicationResolver;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class CustomApplicationResolverActivator extends AutoBundleActivator {

  private UpdatingCustomApplicationResolver resolver;

  public CustomApplicationResolverActivator() {
    super(
      sids(ServerServicesSids.CUSTOM_APPLICATIONS_MANAGER_SID),
      sids(ServerServicesSids.CUSTOM_APPLICATION_RESOLVER_SID)
    );
  }


  @Override
  public void doStart(BundleContext context) throws Exception {
    CustomApplicationsManager customApplicationsManager = get(ServerServicesSids.CUSTOM_APPLICATIONS_MANAGER_SID);
    // The lambda takes an applications value and wraps it in a new
    // AdaptiveCustomApplicationResolver, and the updating resolver decides when to call it.
    resolver = new UpdatingCustomApplicationResolver(customApplicationsManager,
      applications -> new AdaptiveCustomApplicationResolver(applications));
    register(resolver, ServerServicesSids.CUSTOM_APPLICATION_RESOLVER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    resolver.close();
    resolver = null;
  }
}
