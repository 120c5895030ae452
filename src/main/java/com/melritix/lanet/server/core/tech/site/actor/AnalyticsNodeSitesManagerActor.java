package com.melritix.lanet.server.core.tech.site.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.processor.SitesManagerProcessor;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;

/**
 * Receives sites-manager invocations on an analytics node and forwards each one to a child actor
 * built around the given processor.
 */
public class AnalyticsNodeSitesManagerActor extends AbstractActor {
    private final ActorRef processorActorProxy;

    private AnalyticsNodeSitesManagerActor(SitesManagerProcessor sitesManagerProcessor) {
        ValidationUtils.checkNull(sitesManagerProcessor);
        // The child is created once, in the constructor, so every invocation this actor receives
        // goes through the same processor proxy.
        processorActorProxy = context().actorOf(InvocationActor.props(sitesManagerProcessor));
    }

    public static Props props(SitesManagerProcessor sitesManagerProcessor) {
        return Props.create(AnalyticsNodeSitesManagerActor.class, new Object[]{sitesManagerProcessor});
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof InvocationMsg) {
            forward(processorActorProxy, msg);
            return true;
        }
        // Anything that is not an InvocationMsg is reported as unhandled.
        return false;
    }
}
