package com.melritix.commons.service.registry;

import net.jcip.annotations.Immutable;

/**
 * Used for delivering bundle events.  Primarily delivered to {@link BundleListener}.
 *
 * @see BundleListener
 * @see SynchronousBundleListener
 * @see RegistryEvent
 */
@Immutable
public final class BundleEvent {

    private final Bundle bundle;

    /**
     * These types are separate from BundleState. STARTED and STOPPED have no matching state, and
     * BundleState uses ACTIVE instead.
     */
    private final Type type;

    /**
     * Both arguments are required, and null fails fast with IllegalArgumentException, so getBundle
     * and getType never return null. Unlike RegistryEvent and ServiceEvent, this class does not
     * extend EventObject.
     */
    public BundleEvent(Bundle bundle, Type type) {
        if (bundle == null) {
            throw new IllegalArgumentException("bundle is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }

        this.bundle = bundle;
        this.type = type;
    }

    /**
     * Get the {@link Bundle} relevant to this {@link BundleEvent}.
     *
     * @return the {@link Bundle} relevant to this {@link BundleEvent}
     */
    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Get the {@link Type} of this {@link BundleEvent}.
     *
     * @return the {@link Type} of this {@link BundleEvent}
     */
    public Type getType() {
        return type;
    }

    /**
     * The type of a {@link BundleEvent}.
     */
    public static enum Type {

        /**
         * The bundle has been installed.
         */
        INSTALLED,

        /**
         * The bundle has been resolved.
         */
        RESOLVED,

        /**
         * The bundle has been uninstalled.
         */
        UNINSTALLED,

        /**
         * The bundle is starting.
         */
        STARTING,

        /**
         * The bundle has been started.
         */
        STARTED,

        /**
         * The bundle is stopping.
         */
        STOPPING,

        /**
         * The bundle has been stopped.
         */
        STOPPED

    }

}
