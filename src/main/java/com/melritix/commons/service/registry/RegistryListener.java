package com.melritix.commons.service.registry;

/**
 * A registry listener listens for {@link RegistryEvent}s.
 *
 * @see BundleEvent
 * @see SynchronousBundleListener
 * @see ServiceEvent
 */
public interface RegistryListener {

    /**
     * Called when a relevant {@link RegistryEvent} occurs.
     *
     * @param registryEvent relevant {@link RegistryEvent}
     */
    public void registryEvent(RegistryEvent registryEvent);

}
