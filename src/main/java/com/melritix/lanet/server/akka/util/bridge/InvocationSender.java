/*
 * Turns an actor reference into a dynamic proxy of interface T, so that calling an interface
 * method sends an InvocationMsg to the actor and returns what InboxRequestManager.requestResult
 * yields. The constructor builds an InboxManager, then an InboxRequestManager on top of it, then
 * the proxy. Last, it registers a reachability watch on the target that closes the sender. One
 * AtomicBoolean is shared between the sender and the proxy's handler, so after close every
 * messaging proxy call throws IllegalStateException. Calls to hashCode, toString, equals and
 * getDelegate are answered locally and never reach the actor.
 */
package com.melritix.lanet.server.akka.util.bridge;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;

import com.melritix.commons.lang.reflect.DelegateProvider;
import com.melritix.commons.lang.reflect.ProxyUtils;
import com.melritix.commons.lang.reflect.ReflectionUtils;
import com.melritix.lanet.server.akka.msg.InvocationMsg;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class InvocationSender<T> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final InboxManager inboxManager;

    private final InboxRequestManager inboxRequestManager;

    private final ActorRef actorRef;

    private final T senderProxy;

    private final Object sourceId;

    /**
     * The same instance is handed to the handler, so close() is seen by proxy calls. compareAndSet
     * in close() lets the shutdown run at most once.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    public InvocationSender(ActorSystem actorSystem, ActorRef actorRef, Class<T> type) {
        // Both shorter constructors name the inbox manager after the type's simple name, so an
        // interface Foo gives "InboxManager-Foo". This one also leaves sourceId null.
        this(actorSystem, actorRef, type, null, type.getSimpleName());
    }

    public InvocationSender(ActorSystem actorSystem, ActorRef actorRef, Class<T> type, Object sourceId) {
        this(actorSystem, actorRef, type, sourceId, type.getSimpleName());
    }

    public InvocationSender(ActorSystem actorSystem, ActorRef actorRef, Class<T> type, Object sourceId, String name) {
        if (actorSystem == null) {
            throw new IllegalArgumentException("actorSystem is null");
        }
        if (actorRef == null) {
            throw new IllegalArgumentException("actorRef is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.actorRef = actorRef;
        inboxManager = new InboxManager(actorSystem, "InboxManager-" + name);
        inboxRequestManager = new InboxRequestManager(inboxManager);
        this.sourceId = sourceId;
        // Must stay after the assignments above, because createSenderProxy reads
        // inboxRequestManager, actorRef and sourceId from fields. Moved earlier, the handler
        // constructor would see a null manager and throw.
        senderProxy = createSenderProxy(type);

        // Registered only once all fields are set. The callback closes with sync false, and a
        // later explicit close() is then a no-op.
        inboxManager.watchReachable(actorRef, new Runnable() {
            @Override
            public void run() {
                LOGGER.error(String.format("invocation sender target no longer available; closing sender! target was: %s", actorRef));
                close(false);
            }
        });
    }

    /**
     * Only the first call closes the inbox manager, which is passed sync, and then the request
     * manager. Repeated or concurrent calls do nothing.
     */
    public void close(boolean sync) {
        if (closed.compareAndSet(false, true)) {
            inboxManager.close(sync);
            inboxRequestManager.close();
        }
    }

    public T getSenderProxy() {
        return senderProxy;
    }

    private T createSenderProxy(Class<T> type) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        InvocationHandler handler = new SendingInvocationHandler(inboxRequestManager, actorRef, sourceId, closed);
        // The proxy implements DelegateProvider as well as T, so getDelegate calls reach the
        // handler and equals can compare delegates.
        return (T) ProxyUtils.newProxyInstance(handler, new Class[]{ type, DelegateProvider.class });
    }

    private static class SendingInvocationHandler implements InvocationHandler {

        private static final Object[] EMPTY_ARGS = new Object[0];

        /**
         * Calls matching these methods run on localDelegate. Method equality includes the
         * declaring class, so a same-named method declared on T does not match and is sent to the
         * actor.
         */
        private static final List<Method> LOCAL_METHODS = Arrays.asList(
                ReflectionUtils.getDeclaredMethod(Object.class, "hashCode"),
                ReflectionUtils.getDeclaredMethod(Object.class, "toString"),
                ReflectionUtils.getDeclaredMethod(Object.class, "equals", Object.class),
                ReflectionUtils.getDeclaredMethod(DelegateProvider.class, "getDelegate") );

        private final InboxRequestManager inboxRequestManager;

        private final ActorRef actorRef;

        private final Object sourceId;

        private final AtomicBoolean closed;

        private final Object localDelegate = new DelegateProvider() {
            @Override
            public String toString() {
                return "SendingInvocationHandler@" + System.identityHashCode(this);
            }

            @Override
            public boolean equals(Object obj) {
                return obj instanceof DelegateProvider && this == ((DelegateProvider)obj).getDelegate();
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

        public SendingInvocationHandler(InboxRequestManager inboxRequestManager, ActorRef actorRef, Object sourceId, AtomicBoolean closed) {
            if (inboxRequestManager == null) {
                throw new IllegalArgumentException("inboxRequestManager is null");
            }
            if (actorRef == null) {
                throw new IllegalArgumentException("actorRef is null");
            }
            if (closed == null) {
                throw new IllegalArgumentException("closed is null");
            }
            this.inboxRequestManager = inboxRequestManager;
            this.actorRef = actorRef;
            this.sourceId = sourceId;
            this.closed = closed;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Checked before the closed flag, so toString, equals and hashCode still work after
            // close.
            if (LOCAL_METHODS.contains(method)) {
                return method.invoke(localDelegate, args);
            }
            if (closed.get()) {
                throw new IllegalStateException("invocation sender is closed");
            }
            // A null args array, as given for no-argument methods, becomes an empty array, so the
            // message always carries one.
            if (args == null) {
                args = EMPTY_ARGS;
            }
            // Each call takes a fresh message id from the request manager.
            InvocationMsg request = new InvocationMsg(inboxRequestManager.nextMsgId(), method, args, sourceId);
            return inboxRequestManager.requestResult(actorRef, request, method.getReturnType());
        }
    }
}
