/*
 * Runs alert dashboard queries on this node and clears dashboard cache entries on request.
 * process() builds an AlertsQuery over the shared stores and the service's single
 * AlertsDashboardCache, and registers it in runningRequests while it runs. It then returns the
 * query data together with the first and last cached periods. cancelRequest looks up a running
 * query by request id and cancels it. Removing a server cancels every query that is still
 * registered.
 */
package com.melritix.lanet.node.distribution.dashboard;

import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsData;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.server.core.alerts.AlertsQuery;
import com.melritix.lanet.server.core.alerts.AlertsQueryRequest;
import com.melritix.lanet.server.core.alerts.dashboard.AlertsDashboardCache;
import com.melritix.lanet.server.core.alerts.dashboard.AlertsDashboardRequest;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.netflow.systemcache.CachePeriod;
import com.melritix.lanet.server.core.tech.nodedistro.NodeProcessingProgressListener;
import com.melritix.lanet.server.core.tech.nodedistro.NodeServiceDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.dashboard.NodeAlertDashboardDistributionRemoveCacheRequest;
import com.melritix.lanet.server.core.tech.nodedistro.dashboard.NodeAlertDashboardDistributionRequest;
import com.melritix.lanet.server.core.tech.nodedistro.dashboard.NodeAlertDashboardDistributionResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NodeDashboardDistributionService extends NodeServiceDistributionService {

    private final AlertStoreManager alertStore;
    private final AlertsManager alertsManager;
    private final HistoricalDeviceInfoService historicalDeviceInfo;
    /**
     * Holds each in-flight AlertsQuery by request id for as long as doQuery runs. Values are typed
     * Object, so cancelRequest casts them back. A concurrent map lets process and cancellation
     * add, read and remove entries without extra locking.
     */
    private final ConcurrentHashMap<UUID,Object> runningRequests;
    /**
     * Created once per service and handed to every AlertsQuery, so cached dashboard data outlives
     * single requests until clearCache is called for that dashboard request.
     */
    private AlertsDashboardCache alertsDashboardCache;

    public NodeDashboardDistributionService(AlertStoreManager alertStore, AlertsManager alertsManager, HistoricalDeviceInfoService historicalDeviceInfo)
    {
        this.alertStore = alertStore;
        this.alertsManager = alertsManager;
        this.historicalDeviceInfo = historicalDeviceInfo;
        this.runningRequests = new ConcurrentHashMap<>();

        alertsDashboardCache = new AlertsDashboardCache();
    }

    @Override
    public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest, NodeProcessingProgressListener nodeProcessingProgressListener)
    {
        // The progress listener is not used; the request runs exactly as in the two-argument form.
        return process(requestId, nodeRequest);
    }

    @Override
    public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest)
    {
        if (nodeRequest instanceof NodeAlertDashboardDistributionRequest)
        {
            AlertsQueryRequest request = ((NodeAlertDashboardDistributionRequest) nodeRequest).getRequest();

            AlertsQuery alertsQuery = new AlertsQuery(alertStore, historicalDeviceInfo, alertsManager,alertsDashboardCache  );

            // Registering before doQuery is what lets cancelRequest find and cancel the query
            // while it is still running.
            runningRequests.put(requestId,alertsQuery);
            AlertsData alertData = alertsQuery.doQuery(request);
            runningRequests.remove(requestId);

            ArrayList<NodeResult> result = new ArrayList<>();

            // The first and last periods are read after the query, from the same cache instance
            // the query was given.
            CachePeriod first= alertsDashboardCache.getFirst(request.getAlertsDashboardRequest());
            CachePeriod last = alertsDashboardCache.getLast(request.getAlertsDashboardRequest());

            // The result always has exactly one element, pairing the dashboard request with its
            // data and cached period bounds.
            result.add(new NodeAlertDashboardDistributionResult(request.getAlertsDashboardRequest(),alertData,first,last));
            return result;
        }
        else if (nodeRequest instanceof NodeAlertDashboardDistributionRemoveCacheRequest)
        {
            AlertsDashboardRequest alertsDashboardRequest = ((NodeAlertDashboardDistributionRemoveCacheRequest) nodeRequest).getAlertsDashboardRequest();
            // Only the entries for this dashboard request are cleared; the empty list signals
            // there is nothing to return.
            alertsDashboardCache.clearCache(alertsDashboardRequest);
            return new ArrayList<>();
        }
        // Any other request type yields null, not an empty collection, so callers must handle
        // null.
        return null;
    }

    @Override
    public void cancelRequest(UUID requestId, NodeRequest nodeRequest) {
        cancelRequest(requestId);
    }

    private void cancelRequest(UUID requestId) {
        // Yields null when the query has already finished or the id was never registered, and then
        // nothing is cancelled.
        AlertsQuery query = (AlertsQuery) runningRequests.get(requestId);
        if (query != null) {
            query.cancel();
            runningRequests.remove(requestId);
        }
    }

    @Override
    public void handleServerAdded() {

    }

    @Override
    public void handleServerRemoved() {
        // Every query still registered is cancelled when a server goes away; handleServerAdded
        // does nothing.
        cancelAllRequests();
    }

    private void cancelAllRequests()
    {
        // iterate over a copy, cancelRequest removes entries from the map
        Set<UUID> keySet = new HashSet<>(runningRequests.keySet());
        for( UUID  requestId : keySet)
        {
            cancelRequest(requestId);
        }
    }
}
