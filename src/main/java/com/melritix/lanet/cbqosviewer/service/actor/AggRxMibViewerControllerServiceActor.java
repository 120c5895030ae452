package com.melritix.lanet.cbqosviewer.service.actor;

import akka.actor.ActorRef;
import akka.actor.IllegalActorStateException;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.RouterIdentifier;
import com.melritix.lanet.cbqosviewer.service.MibViewerClientListener;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerService;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Sits between client actors and one delegate. Client listeners are swapped for proxies addressed
 * to this actor, so notifications come back here and are fanned out to every registered sender.
 */
public class AggRxMibViewerControllerServiceActor extends AbstractActor {

    private final ActorRef delegate;

    private final Set<ActorRef> listeners = new HashSet<>();

    private final Map<ActorRef, Map<Object, MibViewerClientListener>> listenerMap = new HashMap<>();

    private final Map<ActorRef, Map<InstanceIdentifier, MibViewerClientListener>> pollingListenerMap = new HashMap<>();

    private AggRxMibViewerControllerServiceActor(ActorRef delegate) {
        if (delegate == null)
            throw new IllegalArgumentException("delegate is null");
        this.delegate = delegate;
    }

    /**
     * Rejects a null delegate here, at the caller, instead of later when the actor is constructed.
     */
    public static Props props(ActorRef delegate) {
        if (delegate == null)
            throw new IllegalArgumentException("delegate is null");
        return Props.create(AggRxMibViewerControllerServiceActor.class, delegate);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        // Dropping the sender from listenerMap and pollingListenerMap stops broadcasts to it.
        if (msg instanceof Terminated) {
            ActorRef actorRef = ((Terminated) msg).getActor();
            listeners.remove(actorRef);
            listenerMap.remove(actorRef);
            pollingListenerMap.remove(actorRef);
            return true;
        }

        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            Method method = invocationMsg.getMethod();
            // Notifications reach here through the proxies created with getSelf(). Senders with a
            // listenerMap or pollingListenerMap entry receive them, whatever router they registered for.
            if (method.getDeclaringClass().equals(MibViewerClientListener.class)) {
                // All notifications are broadcasted to all listeners
                Set<ActorRef> targets = new HashSet<>(listenerMap.keySet());
                targets.addAll(pollingListenerMap.keySet());
                for (ActorRef listener : targets) {
                    tell(listener, invocationMsg);
                }
                // The originating caller gets a dummy immediate result
                // indicating that the notification is on its way
                respond(new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(null)));
            } else {
                // A new handler is created per message because it captures the current sender,
                // which the response callbacks still need after getSender() has moved on.
                MibViewerControllerServiceInvocationHandlers handler = new MibViewerControllerServiceInvocationHandlers(
                        getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
            }
            return true;
        }

        // Any other message type is left unhandled by this actor.
        return false;
    }

    private class MibViewerControllerServiceInvocationHandlers extends AbstractInvocationHandlers implements
            MibViewerControllerService {

        /**
         * Creates a new InvocationHandlers instance to handle the given
         * invocation received from the given sender.
         * 
         * @param sender
         * @param invocationMsg
         */
        public MibViewerControllerServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        /**
         * Does nothing and is not forwarded to the delegate.
         */
        @Override
        public void shutdown() {
        }

        @Override
        public void registerForDevice(final RouterIdentifier routerIdentifier, MibViewerClientListener listener) {
            int msgId = nextMsgId();

            // Since a registered listener is special, we have to register it
            // with the sender, as the sender can terminate prior to
            // unregistration
            listeners.add(sender);
            // The delegate gets this self-addressed proxy instead of the client's listener, so its
            // callbacks arrive back as InvocationMsg.
            MibViewerClientListener listenerInvocationSender = AsyncInvocationSender.create(getSelf(),
                    MibViewerClientListener.class, invocationMsg.getSourceId());
            // Save this ActorRef and associate it with the stats object being
            // tracked
            Object arg0 = invocationMsg.getArgs()[0];
            Map<Object, MibViewerClientListener> senderMap = listenerMap.get(sender);
            if (senderMap == null) {
                senderMap = new HashMap<>();
                listenerMap.put(sender, senderMap);
            }
            // Registering the same router again from the same sender replaces the earlier proxy.
            senderMap.put(routerIdentifier, listenerInvocationSender);

            tell(delegate,
                    new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[] { arg0, listenerInvocationSender },
                            invocationMsg.getSourceId()));

            // The sender always gets a reply, including when the delegate is unreachable. The
            // listenerMap entry stays after the reply, so broadcasts continue until unregister or
            // termination.
            onResponseOrUnreachable(msgId, delegate, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    ResultMsg<?> resultMsg = createAppropriateResultMsg(msg);
                    tell(sender, resultMsg);
                    // Always unregister listener if RESULT is returned. Any
                    // notification side *should* be kept on the opposite side
                    // of the
                    // aggregator
                    listeners.remove(sender);
                }
            });
        }

        @Override
        public void unregisterForDevice(RouterIdentifier routerIdentifier, MibViewerClientListener listener) {
            int msgId = nextMsgId();

            listeners.add(sender);
            Map<Object, MibViewerClientListener> senderMap = listenerMap.get(sender);
            MibViewerClientListener listenerInvocationSender = null;
            if (senderMap != null) {
                // The proxy is consumed here. If none was registered, a fresh one is sent instead,
                // so the delegate always receives a non-null listener.
                listenerInvocationSender = senderMap.remove(routerIdentifier);
            }

            if (listenerInvocationSender == null) {
                // Ensure proper cleanup on the stack side by sending local
                // sender
                InvocationSender<MibViewerClientListener> localInvocationSender = new InvocationSender<>(getContext().system(), getSelf(), MibViewerClientListener.class, invocationMsg.getSourceId());
                listenerInvocationSender = localInvocationSender.getSenderProxy();
            }

            Object arg0 = invocationMsg.getArgs()[0];

            tell(delegate,
                    new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[] { arg0, listenerInvocationSender },
                            invocationMsg.getSourceId()));

            onResponseOrUnreachable(msgId, delegate, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    ResultMsg<?> resultMsg = createAppropriateResultMsg(msg);
                    tell(sender, resultMsg);
                    // Always unregister listener if RESULT is returned. Any
                    // notification side *should* be kept on the opposite side
                    // of the
                    // aggregator
                    listeners.remove(sender);
                    // senderMap was captured before the call. The sender leaves listenerMap only
                    // after the delegate answers and only once its last router is unregistered.
                    if (senderMap != null && senderMap.isEmpty()) {
                        listenerMap.remove(sender);
                    }
                }
            });
        }

        @Override
        public void requestHierarchy(RouterIdentifier routerIdentifier, MibViewerClientListener listener) {
            int msgId = nextMsgId();

            listeners.add(sender);
            Map<Object, MibViewerClientListener> senderMap = listenerMap.get(sender);
            MibViewerClientListener listenerInvocationSender = null;
            if (senderMap != null) {
                // A lookup rather than a removal, so a hierarchy request reuses the registered
                // proxy and leaves the registration in place.
                listenerInvocationSender = senderMap.get(routerIdentifier);
            }

            if (listenerInvocationSender == null) {
                // Ensure proper cleanup on the stack side by sending local
                // sender
                InvocationSender<MibViewerClientListener> localInvocationSender = new InvocationSender<>(getContext().system(), getSelf(), MibViewerClientListener.class, invocationMsg.getSourceId());
                listenerInvocationSender = localInvocationSender.getSenderProxy();
            }

            Object arg0 = invocationMsg.getArgs()[0];

            tell(delegate,
                    new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[] { arg0, listenerInvocationSender },
                            invocationMsg.getSourceId()));

            onResponseOrUnreachable(msgId, delegate, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    ResultMsg<?> resultMsg = createAppropriateResultMsg(msg);
                    tell(sender, resultMsg);
                    // Always unregister listener if RESULT is returned. Any
                    // notification side *should* be kept on the opposite side
                    // of the
                    // aggregator
                    listeners.remove(sender);
                }
            });
        }

        @Override
        public void pollInstanceStats(DeviceSerial serial, InstanceIdentifier instanceIdentifier,
                MibViewerClientListener listener) {
            int msgId = nextMsgId();

            // Since a registered listener is special, we have to register it
            // with the sender, as the sender can terminate prior to
            // unregistration
            listeners.add(sender);

            MibViewerClientListener listenerInvocationSender = AsyncInvocationSender.create(getSelf(),
                    MibViewerClientListener.class, invocationMsg.getSourceId());

            // Save this ActorRef and associate it with the stats object being
            // tracked
            Map<InstanceIdentifier, MibViewerClientListener> instanceIdentMap = pollingListenerMap.get(sender);
            if (instanceIdentMap == null) {
                instanceIdentMap = new HashMap<>();
                pollingListenerMap.put(sender, instanceIdentMap);
            }
            instanceIdentMap.put(instanceIdentifier, listenerInvocationSender);

            Object arg0 = invocationMsg.getArgs()[0];
            Object arg1 = invocationMsg.getArgs()[1];

            tell(delegate, new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[] { arg0, arg1,
                    listenerInvocationSender }, invocationMsg.getSourceId()));

            onResponseOrUnreachable(msgId, delegate, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    ResultMsg<?> resultMsg = createAppropriateResultMsg(msg);
                    tell(sender, resultMsg);
                    // Always unregister listener if RESULT is returned. Any
                    // notification side *should* be kept on the opposite side
                    // of the
                    // aggregator
                    listeners.remove(sender);
                }
            });
        }

        @Override
        public void stopPollInstanceStats(DeviceSerial serial, InstanceIdentifier instanceIdentifier,
                MibViewerClientListener listener) {
            int msgId = nextMsgId();

            // Since a registered listener is special, we have to register it
            // with the sender, as the sender can terminate prior to
            // unregistration
            listeners.add(sender);

            Map<InstanceIdentifier, MibViewerClientListener> instanceIdentMap = pollingListenerMap.get(sender);
            // If this sender never called pollInstanceStats, instanceIdentMap is null.
            MibViewerClientListener listenerInvocationSender = instanceIdentMap != null
                    ? instanceIdentMap.get(instanceIdentifier) : null;

            if (listenerInvocationSender == null) {
                InvocationSender<MibViewerClientListener> localInvocationSender = new InvocationSender<>(getContext().system(), getSelf(), MibViewerClientListener.class, invocationMsg.getSourceId());
                listenerInvocationSender = localInvocationSender.getSenderProxy();
            }

            Object arg0 = invocationMsg.getArgs()[0];
            Object arg1 = invocationMsg.getArgs()[1];

            tell(delegate, new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[] { arg0, arg1,
                    listenerInvocationSender }, invocationMsg.getSourceId()));

            onResponseOrUnreachable(msgId, delegate, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    ResultMsg<?> resultMsg = createAppropriateResultMsg(msg);
                    tell(sender, resultMsg);
                    // Always unregister listener if RESULT is returned. Any
                    // notification side *should* be kept on the opposite side
                    // of the
                    // aggregator
                    listeners.remove(sender);
                    // The instance entry is removed only after the delegate answers. The
                    // per-sender map leaves pollingListenerMap once it becomes empty.
                    if (instanceIdentMap != null) {
                        instanceIdentMap.remove(instanceIdentifier);
                        if (instanceIdentMap.isEmpty()) {
                            pollingListenerMap.remove(sender, instanceIdentMap);
                        }
                    }
                }
            });
        }

        /**
         * Internal Helper Methods *
         */

        private ResultMsg<?> createAppropriateResultMsg(Object msg) {
            // The delegate's result is rewrapped for the original request. An Unreachable becomes
            // a failure, so the caller never waits without an answer.
            if (msg instanceof ResultMsg<?>) {
                return createResultMsg(((ResultMsg<?>) msg).getResult());
            }
            if (msg instanceof Unreachable) {
                return createResultMsg(Result.failure(new IllegalActorStateException("Service is unreachable: "
                        + ((Unreachable) msg).actorRef())));
            }
            // this should never happen
            return createResultMsg(Result.failure(new IllegalArgumentException("Unhandled msg type: " + msg)));
        }

    }
}
