/*
 * Holds an unordered pair of full interface ids that must be on different devices. Construction
 * refuses nulls and same-device pairs. Equality accepts either order, and hashing adds the two id
 * hashes so both orders agree. getReverseConnectionInstance swaps the ends, which yields an equal
 * object in this class.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Class that represents a <b>full</b> pair of interfaces connected to each other.
 */
@Immutable
public class FullInterDeviceInterfaceIdConnection implements Serializable {
    private final FullInterfaceId interfaceId1;
    private final FullInterfaceId interfaceId2;

    public FullInterDeviceInterfaceIdConnection(FullInterfaceId interfaceId1, FullInterfaceId interfaceId2) {
        ValidationUtils.checkNull(interfaceId1);
        ValidationUtils.checkNull(interfaceId2);

        // Compares serials only, so two different interfaces on one device are refused with
        // IllegalArgumentException.
        if (interfaceId1.getDeviceSerial().equals(interfaceId2.getDeviceSerial())) {
            throw new IllegalArgumentException("interfaceId1 and interfaceId2 must be from different devices");
        }

        this.interfaceId1 = interfaceId1;
        this.interfaceId2 = interfaceId2;
    }

    public FullInterfaceId getInterfaceId1() {
        return interfaceId1;
    }

    public FullInterfaceId getInterfaceId2() {
        return interfaceId2;
    }

    /**
     * The directional subclass overrides this to return its own type.
     */
    public FullInterDeviceInterfaceIdConnection getReverseConnectionInstance() {
        return new FullInterDeviceInterfaceIdConnection(getInterfaceId2(), getInterfaceId1());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final FullInterDeviceInterfaceIdConnection other = (FullInterDeviceInterfaceIdConnection) obj;
        // Either order matches, so (A,B) equals (B,A); a subclass instance never equals a parent
        // instance because of the class check.
        return (getInterfaceId1().equals(other.getInterfaceId1()) && getInterfaceId2().equals(other.getInterfaceId2())) ||
                (getInterfaceId1().equals(other.getInterfaceId2()) && getInterfaceId2().equals(other.getInterfaceId1()));
    }

    @Override
    public int hashCode() {
        // Order-independent, as equals treats both interface orders as equal
        int hash = 7;
        // With id hashes 1 and 2 this gives 17*7 + 1 + 2 = 122 in either order.
        hash = 17 * hash + Objects.hashCode(this.interfaceId1) + Objects.hashCode(this.interfaceId2);
        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "interfaceId1=" + getInterfaceId1() +
                ", interfaceId2=" + getInterfaceId2() +
                ']';
    }
}
