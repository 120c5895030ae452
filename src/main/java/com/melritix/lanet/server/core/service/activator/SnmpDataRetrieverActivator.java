/*
 * Publishes the SNMP data retriever as a service by wrapping an actor in a SnmpDataRetriever
 * proxy. Unlike the other activators here, it starts no actor. It only looks up the one under
 * SERVER_SNMP_DATA_RETRIEVER_AID, so that actor must already be running in the server actor system
 * when doStart runs.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;
import static com.melritix.lanet.server.node.actor.ServerActorIds.*;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.snmp.SnmpDataRetriever;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

public final class SnmpDataRetrieverActivator extends AutoBundleActivator {
  
  public SnmpDataRetrieverActivator() {
    super(sids(SERVER_ACTOR_SYSTEM_SID), sids(SNMP_DATA_RETRIEVER_SID));
  }
  
  @Override
  public void doStart(BundleContext context) throws Exception {
    ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);
    ActorRef snmpDataRetrieverActor = serverActorSystem.getService(SERVER_SNMP_DATA_RETRIEVER_AID);
    // The proxy is built from the underlying Akka ActorSystem and the looked-up actor ref. It is
    // typed by SnmpDataRetriever, so consumers call interface methods rather than messaging the
    // actor.
    SnmpDataRetriever requester = new InvocationSender<>(serverActorSystem.getActorSystem(), snmpDataRetrieverActor, SnmpDataRetriever.class).getSenderProxy();
    register(requester, SNMP_DATA_RETRIEVER_SID);
  }
  
  @Override
  public void doStop(BundleContext context) throws Exception {
    // Nothing to do
  }
  
}
