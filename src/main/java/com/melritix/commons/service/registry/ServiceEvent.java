package com.melritix.commons.service.registry;

import java.util.EventObject;

import net.jcip.annotations.Immutable;

/**
 * Used for delivering service events.  Primarily delivered to {@link ServiceListener}.
 *
 * @see ServiceListener
 * @see RegistryEvent
 * @see BundleEvent
 */
@Immutable
public final class ServiceEvent extends EventObject {

    /**
     * Same object as getSource(), kept typed as ServiceReference so callers need no cast.
     */
    private final ServiceReference serviceReference;

    /**
     * There are only two types: a service is reported at registration and while unregistering,
     * with no event after removal.
     */
    private final Type type;

    public ServiceEvent(ServiceReference serviceReference, Type type) {
        // As in RegistryEvent, super must come first, and EventObject rejects a null source with
        // IllegalArgumentException before the checks below.
        super(serviceReference);

        if (serviceReference == null) {
            throw new IllegalArgumentException("serviceReference is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }

        this.serviceReference = serviceReference;
        this.type = type;
    }

    /**
     * Get the {@link ServiceReference} relevant to this {@link ServiceEvent}.
     *
     * @return the {@link ServiceReference} relevant to this {@link ServiceEvent}
     */
    public ServiceReference getServiceReference() {
        return serviceReference;
    }

    /**
     * Get the {@link Type} of this {@link ServiceEvent}.
     *
     * @return the {@link Type} of this {@link ServiceEvent}
     */
    public Type getType() {
        return type;
    }

    /**
     * The type of a {@link ServiceEvent}.
     */
    public static enum Type {

        /**
         * A service has been registered in the registry.
         */
        REGISTERED,

        /**
         * A service is in the process of being unregistered from the registry.
         */
        UNREGISTERING

    }

}
