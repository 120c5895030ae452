package com.melritix.commons.service.registry;

/**
 * A {@link BundleListener} to which {@link BundleEvent}s are delivered synchronously.
 *
 * @see BundleContext
 * @see RegistryListener
 * @see BundleListener
 */
public interface SynchronousBundleListener extends BundleListener {

}
