/*
 * Relays connection-settings calls to a remote server service once that service is known. The
 * constructor asks the helper actor to watch the server connection settings manager id. The added
 * and removed messages that watch produces set or clear serverPeer. handleMsg forwards only
 * invocations declared on ConnectionSettingsManager, and only while a peer is set.
 */
package com.melritix.lanet.node.configmanager;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;

public class AggRxConnectionSettingsManagerActor extends AbstractActor {

    /**
     * Null until a ServiceAddedMsg arrives, and null again after ServiceRemovedMsg; all forwarding
     * depends on it being set.
     */
    private ActorRef serverPeer;

    private AggRxConnectionSettingsManagerActor(ActorRef aggRxHelperActor) {
        ValidationUtils.checkNull(aggRxHelperActor);
        // The watch request is sent once, at construction, so the peer can only be learned from
        // the messages this watch produces.
        tell(aggRxHelperActor, new AggRxHelperActor.WatchServiceMsg(nextMsgId(), ServerActorIds.SERVER_CONNECTION_SETTINGS_MANAGER_AID));
    }

    public static Props props(ActorRef aggRxHelperActor) {
        return Props.create(AggRxConnectionSettingsManagerActor.class, aggRxHelperActor);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {

        if (msg instanceof AggRxHelperActor.ServiceAddedMsg) {
            AggRxHelperActor.ServiceAddedMsg serviceAddedMsg = (AggRxHelperActor.ServiceAddedMsg) msg;
            serverPeer = serviceAddedMsg.getService();
            return true;
        }
        if (msg instanceof AggRxHelperActor.ServiceRemovedMsg) {
            serverPeer = null;
            return true;
        }

        // With no peer, or for methods of another interface, the method returns false, so the
        // message is reported unhandled rather than queued for later.
        if (msg instanceof InvocationMsg && serverPeer != null) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Class<?> clazz = invocationMsg.getMethod().getDeclaringClass();
            if (clazz.equals(ConnectionSettingsManager.class)) {
                forward(serverPeer, invocationMsg);
                return true;
            }
        }
        return false;
    }
}
