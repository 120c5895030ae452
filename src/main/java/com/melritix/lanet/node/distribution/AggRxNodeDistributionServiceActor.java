/*
 * Routes node-distribution calls to eight service actors by request type and fans server
 * membership changes out to all of them. During construction it asks the aggRxHelper actor to
 * watch servers. Each later ServerAddedMsg or ServerRemovedMsg is turned into a single
 * InvocationMsg for handleServerAdded or handleServerRemoved and sent to every service. Any other
 * InvocationMsg is dispatched onto a per-message handler implementing
 * ServerNodeDistributionService, whose process and cancelRequest methods pick the target service
 * from the NodeRequest subtype and forward the original message unchanged. Messages of other kinds
 * are reported as not handled.
 */
package com.melritix.lanet.node.distribution;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.commons.core.datamanagement.DataManagementRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.request.NodeLanDistributionRequest;
import com.melritix.lanet.node.distribution.connection.NodeCliConnectionTestRequest;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationUtils;
import com.melritix.lanet.server.core.tech.nodedistro.NodeNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.NodeProcessingProgressListener;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.dashboard.NodeDashboardDistributionRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowRequest;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaDistributionRequest;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeQosDistributionRequest;
import com.melritix.lanet.server.core.tech.nodedistro.routing.NodeRoutingDistributionRequest;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.UUID;

public class AggRxNodeDistributionServiceActor extends AbstractActor {

    public static final String SERVER_DOWN_MSG = "ServerDown";

    /**
     * Each target actor receives the requests of one NodeRequest family, chosen in forwardRequest,
     * plus every server-added and server-removed broadcast.
     */
    private final ActorRef qosDistributionService;
    private final ActorRef flowDistributionService;
    private final ActorRef ipslaDistributionService;
    private final ActorRef lanDistributionService;
    private final ActorRef routingDistributionService;
    private final ActorRef dashboardDistributionService;
    private final ActorRef dataManagementDistributionService;
    private final ActorRef nodeConnectionSetupDistributionService;

    /**
     * Resolved once, by name, from NodeNodeDistributionService rather than from the
     * ServerNodeDistributionService this actor implements, so the broadcast messages name the
     * node-side handleServerAdded method.
     */
    private static final Method SERVER_ADDED_METHOD = InvocationUtils.getDeclaredMethod(NodeNodeDistributionService.class, "handleServerAdded");

    /**
     * Same lookup, for the handleServerRemoved method used by the removal broadcast.
     */
    private static final Method SERVER_REMOVED_METHOD = InvocationUtils.getDeclaredMethod(NodeNodeDistributionService.class, "handleServerRemoved");

    /**
     * All nine references are checked before any field is set, so a missing one fails actor
     * creation with an IllegalArgumentException naming that parameter; aggRxHelper is used only
     * for the watch request below and is not kept.
     */
    private AggRxNodeDistributionServiceActor(ActorRef aggRxHelper,
                                              ActorRef qosDistributionService,
                                              ActorRef flowDistributionService,
                                              ActorRef ipslaDistributionService,
                                              ActorRef lanDistributionService,
                                              ActorRef routingDistributionService,
                                              ActorRef dashboardDistributionService,
                                              ActorRef dataManagementService,
                                              ActorRef nodeConnectionSetupDistributionService) {

        super();
        if (aggRxHelper == null) {
            throw new IllegalArgumentException("aggRxHelper is null");
        }
        if (qosDistributionService == null) {
            throw new IllegalArgumentException("qosDistributionService is null");
        }
        if (flowDistributionService == null) {
            throw new IllegalArgumentException("flowDistributionService is null");
        }
        if (ipslaDistributionService == null) {
            throw new IllegalArgumentException("ipslaDistributionService is null");
        }
        if (lanDistributionService == null) {
            throw new IllegalArgumentException("lanDistributionService is null");
        }
        if (routingDistributionService == null) {
            throw new IllegalArgumentException("routingDistributionService is null");
        }
        if (dashboardDistributionService == null) {
            throw new IllegalArgumentException("dashboardDistributionService is null");
        }
        if (dataManagementService == null) {
            throw new IllegalArgumentException("dataManagementService is null");
        }
        if (nodeConnectionSetupDistributionService == null) {
            throw new IllegalArgumentException("nodeConnectionSetupDistributionService is null");
        }

        this.qosDistributionService = qosDistributionService;
        this.flowDistributionService = flowDistributionService;
        this.ipslaDistributionService = ipslaDistributionService;
        this.lanDistributionService = lanDistributionService;
        this.routingDistributionService = routingDistributionService;
        this.dashboardDistributionService = dashboardDistributionService;
        this.dataManagementDistributionService = dataManagementService;
        this.nodeConnectionSetupDistributionService = nodeConnectionSetupDistributionService;

        // Sends the watch request while still constructing, before any message is handled; the
        // ServerAddedMsg and ServerRemovedMsg cases below handle the helper's change notices.
        tell(aggRxHelper, new AggRxHelperActor.WatchServerMsg(nextMsgId()));
    }

    /**
     * Builds Props from the same nine references in constructor order; Props.create matches them
     * to the private constructor reflectively when the actor starts, and each one is null-checked
     * there.
     */
    public static Props props(ActorRef aggRxHelper,
                              ActorRef qosDistributionService,
                              ActorRef flowDistributionService,
                              ActorRef ipslaDistributionService,
                              ActorRef lanDistributionService,
                              ActorRef routingDistributionService,
                              ActorRef dashboardDistributionService,
                              ActorRef dataManagementService,
                              ActorRef nodeConnectionSetupDistributionService) {

        if (flowDistributionService == null) {
            throw new IllegalArgumentException("flowDistributionService is null");
        }
        return Props.create(AggRxNodeDistributionServiceActor.class,
                aggRxHelper, qosDistributionService, flowDistributionService, ipslaDistributionService,
                lanDistributionService, routingDistributionService, dashboardDistributionService,
                dataManagementService, nodeConnectionSetupDistributionService);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        logger.info("*** " + msg);
        logDebugReceivedMessage(msg.toString());

        if (msg instanceof AggRxHelperActor.ServerAddedMsg) {
            // One message with an empty argument array is built and shared by all eight tells, so
            // every service sees the same message id; for example, when a server is added, the
            // qos, flow, ipsla, lan, routing, dashboard, data-management and connection-setup
            // services each get handleServerAdded.
            InvocationMsg serverAddedMsg = new InvocationMsg(nextMsgId(), SERVER_ADDED_METHOD, new Object[0]);
            tell(qosDistributionService, serverAddedMsg);
            tell(flowDistributionService, serverAddedMsg);
            tell(ipslaDistributionService, serverAddedMsg);
            tell(lanDistributionService, serverAddedMsg);
            tell(routingDistributionService, serverAddedMsg);
            tell(dashboardDistributionService, serverAddedMsg);
            tell(dataManagementDistributionService, serverAddedMsg);
            tell(nodeConnectionSetupDistributionService, serverAddedMsg);
            return true;
        }

        if (msg instanceof AggRxHelperActor.ServerRemovedMsg) {
            // Mirrors the added case for handleServerRemoved, again with one shared message sent
            // to all eight services.
            InvocationMsg serverRemovedMsg = new InvocationMsg(nextMsgId(), SERVER_REMOVED_METHOD, new Object[0]);
            tell(qosDistributionService, serverRemovedMsg);
            tell(flowDistributionService, serverRemovedMsg);
            tell(ipslaDistributionService, serverRemovedMsg);
            tell(lanDistributionService, serverRemovedMsg);
            tell(routingDistributionService, serverRemovedMsg);
            tell(dashboardDistributionService, serverRemovedMsg);
            tell(dataManagementDistributionService, serverRemovedMsg);
            tell(nodeConnectionSetupDistributionService, serverRemovedMsg);
            return true;
        }

        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            logDebugFlowInvocationMessage("Received invocation message", invocationMsg);
            // Created per message because it captures getSender() and this InvocationMsg, and both
            // belong only to the message being processed.
            ServerNodeDistributionServiceInvocationHandlers handler = new ServerNodeDistributionServiceInvocationHandlers(getSender(), invocationMsg);

            // Runs the interface method the message carries on the handler; process and
            // cancelRequest route by request type, while generateRequestId just returns null.
            invocationMsg.getInvocation().invoke(handler);

            return true;
        }
        return false;
    }

    // Debug logging hooks, currently disabled
    private void logDebugReceivedMessage(String message) {
    }

    private void logDebugFlowInvocationMessage(String message, InvocationMsg invocationMsg) {
    }

    private void logDebugInvocationMessage(String message, InvocationMsg invocationMsg) {
    }

    private class ServerNodeDistributionServiceInvocationHandlers extends AbstractInvocationHandlers implements ServerNodeDistributionService {
        public ServerNodeDistributionServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        /**
         * Checks subtypes in a fixed order and forwards to the first match, so a request that is
         * an instance of several listed types goes to the earliest branch; for example, a
         * NodeIpslaDistributionRequest fails the qos and flow tests and reaches
         * ipslaDistributionService. A request matching none, including null, is forwarded nowhere,
         * and nothing is sent back from here.
         */
        private void forwardRequest(NodeRequest nodeRequest) {
            if (nodeRequest instanceof NodeQosDistributionRequest) {
                // forward passes on the original InvocationMsg untouched, so the service actor
                // receives the same method and arguments the caller sent.
                AggRxNodeDistributionServiceActor.this.forward(qosDistributionService, invocationMsg);
            } else if (nodeRequest instanceof NodeFlowRequest) {
                logDebugFlowInvocationMessage("Forwarding invocation message", invocationMsg);
                AggRxNodeDistributionServiceActor.this.forward(flowDistributionService, invocationMsg);
            } else if (nodeRequest instanceof NodeIpslaDistributionRequest) {
                AggRxNodeDistributionServiceActor.this.forward(ipslaDistributionService, invocationMsg);
            } else if (nodeRequest instanceof NodeLanDistributionRequest) {
                logDebugInvocationMessage("", invocationMsg);
                AggRxNodeDistributionServiceActor.this.forward(lanDistributionService, invocationMsg);
            } else if (nodeRequest instanceof NodeRoutingDistributionRequest) {
                AggRxNodeDistributionServiceActor.this.forward(routingDistributionService, invocationMsg);
            } else if (nodeRequest instanceof NodeDashboardDistributionRequest) {
                AggRxNodeDistributionServiceActor.this.forward(dashboardDistributionService, invocationMsg);
            } else if (nodeRequest instanceof DataManagementRequest) {
                AggRxNodeDistributionServiceActor.this.forward(dataManagementDistributionService, invocationMsg);
            } else if (nodeRequest instanceof NodeCliConnectionTestRequest) {
                AggRxNodeDistributionServiceActor.this.forward(nodeConnectionSetupDistributionService, invocationMsg);
            }
        }

        /**
         * Both process overloads route only by the request; requestId and any progress listener
         * stay inside the forwarded message for the target service.
         */
        @Override
        public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest) {
            forwardRequest(nodeRequest);
            return null;
        }

        @Override
        public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest, NodeProcessingProgressListener nodeProcessingProgressListener) {
            forwardRequest(nodeRequest);
            return null;
        }

        /**
         * Cancellation uses the same type routing, so it reaches the same service as the matching
         * process call only if it carries a request of the same type.
         */
        @Override
        public void cancelRequest(UUID requestId, NodeRequest nodeRequest) {
            forwardRequest(nodeRequest);
        }

        @Override
        public UUID generateRequestId() {
            return null;
        }
    }
}
