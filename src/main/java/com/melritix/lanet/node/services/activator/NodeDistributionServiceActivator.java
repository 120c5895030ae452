/*
 * Starts the node's top-level distribution actor, which receives the refs of eight per-feature
 * distribution actors plus the AggRx helper, and hands the flow processing pipeline a typed proxy
 * to it. doStart looks each actor up by id, starts the combined actor under
 * NODE_DISTRIBUTION_SERVICE_AID, then wraps that ref with InvocationSender so the pipeline can
 * call it as a ServerNodeDistributionService. The field keeps the ref so doStop can stop the same
 * actor.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.distribution.AggRxNodeDistributionServiceActor;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.tech.flow.processor.FlowProcessingPipeline;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

import static com.melritix.lanet.node.actor.NodeActorIds.*;
import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodeDistributionServiceActivator extends AutoBundleActivator {

    /**
     * Set by doStart and cleared by doStop; it is the actor that the pipeline's proxy sends to.
     */
    private ActorRef nodeServerNodeDistributionServiceActorRef;

    public NodeDistributionServiceActivator() {
        // Only the actor system and the pipeline are fetched with get; the other listed services
        // are waited on but reached here through their actor ids.
        super(
              sids(
                       NODE_ACTOR_SYSTEM_SID, NODE_FLOW_DISTRIBUTION_SERVICE_SID, NODE_QOS_DISTRIBUTION_SERVICE_SID, NODE_IPSLA_DISTRIBUTION_SERVICE_SID, NODE_ROUTING_DISTRIBUTION_SERVICE_SID, NODE_DASHBOARD_DISTRIBUTION_SERVICE_SID, NODE_LAN_DISTRIBUTION_SERVICE_SID, NODE_DATA_MANAGEMENT_DISTRIBUTION_SERVICE_SID, FLOW_PROCESSING_PIPELINE_SID
              ),
                sids()
        );
    }


    @Override
    public void doStart(BundleContext context) throws Exception {

        NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);

        // Each lookup expects an actor to be registered already under its id, so the activators
        // starting these actors have to run first.
        ActorRef aggRxHelper = nodeActorSystem.lookupService(NODE_AGG_RX_HELPER_AID);
        ActorRef nodeFlowDistributionServiceActor = nodeActorSystem.lookupService(NODE_FLOW_DISTRIBUTION_SERVICE_AID);
        ActorRef nodeQosDistributionServiceActor = nodeActorSystem.lookupService(NODE_QOS_DISTRIBUTION_SERVICE_AID);
        ActorRef nodeIpslaDistributionServiceActor = nodeActorSystem.lookupService(NODE_IPSLA_DISTRIBUTION_SERVICE_AID);
        ActorRef nodeRoutingDistributionServiceActor = nodeActorSystem.lookupService(NODE_ROUTING_DISTRIBUTION_SERVICE_AID);
        ActorRef nodeDashboardDistributionServiceActor = nodeActorSystem.lookupService(NODE_DASHBOARD_DISTRIBUTION_SERVICE_AID);
        ActorRef nodeLanDistributionServiceActor = nodeActorSystem.lookupService(NODE_LAN_DISTRIBUTION_SERVICE_AID);
        ActorRef nodeDataManagementServiceActor = nodeActorSystem.lookupService(NODE_DATA_MANAGEMENT_DISTRIBUTION_SERVICE_AID);
        ActorRef nodeConnectionSetupDistributionServiceActor = nodeActorSystem.lookupService(NODE_CONNECTION_SETUP_DISTRIBUTION_SERVICE_AID);

        // The refs are positional: qos comes before flow here, unlike the lookup order above, so
        // any reordering must follow the props parameter list.
        nodeServerNodeDistributionServiceActorRef =  nodeActorSystem.startService(NODE_DISTRIBUTION_SERVICE_AID,
                AggRxNodeDistributionServiceActor.props(
                        aggRxHelper, nodeQosDistributionServiceActor, nodeFlowDistributionServiceActor,
                        nodeIpslaDistributionServiceActor, nodeLanDistributionServiceActor,
                        nodeRoutingDistributionServiceActor, nodeDashboardDistributionServiceActor,
                        nodeDataManagementServiceActor, nodeConnectionSetupDistributionServiceActor)
                );

        // The proxy is built only after the actor starts, since it needs the started ref.
        ServerNodeDistributionService requester = new InvocationSender<>(nodeActorSystem.getActorSystem(), nodeServerNodeDistributionServiceActorRef, ServerNodeDistributionService.class).getSenderProxy();

        FlowProcessingPipeline flowProcessingPipeline = get(FLOW_PROCESSING_PIPELINE_SID);
        // From here on the pipeline's calls go through the proxy to the actor started above.
        flowProcessingPipeline.setServerNodeDistributionService(requester);
    }


    @Override
    public void doStop(BundleContext context) throws Exception {
        // The pipeline keeps the old proxy until the next doStart hands it a new one.
        NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        // get is called again at stop time, so the actor system must still be available when this
        // runs.
        nodeActorSystem.getActorSystem().stop(nodeServerNodeDistributionServiceActorRef);
        nodeServerNodeDistributionServiceActorRef = null;
    }

}
