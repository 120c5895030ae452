/*
 * Route map set clause carrying an ordered list of default next-hop IPv4 addresses under
 * IP_DEFAULT_NEXT_HOP. The list is required and stored as given, and it is compared with
 * List.equals, so two instances match only when they hold the same addresses in the same order.
 * The setter returns this for an equal list and a new instance otherwise.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.List;
import java.util.Objects;

public final class RouteMapSetDefaultNextHop extends RouteMapSet {
    private final List<Ipv4Address> nextHops;

    /**
     * A null list raises IllegalArgumentException; an empty list is accepted.
     */
    public RouteMapSetDefaultNextHop(List<Ipv4Address> nextHop) {
        super(RouteMapSet.Type.IP_DEFAULT_NEXT_HOP);

        if (nextHop == null) {
            throw new IllegalArgumentException("nextHop is null");
        }

        this.nextHops = nextHop;
    }

    public List<Ipv4Address> getDefaultNextHops() {
        return this.nextHops;
    }

    /**
     * A null argument fails the equals check, and the constructor then throws.
     */
    public RouteMapSetDefaultNextHop setDefaultNextHops(List<Ipv4Address> nextHop) {
        if (this.nextHops.equals(nextHop)) {
            return this;
        } else {
            return new RouteMapSetDefaultNextHop(nextHop);
        }
    }

    @Override
    public String toString() {
        return "RouteMapSetDefaultNextHop[Type=" + getType() + ",nextHop=" + nextHops + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RouteMapSetDefaultNextHop)) {
            return false;
        }
        RouteMapSetDefaultNextHop i = (RouteMapSetDefaultNextHop) o;
        return this.nextHops.equals(i.nextHops);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getType()) ^ Objects.hashCode(this.nextHops);
    }
}
