/*
 * Starts the hierarchy monitor model actor and publishes two services. The first is a typed proxy
 * to that actor, registered as the ServerHierarchyMonitorModel. The second is an interface info
 * cache saved to a file in the application data directory. The cache is built on the proxy, so its
 * calls into the hierarchy model go through the actor, which receives the remote services actor
 * and the config manager when it is created.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorIds;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorSystem;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCacheImpl;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.ServerHierarchyMonitorModel;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.tech.basic.actor.AnalyticsNodeHierarchyMonitorModelActor;

import java.io.File;

import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.*;

public class AnalyticsNodeStatusEngineActivator extends AutoBundleActivator {
    /**
     * Resolved against getAppDataDir() in doStart.
     */
    private static final String INTERFACE_INFO_CACHE_FILENAME = "InterfaceInfoCache.xml";
    private InterfaceInfoCacheImpl interfaceInfoCache;

    public AnalyticsNodeStatusEngineActivator() {
        super(
                sids(AnalyticsNodeServicesSids.FILE_LOCATIONS_SID, AnalyticsNodeServicesSids.ANALYTICS_NODE_ACTOR_SYSTEM_SID, AnalyticsNodeServicesSids.CONFIG_MANAGER_SID),
                sids(AnalyticsNodeServicesSids.HIERARCHY_MONITOR_MODEL_SID, INTERFACE_INFO_CACHE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        AnalyticsNodeActorSystem analyticsNodeActorSystem = get(ANALYTICS_NODE_ACTOR_SYSTEM_SID);
        SdfConfigManager configManager = get(CONFIG_MANAGER_SID);

        // This actor is looked up, not started, so it must already be running in the actor system.
        ActorRef remoteServices = analyticsNodeActorSystem.getService(AnalyticsNodeActorIds.ANALYTICS_NODE_NODE_REMOTE_SERVICES_AID);

        ActorRef hierarchyMonitorModelServiceActor = analyticsNodeActorSystem.startService(
                AnalyticsNodeActorIds.ANALYTICS_NODE_HIERARCHY_MONITOR_MODEL_AID, AnalyticsNodeHierarchyMonitorModelActor.props(remoteServices, configManager));

        // getSenderProxy returns an object implementing ServerHierarchyMonitorModel whose calls
        // are forwarded to the actor started above.
        ServerHierarchyMonitorModel hierarchyMonitorModel = new InvocationSender<>(analyticsNodeActorSystem.getActorSystem(), hierarchyMonitorModelServiceActor, ServerHierarchyMonitorModel.class).getSenderProxy();

        File interfaceInfoCacheFile = new File(fileLocations.getAppDataDir(), INTERFACE_INFO_CACHE_FILENAME);
        interfaceInfoCache = new InterfaceInfoCacheImpl(interfaceInfoCacheFile, hierarchyMonitorModel);

        register(hierarchyMonitorModel, HIERARCHY_MONITOR_MODEL_SID);
        // The cache is registered after the proxy it depends on; doStop closes only the cache and
        // leaves the actor and proxy as they are.
        register(interfaceInfoCache, INTERFACE_INFO_CACHE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        interfaceInfoCache.close();
        interfaceInfoCache = null;
    }
}
