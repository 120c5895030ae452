/*
 * Describes a DMVPN service port made of an optional interface name, a required group name and a
 * required direction, with the direction stored by the parent. Each setter returns this when the
 * value matches, and otherwise builds a replacement through the constructor, so every change
 * re-runs the null checks. equals and hashCode cover all three values.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.Objects;

public class DmvpnServicePort extends ServicePort {

    private final String interfaceName;
    private final String groupName;

    public DmvpnServicePort(String interfaceName, String groupName, InterfaceDirection interfaceDirection) {
        // The parent receives the direction before the checks below run, so a null direction
        // reaches the parent constructor first.
        super(ServicePort.Type.DMVPN, interfaceDirection);
        if (groupName == null) {
            throw new IllegalArgumentException("groupName is null");
        } else if (interfaceDirection == null) {
            throw new IllegalArgumentException("interfaceDirection is null");
        }
        this.groupName = groupName;
        // Unlike the other two values, interfaceName may be null.
        this.interfaceName = interfaceName;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Passing null always throws, because the stored group name is never null and the constructor
     * rejects a null group name.
     */
    public DmvpnServicePort setGroupName(String groupName) {
        if (Objects.equals(this.groupName, groupName)) {
            return this;
        }
        return new DmvpnServicePort(this.interfaceName, groupName, this.interfaceDirection);
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    /**
     * Null is accepted here, since the constructor does not check the interface name.
     */
    public DmvpnServicePort setInterfaceName(String interfaceName) {
        if (Objects.equals(this.interfaceName, interfaceName)) {
            return this;
        }
        return new DmvpnServicePort(interfaceName, this.groupName, this.interfaceDirection);
    }

    @Override
    public ServicePort setInterfaceDirection(InterfaceDirection interfaceDirection) {
        if (Objects.equals(this.interfaceDirection, interfaceDirection)) {
            return this;
        }
        return new DmvpnServicePort(this.interfaceName, this.groupName, interfaceDirection);
    }

    @Override
    public String toString() {
        return "DmvpnServicePort [interfaceName=" + interfaceName + ", groupName=" + groupName + ", interfaceDirection=" + interfaceDirection + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof DmvpnServicePort)) {
            return false;
        }
        DmvpnServicePort dsp = (DmvpnServicePort) o;
        return Objects.equals(this.interfaceName, dsp.interfaceName) && Objects.equals(this.groupName, dsp.groupName) && Objects.equals(this.interfaceDirection, dsp.interfaceDirection);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.interfaceName) ^ Objects.hashCode(this.groupName) ^ Objects.hashCode(this.interfaceDirection);
    }
}
