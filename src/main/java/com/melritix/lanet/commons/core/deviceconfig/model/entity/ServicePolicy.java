/*
 * Pairs a service port of any subtype with a policy name, both required and fixed after
 * construction. The type and direction are read from the port. Each setter returns this for an
 * unchanged value and otherwise builds a new pair that carries the other field over. Equality and
 * hashing use only the port and the name.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represent a pair (ServicePort, policyName)
 */
@Immutable
public final class ServicePolicy<T extends ServicePort> implements Serializable {
    private final T servicePort;
    private final String policyName;

    /**
     * A null port or name throws IllegalArgumentException, with the port checked first.
     */
    public ServicePolicy(T servicePort, String policyName) {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }

        this.servicePort = servicePort;
        this.policyName = policyName;
    }

    /**
     * Delegates to the port, so the result is whichever of INTERFACE, FRAME_RELAY, DMVPN or
     * VLAN_RANGE the port reports.
     */
    public ServicePort.Type getType() {
        return servicePort.getType();
    }

    public InterfaceDirection getInterfaceDirection() {
        return servicePort.getInterfaceDirection();
    }

    /**
     * The port's setter returns ServicePort rather than T, so the new pair is built from that port
     * and returned as a raw ServicePolicy.
     */
    public ServicePolicy setInterfaceDirection(InterfaceDirection interfaceDirection) {
        if (Objects.equals(servicePort.getInterfaceDirection(), interfaceDirection)) {
            return this;
        } else {
            return new ServicePolicy<>(servicePort.setInterfaceDirection(interfaceDirection), policyName);
        }
    }

    public T getServicePort() {
        return servicePort;
    }

    /**
     * A null port fails the equality check, and the constructor then throws.
     */
    public ServicePolicy setServicePort(T servicePort) {
        if (Objects.equals(this.servicePort, servicePort)) {
            return this;
        } else {
            return new ServicePolicy<>(servicePort, policyName);
        }
    }

    public String getPolicyName() {
        return policyName;
    }

    public ServicePolicy setPolicyName(String policyName) {
        if (Objects.equals(this.policyName, policyName)) {
            return this;
        } else {
            return new ServicePolicy<>(servicePort, policyName);
        }
    }

    @Override
    public String toString() {
        return "ServicePolicy[servicePort=" + servicePort + ",policyName=" + policyName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test cannot see T, so policies declared with different port types are
        // equal when their port and name are equal.
        if (!(o instanceof ServicePolicy)) {
            return false;
        }
        ServicePolicy s = (ServicePolicy) o;
        return (Objects.equals(servicePort, s.servicePort) && Objects.equals(policyName, s.policyName));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(servicePort) ^ Objects.hashCode(policyName);
    }
}
