/*
 * Declares dashboard operations keyed by a ServerFlowDashboardRequest. A one-time query and a
 * listener add/remove pair all use an NFSystemDashboardListener, and a getter and setter handle a
 * flex search string.
 */
package com.melritix.lanet.remote.service;

import com.melritix.lanet.remote.netflow.listener.NFSystemDashboardListener;
import com.melritix.lanet.server.core.tech.nodedistro.flow.ServerFlowDashboardRequest;

public interface NFSystemDashboardService {
    void executeQuery(ServerFlowDashboardRequest request, NFSystemDashboardListener listener);

    void addListener(ServerFlowDashboardRequest request, NFSystemDashboardListener listener);

    void removeListener(ServerFlowDashboardRequest request, NFSystemDashboardListener listener);

    void setFlexSearchString(String flexSearchString);

    String getFlexSearchString();
}
