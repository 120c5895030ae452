/*
 * Holds an unordered pair of two distinct, non-null interface or port names. The constructor
 * enforces both rules and the getters return the names as given. equals and hashCode treat the
 * pair as unordered, so a relation from A to B equals the relation from B to A.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Immutable entity that represents a relationship between 2 interfaces or ports.
 */
@Immutable
public final class InterfaceRelation implements Serializable {

    private final String interfaceName1;

    private final String interfaceName2;

    public InterfaceRelation(String interfaceName1, String interfaceName2) {
        if (interfaceName1 == null) {
            throw new IllegalArgumentException("interfaceName1 is null");
        }
        if (interfaceName2 == null) {
            throw new IllegalArgumentException("interfaceName2 is null");
        }
        // Rejects a pair whose two names are equal, so every instance links two different names.
        if (Objects.equals(interfaceName1, interfaceName2)) {
            throw new IllegalArgumentException("can't create self-referential interface relation");
        }
        this.interfaceName1 = interfaceName1;
        this.interfaceName2 = interfaceName2;
    }

    public String getInterfaceName1() {
        return interfaceName1;
    }

    public String getInterfaceName2() {
        return interfaceName2;
    }

    @Override
    public String toString() {
        return "InterfaceRelation[interfaceName1=" + interfaceName1 + ",interfaceName2=" + interfaceName2 + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InterfaceRelation)) {
            return false;
        }
        InterfaceRelation ir = (InterfaceRelation) o;
        // Matches in either order, so ("a","b") equals ("b","a"); the constructor guarantees
        // non-null names on both sides.
        return (Objects.equals(interfaceName1, ir.interfaceName1) && Objects.equals(interfaceName2, ir.interfaceName2)) // interfaces match either directions
            || Objects.equals(interfaceName1, ir.interfaceName2) && Objects.equals(interfaceName2, ir.interfaceName1);
    }

    @Override
    public int hashCode() {
        // XOR does not depend on order, so swapped pairs that equals accepts also get the same
        // hash, which keeps the two methods consistent.
        return (Objects.hashCode(interfaceName1) ^ Objects.hashCode(interfaceName2));
    }
}
