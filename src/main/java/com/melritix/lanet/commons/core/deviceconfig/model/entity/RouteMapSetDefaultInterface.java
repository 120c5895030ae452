/*
 * Route map set clause that names a default interface under DEFAULT_INTERFACE_TYPE. It holds one
 * non-null name that never changes after construction. The setter returns this object when the
 * name is unchanged and a new instance otherwise, so callers must keep the returned value.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

/**
 * Default interface to set in route map
 */
public final class RouteMapSetDefaultInterface extends RouteMapSet {
    private final String interfaceName;

    /**
     * A null name raises IllegalArgumentException; an empty name is accepted as given.
     */
    public RouteMapSetDefaultInterface(String interfaceName) {
        super(RouteMapSet.Type.DEFAULT_INTERFACE_TYPE);

        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }

        this.interfaceName = interfaceName;
    }

    public String getDefaultInterfaceName() {
        return interfaceName;
    }

    /**
     * A null argument makes the equals check false, and the constructor then throws
     * IllegalArgumentException.
     */
    public RouteMapSetDefaultInterface setDefaultInterfaceName(String interfaceName) {
        if (this.interfaceName.equals(interfaceName)) {
            return this;
        } else {
            return new RouteMapSetDefaultInterface(interfaceName);
        }
    }

    @Override
    public String toString() {
        return "RouteMapSetDefaultInterface[Type=" + getType() + ",interfaceName=" + interfaceName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RouteMapSetDefaultInterface)) {
            return false;
        }
        RouteMapSetDefaultInterface i = (RouteMapSetDefaultInterface) o;
        return interfaceName.equals(i.interfaceName);
    }

    @Override
    public int hashCode() {
        // The type is fixed for this class, so XORing its hash with the name's hash gives equal
        // objects equal hashes.
        return Objects.hashCode(getType()) ^ Objects.hashCode(interfaceName);
    }
}
