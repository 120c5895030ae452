package com.melritix.commons.service.registry;

/**
 * Service registry-specific constants.
 */
public interface Constants {

    /**
     * Symbolic name of the system bundle.
     */
    public static final String SYSTEM_BUNDLE_SYMBOLICNAME = "system.bundle";

    /**
     * Distinct from OBJECTCLASSES below. The keys differ only by the final letter, so a lookup
     * under one never finds a value stored under the other.
     */
    public static final String OBJECTCLASS = "objectClass";

    public static final String OBJECTCLASSES = "objectClasses";

    /**
     * Service id of a service registered in a registry.
     *
     * @see #SERVICE_RANKING
     */
    public static final String SERVICE_ID = "service.id";

    /**
     * Service ranking of a service registered in a registry.
     *
     * @see #SERVICE_ID
     */
    public static final String SERVICE_RANKING = "service.ranking";

}
