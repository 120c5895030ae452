/*
 * Builds the analytics node's actor runtime on a given ActorSystem. It creates one services actor,
 * wraps it in an ActorServicesBridge, and routes starting, looking up and proxying of actors and
 * services through that bridge. Construction also starts the internal services: a connection-stats
 * logger, then the node registry reference and remote services actors. close undoes construction
 * by closing the bridge and stopping the services actor, while stop ends a single actor directly
 * on the ActorSystem.
 */
package com.melritix.lanet.analyticsnode.services;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.transport.LogConnectionStatsActor;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.util.ActorServicesActor;
import com.melritix.lanet.server.akka.util.ReferenceActor;
import com.melritix.lanet.server.akka.util.bridge.ActorServicesBridge;
import com.melritix.lanet.server.akka.util.bridge.UnexpectedResponseException;
import com.melritix.lanet.server.node.actor.RemoteServiceActor;

import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.FiniteDuration;

public final class AnalyticsNodeActorSystem {
  
  /**
   * Because this constant is true, the stats actor is always started, logging at the five-minute
   * interval below.
   */
  private static final boolean LOG_CONNECTION_STATS = true;
  private static final FiniteDuration LOG_CONNECTION_STATS_INTERVAL = new FiniteDuration(5L, TimeUnit.MINUTES);
  
  private final ActorSystem actorSystem;
  private final ActorRef actorServices;
  private final ActorServicesBridge actorServicesBridge;
  
  public AnalyticsNodeActorSystem(ActorSystem actorSystem) throws UnexpectedResponseException {
    ValidationUtils.checkNull(actorSystem);
    this.actorSystem = actorSystem;
    // Each instance creates one services actor named "analytics-node-services", and the bridge
    // talks to it for every start and lookup.
    this.actorServices = actorSystem.actorOf(ActorServicesActor.props(), "analytics-node-services");
    this.actorServicesBridge = new ActorServicesBridge(actorSystem, actorServices);
    // Must follow the bridge assignment, because startActor and startService both go through the
    // bridge.
    startInternalServices();
  }
  
  public void close() {
    // The bridge is closed before the actor it talks to is stopped.
    actorServicesBridge.close();
    actorSystem.stop(actorServices);
  }
  
  private void startInternalServices() throws UnexpectedResponseException {
    if (LOG_CONNECTION_STATS) {
      startActor(LogConnectionStatsActor.props(LOG_CONNECTION_STATS_INTERVAL), "LogConnectionStats");
    }
    // Started first because its ActorRef goes into the remote services actor's props on the next
    // line.
    ActorRef nodeRegistryReference = startService(AnalyticsNodeActorIds.ANALYTICS_NODE_NODE_REGISTRY_REFERENCE_AID, ReferenceActor.props());
    startService(AnalyticsNodeActorIds.ANALYTICS_NODE_NODE_REMOTE_SERVICES_AID, RemoteServiceActor.props(nodeRegistryReference));
  }
  
  public ActorSystem getActorSystem() {
    return actorSystem;
  }
  
  public ActorRef startActor(Props props) throws UnexpectedResponseException {
    return actorServicesBridge.startActor(props);
  }
  
  public ActorRef startActor(Props props, String proposedName) throws UnexpectedResponseException {
    return actorServicesBridge.startActor(props, proposedName);
  }
  
  /**
   * Bypasses the bridge: the actor is stopped directly on the ActorSystem.
   */
  public void stop(ActorRef actorRef) {
    ValidationUtils.checkNull(actorRef);
    actorSystem.stop(actorRef);
  }
  
  public ActorRef getAnalyticsNodeRegistryActor() throws UnexpectedResponseException {
    return actorServicesBridge.getRegistryActor();
  }
  
  public ActorRef startCachingProxy(ActorId actorId) throws UnexpectedResponseException {
    return actorServicesBridge.startCachingProxy(actorId);
  }
  
  public ActorRef startService(ActorId actorId, Props props) throws UnexpectedResponseException {
    return actorServicesBridge.startService(actorId, props);
  }
  
  public ActorRef startService(ActorId actorId, Props props, String proposedName) throws UnexpectedResponseException {
    return actorServicesBridge.startService(actorId, props, proposedName);
  }
  
  /**
   * Unlike the start methods, lookup can also throw ServiceUnavailableException.
   */
  public ActorRef getService(ActorId actorId) throws ServiceUnavailableException, UnexpectedResponseException {
    return actorServicesBridge.lookupService(actorId);
  }
  
}
