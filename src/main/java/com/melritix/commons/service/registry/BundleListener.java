package com.melritix.commons.service.registry;

/**
 * A bundle listener listens for {@link BundleEvent}s.
 *
 * @see BundleContext
 * @see RegistryListener
 * @see SynchronousBundleListener
 */
public interface BundleListener {

    /**
     * Called when a relevant {@link BundleEvent} occurs.
     *
     * @param bundleEvent relevant {@link BundleEvent}
     */
    public void bundleEvent(BundleEvent bundleEvent);

}
