/*
 * Creates the configuration model cache from the config manager, alerts manager, hierarchy cache
 * and connection manager, and registers it as a service. The cache is then wrapped in an
 * InvocationActor, and an actor service is started with that invoker, so actor messages and direct
 * service callers both reach the same cache instance.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.connection.ConnectionManager;
import com.melritix.lanet.server.model.cache.AggRxConfigModelCacheActor;
import com.melritix.lanet.server.model.cache.ConfigModelCacheImpl;
import com.melritix.lanet.server.model.cache.HierarchyCache;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class NodeConfigModelCacheActivator extends AutoBundleActivator {

    /**
     * Created in doStart and closed and cleared in doStop.
     */
    private ConfigModelCacheImpl configModelCache;

    public NodeConfigModelCacheActivator() {
        super(sids(NodeServicesSids.CONFIG_MANAGER_SID, NodeServicesSids.ALERTS_MANAGER_SID, NodeServicesSids.CONNECTION_MANAGER_SID,
                NodeServicesSids.HIERARCHY_CACHE_SID, NodeServicesSids.NODE_ACTOR_SYSTEM_SID),
                sids(NodeServicesSids.CONFIG_MODEL_CACHE_SID));
    }

    @Override public void doStart(BundleContext context) throws Exception {
        SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        AlertsManager alertsManager = get(NodeServicesSids.ALERTS_MANAGER_SID);
        ConnectionManager connectionManager = get(NodeServicesSids.CONNECTION_MANAGER_SID);
        HierarchyCache hierarchyCache = get(NodeServicesSids.HIERARCHY_CACHE_SID);
        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);

        // The constructor takes the hierarchy cache before the connection manager, which is not
        // the order in which they are fetched above.
        configModelCache = new ConfigModelCacheImpl(configManager, alertsManager, hierarchyCache, connectionManager, false);
        super.register(configModelCache, NodeServicesSids.CONFIG_MODEL_CACHE_SID);

        // startActor returns the invoker's reference, and the service actor is built from it, so
        // the invoker must be started first.
        ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(configModelCache), "InvocationActor.NodeConfigModelCacheImpl");
        nodeActorSystem.startService(NodeActorIds.NODE_CONFIG_MODEL_CACHE_AID, AggRxConfigModelCacheActor.props(invoker));
    }

    /**
     * Relies on doStart having created the cache; the field is cleared once the cache is closed.
     */
    @Override public void doStop(BundleContext context) throws Exception {
        configModelCache.close();
        configModelCache = null;
    }
}
