/*
 * Describes an interface-type service port by name, direction and policy-map type. It passes
 * Type.INTERFACE and the direction to the ServicePort constructor and stores its own two fields.
 * Its setters return this when the value is unchanged. Otherwise they build a new instance through
 * the three-argument constructor, so the name check runs again.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Immutable entity that represents a network interface service port.
 */
@Immutable
public final class InterfaceServicePort extends ServicePort {

    private final String name;

    private final PolicyMapType policyType;

    public InterfaceServicePort(String name, InterfaceDirection interfaceDirection) {
        super(Type.INTERFACE, interfaceDirection);
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.name = name;
        // Without an explicit policy type, the port defaults to PolicyMapType.QOS.
        this.policyType = PolicyMapType.QOS;
    }

    public InterfaceServicePort(String name, InterfaceDirection interfaceDirection, PolicyMapType policyType) {
        super(Type.INTERFACE, interfaceDirection);
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.name = name;
        // Unlike the name, policyType is stored without a null check; equals, hashCode and
        // toString use null-tolerant calls for it.
        this.policyType = policyType;
    }

    public String getName() {
        return name;
    }

    public PolicyMapType getPolicyType() {
        return policyType;
    }

    public InterfaceServicePort setName(String name) {
        if (Objects.equals(this.name, name)) {
            return this;
        }
        // Goes through the checking constructor, so setName(null) on a port that has a name throws
        // IllegalArgumentException instead of returning a copy.
        return new InterfaceServicePort(name, interfaceDirection, policyType);
    }

    @Override
    public InterfaceServicePort setInterfaceDirection(InterfaceDirection interfaceDirection) {
        if (Objects.equals(this.interfaceDirection, interfaceDirection)) {
            return this;
        }
        return new InterfaceServicePort(name, interfaceDirection, policyType);
    }

    public InterfaceServicePort setPolicyType(PolicyMapType policyType) {
        if (Objects.equals(this.policyType, policyType)) {
            return this;
        }
        return new InterfaceServicePort(name, interfaceDirection, policyType);
    }

    @Override
    public String toString() {
        return "InterfaceServicePort[name=" + name + ",interfaceDirection=" + interfaceDirection + ",policyType=" + policyType + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InterfaceServicePort)) {
            return false;
        }
        InterfaceServicePort s = (InterfaceServicePort) o;
        // All three fields must match. The port type is not compared because every instance of
        // this class is built with Type.INTERFACE.
        return Objects.equals(name, s.name) && Objects.equals(interfaceDirection, s.interfaceDirection) && Objects.equals(policyType, s.policyType);
    }

    @Override
    public int hashCode() {
        return (Objects.hashCode(name) ^ Objects.hashCode(interfaceDirection) ^ Objects.hashCode(policyType));
    }
}
