package com.melritix.commons.service.registry;

import java.util.List;

/**
 * A reference to a registered service.
 *
 * @see BundleContext
 */
public interface ServiceReference extends Comparable<ServiceReference> {

    /**
     * Redeclared from Comparable. Sorting references, as with Collections.sort, relies on this
     * order, so implementations must keep it consistent and transitive.
     */
    @Override
    public int compareTo(ServiceReference serviceReference);

    /**
     * Returns the numeric identifier of the service described by this {@link ServiceReference}.
     *
     * @return numeric identifier of the registered service
     */
    public long getServiceId();

    /**
     * Returns the classes the service was registered under.
     *
     * @return the classes the service was registered under
     */
    public List<Class<?>> getClasses();

    /**
     * Returns the {@link Bundle} that registered the referenced service.
     *
     * @return the {@link Bundle} that registered the referenced service
     */
    public Bundle getBundle();

    /**
     * Returns a property of the referenced service.
     *
     * @param key the property key
     * @return the property value
     */
    public Object getProperty(String key);

    /**
     * Returns the property keys of all of the properties of the referenced service.
     *
     * @return the property keys
     */
    public List<String> getPropertyKeys();

    /**
     * Returns the {@link Bundle}s that are using the referenced service.
     *
     * @return the {@link Bundle}s that use the referenced service
     */
    public List<Bundle> getUsingBundles();

}
