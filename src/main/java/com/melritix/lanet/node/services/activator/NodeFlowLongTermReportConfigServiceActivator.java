/*
 * Starts the node's long-term report config actor service and registers a
 * FlowLongTermReportConfigService proxy over it, so registry callers reach the actor through
 * ordinary method calls. doStart looks up the AggRx helper actor and starts the service actor with
 * that helper and the server-side actor id. It then wraps the new actor's reference with
 * InvocationSender and registers the resulting sender proxy.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.distribution.flow.AggRxNodeFlowLongTermReportConfigServiceActor;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.tech.nodedistro.flow.FlowLongTermReportConfigService;

import static com.melritix.lanet.node.actor.NodeActorIds.NODE_AGG_RX_HELPER_AID;
import static com.melritix.lanet.node.actor.NodeActorIds.NODE_FLOW_LONG_TERM_REPORT_CONFIG_SERVICE_AID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_ACTOR_SYSTEM_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_FLOW_LONG_TERM_REPORT_CONFIG_SERVICE_SID;
import static com.melritix.lanet.server.node.actor.ServerActorIds.SERVER_NODE_FLOW_LONG_TERM_REPORT_CONFIG_SERVICE_AID;

public final class NodeFlowLongTermReportConfigServiceActivator extends AutoBundleActivator {

    public NodeFlowLongTermReportConfigServiceActivator() {
        super(
                sids(NODE_ACTOR_SYSTEM_SID),
                sids(NODE_FLOW_LONG_TERM_REPORT_CONFIG_SERVICE_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);

        // The helper is only looked up here, not started; this activator declares just the actor
        // system as its dependency.
        ActorRef aggRxHelper = nodeActorSystem.lookupService(NODE_AGG_RX_HELPER_AID);

        // The server's actor id is passed in, so the node-side actor is configured with its
        // counterpart on the server.
        ActorRef nodeFlowLongTermReportConfigService = nodeActorSystem
                .startService(NODE_FLOW_LONG_TERM_REPORT_CONFIG_SERVICE_AID,
                        AggRxNodeFlowLongTermReportConfigServiceActor
                                .props(aggRxHelper, SERVER_NODE_FLOW_LONG_TERM_REPORT_CONFIG_SERVICE_AID));

        // The proxy implements FlowLongTermReportConfigService over the started actor's reference,
        // using the node's underlying Akka ActorSystem.
        FlowLongTermReportConfigService requestor = new InvocationSender<>(
                nodeActorSystem.getActorSystem(),
                nodeFlowLongTermReportConfigService,
                FlowLongTermReportConfigService.class)
                .getSenderProxy();

        register(requestor, NODE_FLOW_LONG_TERM_REPORT_CONFIG_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
    }
}
