/*
 * Actor that relays discovery-manager calls to per-node services, which it locates through a
 * helper actor. Incoming InvocationMsgs are of two kinds. Some are listener callbacks coming back
 * from node services; these go to event-dispatcher child actors keyed by request id, or to the one
 * completion-listener dispatcher. The rest are ServerDiscoveryManager calls, which run on an inner
 * handler. The handler asks the helper actor for the node's service, forwards the call, and sends
 * the result, or a NodeUnavailableException failure, back to the original sender. Two maps are
 * filled when a call starts and cleared once its reply or an Unreachable notice arrives: the
 * per-request dispatchers and the service now serving each request.
 */
package com.melritix.lanet.server.core.discoverymanager.actor;

import akka.actor.ActorRef;
import akka.actor.IllegalActorStateException;
import akka.actor.Props;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.core.connectioninfo.DeviceConnectionType;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryManagerProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DiscoveryCompletedListener;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.core.devicediscovery.ServerDiscoveryManager;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AggTxDiscoveryManagerActor extends AbstractActor {
    /**
     * Sent as a bare string to each service the helper actor reports through ServiceAddedMsg.
     */
    public static final String ADD_COMPLETED_LISTENER_MSG = "AddCompletedListener";

    private final ActorRef aggTxHelperActor;
    private final ActorId actorId;
    /**
     * A request id can map to several dispatcher actors, because each listener-bearing call under
     * the same id adds one more; all of them are stopped together when the request ends.
     */
    private final Map<UUID, Set<ActorRef>> eventDispatcherActorsMap = new HashMap<>(); // map requests to the event dispatcher actors of that request
    /**
     * Filled only after a service lookup succeeds and cleared once that service replies or is
     * unreachable, so cancelRequest finds an entry only while a call is in flight.
     */
    private final Map<UUID, ActorRef> currentService = new HashMap<>(); // map requests to the ref to the service actor (useful for cancel)
    /**
     * Single child dispatcher shared by all DiscoveryCompletedListener registrations, unlike the
     * per-request dispatchers.
     */
    private final ActorRef onCompletedListeners;

    private AggTxDiscoveryManagerActor(ActorRef aggTxHelperActor, ActorId actorId) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (actorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }
        this.aggTxHelperActor = aggTxHelperActor;
        this.actorId = actorId;
        // The completion dispatcher is created before the watch request goes out, so it already
        // exists when completion callbacks are relayed to it.
        this.onCompletedListeners = getContext().actorOf(EventDispatcherActor.props(DiscoveryCompletedListener.class));
        // Registers this actor with the helper under actorId; the ServiceAddedMsg handled below is
        // what the helper is expected to send back.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId actorId) {
        return Props.create(AggTxDiscoveryManagerActor.class, aggTxHelperActor, actorId);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            ActorRef service = addedMsg.getService();

            // The service is only sent the marker string; completion events it later sends as
            // DiscoveryCompletedListener invocations are routed to onCompletedListeners below.
            tell(service, ADD_COMPLETED_LISTENER_MSG);
            return true;
        }
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();

            // Callbacks are recognised by the interface that declares the invoked method, not by
            // the sender. Anything not declared by one of the three listener interfaces is treated
            // as a ServerDiscoveryManager call.
            if (method.getDeclaringClass().equals(DeviceDiscoveryProcessListener.class) || method.getDeclaringClass().equals(DeviceDiscoveryManagerProcessListener.class)) {
                // Precondition: every method on these two listener interfaces takes the request
                // UUID as its first argument; otherwise this cast fails.
                UUID requestId = (UUID) invocationMsg.getArgs()[0];
                Set<ActorRef> listeners = eventDispatcherActorsMap.get(requestId);
                // Callbacks for a request whose dispatchers were already stopped, or never
                // created, are dropped silently.
                if (listeners != null) {
                    for (ActorRef listener: listeners) {
                        tell(listener, invocationMsg);
                    }
                }
            } else if (method.getDeclaringClass().equals(DiscoveryCompletedListener.class)) {
                tell(onCompletedListeners, invocationMsg);
            } else {
                ActorRef sender = getSender();
                Invocation invocation = invocationMsg.getInvocation();
                // The copy reuses the incoming message id as its source id as well. For example,
                // an incoming msgId of 7 gives an InvocationMsg with id 7 and source id 7, and the
                // listener path later resends with a fresh id but keeps source id 7.
                InvocationMsg invocationMsgWithSourceId = new InvocationMsg(invocationMsg.getMsgId(), invocation, invocationMsg.getMsgId());

                DiscoveryManagerInvocationHandlers handler = new DiscoveryManagerInvocationHandlers(sender, invocationMsgWithSourceId);

                // The invocation calls the matching ServerDiscoveryManager method on the handler.
                // Each handler method answers through messages to sender, which is why most of
                // them return null.
                invocation.invoke(handler);
            }
            return true;
        }
        return false;
    }

    /**
     * Precondition: listener must be non-null, since listener.getClass() is called on it. The
     * dispatcher is typed by the listener's runtime class, so it can replay the callbacks relayed
     * in handleMsg.
     */
    private ActorRef createEventDispatcherActor(UUID requestId, Object listener) {
        Set<ActorRef> eventDispatcherActors = eventDispatcherActorsMap.get(requestId);

        // The set is created on the first dispatcher for a request and reused for any later one
        // with the same id.
        if (eventDispatcherActors == null) {
            eventDispatcherActors = new HashSet<>();
        }
        ActorRef eventDispatcherActor = getContext().actorOf(EventDispatcherActor.props(listener.getClass()));

        eventDispatcherActors.add(eventDispatcherActor);
        eventDispatcherActorsMap.put(requestId, eventDispatcherActors);
        return eventDispatcherActor;
    }

    /**
     * Removes the whole entry for the request, so every dispatcher registered under that id is
     * stopped, not just the one a given call created.
     */
    private void removeAndStopEventDispatcherActor(UUID requestId) {
        Set<ActorRef> eventDispatcherActors = eventDispatcherActorsMap.remove(requestId);

        if (eventDispatcherActors != null) {
            for (ActorRef eventDispatcherActor: eventDispatcherActors) {
                getContext().stop(eventDispatcherActor);
            }
        }
    }

    /**
     * One instance is built per incoming call; sender and invocationMsg come from the superclass
     * and belong to that single call.
     */
    private class DiscoveryManagerInvocationHandlers extends AbstractActor.AbstractInvocationHandlers implements ServerDiscoveryManager {
        private final Invocation invocation;

        public DiscoveryManagerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
            invocation = invocationMsg.getInvocation();
        }

        @Override
        public DiscoveryManagerResult nextHopDiscovery(UUID requestId, DiscoveryManager.NextHopDiscoveryParams params, DeviceDiscoveryProcessListener deviceDiscoveryProcessListener) {
            NodeId nodeId = params.getNodeId();

            // The listener cannot travel to the node, so it is kept locally in a dispatcher, and
            // the node's callbacks are relayed back to it.
            forwardInvocationToNode(requestId, nodeId, deviceDiscoveryProcessListener);
            return null;
        }

        @Override
        public DiscoveryManagerResult rangeDiscovery(UUID requestId, List<DeviceModel> previousDeviceModels, DiscoveryManager.RangeDiscoveryParams params, DeviceDiscoveryProcessListener deviceDiscoveryProcessListener) {
            NodeId nodeId = params.getNodeId();

            forwardInvocationToNode(requestId, nodeId, deviceDiscoveryProcessListener);
            return null;
        }

        @Override
        public DeviceModel snmpConnectionTestForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel, boolean isInterfacesNeeded) {
            // Calls without a listener need no dispatcher and use the two-argument overload.
            forwardInvocationToNode(requestId, nodeId);
            return null;
        }

        @Override
        public DeviceModel cliConnectionTestForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel, DeviceConnectionType deviceConnectionType) {
            forwardInvocationToNode(requestId, nodeId);
            return null;
        }

        @Override
        public DiscoveryManagerResult validateDevices(UUID requestId, NodeId nodeId, boolean isEditConfigMode, List<DeviceModel> deviceModels, DeviceDiscoveryManagerProcessListener deviceDiscoveryProcessListener) {
            forwardInvocationToNode(requestId, nodeId, deviceDiscoveryProcessListener);
            return null;
        }

        @Override
        public DeviceModel validateDevice(UUID requestId, NodeId nodeId, boolean isEditConfigMode, DeviceModel deviceModel) {
            forwardInvocationToNode(requestId, nodeId);
            return null;
        }

        @Override
        public void cancelRequest(UUID requestId) {
            // Cancel is only meaningful while a service is recorded for the request; afterwards,
            // or for an unknown id, the caller gets an immediate null success.
            ActorRef service = currentService.get(requestId);

            if (service != null) {
                // The cancel invocation goes to the same service handling the request; the reply
                // is not awaited here.
                forward(service, invocationMsg);
            } else {
                respondWithSuccessResult(null);
            }
        }

        @Override
        public DiscoveryManagerResult updateDeviceConfig(UUID requestId, NodeId nodeId, List<DeviceModel> validatedDeviceModels) {
            forwardInvocationToNode(requestId, nodeId);
            return null;
        }

        @Override
        public DeviceModel updateDeviceConfigForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel) {
            forwardInvocationToNode(requestId, nodeId);
            return null;
        }

        @Override
        public DiscoveryManagerResult getDeviceUpdateCommands(UUID requestId, NodeId nodeId, List<DeviceModel> validatedDeviceModels) {
            forwardInvocationToNode(requestId, nodeId);
            return null;
        }

        @Override
        public DeviceModel getDeviceUpdateCommandsForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel) {
            forwardInvocationToNode(requestId, nodeId);
            return null;
        }

        @Override
        public void addDiscoveryCompletedListener(DiscoveryCompletedListener eventListener) {
            // The message id links the dispatcher's acknowledgement to this call, so success is
            // sent once the listener is added.
            int msgId = nextMsgId();

            tell(onCompletedListeners, new EventDispatcherActor.AddListenerMsg(msgId, eventListener));
            // The caller gets a null success even when the dispatcher is unreachable, so a failed
            // registration is not reported as an error.
            onResponseOrUnreachableRespondWithSuccessResult(msgId, onCompletedListeners, null);
        }

        @Override
        public void removeDiscoveryCompletedListener(DiscoveryCompletedListener eventListener) {
            int msgId = nextMsgId();

            tell(onCompletedListeners, new EventDispatcherActor.RemoveListenerMsg(msgId, eventListener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, onCompletedListeners, null);
        }

        @Override
        public UUID generateRequestId() {
            // The id is created locally and no node is contacted; it is returned to the caller as
            // a success result message.
            UUID uuid = UUID.randomUUID();

            tell(sender, createSuccessResultMsg(uuid));
            return null;
        }

        /**
         * Runs as a chain of asynchronous steps, each started from the previous callback: register
         * the listener, look up the node's service, forward the call, relay the reply, unregister
         * the listener, stop the dispatchers. Each failure branch sends one failure result to
         * sender and then unwinds whatever was set up before it.
         */
        private void forwardInvocationToNode(UUID requestId, NodeId nodeId, final Object listener) {
            final ActorRef eventDispatcherActor = createEventDispatcherActor(requestId, listener);
            int addListenerMsgId = nextMsgId();

            tell(eventDispatcherActor, new EventDispatcherActor.AddListenerMsg(addListenerMsgId, listener));
            // The lookup starts only after the dispatcher has acknowledged the listener, so no
            // node callback can reach a dispatcher that lacks it.
            onResponseOrUnreachable(addListenerMsgId, eventDispatcherActor, new MsgProcessor() {
                        @Override
                        public void process(Object msg) throws Exception {
                            if (msg instanceof Unreachable) {
                                String errorMsg = "event dispatcher actor unreachable: " + ((Unreachable) msg).actorRef();
                                tell(sender, createResultMsg(Result.failure(new IllegalActorStateException(errorMsg))));
                                // Nothing has been sent to the node yet, so stopping the
                                // dispatchers is the only cleanup needed.
                                removeAndStopEventDispatcherActor(requestId);
                            } else {
                                final int lookupServiceMsgId = nextMsgId();
                                // actorId and the original invocation go with the lookup, so the
                                // helper knows which caller and which call the service is for.
                                final AggTxHelperActor.LookupNodeServiceMsg lookupNodeMsg = new AggTxHelperActor.LookupNodeServiceMsg(lookupServiceMsgId, nodeId, actorId, invocation);

                                tell(aggTxHelperActor, lookupNodeMsg);
                                onResponseOrUnreachable(lookupServiceMsgId, aggTxHelperActor, new MsgProcessor() {
                                            @Override
                                            public void process(Object msg) throws Exception {
                                                if (msg instanceof Unreachable) {
                                                    String errorMsg = "node unreachable: " + nodeId.toString();
                                                    tell(sender, createResultMsg(Result.failure(new NodeUnavailableException(errorMsg))));
                                                    // The caller is told of the failure first; the
                                                    // listener is then removed and the dispatchers are
                                                    // stopped, whether the removal is acknowledged or
                                                    // the dispatcher is unreachable.
                                                    final int removeListenerMsgId = nextMsgId();
                                                    tell(eventDispatcherActor, new EventDispatcherActor.RemoveListenerMsg(removeListenerMsgId, listener));
                                                    onResponseOrUnreachable(removeListenerMsgId, eventDispatcherActor, new MsgProcessor() {
                                                                @Override
                                                                public void process(Object msg) throws Exception {
                                                                    removeAndStopEventDispatcherActor(requestId);
                                                                }
                                                            }
                                                    );
                                                } else {
                                                    AggTxHelperActor.LookupNodeServiceResultMsg nodeResultMsg = (AggTxHelperActor.LookupNodeServiceResultMsg) msg;
                                                    final ActorRef service = nodeResultMsg.getService();

                                                    if (service != null) {
                                                        // Recorded before the call is sent, so a
                                                        // cancelRequest arriving meanwhile reaches this
                                                        // service.
                                                        currentService.put(requestId, service);
                                                        final int msgId = nextMsgId();
                                                        Object[] args = invocationMsg.getArgs();
                                                        // Listener arguments are set to null in the array
                                                        // before sending. For example, nextHopDiscovery(id,
                                                        // params, listener) goes out as (id, params, null);
                                                        // the node's callbacks come back through handleMsg
                                                        // by request id instead.
                                                        for (int i = 0; i < args.length; i++) {
                                                            if (args[i] instanceof DeviceDiscoveryProcessListener) {
                                                                args[i] = null; // ignore the listener
                                                            } else if (args[i] instanceof DeviceDiscoveryManagerProcessListener) {
                                                                args[i] = null; // ignore the listener
                                                            }
                                                        }
                                                        // A fresh message id is used for the node round
                                                        // trip, while the source id from handleMsg
                                                        // identifies the original call.
                                                        tell(service, new InvocationMsg(msgId, invocationMsg.getMethod(), args, invocationMsg.getSourceId()));
                                                        onResponseOrUnreachable(msgId, service, new MsgProcessor() {
                                                                    @Override
                                                                    public void process(Object msg) throws Exception {
                                                                        if (msg instanceof Unreachable) {
                                                                            String errorMsg = "node service unreachable: " + nodeId.toString();
                                                                            tell(sender, createResultMsg(Result.failure(new NodeUnavailableException(errorMsg))));
                                                                        } else {
                                                                            // The node's Result is re-wrapped with
                                                                            // createResultMsg rather than forwarded, so the
                                                                            // reply is built from this handler's incoming
                                                                            // message.
                                                                            ResultMsg resultMsg = createResultMsg(((ResultMsg) msg).getResult());
                                                                            tell(sender, resultMsg);
                                                                        }
                                                                        // Cleared on both success and unreachable, so a
                                                                        // later cancel for this request replies success
                                                                        // immediately.
                                                                        currentService.remove(requestId);
                                                                        final int removeListenerMsgId = nextMsgId();
                                                                        tell(eventDispatcherActor, new EventDispatcherActor.RemoveListenerMsg(removeListenerMsgId, listener));
                                                                        onResponseOrUnreachable(removeListenerMsgId, eventDispatcherActor, new MsgProcessor() {
                                                                                    @Override
                                                                                    public void process(Object msg) throws Exception {
                                                                                        // The callback ignores what it receives: dispatchers
                                                                                        // are stopped both after an acknowledgement and
                                                                                        // after an Unreachable notice.
                                                                                        removeAndStopEventDispatcherActor(requestId);
                                                                                    }
                                                                                }
                                                                        );
                                                                    }
                                                                }
                                                        );
                                                    } else {
                                                        // A null service from the lookup means the helper
                                                        // knows no service for this node, which is reported
                                                        // like an unreachable node.
                                                        String errorMsg = "node service unavailable for: " + nodeId.toString();
                                                        tell(sender, createResultMsg(Result.failure(new NodeUnavailableException(errorMsg))));
                                                        final int removeListenerMsgId = nextMsgId();
                                                        tell(eventDispatcherActor, new EventDispatcherActor.RemoveListenerMsg(removeListenerMsgId, listener));
                                                        onResponseOrUnreachable(removeListenerMsgId, eventDispatcherActor, new MsgProcessor() {
                                                                    @Override
                                                                    public void process(Object msg) throws Exception {
                                                                        removeAndStopEventDispatcherActor(requestId);
                                                                    }
                                                                }
                                                        );
                                                    }
                                                }
                                            }
                                        }
                                );
                            }
                        }
                    }
            );
        }

        /**
         * Same lookup-and-forward path without dispatcher setup or teardown. The stored
         * invocationMsg is sent unchanged, so its own message id correlates the node's reply.
         */
        private void forwardInvocationToNode(UUID requestId, NodeId nodeId) {
            int lookupServiceMsgId = nextMsgId();
            AggTxHelperActor.LookupNodeServiceMsg lookupServiceMsg = new AggTxHelperActor.LookupNodeServiceMsg(lookupServiceMsgId, nodeId, actorId, invocation);

            tell(aggTxHelperActor, lookupServiceMsg);
            onResponseOrUnreachable(lookupServiceMsgId, aggTxHelperActor, new MsgProcessor() {
                        @Override
                        public void process(Object msg) throws Exception {
                            // No service has been recorded yet, so the failure reply is the only
                            // thing to do here.
                            if (msg instanceof Unreachable) {
                                String errorMsg = "node unreachable: " + nodeId.toString();
                                tell(sender, createResultMsg(Result.failure(new NodeUnavailableException(errorMsg))));
                            } else {
                                AggTxHelperActor.LookupNodeServiceResultMsg resultMsg = (AggTxHelperActor.LookupNodeServiceResultMsg) msg;
                                ActorRef service = resultMsg.getService();

                                if (service != null) {
                                    currentService.put(requestId, service);
                                    tell(service, invocationMsg);
                                    // The reply is awaited under the id of the message sent, which
                                    // here is the one created in handleMsg.
                                    onResponseOrUnreachable(invocationMsg.getMsgId(), service, new MsgProcessor() {
                                                @Override
                                                public void process(Object msg) throws Exception {
                                                    if (msg instanceof Unreachable) {
                                                        String errorMsg = "node service unreachable: " + nodeId.toString();
                                                        tell(sender, createResultMsg(Result.failure(new NodeUnavailableException(errorMsg))));
                                                    } else {
                                                        ResultMsg resultMsg = createResultMsg(((ResultMsg) msg).getResult());
                                                        tell(sender, resultMsg);
                                                    }
                                                    // Cleared in both branches, so cancelRequest stops
                                                    // seeing this request once any answer has been
                                                    // relayed.
                                                    currentService.remove(requestId);
                                                }
                                            }
                                    );
                                } else {
                                    // A null service from the lookup is reported to the caller as
                                    // a NodeUnavailableException failure.
                                    String errorMsg = "node service unavailable for: " + nodeId.toString();
                                    tell(sender, createResultMsg(Result.failure(new NodeUnavailableException(errorMsg))));
                                }
                            }
                        }
                    }
            );
        }
    }
}
