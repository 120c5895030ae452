/*
 * Starts the server actor that retrieves custom OID polling results and publishes a proxy over it
 * as the retrieval manager service. No local manager implementation exists here. The service
 * object is an InvocationSender proxy over the started actor. That actor is given the
 * aggregate-transaction helper and the node-side retrieval actor id.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingResultsRetrievalManager;
import com.melritix.lanet.server.poller.poller.custom.actor.AggTxCustomOidPollingResultsRetrievalActor;

public class CustomOidPollingResultsRetrievalManagerActivator extends AutoBundleActivator {

  /**
   * The field holds the proxy, not an implementation, and doStop only drops this reference.
   */
  private CustomOidPollingResultsRetrievalManager manager;

  public CustomOidPollingResultsRetrievalManagerActivator() {
    super(
        sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID),
        sids(ServerServicesSids.CUSTOM_OID_POLLING_RESULTS_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {

    ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);

    ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
    ActorRef retrievalActorRef = serverActorSystem.startService(
        ServerActorIds.SERVER_CUSTOM_OID_POLLING_RESULTS_RETRIEVAL_SERVICE_AID,
        AggTxCustomOidPollingResultsRetrievalActor.props(
            aggTxHelper,
            NodeActorIds.NODE_CUSTOM_OID_POLLING_RESULTS_RETRIEVAL_SERVICE_AID));

    // The proxy is built from the actor system, the new actor's reference and the interface class,
    // so its type matches the type that register publishes under the results manager sid.
    manager = new InvocationSender<>(
        serverActorSystem.getActorSystem(),
        retrievalActorRef,
        CustomOidPollingResultsRetrievalManager.class)
        .getSenderProxy();

    register(manager, ServerServicesSids.CUSTOM_OID_POLLING_RESULTS_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    manager = null;
  }
}
