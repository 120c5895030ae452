/*
 * Builds the node's device config manager from shared services, including the service read under
 * HIERARCHY_CACHE_SID, which NodeDeviceCachesActivator registers its hierarchy wrapper under, and
 * connects the manager to the node actor system. The manager is wrapped in an InvocationActor
 * whose ref is given to an aggregated receiving actor started under
 * NODE_DEVICE_CONFIG_MANAGER_AID. That receiver's ref is then turned into a ReplicableListener and
 * added to the manager as its OOB replicable listener. No service is registered, and doStop closes
 * the manager and drops the reference.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerEvent;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.node.actor.AggRxDeviceConfigManagerActor;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.connection.ConnectionManager;
import com.melritix.lanet.server.core.deviceconfig.manager.NodeDeviceConfigManagerImpl;
import com.melritix.lanet.server.model.cache.HierarchyCache;

import java.util.List;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeDeviceConfigManagerActivator extends AutoBundleActivator {
    private static final Logger LOGGER = LogManager.getLogger();

    private NodeDeviceConfigManagerImpl nodeDeviceConfigManager;

    /**
     * The second list is empty because doStart calls register for nothing.
     */
    public NodeDeviceConfigManagerActivator() {
        super(sids(NodeServicesSids.CONNECTION_MANAGER_SID,
                        NodeServicesSids.CONFIG_MODEL_CACHE_SID,
                        NodeServicesSids.HIERARCHY_CACHE_SID,
                        NodeServicesSids.FILE_LOCATIONS_SID,
                        NodeServicesSids.CONFIG_MANAGER_SID,
                        NodeServicesSids.ALERTS_MANAGER_SID,
                        NodeServicesSids.NODE_ACTOR_SYSTEM_SID),
                sids());
    }

    /**
     * Takes a Supplier so a message string is built only if the body evaluates it; the body is
     * empty, so none of the suppliers passed in is evaluated.
     */
    private void logDebugMessage(Supplier<String> message) {
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        logDebugMessage(() -> "Starting " + getClass().getSimpleName());

        ConnectionManager connectionManager = get(NodeServicesSids.CONNECTION_MANAGER_SID);
        ConfigModelCache configModelCache = get(NodeServicesSids.CONFIG_MODEL_CACHE_SID);
        HierarchyCache hierarchyCache = get(NodeServicesSids.HIERARCHY_CACHE_SID);
        FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
        SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        AlertsManager alertsManager = get(NodeServicesSids.ALERTS_MANAGER_SID);

        // Built before any actor is started, so the InvocationActor receives a fully constructed
        // manager.
        nodeDeviceConfigManager = new NodeDeviceConfigManagerImpl(connectionManager,
                                                                  configModelCache,
                                                                  hierarchyCache,
                                                                  fileLocations,
                                                                  configManager,
                                                                  alertsManager);

        // Setup aggregated receiving actor
        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        ActorRef invoker= nodeActorSystem.startActor(InvocationActor.props(nodeDeviceConfigManager), "InvocationActor.NodeDeviceConfigManagerImpl");
        // The receiver built from these props holds the invoker ref, giving the path receiver,
        // then InvocationActor, then manager.
        Props props = AggRxDeviceConfigManagerActor.props(invoker);

        // Initialization of OOB aggregated replicable listener
        ActorRef rxActor = nodeActorSystem.startService(NodeActorIds.NODE_DEVICE_CONFIG_MANAGER_AID, props);
        // create takes the receiver's ref and the interface class and returns a ReplicableListener
        // over rxActor; the raw class literal leaves the generic types unchecked at this
        // assignment.
        ReplicableListener<List<RestoreInfo>, DeviceConfigManagerEvent> replicableListener =
                AsyncInvocationSender.create(rxActor, ReplicableListener.class);

        // Added last, once the receiver is running, so the listener handed to the manager targets
        // a started actor.
        nodeDeviceConfigManager.addOobReplicableListener(replicableListener);

        logDebugMessage(() -> "Started " + getClass().getSimpleName());
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        logDebugMessage(() -> "Stopping " + getClass().getSimpleName());

        nodeDeviceConfigManager.close();
        // Cleared after close so the activator no longer holds the closed manager.
        nodeDeviceConfigManager = null;

        logDebugMessage(() -> "Stopped " + getClass().getSimpleName());
    }
}
