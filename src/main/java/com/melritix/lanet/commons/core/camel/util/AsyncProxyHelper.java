package com.melritix.lanet.commons.core.camel.util;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.lang.reflect.AsyncProxyUtils;
import com.melritix.commons.lang.reflect.ProxyUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.camel.Endpoint;
import org.apache.camel.Producer;
import org.apache.camel.component.bean.CamelInvocationHandler;
import org.apache.camel.component.bean.MethodInfoCache;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates proxies that implement asynchronous interfaces by routing method
 * invocations to a Camel {@link Endpoint}.
 */
public final class AsyncProxyHelper {

    ///////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The {@link Logger}.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The {@link Executor} used for invocations when none is given.
     */
    private static final Executor DEFAULT_INVOCATION_EXECUTOR;

    ///////////////////////////////////////////////////////////////////////////
    // INITIALIZERS
    ///////////////////////////////////////////////////////////////////////////

    static {
        // Used by the overloads that take no executor.
        DEFAULT_INVOCATION_EXECUTOR = ThreadManagement.getSharedExecutorService();
    }

    ///////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Prevents instantiation.
     */
    private AsyncProxyHelper() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // METHODS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Constructs an proxy instance that implements the given asynchronous
     * interface, by routing all method invocation to an {@link Endpoint}.
     *
     * @param endpoint The {@link Endpoint} to route method invocations to.
     * @param interfaze The synchronous interface implemented by the local
     *     implementation on the server.
     * @param asyncInterface An interface that defines variants of the
     *     methods on <code>interfaze</code>, with
     *     {@link AsyncCallback}-conformant final parameters.
     *
     * @return An implementation of <code>asyncInterface</code> that
     *     invokes methods on the {@link Endpoint} and invokes the
     *     {@link AsyncCallback}.
     *
     * @throws Exception If a failure occurs.
     */
    public static <T> T createProxy(Endpoint endpoint, Class<?> interfaze, Class<T> asyncInterface) throws Exception {
        // Each call creates its own producer and method-info cache. It uses the default executor
        // and no callback executor, so callbacks run on the invocation thread.
        return createProxy(endpoint, endpoint.createProducer(), new MethodInfoCache(endpoint.getCamelContext()), interfaze, asyncInterface);
    }

    /**
     * Constructs an proxy instance that implements the given asynchronous
     * interface, by routing all method invocation to an {@link Endpoint}.
     *
     * @param endpoint The {@link Endpoint} to route method invocations to.
     * @param interfaze The synchronous interface implemented by the local
     *     implementation on the server.
     * @param asyncInterface An interface that defines variants of the
     *     methods on <code>interfaze</code>, with
     *     {@link AsyncCallback}-conformant final parameters.
     * @param invocationExecutor The {@link Executor} to use to wrap local
     *     method invocations. Must not be <code>null</code>.
     *
     * @return An implementation of <code>asyncInterface</code> that
     *     invokes methods on the {@link Endpoint} and invokes the
     *     {@link AsyncCallback}.
     *
     * @throws Exception If a failure occurs.
     */
    public static <T> T createProxy(Endpoint endpoint, Class<?> interfaze, Class<T> asyncInterface, Executor invocationExecutor) throws Exception {
        // With a null callback executor, callbacks run on the invocation thread.
        return createProxy(endpoint, endpoint.createProducer(), new MethodInfoCache(endpoint.getCamelContext()), interfaze, asyncInterface, invocationExecutor, null);
    }

    /**
     * Constructs an proxy instance that implements the given asynchronous
     * interface, by routing all method invocation to an {@link Endpoint}.
     *
     * @param endpoint The {@link Endpoint} to route method invocations to.
     * @param interfaze The synchronous interface implemented by the local
     *     implementation on the server.
     * @param asyncInterface An interface that defines variants of the
     *     methods on <code>interfaze</code>, with
     *     {@link AsyncCallback}-conformant final parameters.
     * @param invocationExecutor The {@link Executor} to use to wrap local
     *     method invocations. Must not be <code>null</code>.
     * @param callbackExecutor The {@link SerialExecutor} to use to invoke
     *     {@link AsyncCallback} methods.
     *
     * @return An implementation of <code>asyncInterface</code> that
     *     invokes methods on the {@link Endpoint} and invokes the
     *     {@link AsyncCallback}.
     *
     * @throws Exception If a failure occurs.
     */
    public static <T> T createProxy(Endpoint endpoint, Class<?> interfaze, Class<T> asyncInterface, Executor invocationExecutor, SerialExecutor callbackExecutor) throws Exception {
        return createProxy(endpoint, endpoint.createProducer(), new MethodInfoCache(endpoint.getCamelContext()), interfaze, asyncInterface, invocationExecutor, callbackExecutor);
    }

    /**
     * Constructs an proxy instance that implements the given asynchronous
     * interface, by routing all method invocation to an {@link Endpoint}.
     *
     * @param endpoint The {@link Endpoint} to route method invocations to.
     * @param producer The {@link Producer} for the <code>endpoint</code>.
     * @param methodInfoCache A {@link MethodInfoCache} to allow lookup of
     *     method information.
     * @param interfaze The synchronous interface implemented by the local
     *     implementation on the server.
     * @param asyncInterface An interface that defines variants of the
     *     methods on <code>interfaze</code>, with
     *     {@link AsyncCallback}-conformant final parameters.
     *
     * @return An implementation of <code>asyncInterface</code> that
     *     invokes methods on the {@link Endpoint} and invokes the
     *     {@link AsyncCallback}.
     */
    public static <T> T createProxy(Endpoint endpoint, Producer producer, MethodInfoCache methodInfoCache, Class<?> interfaze, Class<T> asyncInterface) {
        // Same as the full overload, with the shared default executor and callbacks run on the
        // invocation thread.
        return createProxy(endpoint, producer, methodInfoCache, interfaze, asyncInterface, DEFAULT_INVOCATION_EXECUTOR, null);
    }

    /**
     * Constructs an proxy instance that implements the given asynchronous
     * interface, by routing all method invocation to an {@link Endpoint}.
     *
     * @param endpoint The {@link Endpoint} to route method invocations to.
     * @param producer The {@link Producer} for the <code>endpoint</code>.
     * @param methodInfoCache A {@link MethodInfoCache} to allow lookup of
     *     method information.
     * @param interfaze The synchronous interface implemented by the local
     *     implementation on the server.
     * @param asyncInterface An interface that defines variants of the
     *     methods on <code>interfaze</code>, with
     *     {@link AsyncCallback}-conformant final parameters.
     * @param invocationExecutor The {@link Executor} to use to wrap local
     *     method invocations. Must not be <code>null</code>.
     * @param callbackExecutor The {@link SerialExecutor} to use to invoke
     *     {@link AsyncCallback} methods.
     *
     * @return An implementation of <code>asyncInterface</code> that
     *     invokes methods on the {@link Endpoint} and invokes the
     *     {@link AsyncCallback}.
     */
    @SuppressWarnings("unchecked")
    public static <T> T createProxy(Endpoint endpoint, Producer producer, MethodInfoCache methodInfoCache, Class<?> interfaze, Class<T> asyncInterface, Executor invocationExecutor, SerialExecutor callbackExecutor) {

        if (endpoint == null) {
            throw new IllegalArgumentException("endpoint is null");
        }

        if (producer == null) {
            throw new IllegalArgumentException("producer is null");
        }

        if (methodInfoCache == null) {
            throw new IllegalArgumentException("methodInfoCache is null");
        }

        if (interfaze == null) {
            throw new IllegalArgumentException("interfaze is null");
        }

        if (asyncInterface == null) {
            throw new IllegalArgumentException("asyncInterface is null");
        }

        // Checked before wrapping, because after the next line the value is never null.
        if (invocationExecutor == null) {
            throw new IllegalArgumentException("executor is null");
        }

        // Every proxy gets its own wrapper over the given executor. The wrapper is named after the
        // async interface, for example "AsyncProxyHelper.InvocationExecutor.FooAsync" for
        // FooAsync.
        invocationExecutor = new SerializingExecutor(String.format("AsyncProxyHelper.InvocationExecutor.%s", asyncInterface.getSimpleName()), invocationExecutor);

        /*
         * Construct an InvocationHandler.
         */
        ProxyHandler handler = new ProxyHandler(endpoint, producer, methodInfoCache, AsyncProxyUtils.makeMethodMap(asyncInterface, interfaze), invocationExecutor, callbackExecutor);

        /*
         * Construct a proxy.
         */
        return (T) ProxyUtils.newProxyInstance(handler, new Class<?>[] { asyncInterface });
    }

    ///////////////////////////////////////////////////////////////////////////
    // INNER CLASSES
    ///////////////////////////////////////////////////////////////////////////

    /**
     * A JDK dynamic proxy {@link InvocationHandler} implementation that
     * routes each method invocation to its synchronous variant through a
     * {@link CamelInvocationHandler}, using a specific {@link Executor} to
     * invoke the method and handle the {@link AsyncCallback}.
     */
    private static class ProxyHandler implements InvocationHandler {

        ///////////////////////////////////////////////////////////////////////
        // FIELDS
        ///////////////////////////////////////////////////////////////////////

        /**
         * A {@link CamelInvocationHandler} that performs the invocations.
         */
        private final CamelInvocationHandler camelHandler;

        /**
         * A {@link Map} from asynchronous methods to their synchronous
         * variants.
         */
        private final Map<Method, Method> methodMap;

        /**
         * The {@link Executor} to use for invoking methods.
         */
        private final Executor invocationExecutor;

        /**
         * The {@link SerialExecutor} to use for invoking callback methods.
         */
        private final SerialExecutor callbackExecutor;

        ///////////////////////////////////////////////////////////////////////
        // CONSTRUCTORS
        ///////////////////////////////////////////////////////////////////////

        /**
         * Constructs a new {@link ProxyHandler} object.
         *
         * @param endpoint The {@link Endpoint} to route method invocations
         *     to.
         * @param producer The {@link Producer} for the <code>endpoint</code>.
         * @param methodInfoCache A {@link MethodInfoCache} to allow lookup
         *     of method information.
         * @param methodMap A {@link Map} from asynchronous methods to their
         *     synchronous variants.
         * @param invocationExecutor The {@link Executor} to use to wrap
         *     method invocations.
         * @param callbackExecutor The {@link SerialExecutor} to use to
         *     invoke {@link AsyncCallback} methods.
         */
        private ProxyHandler(Endpoint endpoint, Producer producer, MethodInfoCache methodInfoCache, Map<Method, Method> methodMap, Executor invocationExecutor, SerialExecutor callbackExecutor) {

            /*
             * Validate the parameters.
             */
            if (endpoint == null) {
                throw new IllegalArgumentException("endpoint is null");
            }

            if (producer == null) {
                throw new IllegalArgumentException("producer is null");
            }

            if (methodInfoCache == null) {
                throw new IllegalArgumentException("methodInfoCache is null");
            }

            if (methodMap == null) {
                throw new IllegalArgumentException("methodMap is null");
            }

            // callbackExecutor is the only parameter that may be null; null means callbacks run on
            // the invocation thread.
            if (invocationExecutor == null) {
                throw new IllegalArgumentException("executor is null");
            }

            // The Camel handler performs the actual send to the endpoint for the synchronous
            // method.
            this.camelHandler = new CamelInvocationHandler(endpoint, producer, methodInfoCache);
            this.methodMap = methodMap;
            this.invocationExecutor = invocationExecutor;
            this.callbackExecutor = callbackExecutor;
        }

        ///////////////////////////////////////////////////////////////////////
        // METHODS
        ///////////////////////////////////////////////////////////////////////

        /* (non-Javadoc)
         * @see java.lang.reflect.InvocationHandler#invoke(
         *         java.lang.Object, java.lang.reflect.Method,
         *         java.lang.Object[])
         */
        @Override
        public Object invoke(final Object proxy, final Method asyncMethod, Object[] asyncArgs) throws Throwable {

            /*
             * Methods declared by Object (equals, hashCode, toString) are
             * answered locally.
             */
            if (asyncMethod.getDeclaringClass() == Object.class) {
                if ("equals".equals(asyncMethod.getName())) {
                    return proxy == asyncArgs[0];
                }
                if ("hashCode".equals(asyncMethod.getName())) {
                    return System.identityHashCode(proxy);
                }
                return proxy.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
            }

            /*
             * The last argument is a reference to an AsyncCallback.
             */
            final Object[] syncArgs = new Object[asyncArgs.length - 1];
            // Every proxied method must end with its callback parameter. With three async
            // arguments, the first two are passed to the synchronous method.
            System.arraycopy(asyncArgs, 0, syncArgs, 0, syncArgs.length);
            // The callback argument may be null; that case is handled after the invocation.
            final AsyncCallback callback = (AsyncCallback)asyncArgs[asyncArgs.length - 1];

            /*
             * Look up the synchronous variant of the method.
             */
            final Method syncMethod = this.methodMap.get(asyncMethod);
            // An unmapped method fails at once on the caller's thread, and nothing is queued.
            if (syncMethod == null) {
                throw new RuntimeException("no synchronous method variant for: " + asyncMethod);
            }

            /*
             * Invoke the method asynchronously, so we don't disrupt other
             * normal operations.
             */
            this.invocationExecutor.execute(new Runnable() {

                @Override
                public void run() {

                    Object result = null;
                    Throwable exception = null;

                    /*
                     * Invoke the synchronous variant of the called method.
                     */
                    try {
                        // This runs on the invocation executor, while the proxy call has already
                        // returned to its caller.
                        result = ProxyHandler.this.camelHandler.invoke(proxy, syncMethod, syncArgs);
                    }
                    catch (InvocationTargetException ite) {
                        // Unwrapped so the callback receives the exception thrown by the target
                        // rather than the reflection wrapper.
                        exception = ite.getCause();
                    }
                    catch (Throwable e) {
                        // Catches Throwable, so Errors are also passed to the callback rather than
                        // lost on the executor thread.
                        exception = e;
                    }

                    /*
                     * Invoke the AsyncCallback method we were given.
                     */
                    if (callback != null) {
                        final Object resultFinal = result;
                        final Throwable exceptionFinal = exception;
                        Runnable callbackTask = new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    if (exceptionFinal != null) {
                                        callback.onFailure(exceptionFinal);
                                    }
                                    else {
                                        callback.onSuccess(resultFinal);
                                    }
                                }
                                catch (Exception e) {
                                    // Only Exception is caught, so an Error thrown by a callback
                                    // propagates out of the task.
                                    LOGGER.error("exception in AsyncCallback", e);
                                }
                            }
                        };

                        // The callback runs inline when there is no callback executor, or when
                        // this thread is already the executor's thread. This avoids handing the
                        // task back to the executor it is running on.
                        if ((ProxyHandler.this.callbackExecutor != null) && !ProxyHandler.this.callbackExecutor.isInExecutorThread()) {
                            ProxyHandler.this.callbackExecutor.execute(callbackTask);
                        }
                        else {
                            callbackTask.run();
                        }
                    }
                    else {
                        // With no callback, a successful result is discarded and only failures are
                        // logged.
                        if (exception != null) {
                            LOGGER.error("exception in asynchronous call", exception);
                        }
                    }
                }
            });

            // The caller always gets null, so async methods must return void or a reference type.
            // A JDK proxy rejects null for a primitive return.
            return null;
        }
    }
}
