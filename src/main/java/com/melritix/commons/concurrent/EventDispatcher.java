package com.melritix.commons.concurrent;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.Log4jUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A utility class to dispatch an event to a list of listeners.
 *
 * @param <L> the listener type
 */
@ThreadSafe
public class EventDispatcher<L> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Creates a new instance of EventDispatcher for the given listener type that dispatches each listener method on its own separate task using a {@link
     * SerializingExecutor}.
     *
     * @param listenerType the listener type
     * @return the newly created instance of {@code EventDispatcher}
     */
    public static <L> EventDispatcher<L> makeDispatcher(Class<L> listenerType) {
        return new EventDispatcher<>(listenerType);
    }

    /**
     * Creates a new instance of EventDispatcher for the given listener type and executor which serially dispatches each listener method on the same task.
     *
     * @param listenerType the listener type
     * @param executor     the serial executor which executes the task that dispatches event to the listeners
     * @return the newly created instance of {@code EventDispatcher}
     */
    public static <L> EventDispatcher<L> makeDispatcher(Class<L> listenerType, SerialExecutor executor) {
        return new EventDispatcher<>(listenerType, executor);
    }

    /**
     * Every DispatchTask goes through this single executor. Both constructors set it to a
     * SerialExecutor.
     */
    private final SerialExecutor executor;

    private final Object listenerUpdateLock = new Object();
    /**
     * The set only detects duplicates. The list is the snapshot the proxy reads without the lock.
     * Both change only while listenerUpdateLock is held.
     */
    @GuardedBy("listenerUpdateLock")
    private final Set<L> listenersSet = new HashSet<>();
    /**
     * The list is replaced rather than changed, and it is volatile so a proxy call sees the latest
     * list without locking.
     */
    @GuardedBy("listenerUpdateLock")
    private volatile ImmutableList<L> listenersList = CollectionUtils.emptyImmutableList();

    private final L dispatchingProxy;

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * Constructor for a new EventDispatcher for the given listener type that dispatches each listener method on its own separate task using a {@link SerializingExecutor}.
     *
     * @param listenerType the listener type
     */
    public EventDispatcher(Class<L> listenerType) {

        if (listenerType == null) {
            throw new IllegalArgumentException("type is null");
        }

        // For ActionListener the task name is "ActionListener.EventDispatcherTask".
        executor = new SerializingExecutor(String.format("%s.EventDispatcherTask", listenerType.getSimpleName()));
        dispatchingProxy = makeDispatchingProxy(listenerType);
    }

    /**
     * Constructor for a new EventDispatcher for the given listener type and an executor which serially dispatches each listener method on the same task.
     *
     * @param listenerType the listener type
     * @param executor     the serial executor which executes the task that dispatches event to the listeners
     */
    public EventDispatcher(Class<L> listenerType, SerialExecutor executor) {

        if (listenerType == null) {
            throw new IllegalArgumentException("listenerType is null");
        }

        if (executor == null) {
            throw new IllegalArgumentException("defaultExecutor is null");
        }

        // wrap that executor in a serial executor to ensure it meets the requirements of the SerialExecutor interface
        this.executor = new SerialExecutorWrapper(executor);
        dispatchingProxy = makeDispatchingProxy(listenerType);
    }


    /**
     * Adding a listener that is already registered has no effect. Throws IllegalStateException
     * once close has begun.
     */
    public void addListener(L listener) {

        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (shutdownSynchronizer.acquire()) {
            try {
                synchronized (listenerUpdateLock) {
                    // A new list is published, so a DispatchTask still iterating the old list is
                    // not affected.
                    if (listenersSet.add(listener)) {
                        listenersList = CollectionUtils.immutableAdd(listenersList, listener);
                    }
                }
            } finally {
                shutdownSynchronizer.release();
            }
        } else {
            throw new IllegalStateException("event dispatcher is closed");
        }
    }

    /**
     * Removing an unregistered listener has no effect. A removed listener can still get events
     * queued earlier with an older list.
     */
    public void removeListener(L listener) {

        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (shutdownSynchronizer.acquire()) {
            try {
                synchronized (listenerUpdateLock) {
                    if (listenersSet.remove(listener)) {
                        listenersList = CollectionUtils.immutableRemove(listenersList, listener);
                    }
                }
            } finally {
                shutdownSynchronizer.release();
            }
        } else {
            throw new IllegalStateException("event dispatcher is closed");
        }
    }

    public int getListenerCount() {
        if (shutdownSynchronizer.acquire()) {
            try {
                return listenersList.size();
            } finally {
                shutdownSynchronizer.release();
            }
        } else {
            throw new IllegalStateException("event dispatcher is closed");
        }
    }

    /**
     * Delegates to the executor's sync. The shutdown state is not checked here.
     */
    public void syncListeners() throws IllegalStateException {
        executor.sync();
    }

    /**
     * Close this event dispatcher and de-reference all listeners.
     * <p>
     * Waits for ongoing listener updates to finish, then shuts down the underlying executor and waits for it before clearing the listeners.
     * Calling this on an already closed event dispatcher has no effect.
     */
    public void close() {

        // Only the first call gets past this; later calls return at once.
        if (shutdownSynchronizer.shutdown()) {

            shutdownSynchronizer.waitForShutdown();

            // The executor stops before the listeners are cleared, and ongoing updates have
            // already finished, so no add or remove runs during the clear.
            executor.shutdownAndWait();

            synchronized (listenerUpdateLock) {
                listenersSet.clear();
                listenersList = CollectionUtils.emptyImmutableList();
            }
        }
    }

    public L getDispatchingProxy() {
        return dispatchingProxy;
    }

    private L makeDispatchingProxy(Class<L> type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }

        final Class<L> finalType = type;

        // Proxy routes hashCode, equals and toString here too. They do not return void, so calling
        // them on this proxy throws UnsupportedOperationException.
        return (L) (Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (!method.getReturnType().equals(void.class)) {
                    throw new UnsupportedOperationException("proxy does not support non-void return types");
                }

                // The list is read once per call. A listener added after this point does not get
                // this event.
                List<L> listeners = listenersList;

                // With no listeners nothing is queued, and the call is simply dropped.
                if (!listeners.isEmpty()) {
                    executor.execute(new DispatchTask(finalType, method, args, listeners));
                }

                return null;
            }
        }));
    }

    /**
     * Calls one method on each listener of a fixed snapshot, in list order.
     */
    public class DispatchTask implements Runnable {

        private final Class<L> type;
        private final Method method;
        private final Object[] args;
        private final List<L> listeners;

        public DispatchTask(Class<L> type, Method method, Object[] args, List<L> listeners) {

            if (type == null) {
                throw new IllegalArgumentException("type is null");
            }

            if (method == null) {
                throw new IllegalArgumentException("method is null");
            }

            if (listeners == null) {
                throw new IllegalArgumentException("listeners is null");
            }

            this.type = type;
            this.method = method;
            this.args = args;
            this.listeners = listeners;
        }

        public Class<L> getType() {
            return type;
        }

        @Override
        public void run() {
            for (L listener : listeners) {
                try {
                    method.invoke(listener, args);
                } catch (Exception e) {
                    LOGGER.error("exception in listener " + type.getSimpleName(), e);
                }
            }
        }
    }

    /**
     * Demonstration: posts one event with a null ActionEvent, which the listener logs on the
     * dispatcher's task.
     */
    public static void main(String... args) {

        Log4jUtils.configureConsoleAppender();

        EventDispatcher<ActionListener> dispatcher = new EventDispatcher<>(ActionListener.class);

        class Listener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                LOGGER.info("processed event: " + e);
            }
        }

        dispatcher.addListener(new Listener());

        dispatcher.getDispatchingProxy().actionPerformed(null);
    }
}
