/*
 * Loads the custom OID polling configuration, connects it to an actor, and registers the
 * server-side manager as a service. doStart wraps a file-based manager for the app data directory
 * together with the SNMP query manager and the replicated config manager, and loads it. It then
 * starts an actor that is given the node-side manager's actor id and attaches a listener that
 * sends configuration events to that actor. doStop removes that listener before shutting the
 * manager down, which reverses the start order.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfigurationManagerImpl;
import com.melritix.lanet.server.poller.poller.custom.ServerCustomOidPollingConfigurationManager;
import com.melritix.lanet.server.poller.poller.custom.ServerCustomOidPollingConfigurationManagerImpl;
import com.melritix.lanet.server.poller.poller.custom.SnmpQueryManager;
import com.melritix.lanet.server.poller.poller.custom.actor.AggTxCustomOidPollingConfigurationManagerActor;

public class CustomOidPollingConfigurationManagerActivator extends AutoBundleActivator {

  private ServerCustomOidPollingConfigurationManager manager;
  /**
   * The listener is kept so that doStop removes the same instance that doStart added.
   */
  private ServerCustomOidPollingConfigurationManager.CustomOidPollingConfigurationListener listener;

  public CustomOidPollingConfigurationManagerActivator() {
    super(
        sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID, ServerServicesSids.FILE_LOCATIONS_SID,
            ServerServicesSids.SNMP_QUERY_MANAGER_SID, ServerServicesSids.CONFIG_MANAGER_SID),
        sids(ServerServicesSids.CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {

    ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
    FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
    SnmpQueryManager snmpQueryManager = get(ServerServicesSids.SNMP_QUERY_MANAGER_SID);
    ReplicateSdfConfigManager replicateSdfConfigManager = get(ServerServicesSids.CONFIG_MANAGER_SID);

    CustomOidPollingConfigurationManagerImpl customOidPollingConfigurationManager =
        new CustomOidPollingConfigurationManagerImpl(fileLocations.getAppDataDir());

    manager = new ServerCustomOidPollingConfigurationManagerImpl(
        customOidPollingConfigurationManager,
        snmpQueryManager,
        replicateSdfConfigManager);

    // The configuration is loaded before the manager is handed to the actor, the listener or the
    // registry, so nothing else holds a reference to it before load finishes.
    manager.load();

    ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
    ActorRef registrationManagerActor = serverActorSystem.startService(
        ServerActorIds.SERVER_CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_AID,
        AggTxCustomOidPollingConfigurationManagerActor.props(aggTxHelper,
            NodeActorIds.NODE_CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_AID,
            manager));

    // The listener is an object built over registrationManagerActor that implements
    // CustomOidPollingConfigurationListener, so notifications the manager raises are sent to that
    // actor instead of being handled here.
    listener = AsyncInvocationSender.builder(
            registrationManagerActor,
            ServerCustomOidPollingConfigurationManager.CustomOidPollingConfigurationListener.class)
        .build();

    manager.addListener(listener);

    // Registration comes last, so other services only obtain a manager that is already loaded and
    // wired to the actor.
    register(manager, ServerServicesSids.CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {

    // The actor-bound listener is detached first, so it is gone before the manager shuts down.
    manager.removeListener(listener);
    listener = null;

    manager.shutdown();
    manager = null;
  }
}
