package com.melritix.lanet.commons.core.deviceconfig.model.entity;

/**
 * "set ip default next-hop verify-availability". It carries no operands, so equality rests on the
 * type alone, as RouteMapSet defines it.
 */
public final class RouteMapSetDefaultNextHopVerify extends RouteMapSet {

    public RouteMapSetDefaultNextHopVerify() {
        super(RouteMapSet.Type.IP_DEFAULT_NEXT_HOP_VERIFY);
    }

    @Override
    public String toString() {
        return "RouteMapSetDefaultNextHopVerify[Type=" + getType() + "]";
    }
}
