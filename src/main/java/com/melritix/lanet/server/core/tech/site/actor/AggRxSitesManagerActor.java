package com.melritix.lanet.server.core.tech.site.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorIds;
import com.melritix.lanet.client.core.service.processor.SitesManagerProcessor;
import com.melritix.lanet.commons.remote.listener.ReplicateSitesManagerListener;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.services.ReplicateSitesManager;
import com.melritix.lanet.server.node.actor.RemoteServiceActor;

/**
 * This actor creates an actor proxy for the passed sites manager processor and forwards all inbound invocations
 * to it. It also registers itself to the passed sitesManager to proxy all outbound invocations (updates)
 * to analyticsNodePeer, only if analyticsNodePeer is alive.
 *
 */
public class AggRxSitesManagerActor extends AbstractActor {
    private final ActorRef processorActorProxy;
    private final ReplicateSitesManager sitesManager;
    private ActorRef analyticsNodePeer;

    private AggRxSitesManagerActor(ActorRef analyticsNodeServicesActor, ReplicateSitesManager replicateSitesManager,
                                   SitesManagerProcessor siteManagerProcessor) {
        ValidationUtils.checkNull(analyticsNodeServicesActor);
        ValidationUtils.checkNull(replicateSitesManager);
        ValidationUtils.checkNull(siteManagerProcessor);

        //proxy outbound
        sitesManager = asyncProxy(replicateSitesManager);

        //register itself to replicate events
        ReplicateSitesManagerListener selfListener = proxySendingInvocationsToSelf(ReplicateSitesManagerListener.class);
        sitesManager.addSiteManagerListener(selfListener);

        //proxy inbound
        processorActorProxy = context().actorOf(InvocationActor.props(siteManagerProcessor));

        // The watch reply comes back as ServiceAddedMsg or ServiceRemovedMsg. Both are handled in
        // handleMsg.
        tell(analyticsNodeServicesActor, new RemoteServiceActor.WatchServiceMsg(nextMsgId(), AnalyticsNodeActorIds.ANALYTICS_NODE_SITES_MANAGER_AID));
    }

    public static Props props(ActorRef analyticsNodeServicesActor, ReplicateSitesManager replicateSitesManager,
                              SitesManagerProcessor siteManagerProcessor) {
        return Props.create(
                AggRxSitesManagerActor.class,
                new Object[]{analyticsNodeServicesActor, replicateSitesManager, siteManagerProcessor}
        );
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof RemoteServiceActor.ServiceAddedMsg) {
            final RemoteServiceActor.ServiceAddedMsg serviceAddedMsg = (RemoteServiceActor.ServiceAddedMsg) msg;
            analyticsNodePeer = serviceAddedMsg.getService();
            // This runs on every peer arrival, including reconnects. Invocations it triggers
            // through selfListener reach the new peer by the self-sender branch below.
            sitesManager.fireState();
            return true;
        }

        if (msg instanceof RemoteServiceActor.ServiceRemovedMsg) {
            // After removal, self-sent invocations are dropped until a new ServiceAddedMsg
            // arrives. They are not queued.
            analyticsNodePeer = null;
            return true;
        }

        //own invocations go to analyticsNodePeer if alive, all others to the processor
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // The sender tells the direction apart. Self-sent messages are outbound updates, and
            // everything else is an inbound call for the processor.
            if (self().equals(sender())) { //reverse operation (coming from selfListener registered in constructor)
                if (analyticsNodePeer != null) {
                    tell(analyticsNodePeer, invocationMsg);
                }
            } else {
                forward(processorActorProxy, msg);
            }
            return true;
        }

        // Returning false leaves unrecognized messages to AbstractActor.
        return false;
    }
}
