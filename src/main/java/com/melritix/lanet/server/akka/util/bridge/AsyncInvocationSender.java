/*
 * Builds proxies over one or more interfaces whose method calls become messages told to an Akka
 * actor, without waiting for a reply. AsyncInvocationSender only offers factories. Builder
 * collects the target, sender, message id source, optional MessageProcessor, source id and the
 * non-void flag, and build() hands them to a SendingInvocationHandler behind a proxy that also
 * implements DelegateProvider. On each call the handler answers identity methods locally and
 * rejects non-void methods unless they are allowed. It then draws an id, builds an InvocationMsg
 * (or lets the processor turn it into another message) and tells the result to the actor.
 */
package com.melritix.lanet.server.akka.util.bridge;

import akka.actor.ActorRef;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.DelegateProvider;
import com.melritix.commons.lang.reflect.ProxyUtils;
import com.melritix.commons.lang.reflect.ReflectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.akka.msg.InvocationMsg;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.jcip.annotations.Immutable;

/**
 * builds objects whose method calls are converted into
 * messages and sent to an ActorRef. Unless allowed on the builder, any methods
 * which don't return void (including getters) are rejected.
 */
public final class AsyncInvocationSender {
    /**
     * Holds only static factories, so it is never instantiated.
     */
    private AsyncInvocationSender() {
    }

    /**
     * @param <T>
     * @param actorRef
     * @param interfaze
     * @return a builder for an instance of T, whose calls convert to messages
     *         which are sent to actorRef
     */
    public static <T> Builder<T> builder(ActorRef actorRef, Class<T> interfaze) {
        // Wraps the single interface in a one-element list; every other setting starts at its
        // default: no sender, message id 0, no processor, no source id, void-only methods.
        return new Builder<>(actorRef, Arrays.asList(interfaze));
    }

    /**
     * T is not tied to the list, so the type the caller binds it to is only checked when the built
     * proxy is used as a T.
     */
    public static <T> Builder<T> builder(ActorRef actorRef, List<Class<?>> interfaces) {
        return new Builder<>(actorRef, interfaces);
    }

    // deprecated, prefer using the builder
    @Deprecated
    public static <T> T create(ActorRef actorRef, Class<T> interfaze) {
        // Same as builder(actorRef, interfaze).build() with all defaults.
        return AsyncInvocationSender.builder(actorRef, interfaze).build();
    }

    @Deprecated
    public static <T> T create(ActorRef actorRef, Class<T> interfaze, Object sourceId) {
        // The source id reaches the InvocationMsg because no processor is set on this builder.
        return AsyncInvocationSender.builder(actorRef, interfaze).setSourceId(sourceId).build();
    }

    /**
     * Turns each proxy call into a message and tells it to actorRef. The call returns at once with
     * null, or the primitive default for a primitive return type, and never waits for a reply.
     */
    private static class SendingInvocationHandler implements InvocationHandler {
        /**
         * Replaces the null args array that calls to no-argument methods deliver, so InvocationMsg
         * always gets an array.
         */
        private static final Object[] EMPTY_ARGS = new Object[0];
        /**
         * Calls to these four methods are never sent; Object's hashCode, toString and equals and
         * DelegateProvider's getDelegate run on localDelegate instead.
         */
        private static final List<Method> LOCAL_METHODS = Arrays.asList(
                ReflectionUtils.getDeclaredMethod(Object.class, "hashCode"),
                ReflectionUtils.getDeclaredMethod(Object.class, "toString"),
                ReflectionUtils.getDeclaredMethod(Object.class, "equals", Object.class),
                ReflectionUtils.getDeclaredMethod(DelegateProvider.class, "getDelegate"));


        /**
         * Gives the proxy its identity: a proxy's getDelegate returns this object, so a proxy
         * equals another object only when that object is a DelegateProvider whose getDelegate
         * returns this same instance. Since build() makes a new handler each time, two proxies
         * from one builder are not equal.
         */
        private final Object localDelegate = new DelegateProvider() {
            @Override
            public String toString() {
                return "SendingInvocationHandler@" + System.identityHashCode(this);
            }

            @Override
            public boolean equals(Object o) {
                return (o instanceof DelegateProvider) &&
                        (this == ((DelegateProvider) o).getDelegate());
            }

            @Override
            public int hashCode() {
                return System.identityHashCode(this);
            }

            @Override
            public Object getDelegate() {
                return this;
            }
        };

        private final ActorRef actorRef;
        private final ActorRef sender;
        /**
         * Asked once per sent call, after the void check, so rejected calls consume no id.
         */
        private final Supplier<Integer> msgIdSupplier;
        /**
         * May be null; when set, its result replaces the InvocationMsg as the message that is
         * sent.
         */
        private final MessageProcessor messageProcessor;
        private final Object sourceId;
        private final boolean allowNonVoidMethods;

        public SendingInvocationHandler(ActorRef actorRef, ActorRef sender
                , Supplier<Integer> msgIdSupplier, MessageProcessor msgProcessor
                , Object sourceId, boolean allowNonVoidMethods) {

            if (actorRef == null) {
                throw new IllegalArgumentException("actorRef is null");
            }

            if (msgIdSupplier == null) {
                throw new IllegalArgumentException("msgIdSupplier is null");
            }

            this.actorRef = actorRef;
            this.sender = sender;
            this.msgIdSupplier = msgIdSupplier;
            this.messageProcessor = msgProcessor;
            this.sourceId = sourceId;
            this.allowNonVoidMethods = allowNonVoidMethods;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

            if (LOCAL_METHODS.contains(method)) {
                // hashCode, toString, equals and getDelegate are answered locally
                return method.invoke(this.localDelegate, args);
            }

            // Runs before an id is drawn and before anything is sent, so a rejected call touches
            // neither the supplier nor the actor.
            if (!this.allowNonVoidMethods && !method.getReturnType().equals(Void.TYPE)) {
                throw new RuntimeException("AsyncInvocationHandler can only invoke void-returning methods");
            }

            if (args == null) {
                args = SendingInvocationHandler.EMPTY_ARGS;
            }

            Object request = null;
            int msgId = this.msgIdSupplier.get();

            // Without a processor the source id travels in the InvocationMsg; with one, the
            // processor gets a message built without the source id, and whatever it returns is
            // told to the actor.
            if (this.messageProcessor == null) {
                request = new InvocationMsg(msgId, method, args, this.sourceId);
            } else {
                request = this.messageProcessor.processMsg(msgId, new InvocationMsg(msgId, method, args));
            }

            // A null sender is accepted; the receiving actor then has no sender to reply to.
            this.actorRef.tell(request, this.sender);
            // Even when non-void methods are allowed, the caller never gets a result: null, or the
            // primitive default (0 or false) when the return type is primitive.
            Class<?> returnType = method.getReturnType();
            // An InvocationHandler must not return null for a primitive return type, so a
            // one-element array of that type is created and its default element read: 0 for int,
            // false for boolean.
            if (returnType.isPrimitive() && !returnType.equals(Void.TYPE)) {
                return Array.get(Array.newInstance(returnType, 1), 0);
            }
            return null;
        }
    }

    /**
     * Every setter returns a new Builder and leaves the receiver unchanged, so one base builder
     * can seed several differently configured proxies.
     */
    @Immutable
    public static class Builder<T> {
        private final ActorRef actorRef;
        private final List<Class<?>> interfaces;
        private final ActorRef sender;
        private final Supplier<Integer> msgIdSupplier;
        private final MessageProcessor messageProcessor;
        private final Object sourceId;
        private final boolean allowNonVoidMethods;

        private Builder(ActorRef actorRef, Class<T> interfaze) {
            this(actorRef, Arrays.asList(interfaze), null, () -> 0, null, null, false);
        }

        private Builder(ActorRef actorRef, List<Class<?>> interfaces) {
            this(actorRef, interfaces, null, () -> 0, null, null, false);
        }

        private Builder(ActorRef actorRef, List<Class<?>> interfaces, ActorRef sender, Supplier<Integer> msgIdSupplier,
                        MessageProcessor messageProcessor, Object sourceId, boolean allowNonVoidMethods) {
            // sender, messageProcessor and sourceId may stay null; these three are required.
            ValidationUtils.checkNull(actorRef);
            ValidationUtils.checkNull(interfaces);
            ValidationUtils.checkNull(msgIdSupplier);

            this.actorRef = actorRef;
            this.interfaces = CollectionUtils.toImmutableList(interfaces);
            this.sender = sender;
            this.msgIdSupplier = msgIdSupplier;
            this.messageProcessor = messageProcessor;
            this.sourceId = sourceId;
            this.allowNonVoidMethods = allowNonVoidMethods;
        }

        public Builder<T> setSender(ActorRef sender) {
            return new Builder<>(this.actorRef, this.interfaces, sender, this.msgIdSupplier, this.messageProcessor,
                    this.sourceId,
                    this.allowNonVoidMethods);
        }

        /**
         * Fixes the id: each call through the built proxy sends the same value, e.g.
         * setMessageId(7) makes every message carry 7.
         */
        public Builder<T> setMessageId(int msgId) {
            return new Builder<>(this.actorRef, this.interfaces, this.sender, () -> msgId, this.messageProcessor,
                    this.sourceId, this.allowNonVoidMethods);
        }

        /**
         * For a distinct id per message; the supplier is called once for each call that is sent,
         * and null is rejected by the constructor.
         */
        public Builder<T> setMessageIdSupplier(Supplier<Integer> msgIdSupplier) {
            return new Builder<>(this.actorRef, this.interfaces, this.sender, msgIdSupplier,
                    this.messageProcessor, this.sourceId,
                    this.allowNonVoidMethods);
        }

        public Builder<T> setMessageProcessor(MessageProcessor messageProcessor) {
            return new Builder<>(this.actorRef, this.interfaces, this.sender, this.msgIdSupplier,
                    messageProcessor, this.sourceId, this.allowNonVoidMethods);
        }

        public Builder<T> setSourceId(Object sourceId) {
            return new Builder<>(this.actorRef, this.interfaces, this.sender, this.msgIdSupplier,
                    this.messageProcessor, sourceId, this.allowNonVoidMethods);
        }

        /**
         * Allowing non-void methods only lets them be sent; the caller still gets null or a
         * primitive default, never the actor's answer.
         */
        public Builder<T> setAllowNonVoidMethods(boolean allowNonVoidMethods) {
            return new Builder<>(this.actorRef, this.interfaces, this.sender, this.msgIdSupplier,
                    this.messageProcessor, this.sourceId, allowNonVoidMethods);
        }

        public T build() {
            InvocationHandler handler = new SendingInvocationHandler(this.actorRef, this.sender,
                    this.msgIdSupplier, this.messageProcessor,
                    this.sourceId, this.allowNonVoidMethods);

            // DelegateProvider is added to a fresh list so getDelegate, and with it equality
            // between proxies, works on each proxy without altering the builder's list.
            List<Class<?>> allInterfaces = new ArrayList<>(this.interfaces);
            allInterfaces.add(DelegateProvider.class);

            // The cast is unchecked and holds only when T is one of the listed interfaces.
            return (T) ProxyUtils.newProxyInstance(handler, allInterfaces);
        }
    }
}
