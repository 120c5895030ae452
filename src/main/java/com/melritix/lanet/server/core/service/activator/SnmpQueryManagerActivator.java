/*
 * Starts the SNMP query manager actor, fed by the agg-tx helper actor and the config manager, and
 * registers an SnmpQueryManager proxy over it. The config manager is assigned to a
 * ReplicateSdfConfigManager variable. Whatever is registered under CONFIG_MANAGER_SID must
 * therefore be of that type, or the assignment fails with a ClassCastException.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;
import static com.melritix.lanet.server.node.actor.ServerActorIds.*;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;
import com.melritix.lanet.server.node.actor.ServerActorSystem;
import com.melritix.lanet.server.poller.poller.custom.SnmpQueryManager;
import com.melritix.lanet.server.poller.poller.custom.actor.AggTxSnmpQueryManagerActor;

public class SnmpQueryManagerActivator extends AutoBundleActivator {
  /**
   * Holds the registered proxy. doStop only clears this reference and leaves the actor itself in
   * the actor system.
   */
  private SnmpQueryManager manager;

  public SnmpQueryManagerActivator() {
    super(sids(
      SERVER_ACTOR_SYSTEM_SID,
      CONFIG_MANAGER_SID
    ), 
    sids(
      SNMP_QUERY_MANAGER_SID
    ));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);

    ReplicateSdfConfigManager sdfConfigManager = get(CONFIG_MANAGER_SID);

    // Start SnmpQueryManager
    ActorRef aggTxHelper = serverActorSystem.getService(SERVER_AGG_TX_HELPER_AID);
    // startService returns the ActorRef that the proxy on the next line targets.
    ActorRef snmpQueryManagerActor = serverActorSystem.startService(SERVER_SNMP_QUERY_MANAGER_SERVICE_AID, AggTxSnmpQueryManagerActor.props(aggTxHelper, sdfConfigManager));
    manager = new InvocationSender<>(serverActorSystem.getActorSystem(), snmpQueryManagerActor, SnmpQueryManager.class).getSenderProxy();
    register(manager, SNMP_QUERY_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    manager = null;
  }
}
