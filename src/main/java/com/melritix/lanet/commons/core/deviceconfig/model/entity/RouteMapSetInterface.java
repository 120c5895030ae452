/*
 * Route map set clause naming an interface under INTERFACE_TYPE. It works like the
 * default-interface clause, but it is a separate final class, so an instance of one never equals
 * the other.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

public final class RouteMapSetInterface extends RouteMapSet {
    private final String interfaceName;

    /**
     * A null name throws IllegalArgumentException; an empty name is stored as given.
     */
    public RouteMapSetInterface(String interfaceName) {
        super(RouteMapSet.Type.INTERFACE_TYPE);

        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }

        this.interfaceName = interfaceName;
    }

    public String getInterfaceName() {
        return this.interfaceName;
    }

    /**
     * An equal name returns this and any other name builds a new object; a null name reaches the
     * constructor and throws.
     */
    public RouteMapSetInterface setInterfaceName(String interfaceName) {
        if (this.interfaceName.equals(interfaceName)) {
            return this;
        } else {
            return new RouteMapSetInterface(interfaceName);
        }
    }

    @Override
    public String toString() {
        return "RouteMapSetInterface[Type=" + getType() + ",interfaceName=" + interfaceName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RouteMapSetInterface)) {
            return false;
        }
        RouteMapSetInterface i = (RouteMapSetInterface) o;
        return this.interfaceName.equals(i.interfaceName);
    }

    @Override
    public int hashCode() {
        // INTERFACE_TYPE is constant here, so the XOR with the name's hash stays consistent with
        // equals.
        return Objects.hashCode(getType()) ^ Objects.hashCode(this.interfaceName);
    }
}
