/*
 * Service port of type VLAN_RANGE that ties an interface name and a VLAN range string to an
 * interface direction. The direction is held by the ServicePort superclass. Changes return a new
 * port, or the same port when the value is unchanged. Equality and hashing use the name, range and
 * direction.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.Objects;

public class PerPortVlanRangeServicePort extends ServicePort {
    private final String interfaceName;

    private final String vlanRange;

    public PerPortVlanRangeServicePort(String interfaceName, String vlanRange, InterfaceDirection interfaceDirection) {
        // Java runs the superclass constructor first, so ServicePort receives the direction before
        // the null checks below. The interface name is not checked and may be null.
        super(Type.VLAN_RANGE, interfaceDirection);

        if (vlanRange == null) {
            throw new IllegalArgumentException("vlanRange is null");
        }
        if (interfaceDirection == null) {
            throw new IllegalArgumentException("interfaceDirection is null");
        }

        this.vlanRange = vlanRange;
        this.interfaceName = interfaceName;
    }

    public String getVlanRange() {
        return vlanRange;
    }

    /**
     * A null range differs from the stored non-null one, so it reaches the constructor, which
     * throws IllegalArgumentException.
     */
    public PerPortVlanRangeServicePort setVlanRange(String vlanRange) {
        if (Objects.equals(this.vlanRange, vlanRange)) {
            return this;
        }

        return new PerPortVlanRangeServicePort(interfaceName, vlanRange, interfaceDirection);
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public PerPortVlanRangeServicePort setInterfaceName(String interfaceName) {
        if (Objects.equals(this.interfaceName, interfaceName)) {
            return this;
        }

        return new PerPortVlanRangeServicePort(interfaceName, vlanRange, interfaceDirection);
    }

    @Override
    public ServicePort setInterfaceDirection(InterfaceDirection interfaceDirection) {
        // Passing null builds a new port through the constructor, which rejects it with
        // IllegalArgumentException.
        if (Objects.equals(this.interfaceDirection, interfaceDirection)) {
            return this;
        }

        return new PerPortVlanRangeServicePort(interfaceName, vlanRange, interfaceDirection);
    }

    @Override
    public String toString() {
        return "PerPortVlanRangeServicePort [interfaceName=" + interfaceName + ", vlanRange=" + vlanRange + ", interfaceDirection=" + interfaceDirection + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof PerPortVlanRangeServicePort)) {
            return false;
        }

        PerPortVlanRangeServicePort sp = (PerPortVlanRangeServicePort) o;
        // The type given to super is not compared, because this class always passes VLAN_RANGE.
        return Objects.equals(interfaceName, sp.interfaceName) &&
                Objects.equals(vlanRange, sp.vlanRange) &&
                Objects.equals(interfaceDirection, sp.interfaceDirection);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(interfaceName) ^
                Objects.hashCode(vlanRange) ^
                Objects.hashCode(interfaceDirection);
    }
}
