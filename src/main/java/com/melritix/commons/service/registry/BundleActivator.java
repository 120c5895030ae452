package com.melritix.commons.service.registry;

import net.jcip.annotations.NotThreadSafe;

/**
 * A bundle's activator will <em>activate</em> the bundle (to <em>start</em>) or <em>deactivate</em>
 * the bundle (to <em>stop</em>).
 *
 * @see BundleContext
 */
@NotThreadSafe
public interface BundleActivator {

    /**
     * Starts a bundle.  Perform all work for starting the bundle.  The {@link BundleContext}
     * can be used to act on behalf of this bundle; its services, listeners, etc.
     *
     * @param context context for activator to use during bundles initialization
     * @throws Exception if the bundle could not be started
     */
    void start(BundleContext context) throws Exception;

    /**
     * Stops a bundle.  Perform all work for stopping the bundle.  The {@link BundleContext}
     * can be used to act on behalf of this bundle; its services, listeners, etc.
     *
     * @param context context for activator to use during bundles tear down
     * @throws Exception if the bundle could not be stopped
     */
    void stop(BundleContext context) throws Exception;

}
