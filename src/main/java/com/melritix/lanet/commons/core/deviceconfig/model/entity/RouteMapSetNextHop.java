/*
 * Route map set clause listing next-hop IPv4 addresses under IP_NEXT_HOP. It has the same shape as
 * the default next-hop clause but is its own final class, so the two never compare equal even when
 * their lists match.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.List;
import java.util.Objects;

public final class RouteMapSetNextHop extends RouteMapSet {
    private final List<Ipv4Address> nextHops;

    /**
     * Requires a non-null list and stores it as given; element order counts for equality.
     */
    public RouteMapSetNextHop(List<Ipv4Address> nextHops) {
        super(RouteMapSet.Type.IP_NEXT_HOP);

        if (nextHops == null) {
            throw new IllegalArgumentException("nextHops is null");
        }

        this.nextHops = nextHops;
    }

    public List<Ipv4Address> getNextHops() {
        return this.nextHops;
    }

    /**
     * For example, passing the same two addresses in the same order returns this, while passing
     * them reversed yields a new instance.
     */
    public RouteMapSetNextHop setNextHops(List<Ipv4Address> nextHops) {

        if (this.nextHops.equals(nextHops)) {
            return this;
        } else {
            return new RouteMapSetNextHop(nextHops);
        }
    }

    @Override
    public String toString() {
        return "RouteMapSetNextHop[Type=" + getType() + ",nextHops=" + nextHops + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RouteMapSetNextHop)) {
            return false;
        }
        RouteMapSetNextHop i = (RouteMapSetNextHop) o;
        return this.nextHops.equals(i.nextHops);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getType()) ^ Objects.hashCode(this.nextHops);
    }
}
