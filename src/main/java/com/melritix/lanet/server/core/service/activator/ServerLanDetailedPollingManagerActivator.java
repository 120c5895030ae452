/*
 * Registers a proxy for the server LAN detailed polling manager actor under two service ids.
 * doStart looks up the existing actor and builds an InvocationSender proxy typed as
 * NodeProxyLanDetailedPollingManager around it. It registers that single proxy under both ids.
 * doStop has no body.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.lan.NodeProxyLanDetailedPollingManager;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ServerLanDetailedPollingManagerActivator extends AutoBundleActivator {

  private static final Logger LOGGER = LogManager.getLogger();

  public ServerLanDetailedPollingManagerActivator() {
    super(sids(new Sid<?>[]{
            ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
        }),
        sids(new Sid<?>[]{
            ServerServicesSids.LAN_DETAILED_POLLING_MANAGER_SID,
            ServerServicesSids.NODE_LAN_DETAILED_POLLING_MANAGER_SID
        }));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);

    // getService looks the actor up by id; this activator does not start it, so the actor must be
    // running by the time doStart runs.
    final ActorRef serverLanDetailedPollingManagerActor = serverActorSystem.getService(ServerActorIds.SERVER_LAN_DETAILED_POLLING_MANAGER_AID);

    // one proxy forwards all calls to the server-side polling manager actor
    final NodeProxyLanDetailedPollingManager nodeServiceProxy =
        new InvocationSender<>(
            serverActorSystem.getActorSystem(),
            serverLanDetailedPollingManagerActor, NodeProxyLanDetailedPollingManager.class).getSenderProxy();

    // The same proxy instance is registered twice, so both service ids resolve to one object
    // backed by one actor.
    register(nodeServiceProxy, ServerServicesSids.LAN_DETAILED_POLLING_MANAGER_SID);
    register(nodeServiceProxy, ServerServicesSids.NODE_LAN_DETAILED_POLLING_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
  }

  private Object stoppingMessage() {
    return "***LanDetailedPolling*** Stopping " + this.getClass().getSimpleName();
  }

  private Object startedMessage() {
    return "***LanDetailedPolling*** Started " + this.getClass().getSimpleName();
  }

  private Object startingMessage() {
    return "***LanDetailedPolling*** Starting " + this.getClass().getSimpleName();
  }

}
