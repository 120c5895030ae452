/*
 * Pairs a VRF name with its optional route distinguisher. Both fields are final, and equals and
 * hashCode compare both of them.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A VRF definition: its name and, once an "rd" line has been seen, its route distinguisher, which
 * is null until then.
 */
@Immutable
public final class Vrf implements Serializable {

    private final String name;
    private final String routeDistinguisher;

    public Vrf(String name, String routeDistinguisher) {
        // Only the name is checked for null, which lets equals and hashCode call its methods
        // directly; a null route distinguisher is allowed.
        ValidationUtils.checkNull(name);
        this.name = name;
        this.routeDistinguisher = routeDistinguisher;
    }

    public String getName() {
        return name;
    }

    public String getRouteDistinguisher() {
        return routeDistinguisher;
    }

    @Override
    public String toString() {
        return "Vrf[name=" + name + ",routeDistinguisher=" + routeDistinguisher + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Vrf)) {
            return false;
        }
        Vrf other = (Vrf) o;
        // A null route distinguisher matches only null, so a VRF named "A" with none is not equal
        // to "A" with "65000:1".
        return name.equals(other.name) && Objects.equals(routeDistinguisher, other.routeDistinguisher);
    }

    @Override
    public int hashCode() {
        // A null route distinguisher adds 0 to the XOR, leaving just the hash of the name.
        return name.hashCode() ^ Objects.hashCode(routeDistinguisher);
    }
}
