/*
 * Creates the node's IPSLA distribution service from the SNMP store, config manager and config
 * model cache, then registers it. It makes the same instance reachable through the actor system,
 * with an InvocationActor wrapping the service and an AggRxNodeIpslaDistributionServiceActor
 * started over that invoker as the node service NODE_IPSLA_DISTRIBUTION_SERVICE_AID.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.node.configmanager.NodeSdfConfigManager;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.distribution.ipsla.AggRxNodeIpslaDistributionServiceActor;
import com.melritix.lanet.node.distribution.ipsla.NodeIpslaDistributionService;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;

import static com.melritix.lanet.node.actor.NodeActorIds.*;
import static com.melritix.lanet.node.service.NodeServicesSids.*;

public final class NodeIpslaDistributionServiceActivator extends AutoBundleActivator {

  private NodeIpslaDistributionService ipslaDistributionService;

  public NodeIpslaDistributionServiceActivator() {
    super(sids(SNMP_STORE_SID, CONFIG_MANAGER_SID, CONFIG_MODEL_CACHE_SID, NODE_ACTOR_SYSTEM_SID),
          sids(NODE_IPSLA_DISTRIBUTION_SERVICE_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    final FlowStore snmpStore = get(SNMP_STORE_SID);
    // The registry entry is read directly as the node-specific NodeSdfConfigManager, which the
    // distribution service constructor takes.
    final NodeSdfConfigManager configManager = get(CONFIG_MANAGER_SID);
    final ConfigModelCache configModelCache = get(CONFIG_MODEL_CACHE_SID);
    final NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);

    ipslaDistributionService = new NodeIpslaDistributionService(snmpStore, configManager, configModelCache);
    // Registered before the actors start, so service users and actor calls share one instance.
    register(ipslaDistributionService, NODE_IPSLA_DISTRIBUTION_SERVICE_SID);

    final ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(ipslaDistributionService),
        "InvocationActor.NodeIpslaDistributionService");

    // Built from the invoker's ActorRef, so the InvocationActor must be started first.
    nodeActorSystem.startService(NODE_IPSLA_DISTRIBUTION_SERVICE_AID,
        AggRxNodeIpslaDistributionServiceActor.props(invoker));
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Only the field is cleared; the registration and both actors are left as doStart set them up.
    ipslaDistributionService = null;
  }
}
