/*
 * Bundle activator that builds the maintenance-mode manager, connects it to a server actor and a
 * config synchronizer, and registers it as a service. doStart reads the four injected services,
 * creates the manager, starts the actor, and subscribes a listener that forwards change events to
 * that actor. doStop takes these down in roughly the reverse order.
 */
package com.melritix.lanet.server.core.maintenancemode;

import akka.actor.ActorRef;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.maintenancemode.actors.AggTxMaintenanceModeManagerActor;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class MaintenanceModeManagerActivator extends AutoBundleActivator
{

    private ServerMaintenanceModeManagerSynchronizer serverMaintenanceModeManagerSynchronizer;
    private MaintenanceModeManager maintenanceModeManager;
    private MaintenanceModeManager.MaintenanceModeChangeListener listener;

    /**
     * The first id list names the services doStart reads with get; the second names the service it
     * registers at the end.
     */
    public MaintenanceModeManagerActivator()
    {
        super(
            sids(new Sid[]{
                ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
                ServerServicesSids.CONFIG_MANAGER_SID,
                ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID,
                ServerServicesSids.FILE_LOCATIONS_SID
            }),
            sids(new Sid[]{
                ServerServicesSids.MAINTENANCE_MODE_MANAGER_SID
            })
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception
    {

        final SdfConfigManager sdfConfigManager = (SdfConfigManager) get(ServerServicesSids.CONFIG_MANAGER_SID);
        final HierarchyMonitorModel hierarchyMonitorModel = (HierarchyMonitorModel) get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        final FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);

        // Constructing the manager already loads any saved definition from the app data folder.
        final MaintenanceModeManagerImpl maintenanceModeManager = new MaintenanceModeManagerImpl(fileLocations);
        this.maintenanceModeManager = maintenanceModeManager;
        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        final ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
        // The actor gets the aggregation helper, the node-side maintenance-mode actor id and the
        // manager itself.
        final ActorRef maintenanceModeManagerActor = serverActorSystem.startService(
            ServerActorIds.SERVER_MAINTENANCE_MODE_MANAGER_AID,
            AggTxMaintenanceModeManagerActor.props(
                aggTxHelper,
                NodeActorIds.NODE_MAINTENANCE_MODE_MANAGER_AID,
                maintenanceModeManager
            )
        );
        // Builds a MaintenanceModeChangeListener whose calls are sent to the actor rather than run
        // on the caller's thread.
        this.listener = AsyncInvocationSender.builder(
            maintenanceModeManagerActor,
            MaintenanceModeManager.MaintenanceModeChangeListener.class
        )
                                             .build();
        // The listener is added after the manager's constructor has run, so the definition loaded
        // from disk there is not dispatched to it.
        this.maintenanceModeManager.addMaintenanceModeChangeListener(listener);

        this.serverMaintenanceModeManagerSynchronizer = new ServerMaintenanceModeManagerSynchronizer(
            maintenanceModeManager,
            sdfConfigManager,
            hierarchyMonitorModel
        );

        // Registered only after the actor, listener and synchronizer are wired, so users of the
        // service get a fully connected manager.
        this.register(this.maintenanceModeManager, ServerServicesSids.MAINTENANCE_MODE_MANAGER_SID);

    }

    @Override
    public void doStop(BundleContext context) throws Exception
    {
        // The synchronizer stops first, so it no longer feeds changes into the manager while the
        // manager is being taken down.
        serverMaintenanceModeManagerSynchronizer.shutdown();
        // The listener must be removed before manager shutdown, because
        // removeMaintenanceModeChangeListener throws IllegalStateException once the manager is
        // closed.
        maintenanceModeManager.removeMaintenanceModeChangeListener(listener);
        maintenanceModeManager.shutdown();
        listener = null;
        serverMaintenanceModeManagerSynchronizer = null;
        maintenanceModeManager = null;
    }

}
