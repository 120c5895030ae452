/*
 * Callback form of NFSystemDashboardService. Each method adds an AsyncCallback, and void
 * operations complete through AsyncCallback<Void>. getFlexSearchString passes its String to the
 * callback instead of returning it.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.remote.netflow.listener.NFSystemDashboardListener;
import com.melritix.lanet.server.core.tech.nodedistro.flow.ServerFlowDashboardRequest;

public interface NFSystemDashboardServiceAsync {
    void executeQuery(ServerFlowDashboardRequest request, NFSystemDashboardListener listener, AsyncCallback<Void> async);

    void addListener(ServerFlowDashboardRequest request, NFSystemDashboardListener listener, AsyncCallback<Void> async);

    void removeListener(ServerFlowDashboardRequest request, NFSystemDashboardListener listener, AsyncCallback<Void> async);

    void setFlexSearchString(String flexSearchString, AsyncCallback<Void> async);

    void getFlexSearchString(AsyncCallback<String> async);
}
