/*
 * Registers a QosQueryEngine under QOS_QUERY_ENGINE_SID that is an InvocationSender proxy over the
 * SERVER_QOS_QUERY_ENGINE_AID actor. The actor is fetched from the server actor system, not
 * started here. No instance is kept in a field, so doStop has no state to act on.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import static com.melritix.lanet.server.core.service.ServerServicesSids.QOS_QUERY_ENGINE_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.SERVER_ACTOR_SYSTEM_SID;
import static com.melritix.lanet.server.node.actor.ServerActorIds.SERVER_QOS_QUERY_ENGINE_AID;

public final class QosQueryEngineActivator extends AutoBundleActivator {

    public QosQueryEngineActivator() {
        // Only the actor system is needed; the QoS engine actor itself is resolved by its actor id
        // inside doStart.
        super(sids(SERVER_ACTOR_SYSTEM_SID),
                sids(QOS_QUERY_ENGINE_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);
        // getService only looks the actor up, so it has to be running in the server actor system
        // before this activator starts.
        ActorRef qosQueryEngineActor = serverActorSystem.getService(SERVER_QOS_QUERY_ENGINE_AID);
        // The InvocationSender itself is not stored; only the proxy it returns is kept and
        // registered.
        QosQueryEngine requester = new InvocationSender<>(serverActorSystem.getActorSystem(), qosQueryEngineActor, QosQueryEngine.class).getSenderProxy();
        register(requester, QOS_QUERY_ENGINE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // nothing to release
    }

}
