/*
 * Keeps a registry of listener objects and forwards void method calls, received as messages, to
 * them through a child actor. Add and remove messages replace the immutable listener set, ack the
 * sender and, if a size watcher was given, report the new count. An InvocationMsg goes to every
 * registered listener and a SelectListenerMsg only to the registered ones it names; both first
 * need a void return type and a method declared on a supertype of a listener type. The child
 * InvokingActor, on the "invocation-dispatcher", calls the method on each fitting listener and
 * logs listener exceptions. ListenerMessageProcessor lets an AsyncInvocationSender proxy emit
 * SelectListenerMsg instead of InvocationMsg.
 */
package com.melritix.lanet.server.akka.util.bridge;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.BasicEventMsg;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.RequestMsg;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * dispatches void-returning asynchronous calls to listeners of the given listener types
 * listeners that are not of one of these types are rejected when added
 *
 * supports the following msgs:
 *    - AddListener
 *    - RemoveListener
 *    - InvocationMsg (nb if listeners is empty, there is no msg sent)
 *    - SelectListenerMsg
 */
public final class EventDispatcherActor extends AbstractActor {
    /**
     * Answered with an ack when the listener's class is a listener type or a subtype of one,
     * otherwise with a ClassCastException failure.
     */
    public static class AddListenerMsg extends BasicRequestMsg {
        private final Object listener;

        public AddListenerMsg(int msgId, Object listener) {
            super(msgId);
            if (listener == null) {
                throw new IllegalArgumentException("listener is null");
            }

            this.listener = listener;
        }

        public Object getListener() {
            return this.listener;
        }
    }

    /**
     * Removal always gets an ack, even when the listener was never registered.
     */
    public static class RemoveListenerMsg extends BasicRequestMsg {
        private final Object listener;

        public RemoveListenerMsg(int msgId, Object listener) {
            super(msgId);
            if (listener == null) {
                throw new IllegalArgumentException("listener is null");
            }

            this.listener = listener;
        }

        public Object getListener() {
            return this.listener;
        }
    }

    // dispatches an invocation to a subset of the registered listeners
    public static class SelectListenerMsg extends BasicRequestMsg {
        /**
         * Checked by the dispatcher, not here, for a void return type and a fitting declaring
         * type.
         */
        private InvocationMsg invocationMsg;
        private ImmutableSet<Object> listeners;

        public SelectListenerMsg(int msgId, Set<Object> listeners, InvocationMsg invocationMsg) {
            super(msgId);

            if (listeners == null) {
                throw new IllegalArgumentException("listeners is null");
            }

            if (invocationMsg == null) {
                throw new IllegalArgumentException("invocationMsg is null");
            }

            // defensive copy our listeners
            this.listeners = CollectionUtils.immutableAddAll(new HashSet<>(), listeners);
            this.invocationMsg = invocationMsg;
        }

        public ImmutableSet<Object> getListeners() {
            return this.listeners;
        }

        public InvocationMsg getInvocationMsg() {
            return this.invocationMsg;
        }
    }

    // sent to the size watcher with the number of listeners after each add or remove
    public static class ListenersSizeMsg extends BasicEventMsg {
        private final int size;

        public ListenersSizeMsg(int msgId, int size) {
            super(msgId);
            this.size = size;
        }

        public int getListenersSize() {
            return this.size;
        }
    }

    /**
     * Each added listener must be assignable to at least one of these, and each invoked method
     * must be declared in a supertype of at least one.
     */
    private final List<Class<?>> listenerTypes;
    /**
     * Replaced, never changed in place, on add and remove, so a set handed to the invoker stays a
     * fixed snapshot while later messages change the registry.
     */
    private ImmutableSet<Object> listeners = CollectionUtils.emptyImmutableSet();
    /**
     * Child actor that runs listener code, keeping slow or throwing listeners out of this actor's
     * message handling.
     */
    private final ActorRef invoker;
    /**
     * May be null, in which case size changes are not reported.
     */
    private final ActorRef sizeWatcher;

    /**
     * @param listenerTypes types of listener
     * @param sizeWatcher optional actor notified of the number of listeners
     */
    private EventDispatcherActor(List<Class<?>> listenerTypes, ActorRef sizeWatcher) {
        if (listenerTypes == null) {
            throw new IllegalArgumentException("listenerType is null");
        }

        this.listenerTypes = listenerTypes;
        this.sizeWatcher = sizeWatcher;

        // invokes the listeners on the invocation-dispatcher
        this.invoker = getContext().actorOf(InvokingActor.props().withDispatcher("invocation-dispatcher"));
    }

    /**
     * @param listenerType type of listener
     * @return props for actor EventDispatcherActor
     */
    public static Props props(Class<?> listenerType) {
        if (listenerType == null) {
            throw new IllegalArgumentException("listenerType is null");
        }

        // No size watcher.
        return Props.create(EventDispatcherActor.class, Arrays.asList(listenerType), null);
    }

    /**
     * Accepts several listener types; still no size watcher.
     */
    public static Props props(Class<?>... listenerType) {
        if (listenerType == null) {
            throw new IllegalArgumentException("listenerType is null");
        }

        return Props.create(EventDispatcherActor.class, Arrays.asList(listenerType), null);
    }

    public static Props props(Class<?> listenerType, ActorRef actorRef) {
        if (listenerType == null) {
            throw new IllegalArgumentException("listenerType is null");
        }

        // actorRef becomes the size watcher that receives ListenersSizeMsg.
        return Props.create(EventDispatcherActor.class, Arrays.asList(listenerType), actorRef);
    }

    /**
     * uses reflection to check whether event is meant for one of the listeners
     * this activity is performed off of the requester's thread
     *
     * does not support non-void-returning events
     */
    @Override
    public boolean handleMsg(Object msg) throws Exception {
        // Returns true for each of the four handled message types, failure cases included, and
        // false for any other message.
        if (msg instanceof AddListenerMsg) {
            AddListenerMsg addMsg = (AddListenerMsg) msg;
            Object listener = addMsg.getListener();
            if (!listenerIsAssignable(listener)) {
                String errorMsg = String.format("can't add listener; %s is not a subtype of %s",
                        listener.getClass(), this.listenerTypes);
                this.logger.error(errorMsg);
                failure(addMsg, new ClassCastException(errorMsg));
            } else {
                // Adding a listener already in the set leaves the set, and the reported size,
                // unchanged.
                this.listeners = CollectionUtils.immutableAdd(this.listeners, listener);

                // asynchronously notify the watcher of the new number of listeners
                if (this.sizeWatcher != null) {
                    tell(this.sizeWatcher, new ListenersSizeMsg(nextMsgId(), this.listeners.size()));
                }

                ack(addMsg);
            }
            return true;
        }

        if (msg instanceof RemoveListenerMsg) {
            RemoveListenerMsg removeMsg = (RemoveListenerMsg) msg;
            // Removing an unregistered listener is not an error: the set stays as it is, the
            // watcher still gets the unchanged size and the sender gets an ack.
            this.listeners = CollectionUtils.immutableRemove(this.listeners, removeMsg.getListener());

            // asynchronously notify the watcher of the new number of listeners
            if (this.sizeWatcher != null) {
                tell(this.sizeWatcher, new ListenersSizeMsg(nextMsgId(), this.listeners.size()));
            }

            ack(removeMsg);
            return true;
        }

        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Invocation invocation = invocationMsg.getInvocation();
            Method method = invocation.getMethod();

            // Checked before the declaring type, so a non-void method fails with this message even
            // if its type is also wrong.
            if (!method.getReturnType().equals(Void.TYPE)) {
                String errorMsg = "event dispatcher does not support invoking non-void return types";
                this.logger.error(errorMsg);
                failure(invocationMsg, new Exception(errorMsg));
                return true;
            }

            if (!isAssignableMethod(invocationMsg)) {
                String errorMsg = String.format("can't invoke method %s on listeners of type %s",
                        invocationMsg.getMethod().getDeclaringClass(), this.listenerTypes);
                this.logger.error(errorMsg);
                failure(invocationMsg, new Exception(errorMsg));
                return true;
            }

            // With no listeners nothing is sent and no reply is given; the message is simply
            // consumed.
            if (!this.listeners.isEmpty()) {
                tell(this.invoker, new ListenerInvocation(invocationMsg.getInvocation(), this.listeners));
            }
            return true;
        }

        if (msg instanceof SelectListenerMsg) {
            SelectListenerMsg listenerMsg = (SelectListenerMsg) msg;
            // Keeps only requested listeners that are currently registered; e.g. requested {a, b}
            // with registered {b, c} leaves {b}.
            Set<Object> matchingListeners = new HashSet<>(((SelectListenerMsg) msg).getListeners());
            matchingListeners.retainAll(this.listeners);

            InvocationMsg invocationMsg = listenerMsg.getInvocationMsg();
            Invocation invocation = invocationMsg.getInvocation();
            Method method = invocation.getMethod();
            // Same two checks as for a plain InvocationMsg; failures are reported against the
            // inner InvocationMsg.
            if (!method.getReturnType().equals(Void.TYPE)) {
                String errorMsg = "event dispatcher does not support invoking non-void return types";
                this.logger.error(errorMsg);
                failure(invocationMsg, new Exception(errorMsg));
                return true;
            }

            if (!isAssignableMethod(invocationMsg)) {
                String errorMsg = String.format("can't invoke method %s on listeners of type %s",
                        invocationMsg.getMethod().getDeclaringClass(), this.listenerTypes);
                this.logger.error(errorMsg);
                failure(invocationMsg, new Exception(errorMsg));
                return true;
            }

            // If none of the requested listeners is registered, nothing is sent.
            if (!matchingListeners.isEmpty()) {
                tell(this.invoker, new ListenerInvocation(invocationMsg.getInvocation(),
                        CollectionUtils.toImmutableSet(matchingListeners)));
            }

            return true;
        }

        return false;
    }

    /**
     * True when the method's declaring type equals or is a supertype of some listener type; with
     * listener types [FooListener], a method declared in FooListener or an interface it extends
     * passes, one from an unrelated type fails.
     */
    private boolean isAssignableMethod(InvocationMsg invocationMsg) {
        for (Class<?> listenerType : this.listenerTypes) {
            if (invocationMsg.getMethod().getDeclaringClass().isAssignableFrom(listenerType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the listener's runtime class is one of the listener types or a subtype; the add
     * message rejects null, so listener is never null here.
     */
    private boolean listenerIsAssignable(Object listener) {
        for (Class<?> listenerType : this.listenerTypes) {
            if (listenerType.isAssignableFrom(listener.getClass())) {
                return true;
            }
        }

        return false;
    }

    /*
     * private classes
     */

    private static class InvokingActor extends AbstractActor {
        public static Props props() {
            return Props.create(InvokingActor.class);
        }

        @Override
        public boolean handleMsg(Object msg) throws Exception {
            if (msg instanceof ListenerInvocation) {
                ListenerInvocation li = (ListenerInvocation) msg;
                Invocation invocation = li.getInvocation();
                for (Object listener : li.getListeners()) {
                    // Re-checked per listener because with several listener types a listener may
                    // implement only some; e.g. with types [A, B], a listener implementing only B
                    // is skipped for a call of A.m.
                    if (invocation.getMethod().getDeclaringClass().isAssignableFrom(listener.getClass())) {
                        // Catching per listener lets the remaining listeners still receive the
                        // call after one throws.
                        try {
                            invocation.invoke(listener);
                        } catch (Exception e) {
                            this.logger.error("exception in listener", e);
                        }
                    }
                }
                return true;
            }

            return false;
        }
    }

    /**
     * Pairs one invocation with the fixed listener set it is delivered to; both are required.
     */
    private static class ListenerInvocation {
        private final Invocation invocation;
        private final ImmutableSet<Object> listeners;

        public ListenerInvocation(Invocation invocation, ImmutableSet<Object> listeners) {
            if (invocation == null) {
                throw new IllegalArgumentException("invocation is null");
            }

            if (listeners == null) {
                throw new IllegalArgumentException("listeners is null");
            }

            this.invocation = invocation;
            this.listeners = listeners;
        }

        public Invocation getInvocation() {
            return this.invocation;
        }

        public ImmutableSet<Object> getListeners() {
            return this.listeners;
        }
    }

    /**
     * Set on AsyncInvocationSender.Builder via setMessageProcessor, it turns each proxy call into
     * a SelectListenerMsg aimed at this listener set, so the dispatcher delivers it only to those
     * listeners that are also registered.
     */
    public static class ListenerMessageProcessor implements MessageProcessor {
        /**
         * Held as given; each SelectListenerMsg copies it, so changes to this set show up in
         * messages created afterwards.
         */
        private Set<Object> listeners;

        public ListenerMessageProcessor(Set<Object> listeners) {
            if (listeners == null) {
                throw new IllegalArgumentException("listeners is null");
            }

            this.listeners = listeners;
        }

        @Override
        public RequestMsg processMsg(int msgId, InvocationMsg invocationMsg) {
            return new SelectListenerMsg(msgId, this.listeners, invocationMsg);
        }
    }
}
