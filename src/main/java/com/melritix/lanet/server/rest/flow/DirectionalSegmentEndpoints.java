/*
 * Key for a flow segment between two endpoints in a given direction; all three parts are required,
 * fixed at construction, and all take part in equality and hashing.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

public class DirectionalSegmentEndpoints {

    /**
     * Endpoints are untyped, so equality and hashing depend on the endpoint objects' own equals
     * and hashCode; (A, B) and (B, A) with the same direction are different keys.
     */
    private final Object endpoint1;
    private final Object endpoint2;
    private final FlowSegmentDirection direction;
    /**
     * Caches the hash, with 0 meaning not yet computed. Since the fields are final the hash never
     * changes, so a race between threads only computes the same value twice, and a true hash of 0
     * is simply recomputed on each call.
     */
    private volatile int hashCode = 0;

    public DirectionalSegmentEndpoints(Object endpoint1, Object endpoint2, FlowSegmentDirection direction) {
        ValidationUtils.checkNull(endpoint1);
        ValidationUtils.checkNull(endpoint2);
        ValidationUtils.checkNull(direction);

        this.endpoint1 = endpoint1;
        this.endpoint2 = endpoint2;
        this.direction = direction;
    }

    public Object getEndpoint1() {
        return endpoint1;
    }

    public Object getEndpoint2() {
        return endpoint2;
    }

    public FlowSegmentDirection getDirection() {
        return direction;
    }

    @Override
    public int hashCode() {
        if(hashCode == 0){
            int hash = 5;
            hash = 97 * hash + Objects.hashCode(this.endpoint1);
            hash = 97 * hash + Objects.hashCode(this.endpoint2);
            hash = 97 * hash + Objects.hashCode(this.direction);
            hashCode = hash;
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DirectionalSegmentEndpoints other = (DirectionalSegmentEndpoints) obj;
        if (!Objects.equals(this.endpoint1, other.endpoint1)) {
            return false;
        }
        if (!Objects.equals(this.endpoint2, other.endpoint2)) {
            return false;
        }
        if (!Objects.equals(this.direction, other.direction)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[endpoint1="+getEndpoint1()+", endpoint2="+getEndpoint2()+", direction="+getDirection()+"]";
    }
}
