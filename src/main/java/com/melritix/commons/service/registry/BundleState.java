package com.melritix.commons.service.registry;

/**
 * Represents the current state of an installed bundle.
 *
 * @see Bundle
 */
public enum BundleState {

    /**
     * The bundle is installed.
     */
    INSTALLED,

    /**
     * The bundle is resolved.
     */
    RESOLVED,

    /**
     * The bundle is uninstalled.
     */
    UNINSTALLED,

    /**
     * The bundle is starting.
     */
    STARTING,

    /**
     * The bundle is active.
     */
    ACTIVE,

    /**
     * The bundle is stopping.
     */
    STOPPING

}
