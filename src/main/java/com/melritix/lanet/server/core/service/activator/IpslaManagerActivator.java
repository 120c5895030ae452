/*
 * Publishes the IPSLA manager as a proxy onto an actor in the server actor system rather than as a
 * local object. doStart looks up the actor registered under the IPSLA manager actor id, wraps it
 * in an InvocationSender typed to IpslaManagerService and registers the sender's proxy. doStop
 * does nothing.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.ipsla.IpslaManagerService;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.tech.ipsla.IpslaManagerImpl;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public final class IpslaManagerActivator extends AutoBundleActivator {

  public IpslaManagerActivator() {
    super(sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID), sids(ServerServicesSids.IPSLA_MANAGER_SID));
  }

  private IpslaManagerImpl ipslaManager;

  @Override
  public void doStart(final BundleContext context) throws Exception {
    final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
    final ActorRef ipslaManagerServiceActor = serverActorSystem.getService(ServerActorIds.SERVER_IPSLA_MANAGER_AID);
    // The sender takes the actor system, the target actor and the interface class, and the generic
    // type ties its proxy to IpslaManagerService.
    final InvocationSender<IpslaManagerService> requestor = new InvocationSender<>(serverActorSystem.getActorSystem(), ipslaManagerServiceActor, IpslaManagerService.class);
    final IpslaManagerService ipslaManager = requestor.getSenderProxy();
    // Callers that look up IPSLA_MANAGER_SID get this proxy, not an IpslaManagerImpl.
    register(ipslaManager, ServerServicesSids.IPSLA_MANAGER_SID);
  }

  @Override
  public void doStop(final BundleContext context) throws Exception {
  }
}
