/*
 * Builds a wrapper that serves the current user's dashboard and registers it under
 * CURRENT_USER_WIDGET_DASHBOARD_SERVICE_SID. doStart reads the widget dashboard service and hands
 * it to the wrapper. doStop closes the wrapper and clears the field, so a later start builds a
 * fresh one.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public final class CurrentUserWidgetDashboardServiceActivator extends AutoBundleActivator {

    /**
     * Non-null only between doStart and doStop.
     */
    private CurrentUserWidgetDashboardServiceImpl currentUserWidgetDashboardService;

    public CurrentUserWidgetDashboardServiceActivator() {
        super(
            sids(ServerServicesSids.WIDGET_DASHBOARD_SERVICE_SID),
            sids(ServerServicesSids.CURRENT_USER_WIDGET_DASHBOARD_SERVICE_SID)
        );
    }

    @Override
    public void doStart(final BundleContext context) {
        final WidgetDashboardService widgetDashboardService = this.get(ServerServicesSids.WIDGET_DASHBOARD_SERVICE_SID);

        currentUserWidgetDashboardService = new CurrentUserWidgetDashboardServiceImpl(widgetDashboardService);
        this.register(currentUserWidgetDashboardService, ServerServicesSids.CURRENT_USER_WIDGET_DASHBOARD_SERVICE_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        currentUserWidgetDashboardService.close();
        currentUserWidgetDashboardService = null;
    }

}
