/*
 * Relays the out-of-band replicable state of a hierarchy monitor model to subscribing actors. Each
 * subscriber, added by the AddListener string, gets its own ReplicableListener proxy that turns
 * callbacks into messages to it. That proxy is passed to the model, and the model's reply to the
 * request is forwarded to the subscriber. Subscribers leave on RemoveListener or on an Unreachable
 * report from the reachability watch, which unregisters their proxy from the model.
 */
package com.melritix.lanet.server.core.tech.basic.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.service.OobReplicableHierarchyMonitorModel;
import com.melritix.lanet.server.akka.AbstractActor;

import java.util.HashMap;
import java.util.Map;

public class AggRxHierarchyMonitorModelServiceActor extends AbstractActor {

    public static final String ADD_LISTENER_MSG = "AddListener";
    public static final String REMOVE_LISTENER_MSG = "RemoveListener";

    private final OobReplicableHierarchyMonitorModel monitorModel;
    private final Map<ActorRef, ReplicableListener> listenerMap = new HashMap<>();

    private AggRxHierarchyMonitorModelServiceActor(OobReplicableHierarchyMonitorModel monitorModel) {
        ValidationUtils.checkNull(monitorModel);
        // Wrapped so model calls become asynchronous requests whose replies come back as messages
        // matched by id through onResponse.
        this.monitorModel = asyncProxyWithResult(monitorModel);
    }

    public static Props props(OobReplicableHierarchyMonitorModel monitorModel) {
        ValidationUtils.checkNull(monitorModel);
        return Props.create(AggRxHierarchyMonitorModelServiceActor.class,
                monitorModel);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof Unreachable) {
            removeListener(((Unreachable) msg).actorRef());
            return true;
        } else if (msg.equals(ADD_LISTENER_MSG)) {
            addListener(getSender());
            return true;
        } else if (msg.equals(REMOVE_LISTENER_MSG)) {
            removeListener(getSender());
            return true;
        } else {
            return false;
        }
    }

    private void addListener(ActorRef recipient) {
        // A repeated AddListener from the same actor does nothing; it neither re-registers nor
        // receives the state a second time.
        if (!listenerMap.containsKey(recipient)) {
            watchReachable(recipient, true);
            ReplicableListener listener = proxySendingInvocations(recipient, ReplicableListener.class);
            listenerMap.put(recipient, listener);
            // The id is peeked, not consumed, before the call, and onResponse then waits on that
            // same id, so the reply to this getOobReplicableState request goes to the recipient.
            int requestId = peekNextMsgId();
            monitorModel.getOobReplicableState(listener);
            onResponse(requestId, response -> forward(recipient, response));
        }
    }

    private void removeListener(ActorRef recipient) {
        // Removing an actor not in the map, for example an Unreachable arriving after
        // RemoveListener, is a no-op.
        ReplicableListener listener = listenerMap.remove(recipient);
        if (listener != null) {
            monitorModel.removeOobReplicableListener(listener);
        }
    }

}
