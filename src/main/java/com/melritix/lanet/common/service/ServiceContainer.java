package com.melritix.lanet.common.service;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.lang.reflect.RetargettableProxy;
import com.melritix.commons.lang.reflect.RevocablePublisherProxy;
import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.Bundle;
import com.melritix.commons.service.registry.BundleActivator;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.service.registry.BundleEvent;
import com.melritix.commons.service.registry.BundleException;
import com.melritix.commons.service.registry.RegistryEvent;
import com.melritix.commons.service.registry.RegistryListener;
import com.melritix.commons.service.registry.ServiceFilter;
import com.melritix.commons.service.registry.ServiceRegistry;
import com.melritix.commons.service.registry.SynchronousBundleListener;
import com.melritix.commons.service.registry.bundles.EmptyActivator;
import com.melritix.commons.service.registry.util.ServiceGrabber;
import com.melritix.commons.service.registry.util.ServicePropertyFilter;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A container for a service registry. It allows services to be imported and exported
 * easily from outside the container, even though these imports and exports may occur
 * during a time when the service registry is not available (i.e. before {@link #start()}
 * is called or after {@link #stop()} is called.
 * 
 * This class uses an <i>importer</i> bundle to import services, and exports services
 * using an <i>exporter</i> bundle.
 * 
 * This class exports proxies to services so that service
 * can properly "disappear" from the service registry even in the face of
 * tricky cleanup operations frequently found in lifecycle shutdown. 
 *
 */
@ThreadSafe
public class ServiceContainer
{
    private static final Logger LOGGER = LogManager.getLogger();
    
    /** Supplies the <code>RuntimeException</code> to throw from exported service proxies. */
    private static final Supplier<RuntimeException> UNAVAILABLE_EXCEPTION_FACTORY = () -> new ServiceUnavailableException("service is not available");

    /** The start level that defines the end of service registry startup. */
    private final int targetStartLevel;
    /** The contained service registry. */
    private final ServiceRegistry registry;
    /** Indicates whether the service registry has been started. */
    private final AtomicBoolean started = new AtomicBoolean();
    /** Indicates whether the service registry has been stopped. */
    private final AtomicBoolean stopped = new AtomicBoolean();
    
    /** Prevents concurrent access to {@link #importedServices} and its associated bundle context. */
    private final Object importLock = new Object();
    /** Prevents concurrent access to {@link #exportedServiceMap}  and its associated service grabber. */
    private final Object exportLock = new Object();
    
    /** The set of services that are to be imported from this container into the service registry. */
    @GuardedBy("importLock")
    private final List<ImportedService> importedServices = new ArrayList<>();
    /** Nonnull while the importer bundle has been started.
     * Null when the importer bundle has not been started or has been stopped again.
     * This is the {@link BundleContext} of the importer bundle. */
    @GuardedBy("importLock")
    private BundleContext importBundleContext;
    
    /** Set of services to be exported out of the service registry.
     * The values of the map progress through a sequence of states. First they are created from inside client threads.
     * This involves instances of {@link RetargettableProxy} whose proxy instances can be obtained by other threads. 
     * Next they are passed to {@link #exportServices(BundleContext)} where the proxies are
     * retargeted to regular client services. After that, when the exporter bundle is stopped,
     * {@link #unexportServices()} is called where the {@link RevocablePublisherProxy} instances
     * are revoked so that they will be invalidated within the system.
     */
    @GuardedBy("exportLock")
    private final Map<ExportedServiceKey, ExportedService> exportedServiceMap = new HashMap<>();
    /** Nonnull while the exporter bundle has been started.
     * Null when the exporter bundle has not been started or has been stopped again.
     * It grabs services with the {@link BundleContext} of the exporter bundle. */
    @GuardedBy("exportLock")
    private ServiceGrabber exportServiceGrabber;
    
    /**
     * Constructs a service container, creating its importer and exporter bundles.
     * The importer bundle will be installed to start at <code>importStartLevel</code>.
     * The exporter bundle will be installed to start at <code>exportStartLevel</code>.
     * The <code>targetStartLevel</code> will be the highest level reached and the
     * level at which services can be correctly imported and exported.
     * @param importStartLevel the level at which to start the importer
     * @param exportStartLevel the level at which to start the exporter
     * @param targetStartLevel the level at which the container is started and services can be correctly imported and exported
     * @throws BundleException if there is a problem setting up the importer
     * and exporter bundles
     */
    public ServiceContainer(int importStartLevel, int exportStartLevel, int targetStartLevel) throws BundleException
    {
        this.targetStartLevel = targetStartLevel;
        this.registry = new ServiceRegistry(true);
        // Both bundles and their listeners are installed here, before start. This ensures the
        // STARTED events at their start levels are not missed.
        installImportBundle(importStartLevel);
        installExportBundle(exportStartLevel);
    }
    
    /**
     * Installs the importer bundle.
     * @param startLevel the level at which to start the bundle
     * @throws BundleException passes on bundle exceptions thrown by the service registry
     */
    private void installImportBundle(int startLevel) throws BundleException
    {
        // importer bundle does nothing, used only to import services into the registry
        Bundle importBundle = registry.installBundle(
                EmptyActivator.class, 
                "ServiceImporter", 
                startLevel, 
                true);
        // register a listener to discover when the bundle enters and leaves the system
        registry.addBundleListener(new SynchronousBundleListener()
        {
            @Override
            public void bundleEvent(BundleEvent event)
            {
                Bundle bundle = event.getBundle();
                // The listener receives events for every bundle in the registry, so it filters by
                // identity on the importer bundle installed above.
                if (bundle == importBundle)
                {
                    switch (event.getType())
                    {
                    case STARTED:
                        // import services with bundle's context
                        importServices(bundle.getBundleContext());
                        break;
                    // The importer reacts at STOPPING, while the exporter waits for STOPPED.
                    // Clearing the context here means that importService calls made from now on
                    // are only recorded. They get registered the next time the importer bundle
                    // reaches STARTED.
                    case STOPPING:
                        // unimport services
                        unimportServices();
                        break;
                    default:
                        break;
                    }
                }
            }
        });
    }
    
    /**
     * Installs the exporter bundle.
     * @param startLevel the level at which to start the bundle
     * @throws BundleException passes on bundle exceptions thrown by the service registry
     */
    private void installExportBundle(int startLevel) throws BundleException
    {
        // exporter bundle does nothing, used only to export services out of the registry
        Bundle exportBundle = registry.installBundle(
                EmptyActivator.class, 
                "ServiceExporter", 
                startLevel, 
                true);
        // register a listener to discover when the bundle enters and leaves the system
        registry.addBundleListener(new SynchronousBundleListener()
        {
            @Override
            public void bundleEvent(BundleEvent event)
            {
                Bundle bundle = event.getBundle();
                // The listener receives events for every bundle in the registry, so it filters by
                // identity on the exporter bundle installed above.
                if (bundle == exportBundle)
                {
                    switch (event.getType())
                    {
                    case STARTED:
                        // export services with bundle's context
                        exportServices(bundle.getBundleContext());
                        break;
                    case STOPPED:
                        // unexport services
                        unexportServices();
                        break;
                    default:
                        break;
                    }
                }
            }
        });
    }
    
    /**
     * Starts the service registry to its target level. Blocks until
     * the startup of the registry is complete.
     * @throws IllegalStateException if called more than once
     * @throws Exception if there is any problem starting the service registry
     */
    public void start() throws Exception
    {
        // compareAndSet lets exactly one caller through, even when callers race. A start that
        // later fails still leaves started set, so start cannot be retried.
        if (!started.compareAndSet(false, true))
            throw new IllegalStateException("already started");
        
        // store any exception thrown while starting registry
        AtomicReference<Throwable> throwableRef = new AtomicReference<>();
        // release this latch to unlock the calling thread
        CountDownLatch finishedLatch = new CountDownLatch(1);
        // Use a registry listener to monitor if there was any problem
        // and to raise the start level of the registry one level at a time
        // up to the target level.
        RegistryListener listener = new RegistryListener()
        {
            @Override
            public void registryEvent(RegistryEvent event)
            {
                switch (event.getType())
                {
                case STARTED:
                case STARTLEVEL_CHANGED:
                    // raise the startlevel to the target if no prior exception was thrown
                    int currentStartLevel = registry.getStartLevel();
                    // Each STARTED or STARTLEVEL_CHANGED event raises the level by exactly one,
                    // and the next change event repeats the check. With the registry starting at
                    // level 1 and a target of 3, the events go STARTED at 1 (set 2), CHANGED at 2
                    // (set 3), then CHANGED at 3, which releases the latch. Once an error has been
                    // stored, the next level event stops the climb instead of raising again.
                    if ((throwableRef.get() == null) && 
                        (currentStartLevel < targetStartLevel))
                    {
                        // setStartLevel is called from inside the listener, and the resulting
                        // STARTLEVEL_CHANGED event comes back through this same switch.
                        registry.setStartLevel(currentStartLevel + 1);
                    }
                    else
                    {
                        // startup completed, release latch so caller can return
                        finishedLatch.countDown();
                    }
                    break;
                case ERROR:
                    Throwable t = event.getThrowable();
                    // store the throwble that was passed in
                    if (throwableRef.get() == null)
                    {
                        // if event didn't provide one, create an arbitrary one
                        if (t == null)
                            t = new Exception("registry event exception not found");
                        
                        // Only the first throwable is kept, and later ERROR events are ignored. A
                        // missing throwable is replaced by a generic one so that the check after
                        // the wait still sees a failure.
                        throwableRef.set(t);
                    }
                    // error, release latch so caller can return
                    finishedLatch.countDown();
                    break;
                default:
                    break;
                }
            }
        };
        registry.addRegistryListener(listener);
        
        // Start the registry without waiting; the listener then raises its start level
        // to the target level where exported services can finally be expected to be available.
        registry.startNoWait();
        // The calling thread blocks here until the target level is reached or an ERROR event
        // arrives, and interrupts do not end the wait.
        ThreadUtils.awaitUninterruptibly(finishedLatch);
        // The listener is removed only after the latch opens. Until then it must stay attached so
        // that each level change drives the next raise. After removal, later level changes no
        // longer trigger raises.
        registry.removeRegistryListener(listener);
        
        // propagate any exception that occurred during startup
        Throwable t = throwableRef.get();
        if (t != null)
        {
            // try to stop the registry
            registry.stop();
            
            // The stored cause is wrapped so the caller sees a single checked exception type for
            // any startup failure.
            throw new Exception("error while starting service registry", t);
        }
    }
    
    /**
     * Kills the service registry. Blocks until the shutdown of the
     * registry is complete.
     * @throws IllegalStateException if not started or called more than once
     * @throws Exception if there is any problem stopping the registry
     */
    public void stop() throws Exception
    {
        // started is checked before stopped is touched. A premature call therefore throws without
        // using up the one-time stopped flag.
        if (!started.get())
            throw new IllegalStateException("not started");
        
        if (!stopped.compareAndSet(false, true))
            throw new IllegalStateException("already stopped");
                    
        // store any exception thrown while stopping registry
        AtomicReference<Throwable> throwableRef = new AtomicReference<>();
        // listen to registry events
        RegistryListener listener = new RegistryListener()
        {
            @Override
            public void registryEvent(RegistryEvent event)
            {
                switch (event.getType())
                {
                case ERROR:
                    Throwable t = event.getThrowable();
                    // save the first throwable that was provided if one can be found
                    if ((t != null) && 
                        (throwableRef.get() == null))
                    {
                        // Unlike start, an ERROR event without a throwable is ignored here, so
                        // only a non-null cause can make stop throw.
                        throwableRef.set(t);
                    }
                    break;
                default:
                    break;
                }
            }
        };
        registry.addRegistryListener(listener);
        // stop the registry (blocks until done)
        registry.stop();
        registry.removeRegistryListener(listener);
        
        // propagate any exception that occurred during shutdown
        Throwable t = throwableRef.get();
        // Errors reported while stopping are raised only after the listener is removed and the
        // registry has finished stopping.
        if (t != null)
            throw new Exception("error while stopping service registry", t);
    }
    
    /**
     * Installs a bundle to the service container.
     * @param activatorType the bundle activator class reference
     * @param bundleName the symbolic name of the new bundle
     * @param startLevel the bundle start level
     * @return the handle to the new bundle
     * @throws BundleException if problem locating resources needed to start the bundle
     */
    public Bundle installBundle(
            Class<? extends BundleActivator> activatorType, 
            String bundleName, 
            int startLevel) throws BundleException
    {        
        return registry.installBundle(activatorType, bundleName, startLevel, true);
    }

    /**
     * Installs a bundle to the service container.
     * @param activatorType the bundle activator class reference
     * @param bundleName the symbolic name of the new bundle
     * @param startLevel the bundle start level
     * @param properties manifest properties of the new bundle
     * @return the handle to the new bundle
     * @throws BundleException if problem locating resources needed to start the bundle
     */
    public Bundle installBundle(
            Class<? extends BundleActivator> activatorType,
            String bundleName,
            int startLevel,
            Map<String, String> properties) throws BundleException
    {
        return registry.installBundle(activatorType, bundleName, startLevel, true, properties);
    }
    
    /**
     * Installs a bundle to the service container.
     * @param activatorType the bundle activator class reference
     * @param bundleName the symbolic name of the new bundle
     * @param startLevel the bundle start level
     * @param properties manifest properties of the new bundle
     * @return the handle to the new bundle
     * @throws BundleException if problem locating resources needed to start the bundle
     */
    public Bundle installBundle(
            Class<? extends BundleActivator> activatorType,
            String bundleName,
            int startLevel, 
            ImmutablePair<String, String> ... properties) throws BundleException
    {
        return registry.installBundle(activatorType, bundleName, startLevel, true, properties);
    }
    
    /**
     * Imports one named instance of a service to the importer bundle.
     * <p>
     * This is equivalent to:
     * <pre>
     * importService(sid.getType(), service, makePropertyMap(sid.getName()));
     * </pre>
     * @param <T> the compile time service type
     * @param sid the name and service type
     * @param service the service implementation to register
     */
    public <T> void importService(
            Sid<T> sid,
            T service)
    {
        importService(
                sid.getType(), 
                service, 
                makePropertyMap(sid.getName()));
    }
    
    /**
     * Converts a service name into a map of properties with that name
     * using the standard key of "name":
     * 
     * <pre>
     * { "name", <i>name</i> }
     * </pre>
     * 
     * @param name the service name
     * @return initialized {@link Map}
     */
    private static Map<String, Object> makePropertyMap(String name)
    {
        ImmutableMapBuilder<String, Object> map = new ImmutableMapBuilder<>();
        // A null name produces an empty map, so the service is registered without a "name"
        // property. It can then be reached by exportService with a null name.
        if (name != null)
            map.put("name", name);
        return map.freeze();
    }
    
    /**
     * Imports a service instance to the importer bundle.
     * <p>
     * This is equivalent to:
     * <pre>
     * importService(
     *      serviceType, 
     *      service, 
     *      Collections.emptyMap());
     * </pre>
     * @param <T> the compile time service type
     * @param serviceType the runtime service type
     * @param service the service implementation
     */
    public <T> void importService(
            Class<T> serviceType,
            T service)
    {
        // The empty map is converted to an immutable map by the main overload like any other
        // properties.
        importService(serviceType, service, Collections.emptyMap());
    }
    
    /**
     * Registers a service instance with the importer bundle.
     * <p>
     * This is equivalent to:
     * <pre>
     * importService(
     *      serviceType, 
     *      service, 
     *      CollectionUtils.toImmutableMap(properties));
     * </pre>
     * @param <T> the compile time service type
     * @param serviceType the runtime service type
     * @param service the service implementation
     * @param properties the service registration properties
     */
    public <T> void importService(
            Class<T> serviceType,
            T service,
            ImmutablePair<String, Object> ... properties)
    {
        importService(serviceType, service, CollectionUtils.toImmutableMap(properties));
    }
    
    /**
     * Registers a service instance with the importer bundle.
     * @param <T> the compile time service type
     * @param serviceType the runtime service type
     * @param service the service implementation
     * @param properties the service registration properties
     */
    public <T> void importService(
            Class<T> serviceType,
            T service,
            Map<String, Object> properties)
    {
        if (serviceType == null)
            throw new IllegalArgumentException("serviceType is null");
        if (service == null)
            throw new IllegalArgumentException("service is null");
        if (properties == null)
            throw new IllegalArgumentException("properties is null");
        
        // The list and the importer context are read and changed together under this lock, so a
        // service is never recorded after the list was iterated and then missed.
        synchronized (importLock)
        {
            // store the imported service so it can be imported later if needed
            ImportedService<T> importedService = new ImportedService<>(
                    serviceType, 
                    service, 
                    CollectionUtils.toImmutableMap(properties));
            // The service is always recorded, even when it is registered right away. That lets
            // importServices register the whole list again each time the importer bundle starts.
            // Importing the same service twice keeps both entries and registers both.
            importedServices.add(importedService);

            // if the service registry has been started, import the service now
            if (importBundleContext != null)
                importedService.importService(importBundleContext);
        }
    }
    
    /**
     * Exports a service instance from the exporter bundle using no qualifying name.
     * <p>
     * This is equivalent to:
     * <pre>
     * exportService(
     *      serviceType, 
     *      (ServiceFilter)null);
     * </pre>
     * @param <T> the compile time service type
     * @param serviceType the runtime service type
     * @return a service proxy that will always access the actual service if
     * present or throw a {@link ServiceUnavailableException} if no instance of
     * the service is available
     */
    public <T> T exportService(
            Class<T> serviceType)
    {
        // The cast picks the ServiceFilter overload. A bare null would be ambiguous between the
        // String and ServiceFilter overloads.
        return exportService(serviceType, (ServiceFilter)null);
    }
    
    /**
     * Exports a service instance from the exporter bundle using a qualifying name.
     * <p>
     * The service is looked up with a {@link ServicePropertyFilter} matching
     * the "name" property to <code>serviceName</code>.
     * <code>serviceName</code> may be null, in which case no filter is used and the service can be anonymous.
     * @param <T> the compile time service type
     * @param serviceType the runtime service type
     * @param serviceName the service name or null for no specific name
     * @return a service proxy that will always access the actual service if
     * present or throw a {@link ServiceUnavailableException} if no instance of
     * the service is available
     */
    public <T> T exportService(
            Class<T> serviceType,
            String serviceName)
    {
        if (serviceType == null)
            throw new IllegalArgumentException("serviceType is null");

        // grab service by type if no name provided (name==null indicates unnamed service)
        ServiceFilter filter = null;
        if (serviceName != null)
        {
            // when a name is provided, grab service by name
            Map<String, Object> map = CollectionUtils.toImmutableMap(
                    new ImmutablePair<String, Object>("name", serviceName));
            filter = new ServicePropertyFilter(map);
        }
        
        return exportService(serviceType, filter);
    }
    
    /**
     * Exports a service instance from the exporter bundle according to the service filter.
     * <p>
     * If the <code>serviceFilter</code> is null, then the service is either the default service 
     * it is anonymous. If <code>serviceFilter</code> is not null, then only a service matched
     * to the service filter will be exported.
     * @param <T> the compile time service type
     * @param serviceType the runtime service type
     * @param serviceFilter a service filter for locating the service instance or null if
     * it is anonymous
     * @return a service proxy that will always access the actual service if
     * present or throw a {@link ServiceUnavailableException} if no instance of
     * the service is available
     */
    public <T> T exportService(
            Class<T> serviceType,
            ServiceFilter serviceFilter)
    {
        if (serviceType == null)
            throw new IllegalArgumentException("serviceType is null");
        
        // The key relies on the equals and hashCode of the ServiceFilter. The same type with an
        // equal filter returns the same proxy instance on every call. Filters that are not equal
        // each get their own proxy and map entry.
        ExportedServiceKey key = new ExportedServiceKey(serviceType, serviceFilter);
        // The lookup, creation, and immediate export happen under one lock. Two threads asking for
        // the same key therefore get the same proxy and export it only once.
        synchronized (exportLock)
        {
            @SuppressWarnings("unchecked")
            ExportedService<T> exportedService = exportedServiceMap.get(key);
            if (exportedService == null)
            {
                // create a new proxy if it doesn't exist yet
                exportedService = new ExportedService<T>(serviceType, serviceFilter);
                exportedServiceMap.put(key, exportedService);
                
                // if service registry is already started, provide it now
                if (exportServiceGrabber != null)
                    exportedService.export(exportServiceGrabber);
            }
            
            // return the proxy that is associated with the service
            return exportedService.getServiceProxy();
        }
    }
    
    /**
     * Imports all services. Should be called only when the importer
     * bundle has started.
     * @param context the importer bundle's bundle context
     */
    private void importServices(BundleContext context)
    {
        synchronized (importLock)
        {
            // import all services
            importBundleContext = context;
            // This iterates every service recorded so far, including those already registered
            // during a previous start of the importer bundle.
            for (ImportedService imported : importedServices)
                imported.importService(context);
        }
    }
    
    /**
     * Unimports the services. Called only when the importer bundle stops.
     */
    private void unimportServices()
    {
        synchronized (importLock)
        {
            // Registrations already made are left to the registry. Only new imports are deferred.
            importBundleContext = null;
        }
    }
    
    /**
     * Exports the services. Should be called only when the exporter
     * bundle has started.
     * @param context the exporter bundle's bundle context
     */
    @SuppressWarnings("resource")
    private void exportServices(BundleContext context)
    {
        synchronized (exportLock)
        {
            // create the service grabber
            exportServiceGrabber = new ServiceGrabber(context);
            
            // grab services and retarget their proxies
            for (ExportedService exportedService : exportedServiceMap.values())
                exportedService.export(exportServiceGrabber);
        }
    }
    
    /**
     * Unexports the services. Called only when the exporter bundle stops.
     * Any exported services are set to unavailable.
     */
    private void unexportServices()
    {
        synchronized (exportLock)
        {
            // Every proxy is retargeted to the unavailable state before the grabber is closed.
            // This way, client calls made through the proxies fail with
            // ServiceUnavailableException instead of reaching services obtained through a closed
            // grabber.
            for (ExportedService exportedService : exportedServiceMap.values())
                exportedService.unexport();
            
            // close the service grabber
            exportServiceGrabber.close();
            exportServiceGrabber = null;
        }
    }
    
    /**
     * Describes a service that is imported from this container.
     * 
     * @param <T> the service type
     */
    private static class ImportedService<T>
    {
        /** The runtime service type. */
        private final Class<T> serviceType;
        /** The service implementation. */
        private final T service;
        /** The service registration properties. */
        private final ImmutableMap<String, Object> properties;
        
        /**
         * Constructs an imported service.
         * @param serviceType the runtime service type
         * @param service the service implementation
         * @param properties the service registration properties
         */
        public ImportedService(Class<T> serviceType, T service, ImmutableMap<String, Object> properties)
        {
            if (serviceType == null)
                throw new IllegalArgumentException("serviceType is null");
            if (service == null)
                throw new IllegalArgumentException("service is null");
            if (properties == null)
                throw new IllegalArgumentException("properties is null");
            
            this.serviceType = serviceType;
            this.service = service;
            this.properties = properties;
        }
        
        /**
         * Registers this imported service with the importer bundle.
         * @param context the importer bundle's context
         */
        public void importService(BundleContext context)
        {
            context.registerService(
                    serviceType, 
                    service, 
                    properties);
        }
    }
    
    /**
     * Uniquely identifies an exported service by its type and name.
     * <p>
     * Note that the name is not specified as a raw name. The name must be part of a
     * {@link ServiceFilter} in order to be distinguished from the null name.
     * This is to distinguish between a service that has no name at all from a
     * service that *does* have a name. When the name is a {@link ServicePropertyFilter}
     * with a recognized "name" property, then there is a name otherwise
     * when the name is null-valued, the service is anonymous.
     */
    private static class ExportedServiceKey
    {
        /** A runtime service type. */
        private final Class<?> serviceType;
        /** A service filter or null if the service has no name, particular name or is anonymous. */
        private final ServiceFilter serviceFilter;
        
        /**
         * Constructs an exported service key.
         * @param serviceType a runtime service type
         * @param serviceFilter a service filter or null if the service has no name
         * or particular name
         */
        public ExportedServiceKey(
                Class<?> serviceType, 
                ServiceFilter serviceFilter)
        {
            if (serviceType == null)
                throw new IllegalArgumentException("serviceType is null");
            
            this.serviceType = serviceType;
            this.serviceFilter = serviceFilter;
        }
        
        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof ExportedServiceKey))
                return false;
            
            ExportedServiceKey sk = (ExportedServiceKey)o;
            // Objects.equals treats two null filters as equal, so all anonymous exports of one
            // type share one entry.
            return Objects.equals(this.serviceType, sk.serviceType) &&
                   Objects.equals(this.serviceFilter, sk.serviceFilter);
        }
        
        @Override
        public int hashCode()
        {
            // A null filter hashes to 0, so an anonymous key hashes to the type's hash code alone.
            return Objects.hashCode(serviceType) ^ 
                   Objects.hashCode(serviceFilter);
        }
    }
    
    /**
     * Describes a service that is exported from the service registry.
     * @param <T> the service type
     */
    private static class ExportedService<T>
    {
        /** The runtime service type. */
        private final Class<T> serviceType;
        /** A service filter or null if the service has no name or particular name. */
        private final ServiceFilter serviceFilter;
        /** The proxy that is returned to those users who want access to the exported service. */
        private final RetargettableProxy<T> retargettableProxy;
        /** The event publisher proxy if there is one associated with this service. */
        private RevocablePublisherProxy<T> revocablePublisherProxy;
        
        /**
         * Constructs an exported service.
         * @param serviceType a runtime service type
         * @param serviceFilter a service filter or null if the service has no name
         */
        public ExportedService(
                Class<T> serviceType,
                ServiceFilter serviceFilter)
        {
            if (serviceType == null)
                throw new IllegalArgumentException("serviceType is null");
            
            this.serviceType = serviceType;
            this.serviceFilter = serviceFilter;
            // The proxy starts with a null delegate, so it can be handed out before the registry
            // is available and throws until export retargets it.
            this.retargettableProxy = new RetargettableProxy<T>(
                    serviceType, 
                    null, 
                    UNAVAILABLE_EXCEPTION_FACTORY);
        }
        
        /**
         * Gets the proxy for the service to export.
         * @return a proxy for the service to export
         */
        public T getServiceProxy()
        {
            return retargettableProxy.getProxy();
        }
        
        /**
         * Retarget the service proxy to a real service instance from
         * the service registry. This should happen after the service registry is started.
         * @param serviceGrabber the service grabber
         */
        public void export(ServiceGrabber serviceGrabber)
        {
            retargettableProxy.setDelegate(getServiceForExport(serviceGrabber));
        }
        
        /**
         * Retarget the service proxy so that it throws {@link ServiceUnavailableException}.
         */
        public void unexport()
        {
            // get rid of any installed publisher proxy
            if (revocablePublisherProxy != null)
            {
                // prevent any more creation of listeners
                revocablePublisherProxy.revoke();
                // make sure all listeners are deactivated
                syncListeners(revocablePublisherProxy.getProxy());
            }
            // retarget proxy to the "unavailable" signaler
            retargettableProxy.setDelegate(null);
        }
        
        /**
         * Gets the service for export from the service registry. This
         * will either be the service instance from the registry or a publisher
         * proxy for it if its type has listener list properties.
         * @param serviceGrabber the service grabber
         * @return the service to use for export
         */
        @SuppressWarnings("unchecked")
        private T getServiceForExport(ServiceGrabber serviceGrabber)
        {
            if (serviceGrabber == null)
                throw new IllegalArgumentException("serviceGrabber is null");
            
            // grab the service by type if no name provided (name==null indicates unnamed service)
            T service = (serviceFilter != null) ? 
                    serviceGrabber.getService(serviceType, serviceFilter) : 
                    serviceGrabber.getService(serviceType);
            
            List<RevocablePublisherProxy.ListenerListProperty> properties = 
                    RevocablePublisherProxy.getListenerListProperties(serviceType);
            // The publisher proxy is used only when the type declares listener list properties and
            // is an interface. Otherwise the grabbed service is exported as is.
            if (properties.isEmpty() == false) 
            {
                // a publisher proxy can only be made for an interface service type
                if (serviceType.isInterface()) 
                {
                    // This field is what unexport later revokes and syncs, so it must be set here
                    // whenever the exported service is the publisher proxy.
                    revocablePublisherProxy = new RevocablePublisherProxy<>(
                            service, 
                            Arrays.asList(serviceType),
                            properties);
                    service = revocablePublisherProxy.getProxy();
                }
                else
                {
                    // For a non-interface type with listener list properties, the service is still
                    // exported, only without a publisher proxy, so revocablePublisherProxy stays
                    // null for it.
                    LOGGER.warn("can't make publisher proxy for non-interface service: " + serviceType.getSimpleName());
                }
            }
            
            return service;
        }
        
        /**
         * Calls the public no-argument <code>syncListeners</code> method
         * of the passed in object, if it has one.
         * @param o the object that should have a <code>syncListeners</code> method
         */
        private static void syncListeners(Object o)
        {
            if (o == null)
                throw new IllegalArgumentException("o is null");
            
            try 
            {
                // getMethod finds only public methods, including inherited ones, with no
                // parameters.
                Method method = o.getClass().getMethod("syncListeners");
                method.invoke(o);
            } 
            catch (NoSuchMethodException nsme) {
                // no "syncListeners" method to worry about then
            } 
            catch (InvocationTargetException ite) {
                // The reflective wrapper is unwrapped so that the log shows the exception thrown
                // by syncListeners itself.
                LOGGER.error(
                        String.format(
                                "exception while syncing listeners for %s", 
                                o), 
                        ite.getTargetException()
                );
            } 
            catch (Exception e) {
                // Any other reflective failure is logged and swallowed, so unexport still goes on
                // to clear the delegate.
                LOGGER.error(
                        String.format(
                                "exception while syncing listeners for %s", 
                                o), 
                        e
                );
            }
        }
    }
}
