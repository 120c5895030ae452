package com.melritix.commons.lang.reflect;

import com.melritix.commons.collection.CollectionUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * @param <T> the type of the proxy and its delegate
 * 
 * @see Proxy
 */
public final class RetargettableProxy<T> {
    /**
     * Used when no exception factory was given, or when the factory threw an Exception or returned
     * null.
     */
    private static final String DEFAULT_UNAVAILABLE_MESSAGE = "proxy target is unavailable";

    // handled locally, not sent on to the delegate object
    private static final List<Method> LOCALLY_HANDLED_METHODS = Arrays.asList(
        ReflectionUtils.getDeclaredMethod( Object.class, "equals", Object.class ),
        ReflectionUtils.getDeclaredMethod( DelegateProvider.class, "getDelegate" ) );

    /**
     * Holds only the caller's interfaces, without DelegateProvider, so setDelegate checks a new
     * delegate against those alone and never requires it to implement DelegateProvider.
     */
    private final List<Class<?>> interfaces;
    private final T proxy;
    /**
     * volatile so a delegate set on one thread is seen by calls through the proxy on other threads
     * without locking; null means the proxy is unavailable.
     */
    private volatile T delegate;
    private final Supplier<? extends RuntimeException> unavailableExceptionFactory;

    /**
     * Constructs a {@link Proxy} instance that can be retargeted. The proxy will not be usable (throw a
     * {@link IllegalStateException}) until the {@link RetargettableProxy#setDelegate(Object)} method is called to
     * provide an object on which to delegate method calls. The caller is responsible for this explicitly calling
     * {@link RetargettableProxy#setDelegate(Object)} even if the object will never change (as opposed to calling the
     * other constructors, which accept the delegate directly).
     * 
     * @param interfaces the interfaces implemented by both the {@link Proxy} and the delegate
     * 
     * @throws IllegalArgumentException if any element of {@code interfaces} is not an interface
     */
    public RetargettableProxy( final Class<?>... interfaces ) {
        this( Arrays.asList( interfaces ) );
    }

    /**
     * Constructs a {@link Proxy} instance that can be retargeted. The proxy will not be usable (throw a
     * {@link IllegalStateException}) until the {@link RetargettableProxy#setDelegate(Object)} method is called to
     * provide an object on which to delegate method calls. The caller is responsible for this explicitly calling
     * {@link RetargettableProxy#setDelegate(Object)} even if the object will never change (as opposed to calling the
     * other constructors, which accept the delegate directly).
     * 
     * @param interfaces a {@link List} of interfaces implemented by both the {@link Proxy} and the delegate
     *        implementations
     * 
     * @throws IllegalArgumentException if {@code interfaces} is {@code null}, or any element of {@code interfaces} is
     *         not an interface
     */
    public RetargettableProxy( final List<Class<?>> interfaces ) {
        this( interfaces, null );
    }

    /**
     * Constructs a {@link Proxy} instance that can be retargeted.
     * 
     * @param interfaze the interface implemented by both the {@link Proxy} and the delegate
     * @param delegate the delegate object on which to delegate method calls made to the {@link Proxy} object
     * 
     * @throws IllegalArgumentException if {@code interfaze} is not an interface, or {@code delegate} does not
     *         implement {@code interfaze}
     * 
     * @see RetargettableProxy#getProxy()
     * @see RetargettableProxy#setDelegate(Object)
     */
    public RetargettableProxy( final Class<?> interfaze, final T delegate ) {
        this( Arrays.asList( interfaze ), delegate );
    }

    /**
     * Constructs a {@link Proxy} instance that can be retargeted.
     * 
     * @param interfaze the interface implemented by both the {@link Proxy} and the delegate
     * @param delegate the delegate object on which to delegate method calls made to the {@link Proxy} object
     * @param unavailableMessage the message to use in any {@link IllegalStateException} that is thrown in case of a
     *        null delegate
     * 
     * @throws IllegalArgumentException if {@code unavailableMessage} is {@code null}, {@code interfaze} is not an
     *         interface, or {@code delegate} does not implement {@code interfaze}
     * 
     * @see RetargettableProxy#getProxy()
     * @see RetargettableProxy#setDelegate(Object)
     */
    public RetargettableProxy( final Class<?> interfaze, final T delegate, final String unavailableMessage ) {
        // The DefaultExceptionFactory is built before the delegating constructor runs, so a null
        // message fails before the interface and delegate checks.
        this( Arrays.asList( interfaze ), delegate, new DefaultExceptionFactory( unavailableMessage ) );
    }

    /**
     * Constructs a {@link Proxy} instance that can be retargeted.
     * 
     * @param interfaze the interface implemented by both the {@link Proxy} and the delegate
     * @param delegate the delegate object on which to delegate method calls made to the {@link Proxy} object
     * @param unavailableExceptionFactory a {@link Supplier} of the {@link RuntimeException} that is to be thrown in
     *        case of a null delegate
     * 
     * @throws IllegalArgumentException if {@code interfaze} is not an interface, or {@code delegate} does not
     *         implement {@code interfaze}
     * 
     * @see RetargettableProxy#getProxy()
     * @see RetargettableProxy#setDelegate(Object)
     */
    public RetargettableProxy( final Class<?> interfaze, final T delegate,
            final Supplier<RuntimeException> unavailableExceptionFactory ) {
        this( Arrays.asList( interfaze ), delegate, unavailableExceptionFactory );
    }

    /**
     * Constructs a {@link Proxy} instance that can be retargeted.
     * 
     * @param interfaces a {@link List} of interfaces implemented by both the {@link Proxy} and the delegate
     *        implementations
     * @param delegate the delegate object on which to delegate method calls made to the {@link Proxy} object
     * 
     * @throws IllegalArgumentException if any of the following are {@code true}:
     *         <ul>
     *         <li>{@code interfaces} is {@code null}</li>
     *         <li>any element of {@code interfaces} is not an interface</li>
     *         <li>{@code delegate} does not implement each interface in {@code interfaces}</li>
     *         </ul>
     * 
     * @see RetargettableProxy#getProxy()
     * @see RetargettableProxy#setDelegate(Object)
     */
    public RetargettableProxy( final List<Class<?>> interfaces, final T delegate ) {
        // The cast selects the Supplier overload. A bare null would be ambiguous with the String
        // overload, whose DefaultExceptionFactory rejects a null message.
        this( interfaces, delegate, (Supplier<? extends RuntimeException>)null );
    }

    /**
     * Constructs a {@link Proxy} instance that can be retargeted.
     * 
     * @param interfaces a {@link List} of interfaces implemented by both the {@link Proxy} and the delegate
     *        implementations
     * @param delegate the delegate object on which to delegate method calls made to the {@link Proxy} object
     * @param unavailableMessage the message to use in any {@link IllegalStateException} that is thrown in case of a
     *        null delegate
     * 
     * @throws IllegalArgumentException if any of the following are {@code true}:
     *         <ul>
     *         <li>{@code interfaces} is {@code null}</li>
     *         <li>any element of {@code interfaces} is not an interface</li>
     *         <li>{@code delegate} does not implement each interface in {@code interfaces}</li>
     *         <li>{@code unavailableMessage} is {@code null}</li>
     *         </ul>
     * 
     * @see RetargettableProxy#getProxy()
     * @see RetargettableProxy#setDelegate(Object)
     */
    public RetargettableProxy( final List<Class<?>> interfaces, final T delegate,
            final String unavailableMessage ) {
        this( interfaces, delegate, new DefaultExceptionFactory( unavailableMessage ) );
    }

    /**
     * Constructs a {@link Proxy} instance that can be retargeted.
     * 
     * @param interfaces a {@link List} of interfaces implemented by both the {@link Proxy} and the delegate
     *        implementations
     * @param delegate the delegate object on which to delegate method calls made to the {@link Proxy} object
     * @param unavailableExceptionFactory a {@link Supplier} of the {@link RuntimeException} that is to be thrown in
     *        case of a null delegate
     * 
     * @throws IllegalArgumentException if any of the following are {@code true}:
     *         <ul>
     *         <li>{@code interfaces} is {@code null}</li>
     *         <li>any element of {@code interfaces} is not an interface</li>
     *         <li>{@code delegate} does not implement each interface in {@code interfaces}</li>
     *         </ul>
     * 
     * @see RetargettableProxy#getProxy()
     * @see RetargettableProxy#setDelegate(Object)
     */
    public RetargettableProxy( final List<Class<?>> interfaces, final T delegate,
            final Supplier<? extends RuntimeException> unavailableExceptionFactory ) {
        if ( interfaces == null ) {
            throw new IllegalArgumentException( "interfaces is null" );
        }

        for ( final Class<?> interfaze : interfaces ) {
            if ( !interfaze.isInterface() ) {
                throw new IllegalArgumentException( "not an interface: " + interfaze );
            }
        }

        // A null delegate is allowed here; the proxy then throws on every call until setDelegate
        // supplies one.
        if ( delegate != null ) {
            for ( final Class<?> interfaze : interfaces ) {
                if ( !interfaze.isInstance( delegate ) ) {
                    throw new IllegalArgumentException( "delegate does not implement: " + interfaze );
                }
            }
        }

        this.interfaces = CollectionUtils.toImmutableList( interfaces );
        List<Class<?>> allInterfaces = this.interfaces;

        // Proxy rejects a repeated interface with IllegalArgumentException, so DelegateProvider is
        // appended only when it is not already listed.
        if ( !allInterfaces.contains( DelegateProvider.class ) ) {
            allInterfaces = CollectionUtils.immutableAdd( allInterfaces, DelegateProvider.class );
        }

        this.delegate = delegate;
        this.unavailableExceptionFactory = unavailableExceptionFactory;

        // Every interface must be visible from this class's loader. DelegateProvider is not
        // public, so Proxy defines the proxy class in this package, and a non-public interface
        // from another package makes this call throw IllegalArgumentException.
        @SuppressWarnings("unchecked")
        final T proxy = (T)Proxy.newProxyInstance(
                RetargettableProxy.class.getClassLoader(),
                allInterfaces.toArray( new Class<?>[allInterfaces.size()] ),
                new Handler() );

        this.proxy = proxy;
    }

    /**
     * Sets the object on which method calls made to the {@link Proxy} object are delegated; {@code null} makes the
     * proxy unavailable.
     * 
     * @param delegate the new delegate, or {@code null}
     * 
     * @throws IllegalArgumentException if {@code delegate} is not {@code null} and does not implement each interface of
     *         this object
     */
    public void setDelegate( final T delegate ) {
        // Same check as the constructor. Passing null skips it and makes the proxy unavailable
        // rather than being an error.
        if ( delegate != null ) {
            for ( final Class<?> interfaze : interfaces ) {
                if ( !interfaze.isInstance( delegate ) ) {
                    throw new IllegalArgumentException( "delegate does not implement: " + interfaze );
                }
            }
        }

        this.delegate = delegate;
    }

    /**
     * Gets the {@link Proxy} object.
     * 
     * @return the {@link Proxy} object
     */
    public T getProxy() {
        return proxy;
    }

    // Implemented by every proxy so that its current delegate can be obtained
    private interface DelegateProvider {
        Object getDelegate();
    }

    private class Handler implements InvocationHandler {
        /**
         * Target of the locally handled methods. Two proxies from this class compare equal when
         * their current delegates are equal. Any argument that is not such a proxy is unequal,
         * even the delegate itself. With no delegate set, equals throws the unavailable exception
         * instead of returning false.
         */
        private final Object delegateProvider = new DelegateProvider() {
            @Override
            public Object getDelegate() {
                return Handler.this.getDelegate();
            }

            @Override
            public boolean equals( final Object o ) {
                return o instanceof DelegateProvider && getDelegate().equals( ( (DelegateProvider)o ).getDelegate() );
            }
        };

        @Override
        @SuppressWarnings("synthetic-access")
        public Object invoke( final Object proxy, final Method method, final Object[] args ) throws Throwable {
            try {
                // Proxy hands equals over as Object's Method, which matches the list entry.
                // hashCode and toString are not in the list and go to the delegate.
                if ( LOCALLY_HANDLED_METHODS.contains( method ) ) {
                    return method.invoke( delegateProvider, args );
                }

                // The delegate is resolved once per call, so a concurrent setDelegate affects only
                // later calls.
                return method.invoke( getDelegate(), args );
            }
            catch ( final InvocationTargetException ite ) {
                // Unwrap so the caller sees the delegate's own exception rather than the
                // reflective wrapper.
                throw ite.getTargetException();
            }
        }

        @SuppressWarnings("synthetic-access")
        private T getDelegate() throws IllegalStateException {
            // A single read of the volatile field, so the null check and the returned value refer
            // to the same delegate.
            final T delegate = RetargettableProxy.this.delegate;

            if ( delegate == null ) {
                RuntimeException re = null;

                // A factory that throws an Exception or returns null falls back to the default
                // IllegalStateException; an Error thrown by the factory propagates.
                if ( unavailableExceptionFactory != null ) {
                    try {
                        re = unavailableExceptionFactory.get();
                    }
                    catch ( final Exception e ) {
                        // just swallow the exception & use the default exception below
                    }
                }

                if ( re == null ) {
                    re = new IllegalStateException( DEFAULT_UNAVAILABLE_MESSAGE );
                }

                throw re;
            }

            return delegate;
        }
    }

    /**
     * Each call creates a new IllegalStateException, so every failed proxy call gets its own stack
     * trace.
     */
    private static class DefaultExceptionFactory implements Supplier<RuntimeException> {
        private final String message;

        public DefaultExceptionFactory( final String message ) {
            if ( message == null ) {
                throw new IllegalArgumentException( "message is null" );
            }

            this.message = message;
        }

        @Override
        public RuntimeException get() {
            return new IllegalStateException( message );
        }
    }
}
