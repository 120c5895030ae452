/*
 * Builds the SNMP credentials store manager over the application property-node store and registers
 * it as a service. It then starts an actor that is handed that same manager instance. The manager
 * is kept in a field so doStop can close it, so the registered service and the actor both refer to
 * the object that doStop closes.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

import akka.actor.ActorRef;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.devicediscovery.ReplicableSnmpCredentialsStoreManagerImpl;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.AggTxSnmpCredentialStoreManagerActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class SnmpCredentialsStoreActivator extends AutoBundleActivator {

  /**
   * Set in doStart and cleared in doStop after close. doStop dereferences it without a null check,
   * so it expects doStart to have run.
   */
  private ReplicableSnmpCredentialsStoreManagerImpl snmpCredentialsStoreManager;

  public SnmpCredentialsStoreActivator() {
    super(sids(APP_PROP_NODE_STORE_SID, SERVER_ACTOR_SYSTEM_SID), sids(SNMP_CREDENTIALS_STORE_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    PropNodeStore configStore = get(APP_PROP_NODE_STORE_SID);
    // The plain store manager works over the config store. The Replicable wrapper around it is the
    // object that is both registered and given to the actor.
    snmpCredentialsStoreManager = new ReplicableSnmpCredentialsStoreManagerImpl(
        new SnmpCredentialsStoreManagerImpl(configStore));
    register(snmpCredentialsStoreManager, SNMP_CREDENTIALS_STORE_MANAGER_SID);

    // Start ActorSystem services
    ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
    ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
    // Started after register, so the service is already published when the actor that shares its
    // manager is created. The returned ActorRef is not kept.
    serverActorSystem.startService(
      ServerActorIds.SERVER_SNMP_CREDENTIALS_STORE_AID, AggTxSnmpCredentialStoreManagerActor.props(aggTxHelper, snmpCredentialsStoreManager)
    );
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    snmpCredentialsStoreManager.close();
    snmpCredentialsStoreManager = null;
  }

}
