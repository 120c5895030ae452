/*
 * Fans out sites-manager replication updates from this server to every node that offers the node
 * sites manager service. It registers a proxy listener on the manager that sends each update back
 * to this actor as an InvocationMsg. It also asks the helper actor to watch for that service,
 * whose added and removed replies maintain a map of peers by node id. When a peer is added,
 * fireState is called on the manager.
 */
package com.melritix.lanet.server.core.tech.site.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.listener.ReplicateSitesManagerListener;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.core.services.ReplicateSitesManager;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.HashMap;

public class AggTxSitesManagerActor extends AbstractActor {
    /**
     * Keyed by node id: a second added message for the same node replaces the earlier ref, and a
     * removed message drops it.
     */
    private final HashMap<NodeId, ActorRef> nodePeerMap = new HashMap<>();
    private final ReplicateSitesManager sitesManager;

    private AggTxSitesManagerActor(ActorRef aggTxHelperActor, ReplicateSitesManager sitesManager) {
        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(sitesManager);

        this.sitesManager = asyncProxy(sitesManager);

        //register itself to replicate events
        final ReplicateSitesManagerListener listener = proxySendingInvocationsToSelf(ReplicateSitesManagerListener.class);
        // The listener must be registered before peers arrive, so updates fired on a peer's
        // addition come back to this actor.
        this.sitesManager.addSiteManagerListener(listener);

        // Replies to this watch request arrive in handleMsg as service added and removed messages.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), NodeActorIds.NODE_SITES_MANAGER_AID));
    }

    public static Props props(ActorRef aggTxHelperActor, ReplicateSitesManager sitesManager) {
        return Props.create(AggTxSitesManagerActor.class, new Object[]{aggTxHelperActor, sitesManager});
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            final AggTxHelperActor.ServiceAddedMsg serviceAddMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            nodePeerMap.put(serviceAddMsg.getNodeId(), serviceAddMsg.getService());
            sitesManager.fireState();
            return true;
        }

        if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            final AggTxHelperActor.ServiceRemovedMsg serviceRemovedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            nodePeerMap.remove(serviceRemovedMsg.getNodeId());
            return true;
        }

        //propagate all incoming invocations to all known node peers
        if (msg instanceof InvocationMsg) {
            final InvocationMsg invocationMsg = (InvocationMsg) msg;
            // Each known peer gets the same message; with no peers known, the invocation is
            // dropped.
            for (ActorRef listener : nodePeerMap.values()) {
                tell(listener, invocationMsg);
            }
            return true;
        }

        // Any other message type is reported as unhandled.
        return false;
    }
}
