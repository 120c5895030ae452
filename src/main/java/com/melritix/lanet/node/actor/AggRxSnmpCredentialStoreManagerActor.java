/*
 * Passes replication listener calls on to a node credential store manager through a child
 * invocation actor. The constructor wraps the given manager in an InvocationActor created as this
 * actor's child. Only InvocationMsg values whose method is declared on ReplicableListener are
 * forwarded to that child. Everything else is reported as unhandled.
 */
package com.melritix.lanet.node.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.node.NodeReplicatedSnmpCredentialsStoreManager;

public class AggRxSnmpCredentialStoreManagerActor extends AbstractActor {

    /**
     * A child actor created in the constructor. Being a child, it is stopped when this actor
     * stops.
     */
    private final ActorRef nodeServiceInvocationActor;

    private AggRxSnmpCredentialStoreManagerActor(NodeReplicatedSnmpCredentialsStoreManager nodeReplicatedSnmpCredentialsStoreManager) {
        ValidationUtils.checkNull(nodeReplicatedSnmpCredentialsStoreManager);
        // Uses getContext(), so the InvocationActor is created under this actor and wraps the
        // given manager.
        nodeServiceInvocationActor = getContext().actorOf(InvocationActor.props(nodeReplicatedSnmpCredentialsStoreManager));
    }

    /**
     * Has no null check of its own. A null manager is caught only when the constructor runs inside
     * actor creation.
     */
    public static Props props(NodeReplicatedSnmpCredentialsStoreManager nodeReplicatedSnmpCredentialsStoreManager) {
        return Props.create(AggRxSnmpCredentialStoreManagerActor.class, nodeReplicatedSnmpCredentialsStoreManager);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg)msg;
            Class<?> clazz = invocationMsg.getMethod().getDeclaringClass();

            // The declaring class must be exactly ReplicableListener. Other invocations drop
            // through to the false at the end.
            if (clazz.equals(ReplicableListener.class)) {
                forward(nodeServiceInvocationActor, invocationMsg);
                return true;
            }
        }
        return false;
    }
}
