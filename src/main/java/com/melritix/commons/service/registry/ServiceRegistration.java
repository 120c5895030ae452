package com.melritix.commons.service.registry;

import com.melritix.commons.collection.tuple.ImmutablePair;

import java.util.Map;

/**
 * A {@link ServiceRegistration} object is returned when a service is registered.
 * It can be used to update the properties of the service or to unregister the service.
 *
 * @see ServiceFilter
 * @see BundleContext
 * @see ServiceReference
 */
public interface ServiceRegistration {

    /**
     * Returns a {@link ServiceReference} for the registered service.
     *
     * @return the {@link ServiceReference}
     */
    public ServiceReference getReference();

    /**
     * Update the properties associated with the service.
     *
     * @param properties The properties for the service.
     */
    public void setProperties(Map<String, Object> properties);

    /**
     * Update the properties associated with the service.
     *
     * @param properties The properties for the service.
     */
    public void setProperties(ImmutablePair<String, Object>... properties);

    /**
     * Unregister the service.
     */
    public void unregister();

}
