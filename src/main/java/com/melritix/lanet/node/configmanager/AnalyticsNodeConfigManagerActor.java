/*
 * Passes NodeConfigManagerSetters invocations on to a child InvocationActor built around the node
 * config manager given at creation. Invocations declared on any other interface are logged as
 * errors and reported unhandled; messages that are not invocations are reported unhandled without
 * logging.
 */
package com.melritix.lanet.node.configmanager;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;

/**
 * Actor forwarding NodeConfigManagerSetters invocations to the node config manager.
 */
public class AnalyticsNodeConfigManagerActor extends AbstractActor {

    /**
     * Child ActorRef created once in the constructor; every accepted invocation is forwarded to
     * it.
     */
    private final ActorRef nodeConfigManagerActorProxy;

    private AnalyticsNodeConfigManagerActor(NodeConfigManager nodeConfigManager) {
        ValidationUtils.checkNull(nodeConfigManager);
        // context().actorOf makes a child actor rather than a top-level one, so it is stopped when
        // this actor stops.
        this.nodeConfigManagerActorProxy = context().actorOf(InvocationActor.props(nodeConfigManager));
    }

    /**
     * Passes the manager through without its own check; the constructor's check runs when Akka
     * creates the actor.
     */
    public static Props props(NodeConfigManager nodeConfigManager) {
        return Props.create(AnalyticsNodeConfigManagerActor.class, nodeConfigManager);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Class<?> clazz = invocationMsg.getMethod().getDeclaringClass();
            // Compared by declaring class, so a NodeConfigManager method from another
            // superinterface, such as ConnectionSettingsManager, is rejected here even though the
            // child wraps the full manager.
            if (clazz.equals(NodeConfigManagerSetters.class)) {
                forward(nodeConfigManagerActorProxy, msg);
                return true;
            } else {
                logger.error("invocation for unhandled type: " + clazz);
                return false;
            }
        }
        return false;
    }
}
