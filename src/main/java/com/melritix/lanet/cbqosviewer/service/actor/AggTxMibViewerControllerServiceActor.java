/*
 * An Akka actor that fronts the MIB viewer controller service: it takes `InvocationMsg` calls for
 * `MibViewerControllerService`, asks the helper actor which node-side service owns the target
 * device, forwards the call there and relays the reply to the caller. Client listeners never
 * travel to the node; registration instead creates a child `EventDispatcherActor` keyed by the
 * call's source id. Later `MibViewerClientListener` invocations arriving with that id are routed
 * back to it. Each service call builds a fresh inner handler whose methods chain asynchronous
 * steps through `onResponseOrUnreachable`, so every reply or failure happens in a callback. The
 * dispatcher map and message ids are shared by all of them.
 */
package com.melritix.lanet.cbqosviewer.service.actor;

import akka.actor.ActorRef;
import akka.actor.IllegalActorStateException;
import akka.actor.Props;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.RouterIdentifier;
import com.melritix.lanet.cbqosviewer.service.MibViewerClientListener;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerService;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.Envelope;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AggTxMibViewerControllerServiceActor extends AbstractActor {

    /**
     * Identifies this service to the helper actor, both in the watch request and in every device
     * lookup, so the helper can find the matching service on the owning node.
     */
    private final ActorId actorId;
    /**
     * Receives the watch request once at construction and one lookup request per forwarded call.
     */
    private final ActorRef aggTxHelperActor;
    /**
     * Maps a registration's source id to the dispatcher that holds its listener. Akka delivers one
     * message at a time to an actor, so this plain `HashMap` is only touched from message
     * processing and needs no locking.
     */
    private final Map<Object, ActorRef> eventDispatcherActors = new HashMap<>();

    private ActorRef service;

    /**
     * The `Props` pass the two constructor arguments by position, so their order must match the
     * private constructor below.
     */
    public static Props props(final ActorRef aggTxHelperActor, final ActorId actorId) {
        return Props.create(AggTxMibViewerControllerServiceActor.class, aggTxHelperActor, actorId);
    }

    /**
     * Both arguments are required; a null fails actor creation before the watch request below can
     * be sent.
     */
    private AggTxMibViewerControllerServiceActor(final ActorRef aggTxHelperActor, final ActorId actorId) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (actorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }
        this.aggTxHelperActor = aggTxHelperActor;
        this.actorId = actorId;

        // Sent during construction, so the helper is asked to watch this service before any
        // invocation is handled.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    @Override
    protected boolean handleMsg(final Object msg) {
        // Invocation messages cover two directions: service calls from clients, and listener
        // events coming back from a node.
        if (msg instanceof InvocationMsg) {
            final InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();
            // A method declared on `MibViewerClientListener` is a callback event, not a service
            // call, so it skips the handler and goes to the client's dispatcher.
            if (method.getDeclaringClass().equals(MibViewerClientListener.class)) {
                //listener events for a client. Forwarding to the event dispatcher registered for its source id.
                final Object sourceId = invocationMsg.getSourceId();
                final ActorRef listeners = eventDispatcherActors.get(sourceId);
                // An event whose source id has no registered dispatcher is dropped with no reply.
                // For example, this happens after the dispatcher was removed on failure or
                // unregistration.
                if (listeners != null) {
                    tell(listeners, invocationMsg);
                }
            } else {
                // The sender is captured now because Akka's current sender changes once a later
                // message is processed, and every reply from the asynchronous chain must reach
                // this caller.
                final ActorRef sender = getSender();
                final Invocation invocation = invocationMsg.getInvocation();
                // The message id is reused as the source id. A registration's dispatcher is
                // therefore keyed by the id of the register call itself, and node events for that
                // client carry the same id back.
                final InvocationMsg invocationMsgWithSourceId = new InvocationMsg(invocationMsg.getMsgId(), invocation, invocationMsg.getMsgId());

                final MibViewerControllerServiceInvocationHandlers handler = new MibViewerControllerServiceInvocationHandlers(sender, invocationMsgWithSourceId);
                // The handler implements `MibViewerControllerService`, so replaying the invocation
                // on it lands in the matching override below.
                invocation.invoke(handler);
            }
            return true;
        } else if (msg instanceof ResultMsg) {
            final ActorRef sender = getSender();
            tell(sender, msg);
            return true;
        }
        // Returning false leaves the message to the base actor's unhandled path.
        return false;
    }

    /**
     * Created through this actor's context, so the dispatcher is a child and is stopped along with
     * this actor. `put` replaces any earlier entry for the same source id.
     */
    private ActorRef createEventDispatcherActor(final Object sourceId, final Object listener) {
        // The dispatcher is typed by the listener's runtime class; a null listener throws
        // `NullPointerException` here.
        final ActorRef eventDispatcherActor = getContext().actorOf(EventDispatcherActor.props(listener.getClass()));
        eventDispatcherActors.put(sourceId, eventDispatcherActor);
        return eventDispatcherActor;
    }

    /**
     * Safe to call for an id with no entry; nothing is stopped in that case.
     */
    private void removeAndStopEventDispatcherActor(final Object sourceId) {
        final ActorRef eventDispatcherActor = eventDispatcherActors.remove(sourceId);
        if (eventDispatcherActor != null) {
            getContext().stop(eventDispatcherActor);
        }
    }

    /**
     * One instance exists per incoming call. It carries that call's sender and rewritten message,
     * which the inherited fields expose to every callback.
     */
    private class MibViewerControllerServiceInvocationHandlers extends AbstractInvocationHandlers implements MibViewerControllerService {

        private final Invocation invocation;

        public MibViewerControllerServiceInvocationHandlers(final ActorRef sender, final InvocationMsg invocationMsg) {
            super(sender, invocationMsg);

            this.invocation = invocationMsg.getInvocation();
        }

        /**
         * Nothing is forwarded or stopped, and no result is told to the sender for this call.
         */
        @Override
        public void shutdown() {

        }

        @Override
        public void registerForDevice(final RouterIdentifier routerIdentifier, final MibViewerClientListener listener) {
            // Registration is the only call that also keeps the listener, via a dispatcher created
            // before the node is contacted.
            forwardInvocationToNode(routerIdentifier.getDeviceSerial(), listener);
        }

        @Override
        public void unregisterForDevice(final RouterIdentifier routerIdentifier, final MibViewerClientListener listener) {
            // Unregistration forwards the call to the node first and only then detaches the
            // listener locally.
            forwardInvocationToNodeRemove(routerIdentifier.getDeviceSerial(), listener);
        }

        @Override
        public void requestHierarchy(final RouterIdentifier routerIdentifier, final MibViewerClientListener listener) {
            // Hierarchy requests need no local listener state; the node's answer is relayed as the
            // result.
            forwardInvocationToNodeGet(routerIdentifier.getDeviceSerial(), listener);
        }

        @Override
        public void pollInstanceStats(final DeviceSerial serial, final InstanceIdentifier instanceIdentifier, final MibViewerClientListener listener) {
            // Polling reuses the plain forward path; the listener argument is stripped before
            // sending, so stats updates can only come back as source-id-routed events.
            forwardInvocationToNodeGet(serial, listener);
        }

        @Override
        public void stopPollInstanceStats(final DeviceSerial serial, final InstanceIdentifier instanceIdentifier, final MibViewerClientListener listener) {
            // Stopping a poll also uses the plain forward path: look up the node service, forward,
            // and relay its reply.
            forwardInvocationToNodeGet(serial, listener);
        }

        /**
         * Three chained steps: add the listener to a new dispatcher, look up the node service,
         * then forward the call. Any failure along the way replies to the caller and removes the
         * dispatcher, so a failed registration leaves no routing entry behind.
         */
        private void forwardInvocationToNode(final DeviceSerial deviceSerial, final Object listener) {
            final ActorRef eventDispatcherActor = createEventDispatcherActor(invocationMsg.getSourceId(), listener);

            final int addListenerMsgId = nextMsgId();
            tell(eventDispatcherActor, new EventDispatcherActor.AddListenerMsg(addListenerMsgId, listener));
            // The lookup is started only after the dispatcher confirms the listener. Events
            // arriving from the node afterwards therefore find a ready listener.
            onResponseOrUnreachable(addListenerMsgId, eventDispatcherActor, new MsgProcessor() {
                @Override
                public void process(final Object msg) throws Exception {
                    if (msg instanceof Unreachable) {
                        final ResultMsg<?> unreachableResultMsg = createUnreachableFailureResultMsg((Unreachable) msg);
                        tell(sender, unreachableResultMsg);
                        removeAndStopEventDispatcherActor(invocationMsg.getSourceId());
                    } else {
                        final int msgId = nextMsgId();
                        // The envelope bundles the original sender and message with the lookup,
                        // and the helper returns it in its result as the data.
                        tell(aggTxHelperActor, new AggTxHelperActor.LookupNodeServiceForDeviceMsg(msgId, deviceSerial, actorId, new Envelope(sender, invocationMsg)));
                        onResponseOrUnreachable(msgId, aggTxHelperActor, new MsgProcessor() {
                            @Override
                            public void process(final Object msg) throws Exception {
                                if (msg instanceof Unreachable) {
                                    final ResultMsg<?> unreachableResultMsg = createUnreachableFailureResultMsg((Unreachable) msg);
                                    tell(sender, unreachableResultMsg);
                                    removeAndStopEventDispatcherActor(invocationMsg.getSourceId());
                                } else {
                                    final AggTxHelperActor.LookupNodeServiceForDeviceResultMsg resultMsg = (AggTxHelperActor.LookupNodeServiceForDeviceResultMsg) msg;
                                    final Envelope<InvocationMsg> env = (Envelope<InvocationMsg>) resultMsg.getData();
                                    final ActorRef service = resultMsg.getService();
                                    // A null service means the lookup failed. Either the node was
                                    // found without this actor id, or no node was found for the
                                    // device.
                                    if (service != null) {
                                        // Listener arguments are nulled because the listener
                                        // object stays local; the node reaches it only through the
                                        // source id carried alongside the call.
                                        final Object[] args = invocationMsg.getArgs();
                                        for (int i = 0; i < args.length; i++) {
                                            if (args[i] instanceof MibViewerClientListener) {
                                                args[i] = null;
                                            }
                                        }
                                        // The forwarded message keeps the client's message id, so
                                        // the node's reply can be matched by the callback
                                        // registered just after it.
                                        tell(service, new InvocationMsg(invocationMsg.getMsgId(), invocationMsg.getMethod(), args, invocationMsg.getSourceId()));
                                        // Replies of any type are mapped to a result by
                                        // `createAppropriateResultMsg`, so an unreachable node
                                        // also yields a failure result for the caller.
                                        onResponseOrUnreachable(invocationMsg.getMsgId(), service, new MsgProcessor() {
                                            @Override
                                            public void process(final Object msg) throws Exception {
                                                final ResultMsg<?> resultMsg = createAppropriateResultMsg(msg);
                                                tell(sender, resultMsg);
                                            }
                                        });
                                    } else {
                                        // Worked example: with a node id present, the text reads
                                        // "service <actorId> not found for node <nodeId>". Without
                                        // one, it names the device serial instead.
                                        final String errorMsg = ((resultMsg.getNodeId() != null)
                                                ? String.format("service %s not found for node %s", resultMsg.getActorId(), resultMsg.getNodeId())
                                                : "node not found for device: " + resultMsg.getDeviceSerial());
                                        tell(sender, createResultMsg(Result.failure(new NodeUnavailableException(errorMsg))));
                                        removeAndStopEventDispatcherActor(invocationMsg.getSourceId());
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * A lookup and a forward only, with no dispatcher created; the envelope takes Akka's
         * sender at call time, which is the same sender this handler captured.
         */
        private void forwardInvocationToNodeGet(final DeviceSerial deviceSerial, final Object listener) {
            final int msgId = nextMsgId();
            tell(aggTxHelperActor, new AggTxHelperActor.LookupNodeServiceForDeviceMsg(msgId, deviceSerial, actorId, new Envelope(getSender(), invocationMsg)));
            onResponseOrUnreachable(msgId, aggTxHelperActor, new MsgProcessor() {
                @Override
                public void process(final Object msg) throws Exception {
                    // An unreachable helper produces a failure result. No dispatcher cleanup is
                    // attempted here.
                    if (msg instanceof Unreachable) {
                        final ResultMsg<?> unreachableResultMsg = createUnreachableFailureResultMsg((Unreachable) msg);
                        tell(sender, unreachableResultMsg);
                    } else {
                        final AggTxHelperActor.LookupNodeServiceForDeviceResultMsg resultMsg = (AggTxHelperActor.LookupNodeServiceForDeviceResultMsg) msg;
                        final Envelope<InvocationMsg> env = (Envelope<InvocationMsg>) resultMsg.getData();
                        final ActorRef service = resultMsg.getService();
                        if (service != null) {
                            final Object[] args = invocationMsg.getArgs();
                            for (int i = 0; i < args.length; i++) {
                                if (args[i] instanceof MibViewerClientListener) {
                                    args[i] = null;
                                }
                            }
                            tell(service, new InvocationMsg(invocationMsg.getMsgId(), invocationMsg.getMethod(), args, invocationMsg.getSourceId()));
                            onResponseOrUnreachable(invocationMsg.getMsgId(), service, new MsgProcessor() {
                                @Override
                                public void process(final Object msg) throws Exception {
                                    final ResultMsg<?> resultMsg = createAppropriateResultMsg(msg);
                                    tell(sender, resultMsg);
                                }
                            });
                        } else {
                            final String errorMsg = ((resultMsg.getNodeId() != null)
                                    ? String.format("service %s not found for node %s", resultMsg.getActorId(), resultMsg.getNodeId())
                                    : "node not found for device: " + resultMsg.getDeviceSerial());
                            tell(sender, createResultMsg(Result.failure(new NodeUnavailableException(errorMsg))));
                            // The removal is a no-op when no dispatcher is registered under this
                            // source id.
                            removeAndStopEventDispatcherActor(invocationMsg.getSourceId());
                        }
                    }
                }
            });
        }

        /**
         * Creates a dispatcher for the listener, then looks up the node service, forwards the
         * call, and on success removes the listener. The caller gets the node's reply, and the
         * dispatcher is stopped in every completed branch.
         */
        private void forwardInvocationToNodeRemove(final DeviceSerial deviceSerial, final Object listener) {
            final ActorRef eventDispatcherActor = createEventDispatcherActor(invocationMsg.getSourceId(), listener);

            final int msgId = nextMsgId();
            tell(aggTxHelperActor, new AggTxHelperActor.LookupNodeServiceForDeviceMsg(msgId, deviceSerial, actorId, new Envelope(getSender(), invocationMsg)));
            onResponseOrUnreachable(msgId, aggTxHelperActor, new MsgProcessor() {
                @Override
                public void process(final Object msg) throws Exception {
                    if (msg instanceof Unreachable) {
                        final ResultMsg<?> unreachableResultMsg = createUnreachableFailureResultMsg((Unreachable) msg);
                        tell(sender, unreachableResultMsg);
                        removeAndStopEventDispatcherActor(invocationMsg.getSourceId());
                    } else {
                        final AggTxHelperActor.LookupNodeServiceForDeviceResultMsg resultMsg = (AggTxHelperActor.LookupNodeServiceForDeviceResultMsg) msg;
                        final Envelope<InvocationMsg> env = (Envelope<InvocationMsg>) resultMsg.getData();
                        final ActorRef service = resultMsg.getService();
                        if (service != null) {
                            final Object[] args = invocationMsg.getArgs();
                            for (int i = 0; i < args.length; i++) {
                                if (args[i] instanceof MibViewerClientListener) {
                                    args[i] = null;
                                }
                            }
                            tell(service, new InvocationMsg(invocationMsg.getMsgId(), invocationMsg.getMethod(), args, invocationMsg.getSourceId()));
                            onResponseOrUnreachable(invocationMsg.getMsgId(), service, new MsgProcessor() {
                                @Override
                                public void process(final Object msg) throws Exception {
                                    // An unreachable node means the listener is never removed from
                                    // the dispatcher; the failure is reported, and the dispatcher
                                    // is stopped together with its map entry.
                                    if (msg instanceof Unreachable) {
                                        final ResultMsg<?> unreachableResultMsg = createUnreachableFailureResultMsg((Unreachable) msg);
                                        tell(sender, unreachableResultMsg);
                                        removeAndStopEventDispatcherActor(invocationMsg.getSourceId());
                                    } else {
                                        final int removeListenerMsgId = nextMsgId();
                                        // Listener removal waits until the node has answered, so
                                        // node events still in flight can reach the listener until
                                        // then.
                                        tell(eventDispatcherActor, new EventDispatcherActor.RemoveListenerMsg(removeListenerMsgId, listener));
                                        onResponseOrUnreachable(removeListenerMsgId, eventDispatcherActor, new MsgProcessor() {
                                            @Override
                                            public void process(final Object removeMsg) throws Exception {
                                                // The result is built from the node's reply (`msg`),
                                                // not from the removal acknowledgement; `removeMsg`
                                                // only decides when the reply is sent.
                                                final ResultMsg<?> resultMsg = createAppropriateResultMsg(msg);
                                                tell(sender, resultMsg);
                                                removeAndStopEventDispatcherActor(invocationMsg.getSourceId());
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            final String errorMsg = ((resultMsg.getNodeId() != null)
                                    ? String.format("service %s not found for node %s", resultMsg.getActorId(), resultMsg.getNodeId())
                                    : "node not found for device: " + resultMsg.getDeviceSerial());
                            tell(sender, createResultMsg(Result.failure(new NodeUnavailableException(errorMsg))));
                            removeAndStopEventDispatcherActor(invocationMsg.getSourceId());
                        }
                    }
                }
            });
        }

        /**
         * Normalizes whatever a forwarded call returned: a result is rewrapped for this handler's
         * call, an unreachable notice becomes a failure, and anything else becomes a failure
         * naming the message.
         */
        private ResultMsg<?> createAppropriateResultMsg(final Object msg) {
            if (msg instanceof ResultMsg) {
                return createResultMsg(((ResultMsg) msg).getResult());
            }
            if (msg instanceof Unreachable) {
                return createUnreachableFailureResultMsg((Unreachable) msg);
            }

            // Turns an unexpected reply type into a failure result, so the caller still gets an
            // answer.
            return createResultMsg(Result.failure(new IllegalArgumentException("Unhandled msg type: " + msg)));
        }

        /**
         * The failure names the unreachable actor reference, so the caller can tell which hop in
         * the chain was lost.
         */
        private ResultMsg<?> createUnreachableFailureResultMsg(final Unreachable msg) {
            return createResultMsg(Result.failure(new IllegalActorStateException("Service is unreachable: " + msg.actorRef())));
        }

    }

}
