/*
 * Builds the node status engine from configuration, device, hierarchy and config model caches, the
 * SNMP store, the alerts manager, the flow store notifier, the SNMP schema version manager and
 * server-to-node settings. The engine's hierarchy monitor model is then shared in three ways. It
 * is set on the alerts manager, wrapped in an aggregating service actor started on the node actor
 * system, and used to build an interface info cache stored under the app data directory. The
 * engine, the model and the interface info cache are registered under three IDs; doStop closes the
 * cache first and then the engine.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCacheImpl;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.OobReplicableHierarchyMonitorModel;
import com.melritix.lanet.commons.core.service.ServiceHierarchyMonitorModel;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.DeviceInfoCache;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.basic.actor.AggRxHierarchyMonitorModelServiceActor;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;
import com.melritix.lanet.server.model.cache.HierarchyCache;
import com.melritix.lanet.server.model.hierarchy.HierarchyChangeMonitor;
import com.melritix.lanet.server.monitormodel.StatusEngineImpl;

import java.io.File;

public class NodeStatusEngineActivator extends AutoBundleActivator {

    /**
     * Created in doStart and closed in doStop; the hierarchy monitor model used throughout doStart
     * is obtained from it.
     */
    private StatusEngineImpl statusEngine;

    /**
     * File name only; doStart joins it to FileLocations.getAppDataDir(), so for an app data dir D
     * the cache lives at D/InterfaceInfoCache.xml.
     */
    private static final String INTERFACE_INFO_CACHE_FILENAME = "InterfaceInfoCache.xml";
    /**
     * Built on the engine's hierarchy monitor model; doStop closes it before the engine.
     */
    private InterfaceInfoCacheImpl interfaceInfoCache;

    @SuppressWarnings({"unchecked"})
    public NodeStatusEngineActivator() {
        // Twelve service IDs are fetched in doStart; the three in the second set match the three
        // register calls at the end of doStart.
        super(
                sids(
                        NodeServicesSids.FILE_LOCATIONS_SID,
                        NodeServicesSids.CONFIG_MANAGER_SID,
                        NodeServicesSids.DEVICE_INFO_CACHE_SID,
                        NodeServicesSids.HIERARCHY_CACHE_SID,
                        NodeServicesSids.HIERARCHY_CHANGE_MONITOR_SID,
                        NodeServicesSids.CONFIG_MODEL_CACHE_SID,
                        NodeServicesSids.ALERTS_MANAGER_SID,
                        NodeServicesSids.SNMP_STORE_SID,
                        NodeServicesSids.FLOW_STORE_NOTIFIER_SID,
                        NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
                        NodeServicesSids.SNMP_STORE_SCHEMA_VERSION_MANAGER_SID,
                        NodeServicesSids.SERVER_TO_NODE_SETTINGS_SID
                ),
                sids(
                        NodeServicesSids.STATUS_ENGINE_SID,
                        NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID,
                        NodeServicesSids.NODE_INTERFACE_INFO_CACHE_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
        SdfConfigManager configManager = (SdfConfigManager) get(NodeServicesSids.CONFIG_MANAGER_SID);

        DeviceInfoCache deviceInfoCache = get(NodeServicesSids.DEVICE_INFO_CACHE_SID);
        HierarchyCache hierarchyCache = get(NodeServicesSids.HIERARCHY_CACHE_SID);
        HierarchyChangeMonitor hierarchyChangeMonitor = get(NodeServicesSids.HIERARCHY_CHANGE_MONITOR_SID);
        ConfigModelCache configModelCache = get(NodeServicesSids.CONFIG_MODEL_CACHE_SID);
        AlertsManager alertsManager = get(NodeServicesSids.ALERTS_MANAGER_SID);
        // The SNMP store is typed as a FlowStore, the same type used for flow data.
        FlowStore snmpStore = get(NodeServicesSids.SNMP_STORE_SID);
        FlowStoreNotifier notificationManager = get(NodeServicesSids.FLOW_STORE_NOTIFIER_SID);
        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager = get(NodeServicesSids.SNMP_STORE_SCHEMA_VERSION_MANAGER_SID);
        ServerToNodeSettingsService serverToNodeSettingsService = get(NodeServicesSids.SERVER_TO_NODE_SETTINGS_SID);

        // File locations and the actor system are not passed to the engine; they are only used
        // further down in doStart.
        statusEngine = new StatusEngineImpl(
                configManager,
                deviceInfoCache,
                hierarchyCache,
                hierarchyChangeMonitor,
                configModelCache,
                snmpStore,
                alertsManager,
                notificationManager,
                snmpStoreSchemaVersionManager,
                serverToNodeSettingsService
        );

        // getHierarchyMonitorModel is read here and again for the actor, the interface cache and
        // registration; the actor creation and registration cast it to
        // OobReplicableHierarchyMonitorModel and ServiceHierarchyMonitorModel, so a model of
        // another type throws ClassCastException partway through doStart.
        alertsManager.setHierarchyMonitorModel(statusEngine.getHierarchyMonitorModel());

        // RxAggregatingActor creation
        nodeActorSystem.startService(NodeActorIds.NODE_HIERARCHY_MONITOR_MODEL_AID,
                AggRxHierarchyMonitorModelServiceActor.props((OobReplicableHierarchyMonitorModel) statusEngine.getHierarchyMonitorModel()));

        // The app data directory comes from FileLocations, which is why that service is among the
        // dependencies.
        final File interfaceInfoCacheFile = new File(fileLocations.getAppDataDir(), INTERFACE_INFO_CACHE_FILENAME);
        // The cache reads from the same hierarchy monitor model the alerts manager and actor use.
        interfaceInfoCache = new InterfaceInfoCacheImpl(interfaceInfoCacheFile, statusEngine.getHierarchyMonitorModel());

        register(statusEngine, NodeServicesSids.STATUS_ENGINE_SID);
        // The model is registered as its own service under a separate ID, cast to
        // ServiceHierarchyMonitorModel.
        register((ServiceHierarchyMonitorModel) statusEngine.getHierarchyMonitorModel(), NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        register(interfaceInfoCache, NodeServicesSids.NODE_INTERFACE_INFO_CACHE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {

        // Closed before the engine whose model it was built on.
        interfaceInfoCache.close();

        statusEngine.close();
        statusEngine = null;

        // Nulled after close so both fields are cleared only once both resources have been closed.
        interfaceInfoCache = null;
    }


}
