/*
 * Routes every invocation to a child InvocationActor that wraps a replicating listener for the
 * given manager, and replaces that child on "reinitialize". Forwarding keeps the original sender,
 * so the child answers the caller directly. The only other state is the manager reference, which
 * is kept so each new child wraps the same manager.
 */
package com.melritix.lanet.server.core.tech.customapp.actor;

import akka.actor.ActorRef;
import akka.actor.PoisonPill;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManagerReplicatingListener;
import com.melritix.lanet.commons.core.customapp.OobReplicableCustomApplicationsManager;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;

import java.util.Objects;

public class AnalyticsNodeCustomApplicationManagerActor extends AbstractActor {

    /**
     * Kept so that each replacement child wraps the same manager instance.
     */
    private final OobReplicableCustomApplicationsManager customApplicationManager;
    /**
     * Not final because each "reinitialize" assigns a new child.
     */
    private ActorRef replicatingListenerActorProxy;

    private AnalyticsNodeCustomApplicationManagerActor(OobReplicableCustomApplicationsManager customApplicationManager) {
        ValidationUtils.checkNull(customApplicationManager);
        this.customApplicationManager = customApplicationManager;
        replicatingListenerActorProxy = context().actorOf(InvocationActor.props(new CustomApplicationsManagerReplicatingListener(customApplicationManager)));
    }

    public static Props props(OobReplicableCustomApplicationsManager customApplicationManager) {
        return Props.create(AnalyticsNodeCustomApplicationManagerActor.class, customApplicationManager);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof InvocationMsg) {
            // forward keeps the original sender, so replies from the child reach the caller rather
            // than this actor.
            forward(replicatingListenerActorProxy, msg);
            return true;
        } else if (Objects.equals(msg, "reinitialize")) {
            // Each reinitialize swaps in a new child, so the state event that follows is handled
            // by a new replicating listener. The previous child finishes its queued work and then stops.
            replicatingListenerActorProxy.tell(PoisonPill.getInstance(), ActorRef.noSender());
            replicatingListenerActorProxy = context().actorOf(InvocationActor.props(new CustomApplicationsManagerReplicatingListener(customApplicationManager)));
            return true;
        }
        // Any other message is reported as unhandled.
        return false;
    }
}
