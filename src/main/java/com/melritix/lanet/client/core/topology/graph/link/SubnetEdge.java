/*
 * Joins a subnet to any other graph object; both ends must be non-null. Two edges are equal only
 * with the same subnet and an equal object, and the hash is computed on first use and then cached.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

import net.jcip.annotations.Immutable;

/**
 * A link from the subnet {@link Ipv4Subnet} to some object.
 */
@Immutable
public final class SubnetEdge extends AbstractTopologyLink {

    private final Ipv4Subnet subnet;
    private final Object object;

    /**
     * Zero means the hash has not been computed yet. If the real hash is zero it is simply
     * recomputed on each call, which costs only time because the result is the same every time.
     */
    private volatile int hashCode = 0;

    public SubnetEdge(Ipv4Subnet subnet, Object object) {
        ValidationUtils.checkNull(subnet);
        ValidationUtils.checkNull(object);

        this.subnet = subnet;
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public Ipv4Subnet getSubnet() {
        return subnet;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }

        final SubnetEdge other = (SubnetEdge) obj;

        return getSubnet().equals(other.getSubnet()) && getObject().equals(other.getObject());
    }

    private int generateHashCode() {
        int hash = 3;
        hash = 89 * hash + (subnet != null ? subnet.hashCode() : 0);
        hash = 89 * hash + (object != null ? object.hashCode() : 0);
        return hash;
    }

    @Override
    public int hashCode() {
        // Threads racing here all compute the same value, so the volatile write needs no lock.
        if (hashCode == 0) {
            hashCode = generateHashCode();
        }

        return hashCode;
    }

    @Override
    public String toString() {
        return "SubnetEdge["
                + "subnet=" + getSubnet().format()
                + ", object=" + getObject()
                + "]";
    }
}
