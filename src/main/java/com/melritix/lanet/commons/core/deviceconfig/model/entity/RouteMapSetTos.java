/*
 * Route map set clause that assigns an IP ToS value under IP_TOS. The value is compared by
 * identity with ==, both in equals and in the setter.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.domain.qos.IpTos;

import java.util.Objects;

public final class RouteMapSetTos extends RouteMapSet {

    private final IpTos value;

    /**
     * Null is accepted: equals treats two nulls as equal, and Objects.hashCode maps a null value
     * to 0.
     */
    public RouteMapSetTos(IpTos value) {
        super(Type.IP_TOS);

        this.value = value;
    }

    public IpTos getTosValue() {
        return this.value;
    }

    /**
     * Passing the same reference returns this; any other value builds a new instance.
     */
    public RouteMapSetTos setTosValue(IpTos value) {
        if (this.value == value) {
            return this;
        } else {
            return new RouteMapSetTos(value);
        }
    }

    @Override
    public String toString() {
        return "RouteMapSetTos[Type=" + getType() + ",value=" + value + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RouteMapSetTos)) {
            return false;
        }
        RouteMapSetTos i = (RouteMapSetTos) o;
        return this.value == i.value;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getType()) ^ Objects.hashCode(this.value);
    }

}
