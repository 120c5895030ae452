/*
 * Akka actor that fronts the MSI endpoint service for the whole cluster and routes each call to
 * the node service that owns the target endpoint. On construction it asks the helper actor to
 * watch for node services; ServiceAddedMsg and ServiceRemovedMsg then keep activeServices current.
 * Each non-listener InvocationMsg is replayed onto a fresh MsiDistributedInvocationHandlers, which
 * either answers at once or forwards to a node and relays the node's ResultMsg back to the caller.
 * Listener callbacks coming from nodes go to one EventDispatcherActor per listener type. The last
 * listener-setting invocation per type and the locally known endpoints are kept so a newly added
 * node can be brought up to date.
 */
package com.melritix.lanet.server.core.msi.distributed.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import cisco.params.xml.ns.yang.mediatrace_endpoint.MtReport;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerResult;
import com.melritix.lanet.commons.core.msi.MsiAuthenticationProperties;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.msi.MsiEndpointListener;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.msi.MsiPerfmonListener;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitor;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorReportResult;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorSettings;
import com.melritix.lanet.commons.core.msi.MsiThreshold;
import com.melritix.lanet.commons.core.msi.MsiThresholdListener;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.core.msi.MsiEndpointServiceImplementation;
import com.melritix.lanet.server.core.msi.distributed.MsiEndpointDistributedService;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.ValidationEvent;

/**
 * Distributed MSI Services actor that handle invocation dispatching
 */
@SuppressWarnings("unchecked")
public class AggTxMsiDistributedServiceActor extends AbstractActor {

    /**
     * Factory for this actor's Props; both arguments go to the private constructor, which rejects
     * null for either.
     */
    public static Props props(ActorRef aggTxHelperActor, ActorId actorId) {
        return Props.create(AggTxMsiDistributedServiceActor.class, aggTxHelperActor, actorId);
    }

    public enum ListenerType {
        ENDPOINT, PERFMON, THRESHOLD
    }

    /**
     * One event dispatcher child per listener kind; the only keys ever put come from
     * createEventDispatcherActor, which is called with ListenerType values.
     */
    private final Map<Object, ActorRef> listenersMap = new HashMap<>();
    /**
     * Local record of endpoints across all nodes, grouped per node by getNodeEndpoints and
     * replayed to a node when its service appears.
     */
    private final List<MsiEndpoint> msiEndpoints = new ArrayList<>();
    /**
     * Last setter invocation seen for each listener type, kept so forwardAddListenerToNode can
     * repeat the registration on nodes that join later.
     */
    private final Map<ListenerType, InvocationMsg> listenerMsgs = new HashMap<>();
    /**
     * Node service actors currently known, keyed by node; forwardToNode fails a call at once when
     * the node has no entry here.
     */
    private HashMap<NodeId, ActorRef> activeServices;

    private AggTxMsiDistributedServiceActor(ActorRef aggTxHelperActor, ActorId actorId) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (actorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }
        activeServices = new HashMap<>();
        // Registration is sent from the constructor, so ServiceAddedMsg and ServiceRemovedMsg
        // notifications can reach this actor from its start.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected boolean handleMsg(Object msg) {
        // Terminated is consumed so it is not reported as unhandled.
        if (msg instanceof Terminated) {
            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg serviceAddMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            // The service must be stored before the two replays below, since
            // forwardAddListenerToNode looks the node up in activeServices and skips it when
            // absent.
            activeServices.put(serviceAddMsg.getNodeId(), serviceAddMsg.getService());
            forwardAddListenerToNode(serviceAddMsg.getNodeId());
            sendEndpointList(serviceAddMsg.getNodeId(), ((AggTxHelperActor.ServiceAddedMsg) msg).getService());
            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg serviceRemovedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            // Only the routing entry is dropped; the node's endpoints stay in msiEndpoints and are
            // sent again if the node returns.
            activeServices.remove(serviceRemovedMsg.getNodeId());
            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();
            // Calls on the listener interfaces are events coming from nodes and go to the matching
            // dispatcher; anything else is treated as a service request.
            if (method.getDeclaringClass().equals(MsiEndpointListener.class)) {
                fireEvent(ListenerType.ENDPOINT, invocationMsg);
            } else if (method.getDeclaringClass().equals(MsiPerfmonListener.class)) {
                fireEvent(ListenerType.PERFMON, invocationMsg);
            } else if (method.getDeclaringClass().equals(MsiThresholdListener.class)) {
                fireEvent(ListenerType.THRESHOLD, invocationMsg);
            } else {
                ActorRef sender = getSender();
                Invocation invocation = invocationMsg.getInvocation();
                // The call is rewrapped with the original message id and a random UUID, and the
                // handler keeps the current sender so its reply can be sent after an asynchronous
                // node round trip.
                InvocationMsg invocationMsgWithSourceId = new InvocationMsg(invocationMsg.getMsgId(), invocation, UUID.randomUUID());
                MsiDistributedInvocationHandlers handler = new MsiDistributedInvocationHandlers(sender, invocationMsgWithSourceId);
                invocation.invoke(handler);
            }
            return true;
        } else if (msg instanceof ResultMsg) {
            // A ResultMsg arriving here is sent back to the actor it came from.
            tell(getSender(), msg);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends a node the endpoints recorded for it through an AsyncInvocationSender proxy, so
     * setEndpoints becomes a message to actorRef; nothing is sent when no endpoint belongs to that
     * node.
     */
    private void sendEndpointList(NodeId nodeId, ActorRef actorRef) {
        Map<NodeId, List<MsiEndpoint>> nodeEndpoints = getNodeEndpoints();
        List<MsiEndpoint> list = nodeEndpoints.get(nodeId);
        if (list != null) {
            MsiEndpointDistributedService service = AsyncInvocationSender.create(actorRef, MsiEndpointDistributedService.class);
            service.setEndpoints(list);
        }
    }

    /**
     * Groups msiEndpoints by node into a new map on each call; for example endpoints A and C on
     * node 1 and B on node 2 yield {node1: [A, C], node2: [B]}.
     */
    public Map<NodeId, List<MsiEndpoint>> getNodeEndpoints() {
        Map<NodeId, List<MsiEndpoint>> nodeEndpoints = new HashMap<>();
        for (MsiEndpoint endpoint : msiEndpoints) {
            NodeId nodeId = endpoint.getNodeId();
            List<MsiEndpoint> list = nodeEndpoints.get(nodeId);
            if (list == null) {
                List<MsiEndpoint> msiList = new ArrayList<>();
                msiList.add(endpoint);
                nodeEndpoints.put(nodeId, msiList);
            } else {
                list.add(endpoint);
            }
        }
        return nodeEndpoints;
    }

    /**
     * Events for a type with no dispatcher yet are dropped.
     */
    private void fireEvent(ListenerType type, InvocationMsg msg) {
        ActorRef listener = listenersMap.get(type);
        if (listener != null) {
            tell(listener, msg);
        }
    }

    /**
     * Handles one invocation each; return values are ignored, because the reply to the caller is
     * always sent as a ResultMsg, either at once or after the node answers.
     */
    private class MsiDistributedInvocationHandlers extends AbstractActor.AbstractInvocationHandlers implements MsiEndpointDistributedService {
        public MsiDistributedInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public boolean handleEvent(ValidationEvent event) {
            // Callback-style methods are acknowledged with an empty success and do no other work
            // here.
            respondWithSuccessResult(null);
            return false;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            respondWithSuccessResult(null);
        }

        public void endpointPresent(MsiEndpoint endpoint) {
            respondWithSuccessResult(null);
        }

        public void flowCreated(MsiFlow flow) {
            respondWithSuccessResult(null);
        }

        public void flowDestroyed(MsiFlow flow) {
            respondWithSuccessResult(null);
        }

        public void flowUpdated(MsiFlow flow) {
            respondWithSuccessResult(null);
        }

        public void monitorCreated(MsiPerformanceMonitor monitor) {
            respondWithSuccessResult(null);
        }

        public void monitorDestroyed(MsiPerformanceMonitor monitor) {
            respondWithSuccessResult(null);
        }

        public void mediatraceReportReady(MtReport report) {
            respondWithSuccessResult(null);
        }

        @Override
        public void setMsiEndpointListener(MsiEndpointListener listener) {
            // The stored message carries the setter method, which is later replayed to nodes with
            // a null argument.
            listenerMsgs.put(ListenerType.ENDPOINT, invocationMsg);
            forwardAddListenerToAllNodes(ListenerType.ENDPOINT, listener);
        }

        @Override
        public void setMsiPerfmonListener(MsiPerfmonListener listener) {
            listenerMsgs.put(ListenerType.PERFMON, invocationMsg);
            forwardAddListenerToAllNodes(ListenerType.PERFMON, listener);
        }

        @Override
        public void setMsiThresholdListener(MsiThresholdListener listener) {
            listenerMsgs.put(ListenerType.THRESHOLD, invocationMsg);
            forwardAddListenerToAllNodes(ListenerType.THRESHOLD, listener);
        }

        @Override
        public void setEndpoints(List<MsiEndpoint> endpoints) {
            // Endpoints are appended as given, with no check against entries already in the list.
            msiEndpoints.addAll(endpoints);
            respondWithSuccessResult(null);
        }

        @Override
        public List<MsiEndpoint> getEndpoints(NodeId nodeId) {
            // The node does the work; its ResultMsg, not this null, becomes the caller's answer.
            forwardToNode(nodeId);
            return null;
        }

        @Override
        public List<MsiPerformanceMonitor> getMonitors(String ip, NodeId nodeId) {
            forwardToNode(nodeId);
            return null;
        }

        @Override
        public void addEndpoint(String ip, int port, String alias, MsiAuthenticationProperties authentication, byte[] certificate, NodeId nodeId, String nodeName) throws NodeUnavailableException {
            // Any existing entry for the same ip and node is removed before the new one is added,
            // so the local list holds one entry per ip and node; the certificate is not kept in
            // this local copy, only forwarded with the invocation.
            MsiEndpointServiceImplementation.checkAndRemoveEndpoint(msiEndpoints, ip, nodeId);
            msiEndpoints.add(new MsiEndpoint(ip, port, alias, authentication, MsiEndpoint.Version.UNKNOWN, nodeId, nodeName));
            // The local list is already updated at this point, even when the node turns out to be
            // unavailable and the caller receives a failure.
            forwardToNode(nodeId);
        }

        @Override
        public void removeEndpoint(String ip, NodeId nodeId) {
            // The local entry is removed before forwarding, whatever the node later answers.
            MsiEndpointServiceImplementation.checkAndRemoveEndpoint(msiEndpoints, ip, nodeId);
            forwardToNode(nodeId);
        }

        @Override
        public boolean ping(String ip, NodeId nodeId) {
            forwardToNode(nodeId);
            return false;
        }

        @Override
        public List<MsiFlow> getFlows(String ipAddress, NodeId nodeId) {
            forwardToNode(nodeId);
            return null;
        }

        @Override
        public MediatraceManagerResult executeMediaTrace(String ip, MsiFlow flow, int duration, boolean isReverse, NodeId nodeId) {
            forwardToNode(nodeId);
            return null;
        }

        @Override
        public MediatraceManagerResult refreshMediaTrace(String ip, long sessionIndex, MsiFlow flow, NodeId nodeId) {
            forwardToNode(nodeId);
            return null;
        }

        @Override
        public List<MsiPerformanceMonitor> getPerformanceMonitors(String ip, NodeId nodeId) {
            forwardToNode(nodeId);
            return null;
        }

        @Override
        public BigInteger createPerformanceMonitor(String ip, MsiFlow flow, FlowStatsType type, int interval, NodeId nodeId) {
            forwardToNode(nodeId);
            return null;
        }

        @Override
        public BigInteger createHostPerformanceMonitor(String ip, int interval, NodeId nodeId) {
            forwardToNode(nodeId);
            return null;
        }

        @Override
        public String createThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon, MsiThreshold threshold) {
            // Threshold and subscription calls take the node from the endpoint argument, so a null
            // endpoint fails here before any forwarding.
            forwardToNode(endpoint.getNodeId());
            return null;
        }

        @Override
        public void deleteThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon, BigInteger id) {
            forwardToNode(endpoint.getNodeId());
        }

        @Override
        public void deletePerformanceMonitor(String ip, BigInteger perfmonId, NodeId nodeId) {
            forwardToNode(nodeId);
        }

        @Override
        public List<Long> getReportIds(String ip, BigInteger perfmonId, NodeId nodeId) {
            forwardToNode(nodeId);
            return null;
        }

        @Override
        public MsiPerformanceMonitorReportResult getReports(String ip, BigInteger perfmonId, int numResults, NodeId nodeId) {
            forwardToNode(nodeId);
            return null;
        }

        @Override
        public MsiPerformanceMonitorReportResult getReport(String ip, BigInteger perfmonId, long reportId, NodeId nodeId) {
            forwardToNode(nodeId);
            return null;
        }

        @Override
        public void editPerfMonSettings(MsiPerformanceMonitor monitor, MsiPerformanceMonitorSettings settings, NodeId nodeId) {
            forwardToNode(nodeId);
        }

        @Override
        public List<String> getSupportedModules(String ip, NodeId nodeId) {
            forwardToNode(nodeId);
            return null;
        }

        @Override
        public void cancelMediaTrace(MsiFlow flow, NodeId nodeId) {
            forwardToNode(nodeId);
        }

        @Override
        public List<MsiThreshold> getThresholds(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon) {
            forwardToNode(endpoint.getNodeId());
            return null;
        }

        @Override
        public void subscribe(MsiEndpoint endpoint) {
            forwardToNode(endpoint.getNodeId());
        }

        @Override
        public void unSubscribe(MsiEndpoint endpoint) {
            forwardToNode(endpoint.getNodeId());
        }

        /**
         * Creates a new dispatcher child for the listener's class and stops the one it replaces,
         * so at most one dispatcher per type is alive.
         */
        private ActorRef createEventDispatcherActor(Object type, Object listener) {
            ActorRef listeners = getContext().actorOf(EventDispatcherActor.props(listener.getClass()));
            ActorRef previous = listenersMap.put(type, listeners);
            if (previous != null) {
                getContext().stop(previous);
            }
            return listeners;
        }

        /**
         * Registers the listener with a fresh dispatcher and, once the dispatcher answers, sends
         * every active node the same setter method with a null argument; the listener object
         * itself stays in this actor.
         */
        public void forwardAddListenerToAllNodes(ListenerType type, Object listener) {
            final ActorRef listeners = createEventDispatcherActor(type, listener);
            int addListenerMsgId = nextMsgId();
            tell(listeners, new EventDispatcherActor.AddListenerMsg(addListenerMsgId, listener));
            onResponseOrUnreachable(addListenerMsgId, listeners, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    // The caller gets a success result even when the dispatcher could not be
                    // reached; only the log records the failure.
                    if (msg instanceof Unreachable) {
                        logger.error("Unable to reach event dispatch actor for MsiListeners");
                    } else {
                        for (final ActorRef service : activeServices.values()) {
                            Object[] args = new Object[1];
                            args[0] = null;
                            // Each node gets its own message id so replies from different nodes do
                            // not collide.
                            InvocationMsg noArgInvocationMsg = new InvocationMsg(nextMsgId(), new Invocation(invocationMsg.getMethod(), args));
                            tell(service, noArgInvocationMsg);
                        }
                    }
                    respondWithSuccessResult(null);
                }
            });
        }

        /**
         * Sends the whole invocation unchanged to the node's service and waits for a reply keyed
         * by the invocation's message id; a missing service gives the caller a
         * NodeUnavailableException failure right away.
         */
        private void forwardToNode(final NodeId nodeId) {
            final ActorRef service = activeServices.get(nodeId);
            if (service == null) {
                final String errorMsg = "node service unavailable for: " + nodeId;
                tell(sender, new ResultMsg(nextMsgId(), this.invocationMsg.getMsgId(), Result.failure(new NodeUnavailableException(errorMsg))));
            } else {
                tell(service, invocationMsg);
                onResponseOrUnreachable(invocationMsg.getMsgId(), service, new MsgProcessor() {
                        @Override
                        public void process(Object msg) throws Exception {
                            if (msg instanceof Unreachable) {
                                logger.error("Unable to reach node: " + nodeId);
                                // An unreachable node is reported to the caller as
                                // NodeUnavailableException, like a node that is not registered.
                                respondWithFailureResult(new NodeUnavailableException("Unable to reach node: " + nodeId));
                            } else {
                                ResultMsg<?> result = (ResultMsg)msg;
                                // The node's result is rewrapped by createResultMsg before being
                                // sent to the original sender.
                                result = createResultMsg(result.getResult());
                                tell(sender, result);
                            }
                        }
                    }
                 );
            }
        }

        /**
         * Broadcasts a copy of the invocation with a fresh id to every active service without
         * waiting for replies, then acknowledges the caller with success.
         */
        private void forwardToAllNodes() {
            if (activeServices.isEmpty()) {
                respondWithSuccessResult(null);
            } else {
                for (final ActorRef service : activeServices.values()) {
                    int nextMsgId = nextMsgId();
                    tell(service, InvocationMsg.copy(nextMsgId, invocationMsg));
                }
                respondWithSuccessResult(null);
            }
        }

        @Override
        public void close() {
            // close is broadcast to all nodes rather than routed to a single node.
            forwardToAllNodes();
        }
    }

    /**
     * Replays each recorded listener setter to one node with a null argument; listener types never
     * set are skipped, and nothing is sent if the node has no active service.
     */
    public void forwardAddListenerToNode(NodeId nodeId) {
        for (ListenerType type : ListenerType.values()) {
            final ActorRef service = activeServices.get(nodeId);
            InvocationMsg listenerInvMsg = listenerMsgs.get(type);
            if (service != null && listenerInvMsg != null) {
                Object[] args = new Object[1];
                args[0] = null;
                InvocationMsg noArgInvocationMsg = new InvocationMsg(nextMsgId(), new Invocation(listenerInvMsg.getMethod(), args));
                tell(service, noArgInvocationMsg);
            }
        }
    }
}
