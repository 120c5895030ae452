/*
 * Publishes the data management service as a proxy over an actor that the server actor system
 * already provides. It starts no actor and keeps no fields, so doStop has nothing to release.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.datamanagement.DataManagementService;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public class DataManagementServiceActivator extends AutoBundleActivator {

  public DataManagementServiceActivator() {
    super(
        sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID),
        sids(ServerServicesSids.DATA_MANAGEMENT_SERVICE_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
    // getService looks the actor up by id instead of starting it, in the same way the other
    // activators obtain the aggregate-transaction helper.
    ActorRef dataManagementServiceActor = serverActorSystem.getService(ServerActorIds.SERVER_DATA_MANAGEMENT_SERVICE_AID);

    // Callers of the registered DataManagementService reach that actor through this
    // InvocationSender proxy.
    DataManagementService requestor = new InvocationSender<>(
        serverActorSystem.getActorSystem(),
        dataManagementServiceActor,
        DataManagementService.class)
        .getSenderProxy();

    register(requestor, ServerServicesSids.DATA_MANAGEMENT_SERVICE_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {

  }
}
