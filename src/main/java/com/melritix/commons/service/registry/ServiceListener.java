package com.melritix.commons.service.registry;

/**
 * A service listener listens for {@link ServiceEvent}s.
 *
 * @see BundleContext
 * @see ServiceFilter
 * @see RegistryListener
 */
public interface ServiceListener {

    /**
     * Called when a relevant {@link ServiceEvent} occurs.
     *
     * @param serviceEvent relevant {@link ServiceEvent}
     */
    public void serviceChanged(ServiceEvent serviceEvent);

}
