/*
 * Starts and stops the widget dashboard service inside the bundle framework. The constructor
 * declares the file-locations service as a dependency and the dashboard service as the one this
 * bundle provides. doStart looks up the file locations, builds the implementation from them and
 * registers it. doStop closes that same instance.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.service.ServerServicesSids;

/**
 * Bundle activator for the {@link WidgetDashboardService}.
 */
public final class WidgetDashboardServiceActivator extends AutoBundleActivator {
  private WidgetDashboardServiceImpl widgetDashboardService;

  public WidgetDashboardServiceActivator() {
    // The first array names the file-locations service that doStart fetches with get, and the
    // second names the dashboard service that doStart registers.
    super(sids(new Sid[]{ServerServicesSids.FILE_LOCATIONS_SID}),
        sids(new Sid[]{ServerServicesSids.WIDGET_DASHBOARD_SERVICE_SID}));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
    widgetDashboardService = new WidgetDashboardServiceImpl(fileLocations);
    register(widgetDashboardService, ServerServicesSids.WIDGET_DASHBOARD_SERVICE_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Closing the implementation shuts down its synchronizer, so later save and load calls on it
    // throw IllegalStateException.
    widgetDashboardService.close();
    widgetDashboardService = null;
  }
}
