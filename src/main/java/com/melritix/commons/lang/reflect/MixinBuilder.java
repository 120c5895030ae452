package com.melritix.commons.lang.reflect;

import com.melritix.commons.collection.tuple.ImmutablePair;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builds a mixin instance that supports one or more types.
 * <p>
 * The type system of this mixin builder is based on interfaces rather than classes.
 *
 * @param <T> root type of the mixin to be built
 */
@NotThreadSafe
public class MixinBuilder<T>
{
    private final List<Class<?>> interfaces;
    private final InvocationHandler defaultHandler;
    /**
     * Keyed by name and parameter types only. The first handler registered for a signature keeps
     * it, and later types with the same signature only add their Method objects to its list.
     */
    private Map<MethodSignature, ImmutablePair<List<Method>, InvocationHandler>> signatureHandlerMap;

    /**
     * Constructs a mixin builder.
     *
     * @param type root type of the mixin to be built
     * @param defaultDelegate default delegate object (used when methods are not matched by other delegates)
     */
    public MixinBuilder(Class<T> type, Object defaultDelegate)
    {
        this(type, new DelegateInvocationHandler(defaultDelegate));
    }

    /**
     * Constructs a mixin builder with a specified default handler.
     *
     * @param type root type of the mixin to be built
     * @param defaultHandler default handler (used when methods are not matched by other handlers)
     */
    public MixinBuilder(Class<T> type, InvocationHandler defaultHandler)
    {
        interfaces = new ArrayList<>();
        signatureHandlerMap = new HashMap<>();

        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (defaultHandler == null) {
            throw new IllegalArgumentException("defaultHandler is null");
        }

        // A class root type is not added, because proxies implement interfaces only. If no
        // interface delegate is added later, build fails with an empty interface list.
        if (type.isInterface()) {
            interfaces.add(type);
        }

        this.defaultHandler = defaultHandler;
    }

    /**
     * Builds a mixin instance that will dispatch calls to the appropriate
     * delegates. Note that calling this method does not really "consume"
     * the builder: if needed, you can augment the builder with more delegates,
     * and call {@code build} again to get a different mixin instance.
     * The two mixins may share some delegate objects but are completely
     * independent.
     *
     * @return mixin instance
     */
    public T build()
    {
        // Registers Object's public methods, such as equals, hashCode and toString, which proxies
        // forward to the handler. Signatures claimed by earlier delegates keep their handler. Each
        // build call appends these methods again, which only repeats map puts below.
        addHandler(Object.class, defaultHandler);

        Map<Method, InvocationHandler> methodHandlerMap;
        methodHandlerMap = new HashMap<>(signatureHandlerMap.size());

        // Flattens signature groups into a per-Method map. Whichever interface's Method the proxy
        // reports for a shared signature resolves to the same handler.
        for (ImmutablePair<List<Method>, InvocationHandler> entry : signatureHandlerMap.values())
        {
            InvocationHandler handler = entry.getSecond();
            for (Method method : entry.getFirst()) {
                methodHandlerMap.put(method, handler);
            }
        }

        // Throws IllegalArgumentException if no interface was added, or if the interfaces' class
        // loaders have no parent/child relation.
        ClassLoader classLoader = ProxyUtils.getClassLoader(interfaces);
        // Proxy rejects a repeated interface, so adding the same interface twice (for example as
        // root type and as a delegate type) makes this throw.
        Object object = Proxy.newProxyInstance(classLoader,
            interfaces.toArray(new Class<?>[interfaces.size()]),
            new MixinInvocationHandler(defaultHandler, methodHandlerMap));
        // The cast is erased here. If the root type was a class, the failure shows up as a
        // ClassCastException at the caller.
        @SuppressWarnings("unchecked")
        T result = (T) object;
        return result;
    }

    /**
     * Sets the delegate for methods declared on the specified type.
     * This delegate may be any object implementing the specified type.
     *
     * @param type type with one or more methods
     * @param delegate object implementing the specified type
     */
    public <D> void addDelegate(Class<D> type, D delegate)
    {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        addHandler(type, new DelegateInvocationHandler(delegate));
    }

    /**
     * Sets the handler for methods declared on the specified type.
     *
     * @param type type with one or more methods
     * @param handler invocation handler to use for these methods
     */
    public void addHandler(Class<?> type, InvocationHandler handler)
    {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (handler == null) {
            throw new IllegalArgumentException("handler is null");
        }

        if (type.isInterface()) {
            interfaces.add(type);
        }

        // Public methods only, including inherited ones. For an interface this covers
        // superinterface methods but not Object's.
        Method[] methods = type.getMethods();

        for (Method method : methods)
        {
            MethodSignature sig = new MethodSignature(method);
            ImmutablePair<List<Method>, InvocationHandler> entry = signatureHandlerMap.get(sig);

            // Only the first registration creates the entry. Its handler is never replaced by a
            // later call.
            if (entry == null)
            {
                entry = new ImmutablePair<>(new ArrayList<Method>(), handler);
                signatureHandlerMap.put(sig, entry);
            }
            entry.getFirst().add(method);
        }
    }

    /**
     * Delegates method invocations to a delegate object.
     */
    private static class DelegateInvocationHandler
        implements InvocationHandler
    {
        private final Object delegate;

        /**
         * Constructs a dispatcher that delegates calls to the specified object.
         */
        public DelegateInvocationHandler(Object delegate)
        {
            if (delegate == null) {
                throw new IllegalArgumentException("delegate is null");
            }
            this.delegate = delegate;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable
        {
            // Exceptions from the delegate arrive wrapped in InvocationTargetException and are
            // unwrapped so callers see the original exception. The
            // delegate must be an instance of the method's declaring type.
            try {
                return method.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    /**
     * Dispatches method invocations to individual invocation handlers.
     */
    private static class MixinInvocationHandler
        implements InvocationHandler
    {
        private final InvocationHandler defaultHandler;
        private final Map<Method, InvocationHandler> methodHandlerMap;

        /**
         * Constructs a dispatcher that delegate calls to the appropriate handler.
         *
         * @param defaultHandler handler used when methods are not matched by other handlers
         *
         * @param methodHandlerMap a map associating individual methods with an invocation handler
         */
        public MixinInvocationHandler(InvocationHandler defaultHandler,
            Map<Method, InvocationHandler> methodHandlerMap)
        {
            if (defaultHandler == null) {
                throw new IllegalArgumentException("defaultHandler is null");
            }
            if (methodHandlerMap == null) {
                throw new IllegalArgumentException("methodHandlerMap is null");
            }

            this.defaultHandler = defaultHandler;
            // Copied so the dispatcher does not change if the source map is modified later.
            this.methodHandlerMap = new HashMap<>(methodHandlerMap);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable
        {
            // Exact Method lookup. Methods not registered for any type fall back to the default
            // handler.
            InvocationHandler handler = methodHandlerMap.get(method);
            if (handler == null) {
                handler = defaultHandler;
            }
            return handler.invoke(proxy, method, args);
        }
    }

    /**
     * Represents the signature of a method, that is, its name and the types
     * of its parameters.
     */
    private static class MethodSignature
    {
        private final String name;
        private final List<Class<?>> parameterTypes;

        /**
         * Constructs a method signature based on a {@link java.lang.reflect.Method Method} instance.
         */
        public MethodSignature(Method method)
        {
            this(method.getName(), method.getParameterTypes());
        }

        /**
         * Constructs a method signature.
         */
        public MethodSignature(String name, Class<?>[] parameterTypes)
        {
            if (name == null) {
                throw new IllegalArgumentException("name is null");
            }
            if (parameterTypes == null) {
                throw new IllegalArgumentException("parameterTypes is null");
            }

            this.name = name;
            this.parameterTypes = new ArrayList<>(Arrays.asList(parameterTypes));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            return String.format("%s(%s)", name, parameterTypes);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode()
        {
            // Consistent with equals: the same name and parameter list give the same hash whatever
            // the declaring class or return type.
            return name.hashCode() ^ parameterTypes.hashCode();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof MethodSignature)) {
                return false;
            }

            MethodSignature ms = (MethodSignature) o;

            return name.equals(ms.name) &&
                parameterTypes.equals(ms.parameterTypes);
        }
    }
}
