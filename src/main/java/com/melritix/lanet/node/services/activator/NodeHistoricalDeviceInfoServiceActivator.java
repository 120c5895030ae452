/*
 * Assembles a FlowStoreHistoricalDeviceInfoStore over the SNMP template id manager and the flow,
 * SNMP and alert stores. It wraps that store in a NodeHistoricalDeviceInfoService, subscribes the
 * service to six event sources and registers it. The service is then exposed to the actor system
 * through an InvocationActor, whose ref goes to AggRxHistoricalDeviceInfoServiceActor. The fields
 * keep the exact instances the listeners were added to, so doStop can unsubscribe from them before
 * shutting the service down.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.model.cache.DeviceInfoCache;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.configmanager.NodeSdfConfigManager;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.devicestore.FlowStoreHistoricalDeviceInfoStore;
import com.melritix.lanet.server.core.node.services.NodeHistoricalDeviceInfoService;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.store.DataSource;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.device.actor.AggRxHistoricalDeviceInfoServiceActor;
import com.melritix.lanet.server.model.cache.HierarchyCache;

import akka.actor.ActorRef;

/**
 * Keeps the node's historical device and interface info in its flow, SNMP and alert stores, feeds
 * it from configuration, device info, hierarchy and store mount events, and replicates it to the
 * server through the actor under NODE_HISTORICAL_DEVICE_INFO_SERVICE_AID.
 */
public final class NodeHistoricalDeviceInfoServiceActivator extends AutoBundleActivator {

    /**
     * The sources are kept in fields, unlike the store and the id services, because doStop must
     * call remove on the same instances that received add in doStart.
     */
    private NodeHistoricalDeviceInfoService service;
    private NodeSdfConfigManager configManager;
    private DeviceInfoCache deviceInfoCache;
    private HierarchyCache hierarchyCache;
    private FlowStore snmpStore;
    private ServerToNodeSettingsService serverToNodeSettingsService;

    public NodeHistoricalDeviceInfoServiceActivator() {
        // There are eleven required ids, each read with get in doStart.
        // HIERARCHY_MONITOR_MODEL_SID is used only by setHierarchyMonitorModel.
        super(
                sids(
                        NODE_ID_SID,
                        NODE_ACTOR_SYSTEM_SID,
                        CONFIG_MANAGER_SID,
                        SNMP_TEMPLATE_ID_MANAGER_SID,
                        FLOW_STORE_SID,
                        SNMP_STORE_SID,
                        ALERT_STORE_SID,
                        SERVER_TO_NODE_SETTINGS_SID,
                        DEVICE_INFO_CACHE_SID,
                        HIERARCHY_CACHE_SID,
                        HIERARCHY_MONITOR_MODEL_SID
                ),
                sids(HISTORICAL_DEVICE_INFO_SERVICE_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // These five are read into fields first because both the constructors and the listener
        // calls below reuse them.
        configManager = get(CONFIG_MANAGER_SID);
        deviceInfoCache = get(DEVICE_INFO_CACHE_SID);
        hierarchyCache = get(HIERARCHY_CACHE_SID);
        snmpStore = get(SNMP_STORE_SID);
        serverToNodeSettingsService = get(SERVER_TO_NODE_SETTINGS_SID);

        // No processing pipeline is given, so the records go straight into each store.
        final FlowStoreHistoricalDeviceInfoStore store = new FlowStoreHistoricalDeviceInfoStore(
                get(SNMP_TEMPLATE_ID_MANAGER_SID),
                get(FLOW_STORE_SID),
                snmpStore,
                get(ALERT_STORE_SID),
                null,
                true,
                DataSource.LOCAL);

        // The initial hide flag is read once from the current settings. Later values reach the
        // service only through the settings listener added below.
        service = new NodeHistoricalDeviceInfoService(
                get(NODE_ID_SID),
                configManager,
                store,
                serverToNodeSettingsService,
                serverToNodeSettingsService.getSettings().getHideHistoricalDevices());
        // Must be set before hiding can be switched on by a settings change.
        service.setHierarchyMonitorModel(get(HIERARCHY_MONITOR_MODEL_SID));

        // The service subscribes only after setHierarchyMonitorModel has run, so an event that
        // arrives at once already finds the model set. doStop removes these six listeners in
        // exactly the reverse order.
        configManager.addSdfConfigListener(service);
        configManager.addNodeConfigManagerStateReceivedListener(service);
        deviceInfoCache.addDeviceInfoCacheListener(service);
        hierarchyCache.addHierarchyCacheListener(service);
        snmpStore.addFlowStoreListener(service);
        serverToNodeSettingsService.addListener(service);

        // The service is registered only after all six subscriptions are in place.
        register(service, HISTORICAL_DEVICE_INFO_SERVICE_SID);

        final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        // The InvocationActor is built around the service itself. The service actor below receives
        // only this ActorRef, not the service.
        final ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(service),
                "InvocationActor.NodeHistoricalDeviceInfoService");
        // This actor starts last, so the service behind the invoker is fully wired and registered
        // when this id is started.
        nodeActorSystem.startService(NodeActorIds.NODE_HISTORICAL_DEVICE_INFO_SERVICE_AID,
                AggRxHistoricalDeviceInfoServiceActor.props(invoker));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Listeners go first, so no event reaches the service while it shuts down.
        serverToNodeSettingsService.removeListener(service);
        snmpStore.removeFlowStoreListener(service);
        hierarchyCache.removeHierarchyCacheListener(service);
        deviceInfoCache.removeDeviceInfoCacheListener(service);
        configManager.removeNodeConfigManagerStateReceivedListener(service);
        configManager.removeSdfConfigListener(service);
        // shutdown follows all six removals. If any removal throws, shutdown and the nulling below
        // are skipped.
        service.shutdown();

        // Every field is cleared, including the references to other services. A second doStop
        // without a new doStart would fail on the first removeListener call.
        service = null;
        configManager = null;
        deviceInfoCache = null;
        hierarchyCache = null;
        snmpStore = null;
        serverToNodeSettingsService = null;
    }
}
