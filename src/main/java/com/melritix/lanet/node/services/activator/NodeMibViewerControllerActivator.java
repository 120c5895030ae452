/*
 * Builds the MIB viewer controller from seven node services, publishes it, and makes it reachable
 * through the node actor system. doStart creates MibViewerControllerImpl and registers it. It then
 * starts an InvocationActor wrapping the controller and an AggRxMibViewerControllerServiceActor
 * built around that invoker's ActorRef under NODE_MIB_VIEWER_CONTROLLER_AID. doStop shuts the
 * controller down and clears the field.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerImpl;
import com.melritix.lanet.cbqosviewer.service.actor.AggRxMibViewerControllerServiceActor;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.connection.ConnectionManager;
import com.melritix.lanet.server.core.snmp.SnmpManager;

public final class NodeMibViewerControllerActivator extends AutoBundleActivator {

    /**
     * Set by doStart, then shut down and cleared by doStop.
     */
    private MibViewerControllerImpl mibViewerController;

    public NodeMibViewerControllerActivator() {
        // All eight ids in the first set are read with get in doStart. The actor system is fetched
        // only after registration, since only the actor step needs it.
        super(sids(
                NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
                NodeServicesSids.CONNECTION_MANAGER_SID,
                NodeServicesSids.CONFIG_MANAGER_SID,
                NodeServicesSids.ALERTS_MANAGER_SID,
                NodeServicesSids.CONNECTION_SETTINGS_MANAGER_SID,
                NodeServicesSids.CONFIG_MODEL_CACHE_SID,
                NodeServicesSids.TIME_SERVICE_SID,
                NodeServicesSids.SNMP_MANAGER_SID
        ), sids(
                NodeServicesSids.MIB_VIEW_CONTROLLER_SID
        ));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final ConnectionManager connectionManager = get(NodeServicesSids.CONNECTION_MANAGER_SID);
        final SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        final AlertsManager alertsManager = get(NodeServicesSids.ALERTS_MANAGER_SID);
        final ConnectionSettingsManager connectionSettingsManager = get(NodeServicesSids.CONNECTION_SETTINGS_MANAGER_SID);
        final ConfigModelCache configModelCache = get(NodeServicesSids.CONFIG_MODEL_CACHE_SID);
        final TimeService timeService = get(NodeServicesSids.TIME_SERVICE_SID);
        final SnmpManager snmpManager = get(NodeServicesSids.SNMP_MANAGER_SID);

        // The constructor's argument order differs from the lookup order above: the time service
        // comes first and the SNMP manager last.
        mibViewerController = new MibViewerControllerImpl(timeService, connectionManager, configManager, alertsManager, connectionSettingsManager, configModelCache, snmpManager);
        register(mibViewerController, NodeServicesSids.MIB_VIEW_CONTROLLER_SID);

        final NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        // The invoker's ActorRef, named "InvocationActor.MibViewerControllerImpl", is what the
        // service actor below receives, so this actor has to start first.
        ActorRef invoker = nodeActorSystem.startActor(
                InvocationActor.props(mibViewerController),
                "InvocationActor.MibViewerControllerImpl");
        nodeActorSystem.startService(NodeActorIds.NODE_MIB_VIEWER_CONTROLLER_AID,
                AggRxMibViewerControllerServiceActor.props(invoker));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // This needs a preceding doStart, since the field is null otherwise.
        mibViewerController.shutdown();
        mibViewerController = null;
    }
}
