/*
 * Wraps an Akka ActorSystem for the node console. Construction creates a services actor named
 * "nodeconsole", a synchronous ActorServicesBridge over it, and an AsyncActorBridge bound to the
 * "edt-dispatcher" dispatcher. The start, lookup and registry methods all delegate to the services
 * bridge. close shuts that bridge and stops the services actor, but leaves the ActorSystem itself
 * running.
 */
package com.melritix.lanet.node.console.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.util.ActorServicesActor;
import com.melritix.lanet.server.akka.util.bridge.ActorServicesBridge;
import com.melritix.lanet.server.akka.util.bridge.AsyncActorBridge;
import com.melritix.lanet.server.akka.util.bridge.UnexpectedResponseException;

public final class NodeConsoleActorSystem {
    private final ActorSystem actorSystem;
    private final ActorRef actorServices;
    private final ActorServicesBridge actorServicesBridge;
    private final AsyncActorBridge asyncActorBridge;

    public NodeConsoleActorSystem(ActorSystem actorSystem, String nodeName) throws UnexpectedResponseException {
        if (actorSystem == null) {
            throw new IllegalArgumentException("actorSystem is null");
        }

        this.actorSystem = actorSystem;
        final String actorName = "nodeconsole";

        // The fixed name must be unique among the ActorSystem's top-level actors, so only one
        // instance can be live per ActorSystem at a time.
        actorServices = actorSystem.actorOf(ActorServicesActor.props(), actorName);
        actorServicesBridge = new ActorServicesBridge(actorSystem, actorServices);
        asyncActorBridge = new AsyncActorBridge(this.actorSystem, "async-actor-bridge", "edt-dispatcher");

        startInternalServices();
    }

    /**
     * Rejects null and maps the empty string to "_", because an actor name cannot be empty; any
     * other name is passed through StringUtils.urlEncode.
     */
    public static String getValidActorName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        return name.isEmpty() ? "_" : StringUtils.urlEncode(name);
    }

    /**
     * Closes the bridge before stopping the actor it talks to; the ActorSystem stays alive for its
     * owner.
     */
    public void close() {
        actorServicesBridge.close();
        actorSystem.stop(actorServices);
    }

    private void startInternalServices() throws UnexpectedResponseException {
    }

    public ActorSystem getActorSystem() {
        return actorSystem;
    }

    public ActorRef getNodeRegistryActor() throws UnexpectedResponseException {
        return actorServicesBridge.getRegistryActor();
    }


    public ActorRef startActor(Props props) throws UnexpectedResponseException {
        return actorServicesBridge.startActor(props);
    }

    public ActorRef startActor(Props props, String proposedName) throws UnexpectedResponseException {
        return actorServicesBridge.startActor(props, proposedName);
    }

    public void startCachingProxy(ActorId actorId) throws UnexpectedResponseException {
        actorServicesBridge.startCachingProxy(actorId);
    }

    public ActorRef startService(ActorId actorId, Props props) throws UnexpectedResponseException {
        return actorServicesBridge.startService(actorId, props);
    }

    public ActorRef startService(ActorId actorId, Props props, String proposedName) throws UnexpectedResponseException {
        return actorServicesBridge.startService(actorId, props, proposedName);
    }

    public ActorRef lookupService(ActorId actorId) throws ServiceUnavailableException, UnexpectedResponseException {
        return actorServicesBridge.lookupService(actorId);
    }

    /**
     * Uses the same bridge lookup as lookupService, so both behave identically.
     */
    public ActorRef getService(ActorId actorId) throws ServiceUnavailableException, UnexpectedResponseException {
        return actorServicesBridge.lookupService(actorId);
    }

    public AsyncActorBridge getAsyncActorBridge() {
        return asyncActorBridge;
    }

}
