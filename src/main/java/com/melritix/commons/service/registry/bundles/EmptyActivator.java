package com.melritix.commons.service.registry.bundles;

import com.melritix.commons.service.registry.BundleActivator;
import com.melritix.commons.service.registry.BundleContext;

import net.jcip.annotations.Immutable;

/**
 * Represents the "empty" activator; it does nothing on start and stop.
 */
@Immutable
public final class EmptyActivator implements BundleActivator {

    /**
     * Lets a bundle be installed through installBundle, which requires an activator class, with no
     * start or stop work. Both methods ignore the context.
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // empty start; do nothing
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // empty stop; do nothing
    }

}
