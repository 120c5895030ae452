/*
 * Abstract base for service ports that fixes a kind from Type and an interface direction, both
 * non-null. Subclasses supply setInterfaceDirection to return a port with the new direction. The
 * abstract redeclarations of toString, equals and hashCode make every concrete subclass define its
 * own.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Interface, frame relay, DMVPN or VLAN range service port
 */
@Immutable
public abstract class ServicePort implements Serializable {
    public enum Type {
        INTERFACE,
        FRAME_RELAY,
        DMVPN,
        VLAN_RANGE
    };

    protected final Type type;
    protected final InterfaceDirection interfaceDirection;

    /**
     * The type is checked before the direction; either one being null throws
     * IllegalArgumentException.
     */
    public ServicePort(Type type, InterfaceDirection interfaceDirection) {
        if (type == null) {
          throw new IllegalArgumentException("type is null");
        }

        if (interfaceDirection == null) {
            throw new IllegalArgumentException("interfaceDirection is null");
        }

        this.type = type;
        this.interfaceDirection = interfaceDirection;
    }

    public Type getType() {
        return type;
    }

    public InterfaceDirection getInterfaceDirection() {
        return interfaceDirection;
    }

    /**
     * ServicePolicy.setInterfaceDirection wraps the port returned here in a new pair.
     */
    public abstract ServicePort setInterfaceDirection(InterfaceDirection interfaceDirection);

    @Override
    public abstract String toString();

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();
}
