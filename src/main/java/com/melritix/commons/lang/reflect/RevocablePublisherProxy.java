package com.melritix.commons.lang.reflect;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMapBuilder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @param <T> the type of the proxy and its delegate
 * 
 * @see Proxy
 */
public class RevocablePublisherProxy<T> {
    // CHECKSTYLE:OFF
    private static final Logger LOGGER = LogManager.getLogger();
    // CHECKSTYLE:ON

    private final T proxy;
    /**
     * Never null, and fixed for the life of the proxy; revocation affects only listener
     * bookkeeping, not which object is called.
     */
    private final T delegate;
    /**
     * volatile, and also read under each ListenerList lock. A registration therefore either
     * completes before revoke clears that list, or it is refused afterwards.
     */
    private volatile boolean revoked;

    private final List<ListenerList> listenerLists;
    /**
     * Keyed by the exact Method the proxy receives. All overloads of one listener type map to the
     * same ListenerList, so they share one set of recorded listeners.
     */
    private final Map<Method, ListenerList> registrationMethodMap;
    private final Map<Method, ListenerList> deregistrationMethodMap;

    /**
     * @param delegate the object on which method calls made to the proxy are delegated
     * @param interfaze the interface implemented by both the proxy and the delegate
     * 
     * @throws IllegalArgumentException if {@code delegate} is {@code null}, {@code interfaze} is not an interface, or
     *         {@code delegate} does not implement {@code interfaze}
     */
    public RevocablePublisherProxy( final T delegate, final Class<?> interfaze ) {
        this( delegate, Arrays.asList( interfaze ) );
    }

    /**
     * @param delegate the object on which method calls made to the proxy are delegated
     * @param interfaces the interfaces implemented by both the proxy and the delegate
     * 
     * @throws IllegalArgumentException if {@code delegate} or {@code interfaces} is {@code null}, any element of
     *         {@code interfaces} is not an interface, or {@code delegate} does not implement each element of
     *         {@code interfaces}
     */
    public RevocablePublisherProxy( final T delegate, final List<Class<?>> interfaces ) {
        // Only listener types that have a one-argument remove method are tracked. Registrations of
        // any other type pass straight to the delegate and are not undone by revoke.
        this( delegate, interfaces, getListenerListProperties( interfaces ) );
    }

    /**
     * @param delegate the object on which method calls made to the proxy are delegated
     * @param interfaces the interfaces implemented by both the proxy and the delegate
     * @param properties the listener list properties whose registrations are tracked by the proxy
     * 
     * @throws IllegalArgumentException if {@code delegate} or {@code interfaces} is {@code null}, or any element of
     *         {@code interfaces} is not an interface, or {@code delegate} does not implement each element of
     *         {@code interfaces}
     */
    public RevocablePublisherProxy( final T delegate, final List<Class<?>> interfaces,
            final List<ListenerListProperty> properties ) {
        if ( delegate == null ) {
            throw new IllegalArgumentException( "delegate is null" );
        }

        if ( interfaces == null ) {
            throw new IllegalArgumentException( "interfaces is null" );
        }

        for ( final Class<?> interfaze : interfaces ) {
            if ( !interfaze.isInterface() ) {
                throw new IllegalArgumentException( "not an interface: " + interfaze );
            }

            if ( !interfaze.isInstance( delegate ) ) {
                throw new IllegalArgumentException( "delegate does not implement: " + interfaze );
            }
        }
        this.delegate = delegate;

        // The Handler reads the listener maps when a call arrives, not when it is created. The
        // proxy is only stored in a field here, so no call can arrive before the maps are assigned
        // below.
        @SuppressWarnings("unchecked")
        final T proxy = (T)Proxy.newProxyInstance(
                RevocablePublisherProxy.class.getClassLoader(),
                interfaces.toArray( new Class<?>[interfaces.size()] ),
                new Handler() );
        this.proxy = proxy;

        final ImmutableListBuilder<ListenerList> listenerLists = new ImmutableListBuilder<>( properties.size() );
        final ImmutableMapBuilder<Method, ListenerList> registrationMethodMap = new ImmutableMapBuilder<>();
        final ImmutableMapBuilder<Method, ListenerList> deregistrationMethodMap = new ImmutableMapBuilder<>();

        for ( final ListenerListProperty property : properties ) {
            final ListenerList listenerList = new ListenerList( property );
            listenerLists.add( listenerList );

            for ( final Method method : property.getRegistrationMethods() ) {
                registrationMethodMap.put( method, listenerList );
            }

            for ( final Method method : property.getDeregistrationMethods() ) {
                deregistrationMethodMap.put( method, listenerList );
            }
        }
        this.listenerLists = listenerLists.freeze();
        this.registrationMethodMap = registrationMethodMap.freeze();
        this.deregistrationMethodMap = deregistrationMethodMap.freeze();
    }

    /**
     * @return {@code true} if this object has listener list properties (and thus listeners may be registered with this
     *         proxy), otherwise {@code false}
     */
    public boolean hasListenerListProperties() {
        return !listenerLists.isEmpty();
    }

    /**
     * Gets the proxy object.
     * 
     * @return the proxy object
     */
    public T getProxy() {
        return proxy;
    }

    /**
     * Revokes this proxy from further use.
     * <p>
     * This method may be used to handle the case where a client is holding a reference to a proxy that may not
     * necessarily be garbage collected due to listener registrations, effectively causing a memory leak. To properly
     * revoke the proxy, the implementation provided by this method does several things:
     * <ul>
     * <li>First, it ensures that all current listener registrations are immediately invalidated, thus ensuring that the
     * proxy is not revived again by another object. This forms the <u>primary</u> action of this method.</li>
     * <li>Second, it effectively prevents any future calls to the registration methods (i.e.
     * {@code addXXXListener(XXXListener)}) from registering any listeners.</li>
     * <li>Thirdly, it effectively prevents any future calls to the deregistration methods (i.e.
     * {@code removeXXXListener(XXXListener)}) from having any effect.</li>
     * </ul>
     * <p>
     * All other methods of this proxy - i.e. those that are not a registration or deregistration method - are still
     * invoked on {@code this.delegate}. It is the responsibility of the client to deregister the proxy from its
     * publisher and null out any references to the proxy so that it may be collected by the garbage collector.
     */
    public void revoke() {
        // The flag must be set before the lists are cleared. Any registration that reaches a list
        // lock afterwards sees it and is refused, and any that got there first is in the snapshot
        // deregisterAll takes. In the other order, a listener added between the clearing and the
        // flag would stay registered with the delegate.
        revoked = true;

        for ( final ListenerList listenerList : listenerLists ) {
            // Each list is emptied by its first deregisterAll, so calling revoke again finds
            // nothing to remove.
            listenerList.deregisterAll();
        }
    }

    /**
     * Examines {@code interfaces} and returns the list of registration and deregistration methods for its JavaBeans-
     * style listeners.
     * 
     * @param interfaces a set of interfaces whose listener list properties are to be discovered
     * 
     * @return the list of registration and deregistration methods for the JavaBeans-style listeners declared in
     *         {@code interfaces}; the list will be empty if no properties are discovered
     */
    public static List<ListenerListProperty> getListenerListProperties( final Class<?>... interfaces ) {
        return getListenerListProperties( Arrays.asList( interfaces ) );
    }

    /**
     * Examines {@code interfaces} and returns the list of registration and deregistration methods for its JavaBeans-
     * style listeners.
     * 
     * @param interfaces a set of interfaces whose listener list properties are to be discovered
     * 
     * @return the list of registration and deregistration methods for the JavaBeans-style listeners declared in
     *         {@code interfaces}; the list will be empty if no properties are discovered
     * 
     * @throws IllegalArgumentException if {@code interfaces} is {@code null}
     */
    public static List<ListenerListProperty> getListenerListProperties( final List<Class<?>> interfaces ) {
        if ( interfaces == null ) {
            throw new IllegalArgumentException( "interfaces is null" );
        }

        // First pass: collect listener types from methods of the form void addXListener(XListener,
        // ...). For example, void addFooListener(FooListener) yields FooListener, while
        // addBarListener(FooListener) is ignored because the name must equal "add" plus the
        // parameter's simple name.
        final List<Class<?>> listenerTypes = new ArrayList<>();

        for ( final Class<?> interfaze : interfaces ) {
            for ( final Method method : interfaze.getMethods() ) {
                final Class<?>[] parameterTypes;

                // The name suffix test here is only a cheap filter; the exact name is required
                // below.
                if ( method.getReturnType().equals( Void.TYPE ) && ( parameterTypes = method.getParameterTypes() ).length > 0
                        && method.getName().endsWith( "Listener" ) ) {
                    final Class<?> paramType = parameterTypes[0];
                    final String paramTypeName = paramType.getSimpleName();

                    if ( paramTypeName.endsWith( "Listener" ) && method.getName().equals( "add" + paramTypeName )
                            && !listenerTypes.contains( paramType ) ) {
                        listenerTypes.add( paramType );
                    }
                }
            }
        }

        final ImmutableListBuilder<ListenerListProperty> managers = new ImmutableListBuilder<ListenerListProperty>();

        for ( final Class<?> listenerType : listenerTypes ) {
            // Second pass: gather every add overload across all interfaces whose first parameter
            // is exactly this type. For example, addFooListener(FooListener) and
            // addFooListener(FooListener, Object) both become registration methods.
            final String addName = "add" + listenerType.getSimpleName();
            final List<Method> addMethods = new ArrayList<Method>();

            for ( final Class<?> interfaze : interfaces ) {
                for ( final Method method : interfaze.getMethods() ) {
                    final Class<?>[] parameterTypes;

                    if ( method.getName().equals( addName ) && method.getReturnType().equals( Void.TYPE )
                            && ( parameterTypes = method.getParameterTypes() ).length > 0 && parameterTypes[0].equals( listenerType )
                            && !addMethods.contains( method ) ) {
                        addMethods.add( method );
                    }
                }
            }

            if ( !addMethods.isEmpty() ) {
                final String removeName = "remove" + listenerType.getSimpleName();
                Method removeMethod = null;
                final List<Method> removeMethods = new ArrayList<Method>();

                for ( final Class<?> interfaze : interfaces ) {
                    for ( final Method method : interfaze.getMethods() ) {
                        final Class<?>[] parameterTypes;

                        if ( method.getName().equals( removeName ) && method.getReturnType().equals( Void.TYPE )
                                && ( parameterTypes = method.getParameterTypes() ).length > 0 && parameterTypes[0].equals( listenerType )
                                && !removeMethods.contains( method ) ) {
                            removeMethods.add( method );

                            // Only a one-argument remove can be called by deregisterAll with
                            // nothing but the listener. If several are found, the last one seen is
                            // kept.
                            if ( parameterTypes.length == 1 ) {
                                removeMethod = method;
                            }
                        }
                    }
                }

                // Types with add methods but no one-argument remove get no property.
                if ( removeMethod != null && !removeMethods.isEmpty() ) {
                    managers.add( new ListenerListProperty( listenerType, addMethods, removeMethods, removeMethod ) );
                }
            }
        }

        return managers.freeze();
    }

    /**
     * @see RevocablePublisherProxy#getListenerListProperties(Class...)
     * @see RevocablePublisherProxy#getListenerListProperties(List)
     */
    public static class ListenerListProperty {
        private final Class<?> listenerType;
        private final List<Method> registrationMethods;
        private final Method defaultDeregistrationMethod;
        private final List<Method> deregistrationMethods;

        /**
         * Creates a new instance.
         * 
         * @param listenerType the listener type
         * @param registrationMethods the registration methods for this listener type
         * @param deregistrationMethods the deregistration methods for this listener type; may include the
         *        {@code defaultDeregistrationMethod} method
         * @param defaultDeregistrationMethod the deregistration method to use if there are multiple candidate
         *        deregistration methods for the specified listener type; e.g. if the listener list property for
         *        {@code FooListener} has both a {@code foo(FooListener)} method and a {@code foo(FooListener,Object)}
         *        method, then attempting to deregister the listener using only the listener would require that there be
         *        a single method for deregistration using only the listener
         * 
         * @throws IllegalArgumentException if any of the following are {@code true}:
         *         <ul>
         *         <li>{@code listenerType}, {@code registrationMethods}, {@code deregistrationMethods} or
         *         {@code defaultDeregistrationMethod} is {@code null}</li>
         *         <li>{@code registrationMethods} or {@code deregistrationMethods} is empty</li>
         *         <li>any method in {@code registrationMethods}, {@code deregistrationMethods} or
         *         {@code defaultDeregistrationMethod} is not declared to return {@code void} or does not take
         *         {@code listenerType} as its first parameter</li>
         *         <li>{@code defaultDeregistrationMethod} does not contain a single method parameter typed
         *         {@code listenerType}</li>
         *         </ul>
         */
        public ListenerListProperty( final Class<?> listenerType, final List<Method> registrationMethods,
                final List<Method> deregistrationMethods, final Method defaultDeregistrationMethod ) {
            if ( listenerType == null ) {
                throw new IllegalArgumentException( "listenerType is null" );
            }
            if ( registrationMethods == null ) {
                throw new IllegalArgumentException( "registrationMethods is null" );
            }
            if ( deregistrationMethods == null ) {
                throw new IllegalArgumentException( "deregistrationMethods is null" );
            }
            if ( registrationMethods.isEmpty() ) {
                throw new IllegalArgumentException( "registrationMethods is empty" );
            }
            if ( deregistrationMethods.isEmpty() ) {
                throw new IllegalArgumentException( "deregistrationMethods is empty" );
            }
            if ( defaultDeregistrationMethod == null ) {
                throw new IllegalArgumentException( "defaultDeregistrationMethod is null" );
            }

            this.listenerType = listenerType;

            // The default method is checked along with the others, so it too must return void and
            // take the listener type first. The check below then requires that it take nothing
            // else.
            final List<Method> allMethods = new ArrayList<>();
            allMethods.addAll( registrationMethods );
            allMethods.addAll( deregistrationMethods );
            allMethods.add( defaultDeregistrationMethod );

            for ( final Method method : allMethods ) {
                final Class<?>[] parameterTypes;

                if ( !method.getReturnType().equals( Void.TYPE ) || ( parameterTypes = method.getParameterTypes() ).length < 1
                        || !parameterTypes[0].equals( listenerType ) ) {
                    throw new IllegalArgumentException( String.format( "method must be of form \"void XXX(%s, ...)", listenerType .getSimpleName() ) );
                }
            }

            if ( defaultDeregistrationMethod.getParameterTypes().length != 1 ) {
                throw new IllegalArgumentException( "default deregistration method must accept a single argument" );
            }

            this.registrationMethods = CollectionUtils.toImmutableList( registrationMethods );
            this.deregistrationMethods = CollectionUtils.toImmutableList( deregistrationMethods );
            this.defaultDeregistrationMethod = defaultDeregistrationMethod;
        }

        /**
         * Gets the listener type.
         * 
         * @return the listener type
         */
        public Class<?> getListenerType() {
            return listenerType;
        }

        /**
         * Gets the registration methods.
         * 
         * @return the registration methods
         */
        public List<Method> getRegistrationMethods() {
            return registrationMethods;
        }

        /**
         * Gets the deregistration methods.
         * 
         * @return the deregistration methods
         */
        public List<Method> getDeregistrationMethods() {
            return deregistrationMethods;
        }

        /**
         * Gets the default deregistration method.
         * 
         * @return the default deregistration method
         */
        public Method getDefaultDeregistrationMethod() {
            return defaultDeregistrationMethod;
        }
    }

    private class Handler implements InvocationHandler {
        @Override
        @SuppressWarnings("synthetic-access")
        public Object invoke( final Object proxy, final Method method, final Object[] args ) throws Throwable {
            ListenerList listenerList;

            // ListenerListProperty guarantees registration and deregistration methods return void
            // and take the listener first. So args[0] is the listener, and null is the correct
            // return value.
            if ( ( listenerList = registrationMethodMap.get( method ) ) != null ) {
                // The lock is held across the delegate call so recording and forwarding form one
                // step against deregisterAll's snapshot. This way the delegate's add always
                // precedes the remove that revoke sends. After revoke, the call returns without
                // reaching the delegate.
                synchronized ( listenerList ) {
                    if ( listenerList.recordRegistration( args[0] ) ) {
                        invokeOnDelegate( method, args );
                    }
                }
                return null;
            }
            else if ( ( listenerList = deregistrationMethodMap.get( method ) ) != null ) {
                synchronized ( listenerList ) {
                    // After revoke, deregistrations are dropped as well, since deregisterAll has
                    // already removed the recorded listeners from the delegate.
                    if ( listenerList.recordDeregistration( args[0] ) ) {
                        invokeOnDelegate( method, args );
                    }
                }
                return null;
            }
            else {
                return invokeOnDelegate( method, args );
            }
        }

        @SuppressWarnings("synthetic-access")
        private Object invokeOnDelegate( final Method method, final Object[] args ) throws Throwable {
            try {
                return method.invoke( delegate, args );
            }
            catch ( final InvocationTargetException ite ) {
                // Unwrap so the caller sees the delegate's own exception rather than the
                // reflective wrapper.
                throw ite.getTargetException();
            }
        }
    }

    /**
     * Listeners registered through the proxy for one listener type. Membership follows the
     * listeners' equals and hashCode, so a listener registered twice is recorded once.
     */
    private class ListenerList {
        private final ListenerListProperty property;
        @GuardedBy("this")
        private final Set<Object> listeners;

        public ListenerList( final ListenerListProperty property ) {
            if ( property == null ) {
                throw new IllegalArgumentException( "property is null" );
            }

            listeners = new HashSet<>();
            this.property = property;
        }

        @SuppressWarnings("synthetic-access")
        public boolean recordRegistration( final Object listener ) {
            final boolean recorded;

            synchronized ( this ) {
                // Reading the flag under this lock orders it against deregisterAll's snapshot of
                // the same set.
                final boolean revoked = RevocablePublisherProxy.this.revoked;

                if ( !revoked ) {
                    listeners.add( listener );
                }

                recorded = !revoked;
            }

            return recorded;
        }

        @SuppressWarnings("synthetic-access")
        public boolean recordDeregistration( final Object listener ) {
            final boolean recorded;

            synchronized ( this ) {
                final boolean revoked = RevocablePublisherProxy.this.revoked;

                if ( !revoked ) {
                    listeners.remove( listener );
                }

                recorded = !revoked;
            }

            return recorded;
        }

        @SuppressWarnings("synthetic-access")
        public void deregisterAll() {
            final List<Object> listenersToRemove = new ArrayList<>();
            synchronized ( this ) {
                // Snapshot and clear under the lock, then call the delegate with the lock
                // released. Delegate code, including any call back into the proxy, then runs
                // without this lock held.
                listenersToRemove.addAll( listeners );
                listeners.clear();
            }

            for ( final Object listener : listenersToRemove ) {
                try {
                    // Only the listener itself was recorded, hence the one-argument default
                    // method. A failure is logged and the remaining listeners are still removed.
                    property.getDefaultDeregistrationMethod().invoke( delegate, listener );
                }
                catch ( final Exception e ) {
                    LOGGER.warn( String.format( "error removing listener %s from %s", listener, delegate ), e );
                }
            }
        }
    }
}
