/*
 * Declares what an activator can do through its bundle's context: add and remove registry, bundle
 * and service listeners, look up and install bundles, read properties, and find, obtain, release
 * and register services. Each property-taking operation comes in two forms, one with a map and one
 * with varargs pairs.
 */
package com.melritix.commons.service.registry;

import com.melritix.commons.collection.tuple.ImmutablePair;

import java.util.List;
import java.util.Map;

public interface BundleContext {

    public abstract void addRegistryListener(RegistryListener listener);

    public abstract void removeRegistryListener(RegistryListener listener);

    public abstract void addBundleListener(BundleListener listener);

    public abstract void removeBundleListener(BundleListener listener);

    public abstract void addServiceListener(ServiceListener listener);

    /**
     * Adds a listener together with a ServiceFilter, while the one-argument form above takes no
     * filter; both forms are removed through the same removeServiceListener.
     */
    public abstract void addServiceListener(ServiceListener listener, ServiceFilter filter);

    public abstract void removeServiceListener(ServiceListener listener);

    public abstract Bundle getBundle();

    public abstract Bundle getBundle(long registryId);

    public abstract List<Bundle> getBundles();

    /**
     * Installs a bundle from an activator class and a symbolic name; its properties go in a map
     * here and as varargs pairs in the next overload.
     */
    public abstract Bundle installBundle(Class<? extends BundleActivator> activatorClass, String bundleSymbolicName, Map<String, String> bundleExternalProperties) throws BundleException;

    public abstract Bundle installBundle(Class<? extends BundleActivator> activatorClass, String bundleSymbolicName, ImmutablePair<String, String>... bundleExternalProperties) throws BundleException;

    public abstract String getProperty(String key);

    public abstract List<ServiceReference> getServiceReferences();

    public abstract List<ServiceReference> getServiceReferences(Class<?> clazz);

    public abstract List<ServiceReference> getServiceReferences(ServiceFilter filter);

    public abstract ServiceReference getServiceReference(Class<?> clazz);

    public abstract ServiceReference getServiceReference(ServiceFilter filter);

    public abstract Object getService(ServiceReference ref);

    public abstract boolean ungetService(ServiceReference ref);

    /**
     * A service can be registered under one class or under a list of classes. The returned
     * ServiceRegistration is what later updates the service's properties or unregisters it.
     */
    public abstract ServiceRegistration registerService(Class<?> clazz, Object service, Map<String, Object> properties);

    public abstract ServiceRegistration registerService(Class<?> clazz, Object service, ImmutablePair<String, Object>... properties);

    public abstract ServiceRegistration registerService(List<Class<?>> clazzes, Object service, Map<String, Object> properties);

    public abstract ServiceRegistration registerService(List<Class<?>> clazzes, Object service, ImmutablePair<String, Object>... properties);

}
