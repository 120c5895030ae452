package com.melritix.lanet.client.core.topology.routing;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

/**
 * A routing neighbor known only by its IP address, because no device or interface on the topology
 * has that address. Two end points are equal when their addresses are.
 */
public class RoutingNeighborIpEndPoint implements RoutingNeighborEndPoint {

    private final IpAddress ipAddress;

    public RoutingNeighborIpEndPoint(IpAddress ipAddress) {
        ValidationUtils.checkNull(ipAddress);
        this.ipAddress = ipAddress;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    @Override
    public String getDisplayName() {
        return ipAddress.format();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return ipAddress.equals(((RoutingNeighborIpEndPoint) obj).ipAddress);
    }

    @Override
    public int hashCode() {
        return ipAddress.hashCode();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
