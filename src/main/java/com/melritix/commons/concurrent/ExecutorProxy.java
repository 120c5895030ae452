/*
 * Builds dynamic proxies that move each interface call on a wrapped object over to an Executor.
 * The wrap methods choose the interfaces and return a Builder. Its async and forceAsync set the
 * waiting mode, and its on and onEdt call create, which checks the arguments, adds
 * DelegateProvider and builds the proxy around a CommuteOnExecutorInvocationHandler. That handler
 * answers hashCode, toString, equals and getDelegate itself. It turns every other call into a task
 * on the executor and waits for the task's result or exception unless the mode lets it return at
 * once.
 */
package com.melritix.commons.concurrent;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.reflect.DelegateProvider;
import com.melritix.commons.lang.reflect.ProxyUtils;
import com.melritix.commons.lang.reflect.ReflectionUtils;
import com.melritix.commons.util.Log4jUtils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public final class ExecutorProxy {

    private static final Logger LOGGER = LogManager.getLogger();

    private ExecutorProxy() {
    }

    private static Object create(
            Object object,
            List<Class<?>> interfaces,
            Executor executor,
            boolean asynchronous,
            boolean forceAsynchronous) {

        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }

        if (interfaces == null) {
            throw new IllegalArgumentException("interfaces is null");
        }

        if (executor == null) {
            throw new IllegalArgumentException("executor is null");
        }

        for (Class<?> interfaze : interfaces) {
            if (!interfaze.isInterface()) {
                throw new IllegalArgumentException("not an interface: " + interfaze);
            }
        }

        // Each interface must be implemented by the object, since the handler later invokes the
        // interface's Method directly on it.
        for (Class<?> interfaze : interfaces) {
            if (!interfaze.isInstance(object)) {
                throw new IllegalArgumentException("object does not implement: " + interfaze);
            }
        }

        // Copied into a new list because the varargs wrap passes a fixed-size Arrays.asList view,
        // on which add would throw UnsupportedOperationException; the caller's list is also left
        // untouched.
        List<Class<?>> allInterfaces = new ArrayList<>(interfaces);
        allInterfaces.add(DelegateProvider.class);

        return ProxyUtils.newProxyInstance(new CommuteOnExecutorInvocationHandler(object, executor, asynchronous, forceAsynchronous), allInterfaces);
    }

    public static <U> Builder<U, U> wrap(U object) {

        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }

        // Proxies every interface that ProxyUtils finds for the object's class; if that list is
        // empty, the Builder constructor rejects it.
        return new Builder<U, U>(object, ProxyUtils.getAllInterfaces(object.getClass()), false, false);
    }

    public static <T, U extends T> Builder<T, U> wrap(U object, List<Class<?>> interfaces) {
        return new Builder<T, U>(object, interfaces, false, false);
    }

    @SafeVarargs
    public static <T, U extends T> Builder<T, U> wrap(U object, Class<T>... interfaces) {
        return new Builder<T, U>(object, Arrays.asList(interfaces), false, false);
    }

    private static class CommuteOnExecutorInvocationHandler implements InvocationHandler {

        /**
         * Calls to these methods never reach the executor. A proxy hands its handler the Method
         * objects declared on Object for hashCode, equals and toString, which is why they are
         * looked up on Object.class, so that contains matches them.
         */
        private static final List<Method> INTERNAL_METHODS = Arrays.asList(
                ReflectionUtils.getDeclaredMethod(Object.class, "hashCode"),
                ReflectionUtils.getDeclaredMethod(Object.class, "toString"),
                ReflectionUtils.getDeclaredMethod(Object.class, "equals", Object.class),
                ReflectionUtils.getDeclaredMethod(DelegateProvider.class, "getDelegate"));

        private final Object delegate;
        private final Executor executor;
        private final boolean asynchronous;
        private final boolean forceAsynchronous;

        /**
         * Answers the internal methods. Two proxies around the same delegate instance are equal
         * and hash alike, because equals asks the other proxy for getDelegate, which is itself
         * answered here, and then compares by identity.
         */
        private final Object internalDelegate = new DelegateProvider() {

            @Override
            public String toString() {
                return "CommuteOnExecutorInvocationHandler@" + System.identityHashCode(this) + "[delegateClass=" + delegate.getClass() + "]";
            }

            @Override
            public boolean equals(Object o) {
                return o instanceof DelegateProvider && delegate == ((DelegateProvider) o).getDelegate();
            }

            @Override
            public int hashCode() {
                return System.identityHashCode(delegate);
            }

            @Override
            public Object getDelegate() {
                return delegate;
            }
        };

        public CommuteOnExecutorInvocationHandler(Object delegate, Executor executor, boolean asynchronous, boolean forceAsynchronous) {

            if (delegate == null) {
                throw new IllegalArgumentException("delegate is null");
            }

            if (executor == null) {
                throw new IllegalArgumentException("executor is null");
            }

            this.delegate = delegate;
            this.executor = executor;
            this.asynchronous = asynchronous;
            this.forceAsynchronous = forceAsynchronous;
        }

        @Override
        public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {

            if (INTERNAL_METHODS.contains(method)) {
                return method.invoke(internalDelegate, args);
            }

            final BlockingQueue<Pair<Object, Throwable>> resultHolder;

            // forceAsync skips waiting for every method, so non-void calls return null, or the
            // primitive default for a primitive return type. async skips waiting only for void
            // methods.
            if (forceAsynchronous || (asynchronous && method.getReturnType().equals(void.class))) {
                // No holder means nobody waits for the task, so the task logs its exception
                // instead of handing it back.
                resultHolder = null;
            } else {
                // Capacity one is enough because the task adds exactly one pair, holding either a
                // result or an exception, and the caller takes it.
                resultHolder = new ArrayBlockingQueue<>(1);
            }

            Runnable task = new Runnable() {

                @Override
                public void run() {

                    Object result = null;
                    Throwable exception = null;

                    try {
                        // Runs on the executor's thread, or inline on the caller when it is
                        // already inside a serial executor's thread.
                        result = method.invoke(delegate, args);
                    } catch (InvocationTargetException ite) {
                        // The delegate's own exception is unwrapped, so the caller later sees it
                        // as if it had called the delegate directly.
                        exception = ite.getTargetException();
                    } catch (Throwable t) {
                        // Failures of the reflective call itself, such as an access error, are
                        // wrapped instead.
                        exception = new RuntimeException("proxy invocation failed", t);
                    }

                    if(resultHolder != null) {
                        resultHolder.add(ImmutablePair.makePair(result, exception));

                    } else if(exception != null) {
                        LOGGER.error("asynchronous invocation failed", exception);
                    }
                }
            };

            // already on the serial executor's thread: run the task inline
            if ((executor instanceof SerialExecutor) && ((SerialExecutor) executor).isInExecutorThread()) {
                // Running inline matters in the synchronous case: queueing the task behind the
                // current one on the same serial thread and then waiting for it would block that
                // thread forever.
                task.run();

            } else {
                executor.execute(task);
            }


            if(resultHolder == null) {
                // asynchronous
                Class<?> returnType = method.getReturnType();
                // Returning null for a primitive return type would make the proxy throw
                // NullPointerException, so the default value is read from a fresh one-element
                // array. For int this yields 0 and for boolean false; void and object types get
                // null.
                return returnType.isPrimitive() && !returnType.equals(void.class) ? Array.get(Array.newInstance(returnType, 1), 0) : null;
            }

            // synchronous: wait for the answer

            Pair<Object, Throwable> result = ThreadUtils.takeUninterruptibly(resultHolder);
            Throwable e = result.getSecond();
            
            if(e != null) {
                // Thrown as the original throwable, so exceptions declared by the interface method
                // reach the caller unchanged.
                throw e;
            }

            return result.getFirst();
        }
    }

    /**
     * Immutable: async and forceAsync return new builders, so one builder can produce proxies in
     * several modes.
     */
    public static class Builder<T, U extends T> {

        private final U object;
        private final List<Class<?>> interfaces;
        private final boolean asynchronous;
        private final boolean forceAsynchronous;

        private Builder(U object, List<Class<?>> interfaces, boolean asynchronous, boolean forceAsynchronous) {

            if (object == null) {
                throw new IllegalArgumentException("object is null");
            }

            if (interfaces == null) {
                throw new IllegalArgumentException("interfaces is null");
            }

            if (interfaces.isEmpty()) {
                throw new IllegalArgumentException("interfaces is empty");
            }

            this.object = object;
            this.interfaces = interfaces;
            this.asynchronous = asynchronous;
            this.forceAsynchronous = forceAsynchronous;
        }

        public Builder<T, U> async() {
            return new Builder<T, U>(object, interfaces, true, false);
        }

        /**
         * Sets both flags, so every call, not only void ones, returns at once without a result.
         */
        public Builder<T, U> forceAsync() {
            return new Builder<T, U>(object, interfaces, true, true);
        }

        public T on(Executor executor) {
            return (T) ExecutorProxy.create(object, interfaces, executor, asynchronous, forceAsynchronous);
        }

        /**
         * Same as on, with SerialExecutors.EDT_EXECUTOR as the executor.
         */
        public T onEdt() {
            return (T) ExecutorProxy.create(object, interfaces, SerialExecutors.EDT_EXECUTOR, asynchronous, forceAsynchronous);
        }
    }

    /**
     * Demonstrates a synchronous proxy. The call to run() on the proxy waits for the task, so
     * run() is logged before done.
     */
    public static void main(String... args) {

        Log4jUtils.configureConsoleAppender();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LOGGER.info("run()");
            }
        };

        runnable = wrap(runnable).onEdt();
        runnable.run();

        LOGGER.info("done");
    }
}
