/*
 * Actor that pushes one fixed RemoteNodeInfoServiceState to each peer service that the services
 * actor reports. On construction it asks that actor to watch the remote node info service id. Each
 * ServiceAddedMsg it gets back then sends the state to the added service, with this actor as
 * sender.
 */
package com.melritix.lanet.node.nodeinfo;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorIds;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.node.actor.RemoteServiceActor;

public class AggRxRemoteNodeInfoActor extends AbstractActor {
    private final RemoteNodeInfoServiceState state;

    private AggRxRemoteNodeInfoActor(ActorRef analyticsNodeServicesActor, RemoteNodeInfoServiceState state) {
        ValidationUtils.checkNull(analyticsNodeServicesActor);
        ValidationUtils.checkNull(state);
        this.state = state;
        // The watch request goes out from the constructor, before any message is handled; the
        // ServiceAddedMsg replies are what trigger sending the state.
        tell(analyticsNodeServicesActor, new RemoteServiceActor.WatchServiceMsg(nextMsgId(),
                AnalyticsNodeActorIds.ANALYTICS_NODE_REMOTE_NODE_INFO_SERVICE_AID));

    }

    public static Props props(ActorRef analyticsNodeServicesActor, RemoteNodeInfoServiceState state) {
        ValidationUtils.checkNull(analyticsNodeServicesActor);
        ValidationUtils.checkNull(state);
        return Props.create(AggRxRemoteNodeInfoActor.class, analyticsNodeServicesActor, state);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof RemoteServiceActor.ServiceAddedMsg) {
            RemoteServiceActor.ServiceAddedMsg serviceAddedMsg = (RemoteServiceActor.ServiceAddedMsg) msg;
            ActorRef analyticsNodePeer = serviceAddedMsg.getService();
            analyticsNodePeer.tell(state, getSelf());
            return true;
        } else {
            // Returning false reports the message as not handled here, leaving it to the base
            // actor.
            return false;
        }
    }
}
