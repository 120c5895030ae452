/*
 * Hands six objects, built elsewhere, to an HK2 injection container. The constructor stores them,
 * and configure, which HK2 calls when the binder is registered, binds each stored instance to its
 * declared type. From then on, any injection point asking for one of these types receives that
 * same instance rather than a new one.
 */
package com.melritix.lanet.analyticsnode.web.configuration;

import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsNodeProperties;
import com.melritix.lanet.analyticsnode.services.node.AnalyticsNodeNodeInfoService;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.web.security.AuthenticationManager;

import freemarker.template.Configuration;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

public class AnalyticsNodeBinder extends AbstractBinder {

  private final FileLocations fileLocations;
  private final Configuration freeMarkerConfig;
  private final Boolean secure;
  private final AnalyticsNodeProperties analyticsNodeProperties;
  private final AnalyticsNodeNodeInfoService analyticsNodeNodeInfoService;
  private final AuthenticationManager analyticsNodeAuthenticationManager;

  /**
   * Parameter order differs from field order: the authentication manager comes before the node
   * info service, so callers must pass them in that sequence.
   */
  public AnalyticsNodeBinder(FileLocations fileLocations, Configuration freeMarkerConfig, Boolean secure,
                             AnalyticsNodeProperties analyticsNodeProperties, AuthenticationManager analyticsNodeAuthenticationManager,
                             AnalyticsNodeNodeInfoService analyticsNodeNodeInfoService) {
    this.fileLocations = fileLocations;
    this.freeMarkerConfig = freeMarkerConfig;
    this.secure = secure;
    this.analyticsNodeProperties = analyticsNodeProperties;
    this.analyticsNodeNodeInfoService = analyticsNodeNodeInfoService;
    this.analyticsNodeAuthenticationManager = analyticsNodeAuthenticationManager;
  }

  @Override
  protected void configure() {
    bind(fileLocations).to(FileLocations.class);
    bind(freeMarkerConfig).to(Configuration.class);
    // Bound to the plain Boolean type, so every Boolean injection point in this container receives
    // this one flag.
    bind(secure).to(Boolean.class);
    bind(analyticsNodeProperties).to(AnalyticsNodeProperties.class);
    bind(analyticsNodeNodeInfoService).to(AnalyticsNodeNodeInfoService.class);
    bind(analyticsNodeAuthenticationManager).to(AuthenticationManager.class);
  }

}
