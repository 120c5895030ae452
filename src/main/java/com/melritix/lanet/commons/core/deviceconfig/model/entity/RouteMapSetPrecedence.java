/*
 * Route map set clause that assigns an IP precedence under IP_PRECEDENCE. The value is required,
 * and equality, hashing and the setter all rely on IpPrecedence.equals.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.util.Objects;

public final class RouteMapSetPrecedence extends RouteMapSet {
    private final IpPrecedence ipPrecedence;

    /**
     * Rejecting null here means later equals calls on the field never run on a null receiver.
     */
    public RouteMapSetPrecedence(IpPrecedence ipPrecedence) {
        super(RouteMapSet.Type.IP_PRECEDENCE);

        if (ipPrecedence == null) {
            throw new IllegalArgumentException("ipPrecedence is null");
        }

        this.ipPrecedence = ipPrecedence;
    }

    public IpPrecedence getIpPrecedence() {
        return this.ipPrecedence;
    }

    /**
     * The same precedence returns this and a different one returns a new object; null fails
     * equality and then the constructor throws.
     */
    public RouteMapSetPrecedence setIpPrecedence(IpPrecedence ipPrecedence) {
        if (this.ipPrecedence.equals(ipPrecedence)) {
            return this;
        } else {
            return new RouteMapSetPrecedence(ipPrecedence);
        }
    }

    @Override
    public String toString() {
        return "RouteMapSetPrecedence[Type=" + getType() + ",ipPrecedence=" + ipPrecedence + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RouteMapSetPrecedence)) {
            return false;
        }
        RouteMapSetPrecedence i = (RouteMapSetPrecedence) o;
        return this.ipPrecedence.equals(i.ipPrecedence);
    }

    @Override
    public int hashCode() {
        // The type is constant for this class, so equal precedences give equal hashes.
        return Objects.hashCode(getType()) ^ Objects.hashCode(this.ipPrecedence);
    }
}
